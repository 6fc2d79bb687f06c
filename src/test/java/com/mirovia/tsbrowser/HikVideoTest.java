/*
 * Drives HikVideo.Init and Exit with TsBrowser started, counting the decoded frames ShadowHikVideo
 * receives for each cookie. Frames arrive on other threads, so the test polls with sleeps. It
 * checks that playback runs until Exit and that Exit sets every handle to -1 and stops frames. It
 * also checks that an empty address shows a dialog and plays nothing, and that Init still works
 * afterwards.
 */
package com.mirovia.tsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.mirovia.tsbrowser.engine.ShadowHikVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Camera video as the engine drives it: HikVideo.Init and Exit with TsBrowser started. */
@RunWith(RobolectricTestRunner.class)
public class HikVideoTest {
	static int frames(int cookie) {
		// A cookie that never got a frame counts as 0.
		return ShadowHikVideo.s_frames.getOrDefault(cookie, 0);
	}

	static void awaitFrames(int cookie) throws InterruptedException {
		// Waits up to 200 × 10 ms, two seconds, for at least three frames.
		for (int i = 0; i < 200 && frames(cookie) < 3; i++)
			Thread.sleep(10);
		assertTrue(frames(cookie) >= 3);
	}

	@Test
	public void initPlaysUntilExitAndBadLoginStartsNothing() throws Exception {
		TsBrowserTest.start("", 0, 0).get();
		HikVideo.Init("127.0.0.1", 8000, "admin", "secret", 1, 71);
		awaitFrames(71);
		assertEquals(352, ShadowHikVideo.s_width);
		assertEquals(288, ShadowHikVideo.s_height);

		HikVideo.Exit();
		assertEquals(-1, HikVideo.s_iPreviewHandle);
		assertEquals(-1, HikVideo.s_nPlayPort);
		assertEquals(-1, HikVideo.s_iUserId);
		// If the count is the same 100 ms later, frames stopped at Exit.
		int played = frames(71);
		Thread.sleep(100);
		assertEquals(played, frames(71));

		HikVideo.Init("", 8000, "admin", "secret", 1, 72);
		AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(message).getMessage().toString().startsWith("登录参数不能为空"));
		assertEquals(-1, HikVideo.s_iUserId);
		Thread.sleep(100);
		assertEquals(0, frames(72));

		HikVideo.Init("127.0.0.1", 8000, "admin", "secret", 1, 73);
		awaitFrames(73);
		HikVideo.Exit();
	}
}
