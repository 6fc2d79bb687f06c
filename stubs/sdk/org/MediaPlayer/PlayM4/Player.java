// Stand-in for the PlayM4 stream decoder that goes with the Hikvision device SDK. It decodes only
// the stand-in HCNetSDK's stream: a header of magic, width and height, then frames of a frame
// number and a time, each decoded to a YV12 picture whose grey level follows the frame number.
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

import com.hikvision.netsdk.HCNetSDK;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Player {
	/** Data type of a decoded picture: YV12, a luma plane and two quarter-size chroma planes. */
	private static final int T_YV12 = 3;
	private static final int MAX_PORTS = 16;
	private static final int ERR_PARA = 2;
	private static final int ERR_ORDER = 3;
	private static final int ERR_FORMAT = 4;

	private static final Player s_instance = new Player();
	private final Port[] mPorts = new Port[MAX_PORTS];
	private final int[] mLastError = new int[MAX_PORTS];

	private static class Port {
		int width, height;
		boolean open, playing;
		PlayerCallBack.PlayerDisplayCB display;
	}

	public static Player getInstance() {
		return s_instance;
	}

	public synchronized int getPort() {
		for (int i = 0; i < MAX_PORTS; i++) {
			if (mPorts[i] == null) {
				mPorts[i] = new Port();
				return i;
			}
		}
		return -1;
	}

	public synchronized boolean freePort(int nPort) {
		if (port(nPort) == null)
			return fail(nPort, ERR_PARA);
		mPorts[nPort] = null;
		return true;
	}

	public synchronized int getLastError(int nPort) {
		return nPort >= 0 && nPort < MAX_PORTS ? mLastError[nPort] : ERR_PARA;
	}

	/**
	 * Ignores nMode, which the SDK uses to choose real-time or file streaming.
	 */
	public synchronized boolean setStreamOpenMode(int nPort, int nMode) {
		return port(nPort) != null || fail(nPort, ERR_PARA);
	}

	public synchronized boolean openStream(int nPort, byte[] head, int nSize, int nBufPoolSize) {
		Port p = port(nPort);
		if (p == null)
			return fail(nPort, ERR_PARA);
		ByteBuffer b = ByteBuffer.wrap(head, 0, nSize);
		if (nSize < 12 || b.getInt() != HCNetSDK.STREAM_MAGIC)
			return fail(nPort, ERR_FORMAT);
		p.width = b.getInt();
		p.height = b.getInt();
		p.open = true;
		return true;
	}

	public synchronized boolean closeStream(int nPort) {
		Port p = port(nPort);
		if (p == null || !p.open)
			return fail(nPort, ERR_ORDER);
		p.open = false;
		return true;
	}

	/**
	 * Ignores holder and draws nothing; the SDK's play renders into that surface.
	 */
	public synchronized boolean play(int nPort, SurfaceHolder holder) {
		Port p = port(nPort);
		if (p == null || !p.open)
			return fail(nPort, ERR_ORDER);
		p.playing = true;
		return true;
	}

	public synchronized boolean stop(int nPort) {
		Port p = port(nPort);
		if (p == null)
			return fail(nPort, ERR_PARA);
		p.playing = false;
		return true;
	}

	public synchronized boolean setDisplayCB(int nPort, PlayerCallBack.PlayerDisplayCB cb) {
		Port p = port(nPort);
		if (p == null)
			return fail(nPort, ERR_PARA);
		p.display = cb;
		return true;
	}

	/** Decodes one frame and hands the picture to the display callback while the port plays. */
	public boolean inputData(int nPort, byte[] data, int nSize) {
		Port p;
		synchronized (this) {
			p = port(nPort);
			if (p == null || !p.open)
				return fail(nPort, ERR_ORDER);
			if (nSize < 8)
				return fail(nPort, ERR_FORMAT);
		}
		ByteBuffer b = ByteBuffer.wrap(data, 0, nSize);
		int nFrame = b.getInt();
		int nTime = b.getInt();
		int nLuma = p.width * p.height;
		byte[] picture = new byte[nLuma * 3 / 2];
		Arrays.fill(picture, 0, nLuma, (byte) (16 + nFrame % 220));
		Arrays.fill(picture, nLuma, picture.length, (byte) 128);
		if (p.playing && p.display != null)
			p.display.onDisplay(nPort, picture, picture.length, p.width, p.height, nTime, T_YV12, 0);
		return true;
	}

	private Port port(int nPort) {
		return nPort >= 0 && nPort < MAX_PORTS ? mPorts[nPort] : null;
	}

	private boolean fail(int nPort, int nError) {
		if (nPort >= 0 && nPort < MAX_PORTS)
			mLastError[nPort] = nError;
		return false;
	}
}
