/*
 * A help screen that pages through the children of a ViewFlipper with horizontal flings and
 * highlights one of four dots for the current page. Activity touch events go to a GestureDetector,
 * which calls onFling. onFling steps back or forward unless it is already at an end, then posts a
 * message 100 ms later so that helpHandler can repaint the dots from the displayed index. Sound
 * and vibration flags come from the "introPass" preferences and drive the click feedback in
 * mOnClick, which then closes the screen.
 */
package chois.xpresenter.main;

import android.app.Activity;
import android.app.Service;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import chois.xpresenter.R;

public class SettingHelp extends Activity implements OnGestureListener {

	ViewFlipper flipper;
	private Vibrator mVib;
	private SharedPreferences pref;

	private boolean isVibration;
	private boolean isSound;
	private SoundPool soundpool;
	private int soundresource;
	private final String TAG = "SettingHelp";

	private GestureDetector mDetector;
	
	ImageView img_ok,img_dot_01, img_dot_02,img_dot_03,img_dot_04;
	
	/**
	 * 애니메이션 변수
	 */
	Animation slideInRight, slideInLeft, slideOutRight, slideOutLeft;
	boolean isMove = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_help);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 화면
																				// 안꺼지도록

		slideInLeft = AnimationUtils
				.loadAnimation(SettingHelp.this, R.anim.slide_in_left);
		slideInRight = AnimationUtils
				.loadAnimation(SettingHelp.this, R.anim.slide_in_right);
		slideOutLeft = AnimationUtils.loadAnimation(
				SettingHelp.this, R.anim.slide_out_left);
		slideOutRight = AnimationUtils.loadAnimation(SettingHelp.this,
				R.anim.slide_out_right);

		// This activity is the listener, so flings detected here arrive at onFling below.
		mDetector = new GestureDetector(this);
		img_ok = (ImageView)findViewById(R.id.setting_help_ok);
		
		img_dot_01 = (ImageView)findViewById(R.id.setting_help_dot1);
		img_dot_02 = (ImageView)findViewById(R.id.setting_help_dot2);
		img_dot_03 = (ImageView)findViewById(R.id.setting_help_dot3);
		img_dot_04 = (ImageView)findViewById(R.id.setting_help_dot4);
		
		flipper = (ViewFlipper) findViewById(R.id.setting_flipper);
		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		InitSound();
	}

	private void InitSound() {
		isVibration = pref.getBoolean("vibration", true);
		isSound = pref.getBoolean("sound", true);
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

	/**
	 * Touches that reach the activity are passed whole to the detector, and its result is
	 * returned.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A rightward drag goes back a page, and a leftward or zero drag goes forward. For
		// example, a fling from x 300 to x 100 gives -200 and calls showNext.
		if ((e2.getX() - e1.getX()) > 0) {
			Log.d(TAG,""+flipper.getDisplayedChild());
			// There is no wrap-around: a back fling on page 0 leaves the page unchanged.
			if(flipper.getDisplayedChild()==0){}
			else{
				flipper.setInAnimation(slideInRight);
				flipper.setOutAnimation(slideOutRight);
				flipper.showPrevious();
			}
			// The dots are refreshed even when the page did not change, after the 100 ms delay.
			helpHandler.sendEmptyMessageDelayed(0,100);
		} else {
			Log.d(TAG,""+flipper.getDisplayedChild());
			// The last index is getChildCount()-1. With four children, a forward fling at index 3
			// does nothing.
			if(flipper.getDisplayedChild()>=flipper.getChildCount()-1){}
			else{
				flipper.setInAnimation(slideInLeft);
				flipper.setOutAnimation(slideOutLeft);
				flipper.showNext();
			}
			helpHandler.sendEmptyMessageDelayed(0,100);
		}
		return true;
	}
	
	Handler helpHandler = new Handler(){

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 0:
				// Only indices 0 to 3 are handled; any other index leaves the dots as they were.
				switch(flipper.getDisplayedChild()){
				case 0:
					img_dot_01.setImageResource(R.drawable.dot_over);
					img_dot_02.setImageResource(R.drawable.dot_ready);
					img_dot_03.setImageResource(R.drawable.dot_ready);
					img_dot_04.setImageResource(R.drawable.dot_ready);
					break;
				case 1:
					img_dot_01.setImageResource(R.drawable.dot_ready);
					img_dot_02.setImageResource(R.drawable.dot_over);
					img_dot_03.setImageResource(R.drawable.dot_ready);
					img_dot_04.setImageResource(R.drawable.dot_ready);
					break;
				case 2:
					img_dot_01.setImageResource(R.drawable.dot_ready);
					img_dot_02.setImageResource(R.drawable.dot_ready);
					img_dot_03.setImageResource(R.drawable.dot_over);
					img_dot_04.setImageResource(R.drawable.dot_ready);
					break;
				case 3:
					img_dot_01.setImageResource(R.drawable.dot_ready);
					img_dot_02.setImageResource(R.drawable.dot_ready);
					img_dot_03.setImageResource(R.drawable.dot_ready);
					img_dot_04.setImageResource(R.drawable.dot_over);
					break;
				}

				break;

			}

		};
	};
	

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	
	/**
	 * Plays feedback, shows the pressed OK image and then finishes the screen.
	 */
	public void mOnClick(View v){
		actSoundAndVib();
		img_ok.setImageResource(R.drawable.help_back_over);
		finish();
	}

	public void onResume() {

		super.onResume();

	}

	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the pool loaded in InitSound.
		soundpool.release();
	}
}
