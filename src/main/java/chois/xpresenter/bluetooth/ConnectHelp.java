/*
 * Shows a two-page help screen in a ViewFlipper that the user pages through with a horizontal
 * fling, with the screen kept on. Touches go to a GestureDetector whose listener is this activity.
 * Only onFling acts: it swaps pages with slide animations and then posts a delayed message that
 * makes helpHandler update the two page dots. Sound and vibration flags are read once at creation
 * from the "introPass" preferences. The click handler plays that feedback before closing, and
 * onDestroy releases the SoundPool.
 */
package chois.xpresenter.bluetooth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class ConnectHelp  extends Activity implements OnGestureListener{
	private SharedPreferences pref;

	private SoundPool soundpool;
	private int soundresource;
	private Vibrator mVib;

	/**
	 * Read once in InitSound, so preference changes made while this screen is open have no effect
	 * here.
	 */
	private boolean isVibration;
	private boolean isSound;
	ViewFlipper flipper;
	
	private final String TAG = "ConnectHelp";
	
	private GestureDetector mDetector;
	
	/**
	 * Loaded once in onCreate and reused; onFling picks the right-moving pair or the left-moving
	 * pair depending on fling direction.
	 */
	Animation slideInLeft;
	Animation slideOutLeft;
	Animation slideInRight;
	Animation slideOutRight;
	
	ImageView img_dot_01;
	ImageView img_dot_02;
	ImageView img_ok;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_help);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		// The detector only sees events that onTouchEvent forwards to it, and it calls back into
		// this activity's OnGestureListener methods.
		mDetector = new GestureDetector(this);
		
		img_dot_01 = (ImageView)findViewById(R.id.connect_help_dot1);
		img_dot_02 = (ImageView)findViewById(R.id.connect_help_dot2);
		img_ok = (ImageView)findViewById(R.id.connect_help_ok);
		flipper = (ViewFlipper)findViewById(R.id.connect_Flipper);
		
		// Must be assigned before InitSound, which reads the flags from it.
		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		InitSound();
	}
	
	private void InitSound(){
		isVibration = pref.getBoolean("vibration", true);
		isSound = pref.getBoolean("sound",true);
		
		// A pool with one stream; load returns a sound ID at once while decoding continues in the
		// background.
		soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		soundresource = soundpool.load(this, R.raw.ddok ,1);
			
	}

	/**
	 * Plays the loaded sound at full left and right volume with no loop at normal rate, and
	 * vibrates for 500 ms, each only if its flag is on.
	 */
	private void actSoundAndVib(){
		if(isSound) {
			Log.w("sound", "sound");
			soundpool.play(soundresource, 1, 1, 0, 0, 1); // 소리 나오게
		}
		
		if(isVibration){
			mVib.vibrate(500); // 진동
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		return mDetector.onTouchEvent(event);		
	}
	

	boolean isMove = false;
	
	/**
	 * Message 0 is posted 200 ms after a page change and sets the dots from the page now shown:
	 * page 0 highlights the first dot and page 1 the second. Any other index leaves both dots
	 * unchanged.
	 */
	Handler helpHandler = new Handler(){	

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0 :
				isMove = false;
				switch(flipper.getDisplayedChild()){
				case 0:
					img_dot_01.setImageResource(R.drawable.dot_over);
					img_dot_02.setImageResource(R.drawable.dot_ready);
					break;
				case 1:
					img_dot_01.setImageResource(R.drawable.dot_ready);
					img_dot_02.setImageResource(R.drawable.dot_over);
					break;
				}
			break;
			}
		}};
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
			// Direction comes only from horizontal displacement, and velocity is ignored. For
			// example, e1.x=300 and e2.x=100 give -200, so the else branch runs and moves forward
			// from page 0. A rightward drag goes back only from page 1, so flings past either end
			// do nothing and never wrap.
			if(e2.getX() - e1.getX() > 0){
				Log.d(TAG, flipper.getDisplayedChild()+"");
				if(flipper.getDisplayedChild() == 1){
					flipper.setInAnimation(slideInRight);
					flipper.setOutAnimation(slideOutRight);
					
					flipper.showPrevious();
					helpHandler.sendEmptyMessageDelayed(0, 200);
				}
			}else {
				Log.d(TAG, flipper.getDisplayedChild()+"");
				if(flipper.getDisplayedChild() == 0){
					flipper.setInAnimation(slideInLeft);
					flipper.setOutAnimation(slideOutLeft);
					
					flipper.showNext();
					helpHandler.sendEmptyMessageDelayed(0, 200);

				}
			
			}
		// Reports the fling as handled whether or not the page changed.
		return true;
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
	
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	
	/**
	 * Plays feedback and shows the pressed "ok" image, then closes this screen.
	 */
	public void mOnClick(View v){
		actSoundAndVib();
		img_ok.setImageResource(R.drawable.help_back_over);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// soundpool is always created in onCreate, so it exists here.
		soundpool.release();
	}
}
