// Stand-in for the PlayM4 player's callback types: a decoded frame handed to the display.
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {
	public interface PlayerDisplayCB {
		void onDisplay(int nPort, byte[] data, int nDataLen, int nWidth, int nHeight,
				int nFrameTime, int nDataType, int Reserved);
	}
}
