/*
 * Runs MouseActivity's touchpad and buttons against a dongle connected through the platform BLE
 * singleton, and checks the exact sequence of reports that arrive: moves, clicks, double and
 * long-press drags, two-finger right click and scroll, the sensitivity bar and its stored value,
 * nothing sent while unconnected, the pointer drawn under the finger, and the screen buttons.
 * Events are built by hand with a shared down time, main-looper time is advanced with idle, and
 * reports written from other threads are awaited in real time.
 */
package chois.xpresenter.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import chois.xpresenter.Dongle;
import chois.xpresenter.R;
import chois.xpresenter.bluetooth.DongleListActivity;
import chois.xpresenter.bluetooth.hid_structure;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The touchpad's moves, clicks, drag, right click, scroll, sensitivity and pointer. */
@RunWith(RobolectricTestRunner.class)
public class MouseTest {

	private Context context;
	private Dongle dongle;
	private MouseActivity activity;
	private ActivityController<MouseActivity> controller;
	/**
	 * Down time of the current gesture; every later event in the gesture reuses it.
	 */
	private long downTime;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("introPass", Context.MODE_PRIVATE).edit().putString("BuildModel", "Other").commit();
	}

	private MouseActivity open(boolean connected) {
		// The dongle is connected before the activity opens, as the dongle list would leave it.
		if (connected)
			dongle = Dongle.connected(context);
		else
			Dongle.reset(true);
		controller = Robolectric.buildActivity(MouseActivity.class).setup();
		activity = controller.get();
		// Polls in real time, up to 2 s, until the activity's sendCommandHandler is non-null, so
		// no gesture is sent before it exists.
		for (int i = 0; i < 200 && activity.sendCommandHandler == null; i++)
			Dongle.sleep(10);
		return activity;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void finger(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Only a down starts a new gesture time.
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		activity.onTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
	}

	private void fingers(int action, float y0, float y1) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer ids 0 and 1 at x 100 and 160, with the given y values.
			coords[i].x = 100 + 60 * i;
			coords[i].y = i == 0 ? y0 : y1;
		}
		activity.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static byte[] mouse(int buttons, int dx, int dy, int wheel, byte[] actual) {
		// Expected report: the second byte is copied from the actual one, so it is not checked;
		// then a fixed 2, buttons, dx, dy and wheel as signed bytes, and four zeros. Example:
		// mouse(1, 30, 0, 0, r) is A1, r[1], 2, 1, 30, 0, 0, 0, 0, 0, 0.
		return new byte[] { (byte) 0xA1, actual[1], 2, (byte) buttons, (byte) dx, (byte) dy, (byte) wheel, 0, 0, 0, 0 };
	}

	private void assertReports(int[][] expected) {
		// Waits for the expected count, then requires exactly that many, so an extra report fails
		// as well.
		List<byte[]> reports = dongle.awaitReports(expected.length);
		assertEquals(expected.length, reports.size());
		for (int i = 0; i < expected.length; i++) {
			int[] e = expected[i];
			assertArrayEquals("report " + i, mouse(e[0], e[1], e[2], e[3], reports.get(i)), reports.get(i));
		}
	}

	@Test
	public void dragMovesScaledClampedAndFoldedWithinThrottle() {
		open(true);
		finger(MotionEvent.ACTION_DOWN, 100, 100);
		// At default sensitivity a 21,14 move becomes 30,20. The next +7,+7 and the one after 35
		// ms come out as a single 20,20, the sum 14,14 scaled; +400 in x and then -400 in y give
		// 125 and -125.
		finger(MotionEvent.ACTION_MOVE, 121, 114);
		finger(MotionEvent.ACTION_MOVE, 128, 121);
		idle(35);
		finger(MotionEvent.ACTION_MOVE, 135, 128);
		idle(35);
		finger(MotionEvent.ACTION_MOVE, 535, 128);
		idle(35);
		finger(MotionEvent.ACTION_MOVE, 535, -272);
		assertReports(new int[][] { { 0, 30, 20, 0 }, { 0, 20, 20, 0 }, { 0, 125, 0, 0 }, { 0, 0, -125, 0 } });
	}

	@Test
	public void tapsAndLongPressDrag() {
		open(true);
		finger(MotionEvent.ACTION_DOWN, 100, 100);
		finger(MotionEvent.ACTION_UP, 100, 100);
		// A single tap: the press is there by 300 ms and the release 80 ms later.
		idle(300);
		assertReports(new int[][] { { 1, 0, 0, 0 } });
		idle(80);
		assertReports(new int[][] { { 1, 0, 0, 0 }, { 0, 0, 0, 0 } });

		dongle.reports.clear();
		finger(MotionEvent.ACTION_DOWN, 100, 100);
		finger(MotionEvent.ACTION_UP, 100, 100);
		// A second tap within 100 ms gives two full clicks.
		idle(100);
		finger(MotionEvent.ACTION_DOWN, 100, 100);
		finger(MotionEvent.ACTION_UP, 100, 100);
		idle(300);
		assertReports(new int[][] { { 1, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 0, 0, 0 }, { 0, 0, 0, 0 } });

		idle(300);
		dongle.reports.clear();
		finger(MotionEvent.ACTION_DOWN, 100, 100);
		// Holding 1000 ms sends a press with no release on lift, and the next move keeps the
		// button down while moving 30.
		idle(1000);
		finger(MotionEvent.ACTION_UP, 100, 100);
		assertReports(new int[][] { { 1, 0, 0, 0 } });
		finger(MotionEvent.ACTION_DOWN, 100, 100);
		finger(MotionEvent.ACTION_MOVE, 121, 100);
		finger(MotionEvent.ACTION_UP, 121, 100);
		assertReports(new int[][] { { 1, 0, 0, 0 }, { 1, 30, 0, 0 } });
		idle(400);
		// A later tap sends press and release, after which a move carries no button.
		finger(MotionEvent.ACTION_DOWN, 100, 100);
		finger(MotionEvent.ACTION_UP, 100, 100);
		idle(400);
		dongle.awaitReports(4);
		finger(MotionEvent.ACTION_DOWN, 100, 100);
		finger(MotionEvent.ACTION_MOVE, 121, 100);
		assertReports(new int[][] { { 1, 0, 0, 0 }, { 1, 30, 0, 0 }, { 1, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 30, 0, 0 } });
	}

	@Test
	public void twoFingersRightClickAndScroll() {
		open(true);
		finger(MotionEvent.ACTION_DOWN, 100, 300);
		// A second finger down and up without moving sends a right press at once and its release
		// within 75 ms.
		fingers(MotionEvent.ACTION_POINTER_2_DOWN, 300, 300);
		fingers(MotionEvent.ACTION_POINTER_2_UP, 300, 300);
		finger(MotionEvent.ACTION_UP, 100, 300);
		assertReports(new int[][] { { 2, 0, 0, 0 } });
		idle(75);
		assertReports(new int[][] { { 2, 0, 0, 0 }, { 0, 0, 0, 0 } });

		dongle.reports.clear();
		finger(MotionEvent.ACTION_DOWN, 100, 300);
		idle(150);
		// After a 150 ms hold, both fingers moving 50 up give wheel 1, and moving 100 down gives
		// -1.
		fingers(MotionEvent.ACTION_POINTER_2_DOWN, 300, 300);
		fingers(MotionEvent.ACTION_MOVE, 250, 250);
		idle(35);
		fingers(MotionEvent.ACTION_MOVE, 350, 350);
		assertReports(new int[][] { { 0, 0, 0, 1 }, { 0, 0, 0, -1 } });
	}

	@Test
	public void buttonsPressReleaseAndScroll() {
		open(true);
		// The left button presses on down and releases on up, the right button's tap sends press
		// and release, and the scroll buttons send wheel 1 and -1.
		PresentationTest.touch(activity.findViewById(R.id.mouse_btn_left), MotionEvent.ACTION_DOWN, 0);
		assertReports(new int[][] { { 1, 0, 0, 0 } });
		PresentationTest.touch(activity.findViewById(R.id.mouse_btn_left), MotionEvent.ACTION_UP, 0);
		PresentationTest.tap(activity.findViewById(R.id.mouse_btn_right));
		activity.findViewById(R.id.mouse_btn_scroll_up).performClick();
		activity.findViewById(R.id.mouse_btn_scroll_down).performClick();
		assertReports(new int[][] { { 1, 0, 0, 0 }, { 0, 0, 0, 0 }, { 2, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 1 }, { 0, 0, 0, -1 } });
	}

	@Test
	public void sensitivityScalesAndIsKept() {
		open(true);
		SeekBar seek = (SeekBar) activity.findViewById(R.id.seek_sensitivity);
		// Default progress is 10; at 4 the 21,14 move is sent unscaled.
		assertEquals(10, seek.getProgress());
		seek.setProgress(4);
		finger(MotionEvent.ACTION_DOWN, 100, 100);
		finger(MotionEvent.ACTION_MOVE, 121, 114);
		assertReports(new int[][] { { 0, 21, 14, 0 } });
		controller.pause();
		SharedPreferences pref = context.getSharedPreferences("introPass", Context.MODE_PRIVATE);
		// Pausing stores 14 under "mouse_volume", and a new activity shows progress 4 again.
		assertEquals(14, pref.getInt("mouse_volume", 0));
		MouseActivity again = Robolectric.buildActivity(MouseActivity.class).setup().get();
		assertEquals(4, ((SeekBar) again.findViewById(R.id.seek_sensitivity)).getProgress());
	}

	@Test
	public void nothingIsSentWhileNotConnected() {
		// The static field is cleared first and must still be null after gestures, buttons and 50
		// ms of real time for other threads.
		hid_structure.MouseData = null;
		open(false);
		finger(MotionEvent.ACTION_DOWN, 100, 100);
		finger(MotionEvent.ACTION_MOVE, 121, 114);
		finger(MotionEvent.ACTION_UP, 121, 114);
		idle(400);
		activity.findViewById(R.id.mouse_btn_scroll_up).performClick();
		Dongle.sleep(50);
		assertNull(hid_structure.MouseData);
	}

	/** The activity's window as it is drawn now. */
	private Bitmap window() {
		View decor = activity.getWindow().getDecorView();
		// Draws the whole window into a bitmap; with NATIVE graphics real pixels are drawn.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		return shot;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pointerIsDrawnUnderTheFingerAndRemovedOnLift() {
		open(false);
		Bitmap before = window();
		long now = SystemClock.uptimeMillis();
		// Dispatched through the window, so the views under the finger receive it.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 136, 0));
		Bitmap touched = window();
		int left = touched.getWidth(), top = touched.getHeight(), right = -1, bottom = -1;
		// Bounding box of every changed pixel; its centre must lie within 3 pixels of the touch
		// point 60,136.
		for (int y = 0; y < touched.getHeight(); y++)
			for (int x = 0; x < touched.getWidth(); x++)
				if (touched.getPixel(x, y) != before.getPixel(x, y)) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
		assertEquals(60, (left + right) / 2f, 3);
		assertEquals(136, (top + bottom) / 2f, 3);
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 60, 136, 0));
		// After the lift the window matches the shot taken before the touch.
		assertTrue(window().sameAs(before));
	}

	@Test
	public void buttonsOpenScreensAndBackReturnsToDongleList() {
		open(true);
		activity.findViewById(R.id.mouse_view_btn_setting).performClick();
		assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.mouse_view_btn_net).performClick();
		assertEquals(DongleListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btn_presentation).performClick();
		assertEquals(PresentationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Back opens the dongle list and finishes the touchpad.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(DongleListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
