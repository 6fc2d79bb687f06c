/*
 * Runs QR scanning end to end under Robolectric. scan() starts TsBrowser, calls ScanQRCode, builds
 * CaptureActivity from the intent the browser started for a result, and fires surfaceCreated so
 * the camera opens and begins previewing. Each test then pushes an NV21 frame through the camera's
 * preview callback and calls settle(), which drains the decode worker's looper before the main
 * one. returnResult() hands the activity's result back to the browser. The engine side is read
 * from ShadowTsBrowser.s_scanResult and TsBrowser.s_bDraw: drawing is off while scanning and on
 * again once the result is back.
 */
package com.mirovia.tsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mirovia.tsbrowser.engine.ShadowTsBrowser;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** TsBrowser.ScanQRCode through CaptureActivity and back, as the engine starts it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	/**
	 * Size of every synthetic frame; frame() paints the QR pattern over a W by H luminance plane.
	 */
	private static final int W = 640, H = 480;

	/** Starts TsBrowser, calls ScanQRCode, and brings up the scanner with its surface made. */
	private TsBrowser mBrowser;
	/**
	 * Kept so a test can drive the scanner's lifecycle, as the cancel test does with pause().
	 */
	private org.robolectric.android.controller.ActivityController<CaptureActivity> mController;
	private CaptureActivity mCapture;
	/**
	 * Shadow of the camera that CaptureActivity opened, read through its private mCamera field.
	 */
	private ShadowCamera mCamera;

	private void scan() {
		mBrowser = TsBrowserTest.start("", 0, 0).get();
		// The field is static and outlives each test, so it is cleared before the scan that should
		// set it.
		ShadowTsBrowser.s_scanResult = null;
		TsBrowser.ScanQRCode();
		assertFalse(TsBrowser.s_bDraw);
		// Robolectric records the started activity but does not launch it, so the scanner is built
		// here from that same intent.
		Intent intent = shadowOf(mBrowser).getNextStartedActivityForResult().intent;
		mController = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		mCapture = mController.get();
		// No real surface is ever made, so each registered callback is told surfaceCreated; this
		// runs openCamera, which posts restart_preview.
		ShadowSurfaceView.FakeSurfaceHolder holder =
				((ShadowSurfaceView) shadowOf((SurfaceView) mCapture.findViewById(R.id.capture_preview))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		// Runs restart_preview, which starts the preview and registers the one-shot callback that
		// isPreviewing below depends on.
		settle();
		mCamera = shadowOf((Camera) ReflectionHelpers.getField(mCapture, "mCamera"));
		assertTrue(mCamera.isPreviewing());
	}

	/** Lets the decode worker finish, then runs what it posted to the main thread. */
	private static void settle() {
		// Worker loopers go first so their decode_failed or decode_succeeded messages are already
		// queued when the main looper is idled; in the other order those replies would sit
		// unhandled.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper())
				shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void returnResult() {
		shadowOf(mBrowser).receiveResult(mCapture.getIntent(), shadowOf(mCapture).getResultCode(), shadowOf(mCapture).getResultIntent());
	}

	/** A preview frame (NV21) that shows text as a QR code, or a grey frame when text is null. */
	private static byte[] frame(String text) throws Exception {
		// NV21 holds W*H luminance bytes followed by half as many chroma bytes: 640*480 = 307200,
		// and times 1.5 that is 460800. The decoder reads only the first W*H.
		byte[] data = new byte[W * H * 3 / 2];
		// Mid grey everywhere, so a frame without a code has no contrast to find.
		Arrays.fill(data, (byte) 128);
		if (text != null) {
			// The writer scales the code, quiet zone included, to the whole frame; dark modules
			// become luminance 0 and light ones 255.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, W, H);
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					data[y * W + x] = (byte) (m.get(x, y) ? 0 : 255);
		}
		return data;
	}

	@Test
	public void scannedTextReachesEngine() throws Exception {
		scan();
		// Delivers the frame to onPreviewFrame, which posts it to the decode worker.
		mCamera.invokePreviewCallback(frame("plant=7;tank=3"));
		// The worker decodes and posts decode_succeeded; on the main thread that plays the beep
		// and posts return_scan_result, which the same idle runs to set RESULT_OK and finish.
		settle();
		assertTrue(mCapture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mCapture).getResultCode());
		// Passes the scanner's result code and intent to the browser as an activity result for its
		// original request.
		returnResult();
		assertEquals("plant=7;tank=3", ShadowTsBrowser.s_scanResult);
		assertTrue(TsBrowser.s_bDraw);
	}

	@Test
	public void frameWithoutCodeAsksForAnotherAndCancelTellsNothing() throws Exception {
		scan();
		mCamera.invokePreviewCallback(frame(null));
		// A one-shot callback is used up by the frame it gets.
		ReflectionHelpers.setField(mCamera, "previewCallback", null);
		settle();
		assertFalse(mCapture.isFinishing());
		assertSame(mCapture, ReflectionHelpers.getField(mCamera, "previewCallback"));

		mCapture.onBackPressed();
		assertTrue(mCapture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mCapture).getResultCode());
		// Pausing makes the worker quit, joins it and releases the camera.
		mController.pause();
		assertTrue(mCamera.isReleased());
		returnResult();
		// A cancel leaves no scan text for the engine, but drawing still resumes.
		assertNull(ShadowTsBrowser.s_scanResult);
		assertTrue(TsBrowser.s_bDraw);
	}
}
