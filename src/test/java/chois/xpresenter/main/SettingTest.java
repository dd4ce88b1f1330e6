/*
 * Drives Setting and SettingHelp under Robolectric. The switch test flips "sound", "vibration" and
 * "mode" through Setting, then builds PresentationActivity to show that the new values take effect
 * there. The connection test drops the dongle and waits out Setting's periodic check in real time.
 * Every Setting built through open is kept in opened, so that pauseScreens can pause it after each
 * test. Touches and drawable checks reuse PresentationTest's helpers.
 */
package chois.xpresenter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import chois.xpresenter.Dongle;
import chois.xpresenter.R;
import chois.xpresenter.bluetooth.DongleListActivity;
import chois.xpresenter.registration.Registration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The settings switches, the connection icon and lost notice, the help pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private Context context;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		// MediaPlayer.create gets a 500 ms media with no preparation delay, because
		// PresentationActivity is built here too.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		context = RuntimeEnvironment.getApplication();
		pref = context.getSharedPreferences("introPass", Context.MODE_PRIVATE);
	}

	/**
	 * Controllers of every Setting opened in the current test, kept for pauseScreens.
	 */
	private final List<ActivityController<Setting>> opened = new ArrayList<ActivityController<Setting>>();

	/**
	 * Builds a Setting through create, start and resume with the given connectStatus extra, and
	 * returns it.
	 */
	private Setting open(boolean connectStatus) {
		opened.add(Robolectric.buildActivity(Setting.class, new Intent().putExtra("connectStatus", connectStatus)).setup());
		return opened.get(opened.size() - 1).get();
	}

	/** Pausing stops each screen's five-second check, which would go on into the next test. */
	@After
	public void pauseScreens() {
		for (ActivityController<Setting> controller : opened)
			controller.pause();
	}

	@Test
	public void switchesFlipOnReleaseAndEveryScreenFollows() {
		Dongle dongle = Dongle.connected(context);
		Setting setting = open(true);
		int[] switches = { R.id.btn_sound, R.id.btn_vibration, R.id.btn_PPT };
		String[] keys = { "sound", "vibration", "mode" };
		for (int i = 0; i < switches.length; i++) {
			PresentationTest.touch(setting.findViewById(switches[i]), MotionEvent.ACTION_DOWN, 0);
			// Nothing is stored on touch-down; the key is written only on release.
			assertFalse(pref.contains(keys[i]));
			PresentationTest.touch(setting.findViewById(switches[i]), MotionEvent.ACTION_UP, 0);
		}
		// One release each takes sound, vibration and mode from unset to false.
		assertFalse(pref.getBoolean("sound", true));
		assertFalse(pref.getBoolean("vibration", true));
		assertFalse(pref.getBoolean("mode", true));
		assertEquals(R.drawable.set_sound_off, PresentationTest.image(setting, R.id.btn_sound));
		assertEquals(R.drawable.set_vib_off, PresentationTest.image(setting, R.id.btn_vibration));
		assertEquals(R.drawable.set_mode_key_ready, PresentationTest.image(setting, R.id.btn_PPT));

		// A second screen built after the flips reads the stored values and shows the same off
		// images.
		Setting again = open(true);
		assertEquals(R.drawable.set_sound_off, PresentationTest.image(again, R.id.btn_sound));
		assertEquals(R.drawable.set_vib_off, PresentationTest.image(again, R.id.btn_vibration));
		assertEquals(R.drawable.set_mode_key_ready, PresentationTest.image(again, R.id.btn_PPT));

		// Runs one second of pending main-looper work before the remote is built.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		PresentationActivity remote = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		PresentationTest.tap(remote.findViewById(R.id.btn_start));
		// With mode false, start sends modifier 12 at byte 3 and key 19 at byte 5, with no click
		// sound and no vibration because both switches are off.
		assertEquals(12, dongle.reports.get(0)[3]);
		assertEquals(19, dongle.reports.get(0)[5]);
		assertFalse(shadowOf(remote.soundpool).wasResourcePlayed(R.raw.ddok));
		assertFalse(shadowOf((Vibrator) remote.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// A lone release on the second screen flips a switch back, turning sound on and mode true.
		PresentationTest.touch(again.findViewById(R.id.btn_sound), MotionEvent.ACTION_UP, 0);
		PresentationTest.touch(again.findViewById(R.id.btn_PPT), MotionEvent.ACTION_UP, 0);
		assertEquals(R.drawable.set_sound_ready, PresentationTest.image(again, R.id.btn_sound));
		assertTrue(pref.getBoolean("mode", false));
		remote = Robolectric.buildActivity(PresentationActivity.class).setup().get();
		PresentationTest.tap(remote.findViewById(R.id.btn_start));
		// The new remote plays the ddok click, and its start press is the third report, after the
		// first press and release, carrying 62.
		assertTrue(shadowOf(remote.soundpool).wasResourcePlayed(R.raw.ddok));
		assertEquals(62, dongle.reports.get(2)[5]);
	}

	@Test
	public void connectionIconAndLostNoticeShownOnce() {
		Dongle dongle = Dongle.connected(context);
		Setting setting = open(true);
		assertEquals(R.drawable.connect_ready, PresentationTest.image(setting, R.id.setting_btn_net));
		// Right after the drop no notice appears; it waits for the next check.
		dongle.drop();
		assertEquals(0, ShadowToast.shownToastCount());
		// Waits 5.5 s of real time so the five-second check sees the loss, then runs the main
		// looper so the icon and the toast can appear.
		Dongle.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.connect_disconnect, PresentationTest.image(setting, R.id.setting_btn_net));
		assertEquals("Connection Lost!!", ShadowToast.getTextOfLatestToast());
		// Another check five seconds later finds the dongle still gone but shows no second toast.
		Dongle.sleep(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void helpPagesUserInfoNetAndBack() {
		Setting setting = open(false);
		setting.findViewById(R.id.btn_info).performClick();
		assertEquals(SettingHelp.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		// Built directly rather than from the started intent, because only the page flipping is
		// checked here.
		SettingHelp help = Robolectric.buildActivity(SettingHelp.class).setup().get();
		ViewFlipper pages = (ViewFlipper) help.findViewById(R.id.setting_flipper);
		int[] dots = { R.id.setting_help_dot1, R.id.setting_help_dot2, R.id.setting_help_dot3, R.id.setting_help_dot4 };
		// right starts at x 300 and left ends at x 20; flinging from right to left with negative
		// velocity turns to the next page.
		MotionEvent right = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
		MotionEvent left = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 100, 0);
		for (int page = 1; page <= 4; page++) {
			help.onFling(right, left, -2000, 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// There are four pages, children 0 to 3, so the fourth fling stays on the last one:
			// page 4 gives min(4, 3) = 3. Only the dot of the shown page is dot_over.
			int shown = Math.min(page, 3);
			assertEquals(shown, pages.getDisplayedChild());
			for (int i = 0; i < dots.length; i++)
				assertEquals(i == shown ? R.drawable.dot_over : R.drawable.dot_ready, PresentationTest.image(help, dots[i]));
		}
		// A fling the other way goes back one page, from 3 to 2.
		help.onFling(left, right, 2000, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, pages.getDisplayedChild());
		help.findViewById(R.id.setting_help_ok).performClick();
		assertTrue(help.isFinishing());

		setting.findViewById(R.id.btn_user_info).performClick();
		assertEquals(Registration.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		// Back finishes Setting, so a new one is opened to check the net button.
		setting.findViewById(R.id.setting_back).performClick();
		assertTrue(setting.isFinishing());
		setting = open(false);
		setting.findViewById(R.id.setting_btn_net).performClick();
		assertEquals(DongleListActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		// Opening the dongle list also finishes Setting.
		assertTrue(setting.isFinishing());
	}
}
