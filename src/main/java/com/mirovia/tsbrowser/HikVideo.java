/*
 * Connects to a Hikvision device, previews one channel's substream, decodes it with the PlayM4
 * player and passes each decoded frame to native code through OnDecode. Init sets up the SDK once,
 * logs in, stores the cookie and starts preview. The SDK's data callback feeds processRealData,
 * which opens a player port on the system header and feeds later packets into it. The display
 * callback forwards frames while the cookie is nonzero. All state is static and shared, and Exit
 * tears it down in reverse order.
 */
package com.mirovia.tsbrowser;

import android.app.AlertDialog;
import android.util.Log;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;
import com.hikvision.netsdk.NET_DVR_PREVIEWINFO;
import com.hikvision.netsdk.RealPlayCallBack;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

public class HikVideo {
	static int s_iUserId = -1;
	static int s_iPreviewHandle = -1;
	static int s_nPlayPort = -1;
	/**
	 * Volatile because the display callback reads it on another thread; zero means frames are not
	 * forwarded, so Exit's reset stops delivery.
	 */
	static volatile int s_nCookie = 0;
	static boolean s_bInitDVR = false;
	public static void ShowMessage(String strTag, String strMsg) {
		// strTag is ignored; the dialog is built on the shared TsBrowser.g_context.
		new AlertDialog.Builder(TsBrowser.g_context).setTitle("视频")
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(strMsg)
				.setPositiveButton("确定", null).show();
		return;
	}
	private static RealPlayCallBack getRealPlayerCbf() {
	return new RealPlayCallBack() {
		@Override
			public void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer,
					int iDataSize) {
				// The preview handle is dropped, and view number 1 and stream mode 0 are fixed.
				processRealData(1, iDataType, pDataBuffer, iDataSize, 0);
			}
		};
	}
	private static PlayerCallBack.PlayerDisplayCB getDisplayCB() {
		return new PlayerCallBack.PlayerDisplayCB() {
			@Override
			public void onDisplay(int nPort, byte[] data, int nDataLen, int nWidth, int nHeight,
					int nFrameTime, int nDataType, int Reserved) {
				// Read once into a local so the check and the call use the same value even if Exit
				// clears it meanwhile.
				int nCookie = s_nCookie;
				if(nCookie != 0)
					OnDecode(nCookie, data, nWidth, nHeight, nDataType);
			}
		};
	}
	private static void processRealData(int iPlayViewNo, int iDataType, byte[] pDataBuffer,
			int iDataSize, int iStreamMode) {
		if (HCNetSDK.NET_DVR_SYSHEAD == iDataType) {
			// Only the first header opens a port; later headers are ignored until Exit resets the
			// port to -1.
			if (s_nPlayPort >= 0)
				return;
			s_nPlayPort = Player.getInstance().getPort();
			if (s_nPlayPort == -1) {
				Log.e("TsMain", "getPort is failed with: "
						+ Player.getInstance().getLastError(s_nPlayPort));
				return;
			} else {
				Log.i("TsMain", "getPort succ with: " + s_nPlayPort + " DataSize: "
						+ iDataSize);
			}
			if (iDataSize > 0) {
				if (!Player.getInstance().setStreamOpenMode(s_nPlayPort, iStreamMode)) // set
																						// stream
																						// mode
				{
					Log.e("TsMain", "setStreamOpenMode failed");
					return;
				}
				if (!Player.getInstance().openStream(s_nPlayPort, pDataBuffer, iDataSize,
						3 * 1024 * 1024)) // open stream
				{
					Log.e("TsMain", "openStream failed");
					return;
				}
				// No surface is given, so frames reach native code only through the display
				// callback set next.
				if (!Player.getInstance().play(s_nPlayPort, null)) // play
				{
					Log.e("TsMain", "play failed,error:"
							+ Player.getInstance().getLastError(s_nPlayPort));
					return;
				}
				if(!Player.getInstance().setDisplayCB(s_nPlayPort, getDisplayCB()))
					Log.e("TsMain", "setDisplayCB failed,error:"
							+ Player.getInstance().getLastError(s_nPlayPort));
			}
		} else {
			// Failures are only logged, so packets are dropped, including those that arrive while
			// no port is open (port -1).
			if (!Player.getInstance().inputData(s_nPlayPort, pDataBuffer, iDataSize)) {
				Log.i("TsMain", "inputData failed with: "
						+ Player.getInstance().getLastError(s_nPlayPort));
			}
		}

	}
	public static void startPreview(int iUserID, int iChan) {
		RealPlayCallBack fRealDataCallBack = getRealPlayerCbf();
		if (fRealDataCallBack == null) {
			HikVideo.ShowMessage("TsMain", "fRealDataCallBack object is failed!");
			return;
		}
		Log.i("TsMain", "preview channel:" + iChan);
		NET_DVR_PREVIEWINFO previewInfo = new NET_DVR_PREVIEWINFO();
		previewInfo.lChannel = iChan;
		// Stream type 1 selects the substream.
		previewInfo.dwStreamType = 1; // substream
		previewInfo.bBlocked = 1;
		s_iPreviewHandle = HCNetSDK.getInstance().NET_DVR_RealPlay_V40(iUserID,
				previewInfo, fRealDataCallBack);
		if (s_iPreviewHandle < 0) {
			HikVideo.ShowMessage("TsMain", "NET_DVR_RealPlay is failed!Err:"
					+ HCNetSDK.getInstance().NET_DVR_GetLastError());
		}
	}
	
	static void Init(String strIp, int nPort, String strUsername, String strPassword, int iChan, int nCookie)  
    {		
		// The flag is never cleared, so NET_DVR_Init runs at most once per process even across
		// Exit and Init.
		if(!s_bInitDVR) {
			s_bInitDVR = true;
			HCNetSDK.getInstance().NET_DVR_Init();
		}

		//注册
		NET_DVR_DEVICEINFO_V30 devInfo = new NET_DVR_DEVICEINFO_V30();
        s_iUserId = HCNetSDK.getInstance().NET_DVR_Login_V30(strIp, nPort, strUsername, strPassword, devInfo);
        if (s_iUserId < 0)
        {
        	int nErr = HCNetSDK.getInstance().NET_DVR_GetLastError();
        	// A parameter error, for example from an empty IP, gets its own message with the IP
        	// and port.
        	if(nErr == HCNetSDK.NET_DVR_PARAMETER_ERROR) {
        		ShowMessage("TsMain", "登录参数不能为空！ip=" + strIp + ",port=" + nPort);
        	} else {
        		ShowMessage("TsMain", "NET_DVR_Login_V30 is failed!Err:" + nErr);
        	}
            return;
        }
        // Set only after a successful login and before preview starts, so the first decoded frames
        // already carry it.
        s_nCookie = nCookie;
        startPreview(s_iUserId, iChan);
    }
	static void Exit() {
		// Cleared first so no frame reaches OnDecode during teardown; the player is stopped,
		// closed and freed only after the real play that feeds it has stopped.
		s_nCookie = 0;
		if (s_iPreviewHandle >= 0) {
			HCNetSDK.getInstance().NET_DVR_StopRealPlay(s_iPreviewHandle);
			s_iPreviewHandle = -1;
			if (s_nPlayPort >= 0) {
				if (!Player.getInstance().stop(s_nPlayPort)) {
					ShowMessage("TsMain", "stop is failed!");
				}
				if (!Player.getInstance().closeStream(s_nPlayPort)) {
					ShowMessage("TsMain", "closeStream is failed!");
				}
				if (!Player.getInstance().freePort(s_nPlayPort)) {
					ShowMessage("TsMain", "freePort is failed!" + s_nPlayPort);
				}
				// Each handle goes back to -1, so a second Exit does nothing.
				s_nPlayPort = -1;
			}
		}
		if(s_iUserId >= 0) {
			HCNetSDK.getInstance().NET_DVR_Logout_V30(s_iUserId);
			s_iUserId = -1;
		}
	}

    static { 
		// Loaded when the class initializes, so OnDecode is bound before any callback can call it.
		System.loadLibrary("TsLOCCHS");
		System.loadLibrary("TsCommon");
		System.loadLibrary("ScnBaseDrvs");
		System.loadLibrary("TsAgg");
		System.loadLibrary("WndCtrlBase");		
		System.loadLibrary("WndBaseCtrls");
		System.loadLibrary("WndBaseGraphs");		
		System.loadLibrary("WndElectrics");
		System.loadLibrary("WndPipes");
		System.loadLibrary("WndRareCtrls");
		System.loadLibrary("TsReport");
		System.loadLibrary("TsMaps");		
		System.loadLibrary("WndVideos");
		System.loadLibrary("WndAdvCtrls");	
		System.loadLibrary("TsScnCore");	
		System.loadLibrary("TsBrowser");	
	}
    static private native void OnDecode(int cookie, byte[] data, int width, int height, int dataType);	
}
