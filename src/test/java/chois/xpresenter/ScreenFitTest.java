/*
 * Opens every screen under two screen-size qualifiers and walks each window's view tree, failing
 * when a shown image is too narrow or reaches past the display's edges. Each pass gives media
 * sources an info entry, stores the model preference and resets Bluetooth first. The rename pop-up
 * gets the extras it reads, and the dongle list is checked only after one dongle has been
 * advertised, so a row is present.
 */
package chois.xpresenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import chois.xpresenter.bluetooth.ConnectHelp;
import chois.xpresenter.bluetooth.DongleListActivity;
import chois.xpresenter.customListView.devicenameView;
import chois.xpresenter.main.MouseActivity;
import chois.xpresenter.main.PresentationActivity;
import chois.xpresenter.main.Setting;
import chois.xpresenter.main.SettingHelp;
import chois.xpresenter.registration.Registration;
import chois.xpresenter.registration.RegistrationFirst;
import chois.xpresenter.registration.RegistrationFirstHelp;
import chois.xpresenter.registration.RegistrationHelp;
import chois.xpresenter.registration.RegistrationSecond;
import chois.xpresenter.registration.RegistrationSecondHelp;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Every image on every screen lies inside a narrow phone's screen and a common phone's. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFitTest {

	@Test
	public void everyImageLiesInsideTheScreen() {
		// Gives every media source a 500 ms length and no preparation delay, so screens that set
		// up a MediaPlayer can be created.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// The model value that MouseActivity reads, set beforehand as IntroActivity would store it
		// on other phones.
		RuntimeEnvironment.getApplication().getSharedPreferences("introPass", Context.MODE_PRIVATE).edit().putString("BuildModel", "Other").commit();
		for (String screen : new String[] { "w320dp-h470dp", "w411dp-h731dp" }) {
			// Activities built after this call take this screen's size and configuration.
			RuntimeEnvironment.setQualifiers(screen);
			// Clears the BLE singleton that the previous pass's screens left open.
			Dongle.reset(true);
			for (Class<? extends Activity> type : List.of(RegistrationFirst.class, RegistrationFirstHelp.class, RegistrationSecond.class,
					RegistrationSecondHelp.class, Registration.class, RegistrationHelp.class, ConnectHelp.class, PresentationActivity.class,
					MouseActivity.class, Setting.class, SettingHelp.class))
				assertFits(screen, Robolectric.buildActivity(type).setup().get().getWindow().getDecorView());
			// The rename pop-up reads both extras; 90 lies in the range the dongle list sends,
			// which DongleListTest asserts is at least 90.
			Intent rename = new Intent().putExtra("devicename", "X-pointer SMART").putExtra("pos", 90);
			assertFits(screen, Robolectric.buildActivity(devicenameView.class, rename).setup().get().getWindow().getDecorView());
			Activity list = Robolectric.buildActivity(DongleListActivity.class).setup().get();
			new Dongle("00:11:22:33:44:01", "X-pointer SMART").advertise();
			// 100 ms of main-looper time so the scan result adds its row.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertFits(screen, list.getWindow().getDecorView());
		}
	}

	private static void assertFits(String screen, View view) {
		// Recurses first, so images inside any nested group are checked as well.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				assertFits(screen, ((ViewGroup) view).getChildAt(i));
		// isShown is false when the view or any ancestor is not visible, so hidden images are
		// skipped.
		if (!(view instanceof ImageView) || !view.isShown())
			return;
		DisplayMetrics display = view.getResources().getDisplayMetrics();
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// The failure message names the screen, activity class, view id entry (or "image" when it
		// has none), position and size.
		String where = screen + " " + view.getContext().getClass().getSimpleName() + " "
				+ (view.getId() == View.NO_ID ? "image" : view.getResources().getResourceEntryName(view.getId()))
				+ " at " + at[0] + "," + at[1] + " size " + view.getWidth() + "x" + view.getHeight();
		// Example: on a display 720 pixels wide, an image 100 wide at x 650 fails because 750 >
		// 720; the width must also exceed 16 pixels, so an image squeezed to nothing fails too.
		assertTrue(where, view.getWidth() > 16 && at[0] >= 0 && at[0] + view.getWidth() <= display.widthPixels);
		assertTrue(where, at[1] >= 0 && at[1] + view.getHeight() <= display.heightPixels);
	}
}
