// Stand-in for the Hikvision device SDK (HCNetSDK), whose native part talks to a video recorder.
// No device is reached: a login is checked for its parameters only, and a preview is a thread that
// sends a stream header and then numbered frames in this stand-in's own format, which the
// stand-in Player (org.MediaPlayer.PlayM4) decodes.
package com.hikvision.netsdk;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HCNetSDK {
	/** Data type of the first packet of a stream; every later packet is STREAM_DATA. */
	public static final int NET_DVR_SYSHEAD = 1;
	private static final int NET_DVR_STREAMDATA = 2;
	/** Magic at the start of a stream header: width and height follow as ints. */
	public static final int STREAM_MAGIC = 0x54535644;
	public static final int NET_DVR_PARAMETER_ERROR = 17;
	static final int ERR_NO_USER = 18;
	static final int ERR_NO_PREVIEW = 19;

	private static final HCNetSDK s_instance = new HCNetSDK();
	private final Set<Integer> mUsers = new HashSet<Integer>();
	private final Map<Integer, Thread> mPreviews = new HashMap<Integer, Thread>();
	private int mNextId = 0;
	private int mLastError = 0;

	public static HCNetSDK getInstance() {
		return s_instance;
	}

	/**
	 * Always true and sets nothing up, unlike the SDK's call.
	 */
	public boolean NET_DVR_Init() {
		return true;
	}

	public int NET_DVR_GetLastError() {
		return mLastError;
	}

	/**
	 * Reaches no device; password ignored, devInfo left unfilled, unlike the SDK.
	 */
	public synchronized int NET_DVR_Login_V30(String ip, int port, String user, String password,
			NET_DVR_DEVICEINFO_V30 devInfo) {
		if (ip == null || ip.isEmpty() || user == null || user.isEmpty() || port <= 0 || port > 65535) {
			mLastError = NET_DVR_PARAMETER_ERROR;
			return -1;
		}
		mUsers.add(mNextId);
		return mNextId++;
	}

	public synchronized boolean NET_DVR_Logout_V30(int userId) {
		if (!mUsers.remove(userId)) {
			mLastError = ERR_NO_USER;
			return false;
		}
		return true;
	}

	/** The main stream (0) plays at 704x576, a substream at 352x288, 25 frames a second. */
	public synchronized int NET_DVR_RealPlay_V40(int userId, NET_DVR_PREVIEWINFO info,
			final RealPlayCallBack callback) {
		if (!mUsers.contains(userId)) {
			mLastError = ERR_NO_USER;
			return -1;
		}
		final int handle = mNextId++;
		// Ignores info.lChannel, which picks the channel in the SDK.
		final int width = info.dwStreamType == 0 ? 704 : 352;
		final int height = info.dwStreamType == 0 ? 576 : 288;
		Thread sender = new Thread("RealPlay-" + handle) {
			@Override
			public void run() {
				byte[] head = ByteBuffer.allocate(12).putInt(STREAM_MAGIC).putInt(width).putInt(height).array();
				callback.fRealDataCallBack(handle, NET_DVR_SYSHEAD, head, head.length);
				for (int n = 0; !isInterrupted(); n++) {
					byte[] frame = ByteBuffer.allocate(8).putInt(n).putInt(n * 40).array();
					callback.fRealDataCallBack(handle, NET_DVR_STREAMDATA, frame, frame.length);
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		mPreviews.put(handle, sender);
		sender.start();
		return handle;
	}

	/** Returns once the preview's thread has sent its last packet. */
	public boolean NET_DVR_StopRealPlay(int handle) {
		Thread sender;
		synchronized (this) {
			sender = mPreviews.remove(handle);
		}
		if (sender == null) {
			mLastError = ERR_NO_PREVIEW;
			return false;
		}
		sender.interrupt();
		try {
			sender.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}
}
