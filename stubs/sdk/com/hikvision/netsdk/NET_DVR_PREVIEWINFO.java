// Stand-in for the Hikvision device SDK's preview request: which channel and stream to play.
package com.hikvision.netsdk;

public class NET_DVR_PREVIEWINFO {
	public int lChannel;
	public int dwStreamType;
	public int bBlocked;
}
