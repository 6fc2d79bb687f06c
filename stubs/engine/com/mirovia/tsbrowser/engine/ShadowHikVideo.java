// Stand-in for the native engine's video entry that HikVideo declares: OnDecode counts the
// decoded frames that reach it under each cookie and keeps the last picture's size.
// Registered in robolectric.properties.
package com.mirovia.tsbrowser.engine;

import android.util.Log;

import com.mirovia.tsbrowser.HikVideo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HikVideo.class)
public class ShadowHikVideo {
	public static final Map<Integer, Integer> s_frames = new ConcurrentHashMap<Integer, Integer>();
	public static volatile int s_width, s_height;

	@Implementation
	protected static void OnDecode(int cookie, byte[] data, int width, int height, int dataType) {
		Log.v(ShadowTsBrowserView.TAG, "OnDecode " + cookie + " " + width + "x" + height);
		s_width = width;
		s_height = height;
		s_frames.merge(cookie, 1, Integer::sum);
	}
}
