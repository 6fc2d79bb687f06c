// Stand-in for the Hikvision device SDK's live-stream callback: receives what a preview sends.
package com.hikvision.netsdk;

public interface RealPlayCallBack {
	void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize);
}
