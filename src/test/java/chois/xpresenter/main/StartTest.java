/*
 * Starts the app's launcher activity, found by resolving the main launcher intent rather than by
 * class, with the "isRegister" flag written beforehand. It then lets two seconds pass and checks
 * that the launcher is finishing and which screen it opened. A first run goes to RegistrationFirst
 * and records a build model, while a registered user goes to the dongle list.
 */
package chois.xpresenter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import chois.xpresenter.bluetooth.DongleListActivity;
import chois.xpresenter.registration.RegistrationFirst;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher that the manifest names starts as Android starts it; prints where it goes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Intent start(boolean registered) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Written before the launcher is built, because this flag decides which screen follows.
		context.getSharedPreferences("introPass", Context.MODE_PRIVATE).edit().putBoolean("isRegister", registered).commit();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// The lookup stays within the app's own package, so it finds the activity that the
		// manifest marks as launcher.
		ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity intro = Robolectric.buildActivity(launcherClass, launch).setup().get();
		// The launcher moves on only after time passes on the main looper, and two seconds is
		// enough for both paths.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(intro.isFinishing());
		Intent next = shadowOf(intro).getNextStartedActivity();
		// Prints the launcher's name and the screen it opened, so each run shows the path taken.
		System.out.println("started " + launcherClass.getSimpleName() + ", which opened "
				+ next.getComponent().getShortClassName() + (registered ? " (registered)" : " (first run)"));
		return next;
	}

	@Test
	public void firstRunOpensRegistrationAndRecordsModel() throws Exception {
		Intent next = start(false);
		assertEquals(RegistrationFirst.class.getName(), next.getComponent().getClassName());
		// Under Robolectric's build, a first run stores "Other" as BuildModel.
		assertEquals("Other", RuntimeEnvironment.getApplication()
				.getSharedPreferences("introPass", Context.MODE_PRIVATE).getString("BuildModel", null));
	}

	@Test
	public void registeredOpensDongleList() throws Exception {
		assertEquals(DongleListActivity.class.getName(), start(true).getComponent().getClassName());
	}
}
