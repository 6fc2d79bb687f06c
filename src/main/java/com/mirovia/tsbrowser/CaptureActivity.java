package com.mirovia.tsbrowser;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the camera for TsBrowser.ScanQRCode. Preview frames are decoded one at a
 * time on a worker thread; the main thread asks the camera for the next frame after each miss.
 * A code ends the scan with RESULT_OK and its text in the extra "result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, Handler.Callback
{
	/**
	 * Null whenever no camera is open; onPause releases it and sets it back to null.
	 */
	private Camera mCamera = null;
	private SurfaceHolder mHolder;
	private boolean mHasSurface = false;
	// The main thread's handler takes decode_failed, decode_succeeded, restart_preview and
	// return_scan_result; the worker's takes decode and quit.
	private Handler mHandler;
	private HandlerThread mWorker;
	private Handler mDecodeHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		mHandler = new Handler(this);
		mHolder = ((SurfaceView)findViewById(R.id.capture_preview)).getHolder();
		mHolder.addCallback(this);

		// The scan line runs from the top of the crop view to its bottom and back.
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.95f);
		anim.setDuration(3000);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		findViewById(R.id.capture_scan_line).startAnimation(anim);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A new worker on every resume, because onPause quits and joins the previous one and a
		// HandlerThread cannot be started twice.
		mWorker = new HandlerThread("decode");
		mWorker.start();
		mDecodeHandler = new Handler(mWorker.getLooper(), this);
		// If the surface outlived the pause, surfaceCreated will not run again, so the camera is
		// opened here.
		if (mHasSurface)
			openCamera();
	}

	@Override
	protected void onPause()
	{
		// Once the worker has quit, no result of it is left to reach the released camera.
		mDecodeHandler.sendEmptyMessage(R.id.quit);
		try {
			// Wait until the worker has handled quit, so nothing it posts can land after the
			// removal below; reversing the two would let a decode_failed reach a null camera.
			mWorker.join();
		} catch (InterruptedException e) {
			// Keep the interrupt flag set for the caller.
			Thread.currentThread().interrupt();
		}
		// Drops results already posted, so a late decode_succeeded cannot finish a paused scan.
		mHandler.removeCallbacksAndMessages(null);
		if (mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		// Guards against opening a second camera; surfaceDestroyed clears the flag.
		if (!mHasSurface)
		{
			mHasSurface = true;
			openCamera();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mHasSurface = false;
	}

	/**
	 * On failure the scan finishes without setResult, so the caller sees RESULT_CANCELED.
	 * Camera.open() gives null without a back camera, and the NullPointerException that follows is
	 * caught as a RuntimeException.
	 */
	private void openCamera()
	{
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException | RuntimeException e) {
			Log.e(TsBrowser.LOGNAME, "camera: " + e);
			finish();
			return;
		}
		mHandler.sendEmptyMessage(R.id.restart_preview);
	}

	/**
	 * Only the first width*height bytes, the luminance plane, are read by decode.
	 */
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		mDecodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/**
	 * Both handlers share this method; the codes sent to each decide which thread runs a case.
	 * Unknown codes return false.
	 */
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case R.id.decode:
			String text = decode((byte[])msg.obj, msg.arg1, msg.arg2);
			if (text == null)
				mHandler.sendEmptyMessage(R.id.decode_failed);
			else
				mHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
			return true;
		case R.id.quit:
			// Only mDecodeHandler is sent quit, so this is the worker's looper.
			Looper.myLooper().quit();
			return true;
		case R.id.restart_preview:
			mCamera.startPreview();
			// A one-shot callback lets only one frame at a time reach the worker, so frames never
			// queue up behind a slow decode.
			mCamera.setOneShotPreviewCallback(this);
			return true;
		case R.id.decode_failed:
			mCamera.setOneShotPreviewCallback(this);
			return true;
		case R.id.decode_succeeded:
			// create gives null when the sound cannot be played; the scan still returns its text.
			MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
			if (beep != null)
			{
				beep.setOnCompletionListener(MediaPlayer::release);
				beep.start();
			}
			mHandler.obtainMessage(R.id.return_scan_result, msg.obj).sendToTarget();
			return true;
		case R.id.return_scan_result:
			setResult(RESULT_OK, new Intent().putExtra("result", (String)msg.obj));
			finish();
			return true;
		}
		return false;
	}

	/** The text of a QR code in the frame's luminance plane, or null when it holds none. */
	private static String decode(byte[] data, int width, int height)
	{
		// The crop covers the whole frame, and false keeps it unmirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
