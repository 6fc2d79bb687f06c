/*
 * Calls the static methods the engine uses on TsBrowser directly, each after starting the app with
 * an empty host list. The tests cover GPS reads, text measuring and drawing into bitmaps kept per
 * cookie, exit with or without a message, and the login, message and input dialogs. Dialogs are
 * read and clicked through TsBrowserTest.dialog and click. What reaches the engine is read from
 * the fields ShadowTsBrowser records.
 */
package com.mirovia.tsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.text.InputType;
import android.widget.EditText;

import com.mirovia.tsbrowser.engine.ShadowTsBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The static calls the engine makes into TsBrowser, each with the app started. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
	@Test
	public void gpsGivesLastFixOfBestEnabledProviderOrZero() {
		TsBrowser a = TsBrowserTest.start("", 0, 0).get();
		ShadowLocationManager lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		// With every provider turned off there is no location to read, and both getters must give
		// 0.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER, LocationManager.FUSED_PROVIDER })
			lm.setProviderEnabled(provider, false);
		assertEquals(0, TsBrowser.GetGpsLat(), 0);
		// An enabled provider with no last known location still gives 0.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals(0, TsBrowser.GetGpsLng(), 0);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		assertEquals(31.23, TsBrowser.GetGpsLat(), 1e-9);
		assertEquals(121.47, TsBrowser.GetGpsLng(), 1e-9);
	}

	/** The ink's bounds in b as {left, top, right, bottom}, or null when nothing is drawn. */
	static int[] ink(Bitmap b) {
		// Scans every pixel and counts alpha above 128 as ink, widening the box each time. For
		// example, ink at (3,5) and then at (10,2) gives {3,2,10,5}.
		int[] r = null;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (Color.alpha(b.getPixel(x, y)) > 128)
					r = r == null ? new int[] { x, y, x, y }
							: new int[] { Math.min(r[0], x), Math.min(r[1], y), Math.max(r[2], x), Math.max(r[3], y) };
		return r;
	}

	/**
	 * Clears b first so only this call's ink is measured. Only the text, cookie, box width,
	 * horizontal and vertical alignment and format vary between calls; every other DrawText
	 * argument is fixed.
	 */
	static int[] draw(Bitmap b, String text, int cookie, float width, int hor, int ver, int format) {
		b.eraseColor(Color.TRANSPARENT);
		TsBrowser.DrawText(text, cookie, 20, 0, 0, width, 60, hor, ver, format, 255, 0, 0, 0, 0, 200, 60);
		return ink(b);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textIsMeasuredAndDrawnIntoCookieBitmap() {
		TsBrowserTest.start("", 0, 0);
		// Width must grow with the text: four W glyphs are wider than three times one.
		assertTrue(TsBrowser.CalcTextSize("WWWW", 20) > 3 * TsBrowser.CalcTextSize("W", 20));
		// The shadow records the new bitmap under the second argument, while TsBrowser maps it
		// under cookie 5. Drawing to cookie 5 can only show up in b if both hold the same object,
		// which the next assert checks.
		TsBrowser.CreateBmpData(5, 50, 200, 60);
		Bitmap b = ShadowTsBrowser.s_bitmaps.get(50);
		assertTrue(b == TsBrowser.g_mapBitmap.get(5));

		// Alignment values 0, 1 and 2 put the ink at the left, centre and right of the 200 px box,
		// and at the top, middle and bottom of its 60 px height. The centred case must land within
		// 4 px of (100, 30).
		assertTrue(draw(b, "II", 5, 200, 0, 1, 0)[0] < 10);
		int[] centre = draw(b, "II", 5, 200, 1, 1, 0);
		assertEquals(100, (centre[0] + centre[2]) / 2, 4);
		assertEquals(30, (centre[1] + centre[3]) / 2, 4);
		assertTrue(draw(b, "II", 5, 200, 2, 1, 0)[2] > 190);
		assertTrue(draw(b, "II", 5, 200, 1, 0, 0)[1] < 10);
		int[] bottom = draw(b, "II", 5, 200, 1, 2, 0);
		assertTrue(bottom[3] > 50 && bottom[3] <= 60);

		// In an 80 px box, format 0 keeps "WWW WWW WWW" on one line, with ink ending above y 25.
		// Format 1 wraps it below y 30, and an explicit newline breaks the line under format 0 as
		// well.
		int oneLine = draw(b, "WWW WWW WWW", 5, 80, 0, 0, 0)[3];
		assertTrue(oneLine < 25);
		assertTrue(draw(b, "WWW WWW WWW", 5, 80, 0, 0, 1)[3] > 30);
		assertTrue(draw(b, "W\nW", 5, 200, 0, 0, 0)[3] > 30);

		// Cookie 6 has no bitmap, so nothing is drawn; after ClearBmpData, cookie 5 draws nothing
		// either.
		assertNull(draw(b, "II", 6, 200, 0, 0, 0));
		TsBrowser.ClearBmpData(5);
		assertNull(draw(b, "II", 5, 200, 0, 0, 0));
	}

	@Test
	public void exitReleasesVideoThenFinishesAtOnceOrOnOk() {
		TsBrowser a = TsBrowserTest.start("", 0, 0).get();
		// With empty text the app finishes at once, with no dialog.
		TsBrowser.AndroidExit("");
		assertTrue(a.isFinishing());

		a = TsBrowserTest.start("", 0, 0).get();
		HikVideo.Init("127.0.0.1", 8000, "admin", "secret", 1, 9);
		// With a message, the video handles are reset to -1 straight away, but finishing waits for
		// OK on the dialog.
		TsBrowser.AndroidExit("工程已关闭");
		assertEquals(-1, HikVideo.s_iUserId);
		assertEquals(-1, HikVideo.s_iPreviewHandle);
		assertFalse(a.isFinishing());
		TsBrowserTest.click(TsBrowserTest.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	/**
	 * Types into the EditText with this id in the latest dialog.
	 */
	static void type(int id, String text) {
		((EditText) TsBrowserTest.dialog().findViewById(id)).setText(text);
	}

	@Test
	public void loginSendsOnOkOnly() {
		TsBrowserTest.start("", 0, 0);
		TsBrowser.LoginDlg();
		type(R.id.editText1, "operator");
		type(R.id.editText2, "pw1");
		TsBrowserTest.click(TsBrowserTest.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("operator", ShadowTsBrowser.s_user);
		assertEquals("pw1", ShadowTsBrowser.s_password);

		// Cancel sends nothing, so the user from the first login remains.
		TsBrowser.LoginDlg();
		type(R.id.editText1, "other");
		TsBrowserTest.click(TsBrowserTest.dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("operator", ShadowTsBrowser.s_user);
	}

	@Test
	public void messageBoxShowsAndReturnsAtOnce() {
		TsBrowserTest.start("", 0, 0);
		// Returns 0 without waiting for a click, while the dialog stays up with the given title
		// and message.
		assertEquals(0, TsBrowser.MessageBox("报警", "水位过高"));
		AlertDialog d = TsBrowserTest.dialog();
		assertTrue(d.isShowing());
		assertEquals("报警", shadowOf(d).getTitle().toString());
		assertEquals("水位过高", shadowOf(d).getMessage().toString());
	}

	@Test
	public void inputBoxSendsEditedTextUnderNewestCookie() {
		TsBrowserTest.start("", 0, 0);
		// A third argument of 1 gives a password field, and 0 below gives a plain one.
		TsBrowser.InputEditBox("123", 11, 1);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, TsBrowser.g_inputEdit.getInputType());
		assertEquals("123", TsBrowser.g_inputEdit.getText().toString());
		TsBrowser.g_inputEdit.setText("456");
		TsBrowserTest.click(TsBrowserTest.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(11, ShadowTsBrowser.s_inputCookie);
		assertEquals("456", ShadowTsBrowser.s_inputText);

		TsBrowser.InputEditBox("a", 12, 0);
		AlertDialog older = TsBrowserTest.dialog();
		// Each new box replaces g_inputEdit. Pressing OK on the older dialog therefore sends the
		// newest cookie, 13, and its text "b".
		TsBrowser.InputEditBox("b", 13, 0);
		assertFalse((TsBrowser.g_inputEdit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		TsBrowserTest.click(older, AlertDialog.BUTTON_POSITIVE);
		assertEquals(13, ShadowTsBrowser.s_inputCookie);
		assertEquals("b", ShadowTsBrowser.s_inputText);
	}
}
