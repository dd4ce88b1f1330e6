/*
 * Start screen. It stores a phone-model value in the "introPass" preferences under "BuildModel",
 * then after a fixed delay opens either the dongle list or the first registration screen,
 * depending on the stored "isRegister" flag, and finishes itself.
 */
package chois.xpresenter.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import chois.xpresenter.R;
import chois.xpresenter.bluetooth.DongleListActivity;
import chois.xpresenter.registration.RegistrationFirst;

/**
 * Launcher. Shows the intro, records the phone model that MouseActivity reads under "BuildModel",
 * then opens the first registration step or, once registered, the dongle list.
 */
public class IntroActivity extends Activity {

	private final long INTRO_DURATION = 1500L;

	SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		// The model is stored when the manufacturer string equals the literal ignoring case,
		// otherwise "Other"; commit writes synchronously, so the value is saved before any later
		// screen reads it.
		pref.edit().putString("BuildModel",
				Build.MANUFACTURER.equalsIgnoreCase("samsung") ? Build.MODEL : "Other").commit();

		// The Handler posts to this thread's main looper; after INTRO_DURATION (1.5 s) the flag
		// decides the next screen, and a missing flag counts as false, which leads to
		// registration.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(IntroActivity.this,
						pref.getBoolean("isRegister", false) ? DongleListActivity.class
								: RegistrationFirst.class);
				startActivity(intent);
				// Finishing removes the intro from the back stack.
				finish();
			}
		}, INTRO_DURATION);
	}
}
