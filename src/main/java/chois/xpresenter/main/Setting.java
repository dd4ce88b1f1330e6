/*
 * A settings screen that turns sound, vibration and a two-way mode on and off, saving each flag in
 * the "introPass" preferences, and shows a connection icon. onCreate takes the connection flag
 * from the launching intent. Init binds views, attaches touch listeners and starts a timer, and
 * InitSound loads the feedback flags and click sound. A timer thread checks the link every five
 * seconds and posts to mHandler, which clears the flag on the main thread. onResume reloads status
 * and settings and restarts the timer, while onPause cancels it.
 */
package chois.xpresenter.main;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import chois.xpresenter.R;
import chois.xpresenter.bluetooth.BleSingleton;
import chois.xpresenter.bluetooth.BleSingletonGoogleApi;
import chois.xpresenter.bluetooth.DongleListActivity;
import chois.xpresenter.registration.Registration;

import java.util.Timer;
import java.util.TimerTask;

public class Setting extends Activity {

	private Vibrator mVib;
	private SoundPool soundpool;
	private int soundresource;
	/**
	 * isMode true means PPT and false means KEYNOTE, matching the two constants below; isApi18
	 * picks which connection singleton isBluetoothConnected asks.
	 */
	private boolean isSound, isVibration, isMode, isBluetoothConnect, isApi18;
	private final boolean PPT = true;
	private final boolean KEYNOTE = false;

	private ImageView imgInfo, imgSound, imgVibration, imgMode, imgUserInfo,
			imgBack, imgNet;

	private SharedPreferences pref;
	private SharedPreferences.Editor edit;

	private Timer mTimer;
	private TimerTask myTask;

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views, which the timer
	 * thread cannot. Clearing the flag first means the toast shows once per lost link, and the
	 * timer sends no further messages after that.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (isBluetoothConnect) {
				isBluetoothConnect = false;
				Log.w("handler", "handler");
				setImgNet(false);

				Toast.makeText(Setting.this, "Connection Lost!!",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Defaults to false when the extra is absent, and then the timer never posts a loss
		// message.
		isBluetoothConnect = getIntent().getBooleanExtra("connectStatus", false);
		// Asked here on the main thread; the five-second check runs on the timer's thread.
		isApi18 = new DongleListActivity().checkDeviceApi18();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 화면
																				// 안꺼지도록

		Init();
		InitSound();
	}

	private void Init() {
		imgInfo = (ImageView) findViewById(R.id.btn_info);
		imgSound = (ImageView) findViewById(R.id.btn_sound);
		imgVibration = (ImageView) findViewById(R.id.btn_vibration);
		imgMode = (ImageView) findViewById(R.id.btn_PPT);
		imgUserInfo = (ImageView) findViewById(R.id.btn_user_info);
		imgNet = (ImageView) findViewById(R.id.setting_btn_net);
		imgBack = (ImageView) findViewById(R.id.setting_back);

		// SettingHelp reads sound and vibration from this same file, so toggles made here carry
		// over to it.
		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		edit = pref.edit();

		buttonListener();
		// onResume calls startTimer again right after onCreate, and startTimer cancels the timer
		// started here before making a new one, so only one timer runs.
		startTimer();
	}

	/**
	 * 블루투스 상태 체크를 위해 5초마다 타이머를 running
	 * 
	 */
	private void startTimer() {

		myTask = new TimerTask() {

			@Override
			public void run() {
				Log.w("timer", "timer");
				// When the flag is already false, or the link still reports connected, the task
				// does nothing for that tick.
				if (isBluetoothConnect
						&& !isBluetoothConnected())
					mHandler.sendEmptyMessage(0);

			}
		};

		// A cancelled java.util.Timer cannot schedule again, so a fresh Timer is created each
		// time.
		if (mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		// The first check runs 5000 ms after scheduling and repeats every 5000 ms after that.
		mTimer.schedule(myTask, 5000, 5000);
	}

	public void setImgNet(boolean state) {
		if (state) {
			imgNet.setImageResource(R.drawable.connect_ready);
		} else {
			imgNet.setImageResource(R.drawable.connect_disconnect);
		}
	}

	/**
	 * Each listener returns true so that it keeps receiving the gesture. That way ACTION_DOWN
	 * plays feedback and ACTION_UP applies the toggle.
	 */
	private void buttonListener() {
		imgSound.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				btn_sound_listener(v, event);
				return true;
			}
		});
		imgVibration.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				btn_vib_listener(v, event);
				return true;
			}
		});
		imgMode.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				btn_mode_listener(v, event);
				return true;
			}
		});
	}

	/**
	 * Feedback on DOWN uses the value before the toggle. Switching vibration off still vibrates
	 * for that press, and switching it on does not.
	 */
	public void btn_vib_listener(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			actSoundAndVib();
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isVibration) {
				imgVibration.setImageResource(R.drawable.set_vib_off);
				isVibration = false;
				edit.putBoolean("vibration", isVibration);
				edit.commit();
			} else {
				imgVibration.setImageResource(R.drawable.set_vib_ready);
				isVibration = true;
				edit.putBoolean("vibration", isVibration);
				edit.commit();
			}
		}
	}

	public void btn_sound_listener(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			actSoundAndVib();

		else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isSound) {
				imgSound.setImageResource(R.drawable.set_sound_off);
				isSound = false;
				edit.putBoolean("sound", isSound);
				edit.commit();
			} else {
				imgSound.setImageResource(R.drawable.set_sound_ready);
				isSound = true;
				edit.putBoolean("sound", isSound);
				edit.commit();
			}
		}
	}

	public void btn_mode_listener(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			actSoundAndVib();
			// DOWN shows the pressed image of the current mode. UP then flips the mode and shows
			// the other mode's ready image.
			if (isMode) // isMode == PPT
				imgMode.setImageResource(R.drawable.set_mode_pt_over);
			else
				// isMode == KEYNOTE
				imgMode.setImageResource(R.drawable.set_mode_key_over);

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isMode) {
				imgMode.setImageResource(R.drawable.set_mode_key_ready);
				isMode = KEYNOTE;
				edit.putBoolean("mode", isMode);
				edit.commit();
			} else {
				imgMode.setImageResource(R.drawable.set_mode_pt_ready);
				isMode = PPT;
				edit.putBoolean("mode", isMode);
				edit.commit();
			}
		}
	}

	private void InitSound() {
		// Both flags default to true when no value has been saved yet.
		isVibration = pref.getBoolean("vibration", true);
		isSound = pref.getBoolean("sound", true);
		// The pool plays at most one stream at a time, on the music stream.
		soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mVib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		soundresource = soundpool.load(this, R.raw.ddok, 1);
	}

	private void actSoundAndVib() {
		if (isSound) {
			Log.w("sound", "sound");
			soundpool.play(soundresource, 1, 1, 0, 0, 1);
		}
		if (isVibration)
			mVib.vibrate(500);
	}

	private boolean isBluetoothConnected() {
		if (isApi18) {
			return BleSingletonGoogleApi.getInstance().isConnected();
		} else {
			return BleSingleton.getInstance().isConnected();
		}
	}

	private void checkBluetoothStatus() {
		if (isBluetoothConnected()) {
			imgNet.setImageResource(R.drawable.connect_ready);
		} else {
			imgNet.setImageResource(R.drawable.connect_disconnect);
		}
	}

	/**
	 * Only the off or KEYNOTE images are set here, so the on images come from the layout. Mode
	 * defaults to true, which is PPT.
	 */
	private void loadSetting() {
		isMode = pref.getBoolean("mode", true);
		isSound = pref.getBoolean("sound", true);
		isVibration = pref.getBoolean("vibration", true);

		if (!isSound)
			imgSound.setImageResource(R.drawable.set_sound_off);
		if (!isVibration)
			imgVibration.setImageResource(R.drawable.set_vib_off);
		if (!isMode)
			imgMode.setImageResource(R.drawable.set_mode_key_ready);
	}

	/**
	 * Feedback plays before any branch. Info, user info and back each show a pressed image and
	 * queue message 0 for 200 ms later so that settingHandler can restore it.
	 */
	public void mOnClick(View v) {
		actSoundAndVib();
		switch (v.getId()) {

		case R.id.btn_info:

			imgInfo.setImageResource(R.drawable.set_i_over);
			settingHandler.sendEmptyMessageDelayed(0, 200);
			Intent intentHelp = new Intent(this, SettingHelp.class);
			startActivity(intentHelp);

			break;

		case R.id.setting_btn_net:

			// start connect

			if (isBluetoothConnect) {
				// The pressed image appears only while the flag says connected.
				imgNet.setImageResource(R.drawable.connect_over);
			}

			Intent intentSetDevice = new Intent(this, DongleListActivity.class);
			// CLEAR_TOP together with finish() leaves DongleListActivity in place of this screen.
			intentSetDevice.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentSetDevice);
			finish();

			break;
		case R.id.btn_user_info:

			imgUserInfo.setImageResource(R.drawable.set_info_over);
			settingHandler.sendEmptyMessageDelayed(0, 200);
			Intent intentReg = new Intent(this, Registration.class);
			startActivity(intentReg);

			break;

		case R.id.setting_back:

			imgBack.setImageResource(R.drawable.set_back_over);
			settingHandler.sendEmptyMessageDelayed(0, 200);
			finish();

			break;

		}

	}

	/**
	 * Restores the pressed button images after a short delay.
	 */
	Handler settingHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// This also resets the net icon to ready while the flag is still set, undoing the
			// pressed image from the net branch.
			if (isBluetoothConnect)
				imgNet.setImageResource(R.drawable.connect_ready);

			switch (msg.what) {
			case 0:
				imgInfo.setImageResource(R.drawable.set_i_ready);
				imgBack.setImageResource(R.drawable.set_back_ready);
				imgUserInfo.setImageResource(R.drawable.set_info_ready);

				break;

			}

		};
	};

	@Override
	protected void onResume() {
		super.onResume();
		checkBluetoothStatus();
		loadSetting();
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer is cancelled here while the screen is not in front; onResume builds a new one.
		mTimer.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the sound pool loaded in InitSound.
		soundpool.release();
	}
}
