/*
 * Help screen that closes on any click. Before closing, it plays a short sound and vibrates when
 * the "sound" and "vibration" preferences allow, both on by default. The SoundPool is built in
 * onCreate and released in onDestroy.
 */
package chois.xpresenter.registration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import chois.xpresenter.R;

public class RegistrationFirstHelp extends Activity {
	
	private boolean isSound;
	private boolean isVibration;
	private Vibrator mVib;
	private SoundPool soundpool;
	private int soundresource;
	private SharedPreferences pref;

	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.registration_first_help);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		InitSound();
		
	}
	
	private void InitSound(){
		isVibration = pref.getBoolean("vibration", true);
		isSound = pref.getBoolean("sound", true);
		soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mVib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// load returns the sound id at once and decodes in the background, and actSoundAndVib
		// plays by this id.
		soundresource = soundpool.load(this, R.raw.ddok, 1);
	}

	private void actSoundAndVib() {
		if (isSound) {
			soundpool.play(soundresource, 1, 1, 0, 0, 1);
		}
		if (isVibration) {
			// The duration is in milliseconds, so half a second.
			mVib.vibrate(500);
		}
	}

	
	public void mOnClick(View v) {
		actSoundAndVib();
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		soundpool.release();
	}
}
