// Stand-in for the native engine (the sixteen JNI libraries TsLOCCHS ... TsBrowser) behind
// TsBrowserView: its client of the database server and its renderer. Connect opens a plain TCP
// connection to the host; each frame draws a background, one shape that drags move and pinches
// scale, and a mark at the last tap. Registered in robolectric.properties.
package com.mirovia.tsbrowser.engine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(className = "com.mirovia.tsbrowser.TsBrowserView", isInAndroidSdk = false)
public class ShadowTsBrowserView extends ShadowView {
	public static final String TAG = "TsEngine";
	static final int CONNECT_TIMEOUT_MS = 3000;

	public static Socket s_socket;
	public static Bitmap s_bitmap;
	public static int s_horzUI;
	public static int s_frames;
	public static float s_shapeX, s_shapeY, s_scale = 1f;
	public static float s_tapX = -1f, s_tapY = -1f;

	@Implementation
	protected static String Connect(String strHost, Bitmap bmpBuf, AssetManager mgr, String strApp, int bHorzUI) {
		Log.i(TAG, "Connect " + strHost + " horzUI=" + bHorzUI);
		close();
		s_bitmap = bmpBuf;
		s_horzUI = bHorzUI;
		s_shapeX = bmpBuf.getWidth() / 2f;
		s_shapeY = bmpBuf.getHeight() / 2f;
		s_scale = 1f;
		int p = strHost.lastIndexOf(':');
		int nPort;
		try {
			nPort = Integer.parseInt(strHost.substring(p + 1).trim());
		} catch (NumberFormatException e) {
			nPort = -1;
		}
		if (p <= 0 || nPort <= 0 || nPort > 65535)
			return "服务器地址应为 地址:端口，而不是\"" + strHost + "\"";
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(strHost.substring(0, p).trim(), nPort), CONNECT_TIMEOUT_MS);
		} catch (IOException | IllegalArgumentException e) {
			return "无法连接 " + strHost + "：" + e.getMessage();
		}
		s_socket = socket;
		return "";
	}

	static void close() {
		if (s_socket == null)
			return;
		try {
			s_socket.close();
		} catch (IOException e) {
			Log.w(TAG, "close: " + e);
		}
		s_socket = null;
	}

	@Implementation
	protected static void ChangeOrient(Bitmap bmp) {
		Log.i(TAG, "ChangeOrient " + bmp.getWidth() + "x" + bmp.getHeight());
		s_bitmap = bmp;
	}

	@Implementation
	protected static void renderPlasma(Bitmap bmp) {
		s_frames++;
		Log.v(TAG, "renderPlasma " + s_frames);
		Canvas canvas = new Canvas(s_bitmap);
		canvas.drawColor(Color.rgb(32, 48, 64));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(0, 170, 120));
		float half = Math.min(s_bitmap.getWidth(), s_bitmap.getHeight()) / 6f * s_scale;
		canvas.drawRect(s_shapeX - half, s_shapeY - half, s_shapeX + half, s_shapeY + half, paint);
		if (s_tapX >= 0) {
			paint.setColor(Color.rgb(230, 60, 40));
			canvas.drawCircle(s_tapX, s_tapY, 12f, paint);
		}
	}

	@Implementation
	protected static void clickPlasma(int nAct, float fX, float fY) {
		Log.i(TAG, "clickPlasma " + nAct + " " + fX + "," + fY);
		s_tapX = fX;
		s_tapY = fY;
	}

	@Implementation
	protected static void OnMotionDrag(float fScrX, float fScrY, float fOffsetX, float fOffsetY) {
		Log.i(TAG, "OnMotionDrag " + fOffsetX + "," + fOffsetY);
		s_shapeX += fOffsetX;
		s_shapeY += fOffsetY;
	}

	@Implementation
	protected static void ChangeScale(float fScrX, float fScrY, float scale) {
		Log.i(TAG, "ChangeScale " + scale);
		s_scale *= scale;
	}
}
