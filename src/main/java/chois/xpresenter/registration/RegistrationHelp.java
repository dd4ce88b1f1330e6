/*
 * Help screen opened during registration. On creation it reads the sound and vibration switches
 * from the "introPass" preferences and loads a click sound. A tap handled by mOnClick plays that
 * feedback, shows the pressed back image and closes the screen, and onDestroy frees the sound
 * pool.
 */
package chois.xpresenter.registration;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import chois.xpresenter.R;

public class RegistrationHelp extends Activity {

	private ImageView img_ok;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_help);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		img_ok = (ImageView) findViewById(R.id.reg_ok);
		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		InitSound();
		
	}

	// 사운드, 진동을 초기화해주는 메소드
	private void InitSound() {

		// 진동세팅값 가져오기
		isVibration = pref.getBoolean("vibration", true);
		// Both switches default to true, so with nothing stored yet a tap gives both sound and
		// vibration.
		isSound = pref.getBoolean("sound", true);

		// One stream is enough for the single click sound. Loading runs in the background, so a
		// tap before it finishes may play nothing.
		soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		soundresource = soundpool.load(this, R.raw.ddok, 1);

	}

	private void actSoundAndVib() {

		// 소리세팅
		if (isSound) {
			soundpool.play(soundresource, 1, 1, 0, 0, 1);

		}
		// 진동 세팅
		if (isVibration)
			mVib.vibrate(500);

	}
	
	private SharedPreferences pref;
	private SoundPool soundpool;
	private int soundresource;
	private boolean isVibration;
	private Vibrator mVib;
	private boolean isSound;

	public void mOnClick(View v) {
		actSoundAndVib();
		img_ok.setImageResource(R.drawable.help_back_over);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		soundpool.release();
	}
}
