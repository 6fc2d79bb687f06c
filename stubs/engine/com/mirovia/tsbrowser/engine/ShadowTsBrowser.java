// Stand-in for the native engine's calls that TsBrowser declares. It keeps what the app hands
// over so that a run can read what reached the engine, and stopMain closes the connection that
// ShadowTsBrowserView.Connect opened. Registered in robolectric.properties.
package com.mirovia.tsbrowser.engine;

import android.graphics.Bitmap;
import android.util.Log;

import com.mirovia.tsbrowser.TsBrowser;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TsBrowser.class)
public class ShadowTsBrowser extends ShadowActivity {
	public static int s_stops;
	public static String s_user, s_password;
	public static String s_scanResult;
	public static int s_inputCookie;
	public static String s_inputText;
	public static final Map<Integer, Bitmap> s_bitmaps = new HashMap<Integer, Bitmap>();

	@Implementation
	protected static void stopMain() {
		Log.i(ShadowTsBrowserView.TAG, "stopMain");
		s_stops++;
		ShadowTsBrowserView.close();
	}

	@Implementation
	protected static void Login(String strUser, String strPass) {
		Log.i(ShadowTsBrowserView.TAG, "Login " + strUser);
		s_user = strUser;
		s_password = strPass;
	}

	@Implementation
	protected static void ScanQRCodeOk(String strResult) {
		Log.i(ShadowTsBrowserView.TAG, "ScanQRCodeOk " + strResult);
		s_scanResult = strResult;
	}

	@Implementation
	protected static void FireInputEditChange(int pCookie, String strText) {
		Log.i(ShadowTsBrowserView.TAG, "FireInputEditChange " + pCookie);
		s_inputCookie = pCookie;
		s_inputText = strText;
	}

	@Implementation
	protected static void CreateBmpDataOk(int pDataCookie, Bitmap bmp) {
		Log.i(ShadowTsBrowserView.TAG, "CreateBmpDataOk " + pDataCookie + " " + bmp.getWidth() + "x" + bmp.getHeight());
		s_bitmaps.put(pDataCookie, bmp);
	}
}
