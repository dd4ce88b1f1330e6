/*
 * Drives PresentationActivity under Robolectric and checks what reaches the dongle and the screen.
 * Button taps and flings become press-and-release key reports, and their codes depend on the
 * "mode" preference. The laser button plays a looping tone only after a headset-plug broadcast.
 * The four timer digits count down from a value chosen in TimePickerPopUp. Tests share the
 * "introPass" preferences and a Dongle from Dongle.connected, and a preference must be written
 * before an activity is built, because a screen built earlier keeps the old behaviour. The main
 * looper is paused, so idle advances its fake clock to deliver broadcasts and timer ticks.
 */
package chois.xpresenter.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowMediaPlayer;

/** The presentation remote's key reports, flings and laser tone, and its timer. */
@RunWith(RobolectricTestRunner.class)
public class PresentationTest {

	private Context context;
	/**
	 * The same preferences file that SettingTest sees the switches written to and that StartTest
	 * writes the registration flag into.
	 */
	private SharedPreferences pref;

	@Before
	public void setUp() {
		// The host's part: the media that MediaPlayer.create finds for the raw tone.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		context = RuntimeEnvironment.getApplication();
		pref = context.getSharedPreferences("introPass", Context.MODE_PRIVATE);
		Dongle.reset(true);
		// Static, so it outlives each test's screens.
		PresentationActivity.isJackPluggedIn = false;
	}

	/**
	 * Dispatches one MotionEvent straight to the view at x 10 and the given y, with down and event
	 * time both now; SettingTest also uses it to send a lone ACTION_UP.
	 */
	public static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}

	/**
	 * A down and an up at y 0 with no move between them, which the buttons here take as a press.
	 */
	public static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 0);
		touch(view, MotionEvent.ACTION_UP, 0);
	}

	/**
	 * Returns the resource id that the ImageView's current drawable was made from, so an icon swap
	 * shows up as a different drawable id.
	 */
	static int image(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Runs the paused main looper forward by millis of fake time; idle(0) runs only what is
	 * already due, such as a broadcast just sent.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Checks key press reports with the given modifier and keys, each followed by its release. */
	private static void assertKeys(List<byte[]> reports, int modifier, int... keys) {
		// Every key takes two reports, a press and then its release, so three keys give six
		// reports.
		assertEquals(2 * keys.length, reports.size());
		for (int i = 0; i < keys.length; i++) {
			byte[] press = reports.get(2 * i);
			byte[] release = reports.get(2 * i + 1);
			// Byte 1 is taken from the report itself, because only its step to the release is
			// checked; byte 3 holds the modifier and byte 5 the key.
			assertArrayEquals(new byte[] { (byte) 0xA1, press[1], 1, (byte) modifier, 0, (byte) keys[i], 0, 0, 0, 0, 0 }, press);
			// The release has byte 1 one higher than its press, and every other payload byte is
			// zero.
			assertArrayEquals(new byte[] { (byte) 0xA1, (byte) (press[1] + 1), 1, 0, 0, 0, 0, 0, 0, 0, 0 }, release);
		}
	}

	private void pressButtons(PresentationActivity activity) {
		// Taps start, stop and black in that order, which is the key order the tests expect.
		for (int id : new int[] { R.id.btn_start, R.id.btn_stop, R.id.btn_black })
			tap(activity.findViewById(id));
	}

	@Test
	public void buttonsSendPptOrKeynoteKeys() {
		// Its reports list collects, in order, what the activity sends.
		Dongle dongle = Dongle.connected(context);
		PresentationActivity activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		pressButtons(activity);
		// With no "mode" written, the three buttons send 62, 0x29 and 0x37 with no modifier.
		assertKeys(dongle.reports, 0, 62, 0x29, 0x37);

		dongle.reports.clear();
		// The activity above was built before this write, so a new one is needed to see false;
		// commit writes at once.
		pref.edit().putBoolean("mode", false).commit();
		activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		assertEquals(R.drawable.mode_keynote, image(activity, R.id.PT_mode));
		tap(activity.findViewById(R.id.btn_start));
		// In this mode only start carries a modifier, 12, with key 19.
		assertKeys(dongle.reports, 12, 19);
		dongle.reports.clear();
		tap(activity.findViewById(R.id.btn_stop));
		tap(activity.findViewById(R.id.btn_black));
		assertKeys(dongle.reports, 0, 0x14, 0x05);
	}

	@Test
	public void nothingIsSentWhileNotConnected() {
		// Cleared first, so that any key data written during the presses and the fling would leave
		// it non-null.
		hid_structure.KeyData = null;
		PresentationActivity activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		pressButtons(activity);
		// A rightward swipe of 280 px at 2000 px/s, the same fling that sends a key when
		// connected.
		activity.gestureDetectorListener.onFling(MotionEvent.obtain(0, 0, 0, 20, 0, 0), MotionEvent.obtain(0, 0, 1, 300, 0, 0), 2000, 0);
		assertNull(hid_structure.KeyData);
		assertEquals(R.drawable.connect_disconnect, image(activity, R.id.btn_net));
	}

	@Test
	public void flingsSendRightAndLeftKeys() {
		Dongle dongle = Dongle.connected(context);
		PresentationActivity activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		// A connected dongle gives the net button the ready icon.
		assertEquals(R.drawable.connect_ready, image(activity, R.id.btn_net));
		MotionEvent left = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0);
		MotionEvent right = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300, 100, 0);
		// A rightward fling with positive x velocity sends 78, and the reverse, leftward one sends
		// 75, each as a press and a release.
		activity.gestureDetectorListener.onFling(left, right, 2000, 0);
		activity.gestureDetectorListener.onFling(right, left, -2000, 0);
		assertKeys(dongle.reports, 0, 78, 75);

		dongle.reports.clear();
		pref.edit().putBoolean("mode", false).commit();
		activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		activity.gestureDetectorListener.onFling(left, right, 2000, 0);
		activity.gestureDetectorListener.onFling(right, left, -2000, 0);
		// With mode false the same two flings send 48 and then 19.
		assertKeys(dongle.reports, 0, 48, 19);
	}

	@Test
	public void laserPlaysToneOnlyWithHeadsetPlugged() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A known level below the maximum, so the test can see it raised while the tone plays and
		// restored afterwards.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		PresentationActivity activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		View laser = activity.findViewById(R.id.btn_presentation_laser);

		// Before any headset-plug broadcast, pressing the laser does not start mPlayer.
		touch(laser, MotionEvent.ACTION_DOWN, 0);
		assertFalse(shadowOf(activity.mPlayer).isReallyPlaying());
		touch(laser, MotionEvent.ACTION_UP, 0);

		context.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
		// The broadcast waits on the main looper, so idle(0) delivers it before the next press.
		idle(0);
		touch(laser, MotionEvent.ACTION_DOWN, 0);
		assertTrue(shadowOf(activity.mPlayer).isReallyPlaying());
		assertTrue(activity.mPlayer.isLooping());
		// While the button is held, the music stream sits at its maximum and the player loops.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.laser_over, image(activity, R.id.btn_presentation_laser));
		touch(laser, MotionEvent.ACTION_UP, 0);
		assertFalse(shadowOf(activity.mPlayer).isReallyPlaying());
		// Release stops the tone and puts the volume back to 3.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// State 0 marks the headset as unplugged, and presses after it stay silent again.
		context.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
		idle(0);
		touch(laser, MotionEvent.ACTION_DOWN, 0);
		assertFalse(shadowOf(activity.mPlayer).isReallyPlaying());
	}

	@Test
	public void headsetHeardAfterQuickPausesAndResumes() {
		// setup runs create, start and resume, so the plug receiver is registered before the loop.
		ActivityController<PresentationActivity> controller = Robolectric.buildActivity(PresentationActivity.class).setup();
		Intent plug = new Intent("android.intent.action.HEADSET_PLUG");
		// Twenty pause and resume cycles check that the plug receiver is dropped on each pause and
		// registered again on each resume.
		for (int i = 0; i < 20; i++) {
			controller.pause();
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(plug));
			controller.resume();
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(plug));
		}
		// A broadcast sent after the last resume still reaches the activity, so the laser plays.
		context.sendBroadcast(new Intent(plug).putExtra("state", 1));
		idle(0);
		touch(controller.get().findViewById(R.id.btn_presentation_laser), MotionEvent.ACTION_DOWN, 0);
		assertTrue(shadowOf(controller.get().mPlayer).isReallyPlaying());
	}

	private static void assertDigits(Activity activity, int... digits) {
		// The four views read as minutes and then seconds, two digits each, so 150 s shows
		// 0,2,3,0.
		int[] ids = { R.id.PT_timer_num3, R.id.PT_timer_num4, R.id.PT_timer_num5, R.id.PT_timer_num6 };
		int[] images = { R.drawable.num_0, R.drawable.num_1, R.drawable.num_2, R.drawable.num_3, R.drawable.num_4,
				R.drawable.num_5, R.drawable.num_6, R.drawable.num_7, R.drawable.num_8, R.drawable.num_9 };
		for (int i = 0; i < ids.length; i++)
			assertEquals("digit " + i, images[digits[i]], image(activity, ids[i]));
	}

	@Test
	public void timePickerSetsCountDownWithPauseStopAndRestart() {
		ActivityController<PresentationActivity> controller = Robolectric.buildActivity(PresentationActivity.class).setup();
		PresentationActivity activity = controller.get();
		// Clicking a digit opens TimePickerPopUp for a result; the same request intent builds the
		// picker below.
		activity.findViewById(R.id.PT_timer_num5).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TimePickerPopUp.class.getName(), request.getComponent().getClassName());

		TimePickerPopUp picker = Robolectric.buildActivity(TimePickerPopUp.class, request).setup().get();
		View mins = picker.findViewById(R.id.mins);
		// Dragging minutes from y 200 to 120 and seconds from 2000 to 800 comes to 150 s in all,
		// as the OK result shows.
		touch(mins, MotionEvent.ACTION_DOWN, 200);
		touch(mins, MotionEvent.ACTION_MOVE, 150);
		touch(mins, MotionEvent.ACTION_UP, 120);
		View secs = picker.findViewById(R.id.secs);
		touch(secs, MotionEvent.ACTION_DOWN, 2000);
		touch(secs, MotionEvent.ACTION_UP, 800);
		tap(picker.findViewById(R.id.time_picker_ok));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(150, shadowOf(picker).getResultIntent().getIntExtra("TimeData", 0));

		// Hands the picker's result back as the timer value; the countdown runs from here without
		// a start tap.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertDigits(activity, 0, 2, 3, 0);
		// Three fake seconds take 2:30 to 2:27.
		idle(3000);
		assertDigits(activity, 0, 2, 2, 7);

		View start = activity.findViewById(R.id.PT_timer_start);
		// The first tap pauses the running countdown and shows the ready image, and three seconds
		// later the digits have not moved.
		tap(start);
		assertEquals(R.drawable.timer_start_ready, image(activity, R.id.PT_timer_start));
		idle(3000);
		assertDigits(activity, 0, 2, 2, 7);
		// A second tap resumes, and one second later 2:27 becomes 2:26.
		tap(start);
		idle(1000);
		assertDigits(activity, 0, 2, 2, 6);

		// The timer is paused again before destroy; the new activity still shows 2:26, so the
		// remaining time outlives one activity.
		tap(activity.findViewById(R.id.PT_timer_start));
		controller.pause().stop().destroy();
		activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		assertDigits(activity, 0, 2, 2, 6);
		// Stop clears the timer to 0:00.
		tap(activity.findViewById(R.id.PT_timer_stop));
		assertDigits(activity, 0, 0, 0, 0);
	}

	@Test
	public void timerVibratesAtZero() {
		PresentationActivity activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		activity.findViewById(R.id.PT_timer_num3).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A two-second countdown is set directly, without going through the picker.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("TimeData", 2));
		// After 2.5 s the count has passed zero, so the vibrator got six 300 ms steps and the
		// digits read 0:00.
		idle(2500);
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 300, 300, 300, 300, 300, 300 }, shadowOf(vibrator).getPattern());
		assertDigits(activity, 0, 0, 0, 0);
	}

	@Test
	public void buttonsOpenScreensAndBackReturnsToDongleList() throws Exception {
		// The dongle is connected, so the Setting intent carries connectStatus true.
		Dongle.connected(context);
		PresentationActivity activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		activity.findViewById(R.id.btn_setting).performClick();
		Intent setting = shadowOf(activity).getNextStartedActivity();
		assertEquals(Setting.class.getName(), setting.getComponent().getClassName());
		assertTrue(setting.getBooleanExtra("connectStatus", false));
		activity.findViewById(R.id.btn_net).performClick();
		assertEquals(DongleListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btn_mouse).performClick();
		assertEquals(MouseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Back on the remote opens the dongle list with FLAG_ACTIVITY_CLEAR_TOP set.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(DongleListActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
