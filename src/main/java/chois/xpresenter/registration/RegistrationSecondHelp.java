/*
 * Help screen for the second registration step. It reads the sound and vibration switches from the
 * "introPass" preferences and loads a click sound when created. mOnClick plays the enabled
 * feedback, swaps in the pressed image and finishes, and onDestroy releases the sound pool.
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

public class RegistrationSecondHelp extends Activity {

	private SharedPreferences pref;
	private boolean isVibration;
	private Vibrator mVib;
	private boolean isSound;
	private SoundPool soundpool;
	private int soundresource;
	private ImageView btn_ok;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_second_help);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		btn_ok = (ImageView) findViewById(R.id.reg_second_ok);
		InitSound();
	}

	// 사운드, 진동을 초기화해주는 메소드
	private void InitSound() {

		// 진동세팅값 가져오기
		isVibration = pref.getBoolean("vibration", true);
		// Missing settings count as on, so both feedbacks fire until the user turns them off.
		isSound = pref.getBoolean("sound", true);

		// A single stream serves the one sample. Until the load started below completes, play can
		// return without sound.
		soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// 소리리소스
		soundresource = soundpool.load(this, R.raw.ddok, 1);

	}

	// 사운드 출력 or 진동
	private void actSoundAndVib() {

		// 소리세팅
		if (isSound) {
			// Full volume on both channels, no loop, normal rate.
			soundpool.play(soundresource, 1, 1, 0, 0, 1);

		}
		// 진동 세팅
		if (isVibration)
			mVib.vibrate(500);

	}

	public void mOnClick(View v) {
		actSoundAndVib();
		btn_ok.setImageResource(R.drawable.help_back_over);
		this.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Released only here, so the pool stays usable for every tap until the activity is
		// destroyed.
		soundpool.release();
	}
}
