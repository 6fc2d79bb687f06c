/*
 * Tests the host dialog shown at start, the saved host list, connecting, and the full-screen
 * TsBrowserView's touch, rotation and lifecycle. Hosts are saved in the "data" preferences as a
 * comma-separated list; an entry may be a bare "host:port" or "name...host:port". listen() opens a
 * real loopback ServerSocket before each test, so connecting to mHost succeeds and a test can
 * accept the socket. start(), dialog() and click() are also used by the other test classes to
 * bring up the app and press dialog buttons.
 */
package com.mirovia.tsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.mirovia.tsbrowser.engine.ShadowTsBrowser;
import com.mirovia.tsbrowser.engine.ShadowTsBrowserView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The host dialog, connecting, and the full-screen view, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TsBrowserTest {
	private ServerSocket mServer;
	private String mHost;

	@Before
	public void listen() throws IOException {
		// Port 0 lets the system choose a free port; the socket takes a backlog of 5 on loopback
		// only.
		mServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		mHost = "127.0.0.1:" + mServer.getLocalPort();
	}

	@After
	public void close() throws IOException {
		// Closing a ServerSocket that is already closed, as failedConnectOffersRetryOrExit leaves
		// it, has no effect.
		mServer.close();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	static ActivityController<TsBrowser> start(String hosts, int autoConn, int horzUI) {
		// commit() writes the preferences synchronously, so onCreate reads these values; setup()
		// then takes the activity through create, start and resume.
		prefs().edit().putString("host", hosts).putInt("autoconn", autoConn).putInt("horzui", horzUI).commit();
		return Robolectric.buildActivity(TsBrowser.class, Start.launchIntent()).setup();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idles the main looper so the work the click posts, such as a follow-up dialog, runs before
	 * the test goes on.
	 */
	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void hostDialog(String host, String prj) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.editText1)).setText(host);
		((EditText) d.findViewById(R.id.editText2)).setText(prj);
		click(d, AlertDialog.BUTTON_POSITIVE);
	}

	static ListView hostList(AlertDialog main) {
		return main.findViewById(R.id.listView_ip);
	}

	static void select(AlertDialog main, int row) {
		ListView list = hostList(main);
		// Position and id are both the row; no row view is passed.
		list.performItemClick(null, row, row);
	}

	static String saved() {
		return prefs().getString("host", null);
	}

	@Test
	public void startListsSavedHostsAndFlags() {
		// The "name..." entry stays a single row. autoconn 0 leaves the first box unchecked, while
		// horzui 1 checks the second.
		start("plant...10.1.1.1:9000,10.1.1.2:9000", 0, 1);
		AlertDialog main = dialog();
		assertTrue(main.isShowing());
		ListView list = hostList(main);
		assertEquals(2, list.getCount());
		assertEquals("plant...10.1.1.1:9000", list.getItemAtPosition(0));
		assertEquals("10.1.1.2:9000", list.getItemAtPosition(1));
		assertFalse(((CheckBox) main.findViewById(R.id.checkBox1)).isChecked());
		assertTrue(((CheckBox) main.findViewById(R.id.checkBox2)).isChecked());
	}

	@Test
	public void addEditAndDeleteHosts() {
		start("a...1.1.1.1:1,2.2.2.2:2", 0, 0);
		AlertDialog main = dialog();
		main.findViewById(R.id.button3).performClick();
		// A new entry goes first, saved as "project...host". The full-width colon is stored as
		// ":".
		hostDialog("3.3.3.3：3", "c");
		assertEquals("c...3.3.3.3:3,a...1.1.1.1:1,2.2.2.2:2", saved());
		main.findViewById(R.id.button3).performClick();
		// An empty address adds nothing, and an empty project saves the bare address.
		hostDialog("", "ignored");
		main.findViewById(R.id.button3).performClick();
		hostDialog("4.4.4.4:4", "");
		assertEquals("4.4.4.4:4,c...3.3.3.3:3,a...1.1.1.1:1,2.2.2.2:2", saved());

		// Row 2 is "a...1.1.1.1:1"; the edit dialog splits it into address and project, and the
		// edited entry keeps its place in the list.
		select(main, 2);
		main.findViewById(R.id.button4).performClick();
		AlertDialog edit = dialog();
		assertEquals("1.1.1.1:1", ((EditText) edit.findViewById(R.id.editText1)).getText().toString());
		assertEquals("a", ((EditText) edit.findViewById(R.id.editText2)).getText().toString());
		hostDialog("5.5.5.5：5", "e");
		assertEquals("4.4.4.4:4,c...3.3.3.3:3,e...5.5.5.5:5,2.2.2.2:2", saved());

		select(main, 1);
		main.findViewById(R.id.button5).performClick();
		assertEquals("4.4.4.4:4,e...5.5.5.5:5,2.2.2.2:2", saved());
		assertEquals(3, hostList(main).getCount());

		// After the remaining three rows are deleted, connecting with an empty list saves an empty
		// string.
		for (int i = 0; i < 3; i++) {
			select(main, 0);
			main.findViewById(R.id.button5).performClick();
		}
		main.findViewById(R.id.button1).performClick();
		assertEquals("", saved());
	}

	@Test
	public void pickedHostMovesToTopAndConnects() throws IOException {
		TsBrowser a = start("10.1.1.1:1,plant..." + mHost, 0, 0).get();
		AlertDialog main = dialog();
		select(main, 1);
		main.findViewById(R.id.button1).performClick();
		assertFalse(main.isShowing());
		// The chosen row moves to the top before connecting.
		assertEquals("plant..." + mHost + ",10.1.1.1:1", saved());
		// A two-second timeout makes accept fail instead of hanging if the app never connects.
		mServer.setSoTimeout(2000);
		mServer.accept().close();
		assertTrue(ShadowTsBrowserView.s_socket.isConnected());
		TsBrowserView view = currentView(a);
		assertEquals(1, view.mConnectOk);
		int frames = ShadowTsBrowserView.s_frames;
		// Draws onto a copy of the shared bitmap; the view shadow counts one frame per draw while
		// connected.
		view.draw(new android.graphics.Canvas(TsBrowserView.mBitmap.copy(TsBrowserView.mBitmap.getConfig(), true)));
		assertEquals(frames + 1, ShadowTsBrowserView.s_frames);
	}

	static TsBrowserView currentView(TsBrowser a) {
		// The view is the first child of the content frame.
		android.view.ViewGroup content = a.findViewById(android.R.id.content);
		return (TsBrowserView) content.getChildAt(0);
	}

	@Test
	public void failedConnectOffersRetryOrExit() throws IOException {
		// With the listener closed, connecting fails and an error dialog offers to retry or to
		// exit.
		mServer.close();
		TsBrowser a = start(mHost, 0, 0).get();
		dialog().findViewById(R.id.button1).performClick();
		AlertDialog error = dialog();
		assertTrue(error.isShowing());
		assertEquals("继续尝试...", error.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(0, currentView(a).mConnectOk);
		// Retrying shows the host list again; Exit, below, finishes the app.
		click(error, AlertDialog.BUTTON_POSITIVE);
		assertNotNull(hostList(dialog()));

		a = start("", 0, 0).get();
		dialog().findViewById(R.id.button1).performClick();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void closeButtonFinishes() {
		TsBrowser a = start("1.1.1.1:1", 0, 0).get();
		AlertDialog main = dialog();
		main.findViewById(R.id.button2).performClick();
		assertFalse(main.isShowing());
		assertTrue(a.isFinishing());
	}

	@Test
	public void autoConnectAndLandscapeFlags() throws IOException {
		start(mHost + ",1.1.1.1:1", 0, 0);
		AlertDialog main = dialog();
		// Each box saves its flag as soon as it is clicked.
		main.findViewById(R.id.checkBox1).performClick();
		main.findViewById(R.id.checkBox2).performClick();
		assertEquals(1, prefs().getInt("autoconn", 0));
		assertEquals(1, prefs().getInt("horzui", 0));

		ShadowDialog.reset();
		// A fresh start with autoconn 1 shows no dialog; it connects to the first saved host,
		// mHost, and passes the landscape flag to the view.
		TsBrowser a = Robolectric.buildActivity(TsBrowser.class, Start.launchIntent()).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(1, currentView(a).mConnectOk);
		assertEquals(1, ShadowTsBrowserView.s_horzUI);
	}

	/** TsBrowser as built with a non-empty auto_host string. */
	public static class AutoHostBrowser extends TsBrowser {
		/**
		 * The value that getString returns for R.string.auto_host; every other string comes from
		 * the real resources.
		 */
		static String s_autoHost;

		@Override
		public android.content.res.Resources getResources() {
			android.content.res.Resources r = super.getResources();
			// A new Resources built on the same assets, metrics and configuration, with only
			// getString overridden.
			return new android.content.res.Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.auto_host ? s_autoHost : super.getString(id);
				}
			};
		}
	}

	@Test
	public void autoHostConnectsStraightToIt() throws IOException {
		AutoHostBrowser.s_autoHost = "plant..." + mHost;
		// Built without the launcher intent; a non-empty auto_host skips the host dialog and
		// connects straight to that host.
		TsBrowser a = Robolectric.buildActivity(AutoHostBrowser.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(1, currentView(a).mConnectOk);
		mServer.setSoTimeout(2000);
		mServer.accept().close();
	}

	@Test
	public void touchReachesEngine() {
		TsBrowser a = start(mHost, 0, 0).get();
		dialog().findViewById(R.id.button1).performClick();
		TsBrowserView view = currentView(a);
		// Clears earlier log entries, so engineLog() holds only these touches.
		ShadowLog.clear();
		// One finger logs clickPlasma 0 on down, a move logs the drag offset (15-10, 27-20) = (5,
		// 7), and up logs clickPlasma 1.
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 27));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 15, 27));
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
		// Spreading two fingers from 100 px to 120 px apart logs ChangeScale 1.2, which is 120 /
		// 100. The pinch starting 10 px apart is expected to log a zero drag and no ChangeScale.
		view.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 100));
		view.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 120));
		view.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP, 120));
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
		view.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 10));
		view.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 30));
		assertEquals("[clickPlasma 0 10.0,20.0, OnMotionDrag 5.0,7.0, clickPlasma 1 15.0,27.0, clickPlasma 0 0.0,0.0,"
				+ " ChangeScale 1.2, clickPlasma 0 0.0,0.0, OnMotionDrag 0.0,0.0]", engineLog());
	}

	static String engineLog() {
		// Messages the view shadow logged under its tag, in call order.
		java.util.List<String> calls = new java.util.ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowTsBrowserView.TAG))
			calls.add(item.msg);
		return calls.toString();
	}

	static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Two fingers: one at the origin and one dist px right of it. */
	static MotionEvent pinch(int action, float dist) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[1].x = dist;
		// Down and up actions carry pointer index 1, so the second finger is the one going down or
		// up; for example, POINTER_DOWN (5) | (1 << 8) = 261. A move is sent as it is.
		int act = action == MotionEvent.ACTION_MOVE ? action : action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), act, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	@Test
	public void rotatesOnlyAViewMadeInPortrait() {
		// With autoconn 1 the app connects at start, and under the default portrait qualifiers the
		// view's bitmap is taller than it is wide.
		ActivityController<TsBrowser> c = start(mHost, 1, 0);
		int w = TsBrowserView.mBitmap.getWidth(), h = TsBrowserView.mBitmap.getHeight();
		assertTrue(w < h);
		Configuration land = new Configuration(c.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Turning to landscape swaps the bitmap's width and height, and the view shadow is handed
		// the new bitmap.
		c.configurationChange(land);
		assertEquals(h, TsBrowserView.mBitmap.getWidth());
		assertEquals(w, TsBrowserView.mBitmap.getHeight());
		assertTrue(ShadowTsBrowserView.s_bitmap == TsBrowserView.mBitmap);

		// Started in landscape, the view keeps its same bitmap object when turned to portrait.
		RuntimeEnvironment.setQualifiers("land");
		c = start(mHost, 1, 0);
		android.graphics.Bitmap made = TsBrowserView.mBitmap;
		assertTrue(made.getWidth() > made.getHeight());
		Configuration port = new Configuration(c.get().getResources().getConfiguration());
		port.orientation = Configuration.ORIENTATION_PORTRAIT;
		c.configurationChange(port);
		assertTrue(made == TsBrowserView.mBitmap);
	}

	@Test
	public void pauseResumeAndStop() {
		ActivityController<TsBrowser> c = start(mHost, 1, 0);
		TsBrowserView view = currentView(c.get());
		android.graphics.Canvas canvas = new android.graphics.Canvas(TsBrowserView.mBitmap.copy(TsBrowserView.mBitmap.getConfig(), true));
		int frames = ShadowTsBrowserView.s_frames;
		// A paused view draws no frame, and after resume it draws again.
		c.pause();
		view.draw(canvas);
		assertEquals(frames, ShadowTsBrowserView.s_frames);
		c.resume();
		view.draw(canvas);
		assertEquals(frames + 1, ShadowTsBrowserView.s_frames);
		int stops = ShadowTsBrowser.s_stops;
		// Stopping calls the engine's stop once and leaves no socket.
		c.pause().stop();
		assertEquals(stops + 1, ShadowTsBrowser.s_stops);
		assertNull(ShadowTsBrowserView.s_socket);
	}
}
