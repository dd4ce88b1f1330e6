/*
 * Turns the screen into a touchpad that sends HID mouse reports over Bluetooth through
 * hid_structure. onTouchEvent handles two-finger gestures itself, turning them into wheel reports
 * or a right click. It hands single-finger events to a GestureDetector, whose listeners turn drags
 * into clamped relative moves, taps into clicks and a long press into a held left button for
 * dragging. Clicks and wheel-button presses are posted as messages to sendCommandHandler, which
 * runs on its own looper thread from onCreate until onDestroy posts LOOP_END_MESSAGE. Moves and
 * two-finger scrolls are sent straight from the UI thread, gated by bIsMouseMoveDataSend_OK, which
 * sendCommandTimerHandler reopens MOUSEDelay ms after each report. Sensitivity, sound and
 * vibration come from the "introPass" preferences on resume, and sensitivity is written back on
 * pause.
 */
package chois.xpresenter.main;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import chois.xpresenter.R;
import chois.xpresenter.bluetooth.BleSingleton;
import chois.xpresenter.bluetooth.BleSingletonGoogleApi;
import chois.xpresenter.bluetooth.BluetoothGattCallbackInterface;
import chois.xpresenter.bluetooth.DongleListActivity;
import chois.xpresenter.bluetooth.hid_structure;

public class MouseActivity extends Activity implements
		BluetoothGattCallbackInterface, View.OnTouchListener {
	/**
	 * Receives only single-finger events from onTouchEvent; multi-finger events never reach it.
	 */
	private GestureDetector mDetector;
	/**
	 * Y of the first finger at ACTION_DOWN; a two-finger lift counts as a right click only if the
	 * first finger is still within 100 px of it.
	 */
	private int finger2Down;
	private int finger2Up;
	/**
	 * Reset to 1000 on every ACTION_DOWN and recomputed as |down Y - up Y| on ACTION_UP; it is
	 * only logged.
	 */
	private int finger2Distance;
	/**
	 * Set once a second pointer appears and cleared on the next ACTION_DOWN; while set,
	 * single-finger moves, tap clicks and long-press drags are skipped.
	 */
	boolean isMultitouch = false;
	/**
	 * Set once a two-finger wheel report goes out, so lifting a finger afterwards does not also
	 * right-click.
	 */
	boolean isScroll = false;
	/**
	 * Set by onShowPress; two-finger wheel reports are only sent after the press has been shown.
	 */
	boolean isShowPress = false;

	boolean isMove = false;
	boolean isP2_Move = false;

	/**
	 * Throttle gate: cleared whenever a move or wheel report is sent and set back by
	 * sendCommandTimerHandler after MOUSEDelay ms, so at most one report goes out per window and
	 * events in between are dropped.
	 */
	boolean bIsMouseMoveDataSend_OK = true;

	/**
	 * Offset between seek bar progress and sensitivity: progress 0 gives sensitivity 10, and the
	 * stored default 20 shows as progress 10.
	 */
	private static final int MINIMUM_VALUE = 10;
	private int mouse_sensitivity;
	private SharedPreferences pref;
	private SharedPreferences.Editor edit;
	/**
	 * Cleared when the presentation button starts PresentationActivity and set again one second
	 * after onResume, so repeated taps cannot launch it again in between.
	 */
	private boolean isChangeFlag = true;// 다른 액티비티 실행시 true
	private AudioManager am;
	/**
	 * init sets this to true, so setSpeakerphoneMode does nothing until something sets it back to
	 * false.
	 */
	private boolean isSpeakerphone = false;
	// -----------SOUND---------------//
	private boolean isSound;
	private boolean isVibration;
	SoundPool soundpool;
	Vibrator mVib;

	// -----Multi_Touch_Scroll----//
	float start;
	float end;
	float multi_start_y;
	float multi_distance_y;
	/**
	 * Set by a long press; onScroll then sends button byte 0x01 with each move so the pointer
	 * drags. A confirmed single tap or an on-screen button press clears it.
	 */
	private static boolean LONG_CLICK_DRAG = false;
	// ----------------------------//
	private int MOUSEDelay;// 마우스 딜레이

	int soundresource;// 사운드 변수 지정

	// Each screen has its own sender thread; volatile, as that thread sets it.
	volatile Handler sendCommandHandler = null;

	LinearLayout parent_linear;
	FrameLayout mouseframe;
	CustomView mouseCanvasView;

	static ImageView img_mouse_left;
	static ImageView img_mouse_right;
	static ImageView img_scroll_up;
	static ImageView img_scroll_down;
	static ImageView img_setting;
	static ImageView img_net;
	static ImageView img_PT;
	
	SeekBar seek;

	Animation slideInUp, slideInDown, slideOutUp, slideOutDown;

	String Model_SMARTPHONE;// 폰 기종 확인 변수

	// Message list
	private final int MOUSE_CLICK_RELEASE = 0;
	/**
	 * Codes 0 to 5 are what the sender thread switches on; code 0 is also what
	 * sendCommandTimerHandler receives to reopen the throttle.
	 */
	private final int MOUSE_LEFT_BTN_CLICK = 1;
	private final int MOUSE_RIGHT_BTN_CLICK = 2;
	private final int MOUSE_LEFT_BTN_LONG_PRESS = 3;
	private final int MOUSE_SCROLL_UP = 4;
	private final int MOUSE_SCROLL_DOWN = 5;

	/**
	 * Makes the sender thread quit its looper and end.
	 */
	private final int LOOP_END_MESSAGE = 999;

	/**
	 * Position of the last move that was actually sent; onScroll measures its delta from here, not
	 * from the previous event.
	 */
	float prev_x;
	float prev_y;
	private String TAG = "MouseActivity";

	/**
	 * Registers this activity for GATT callbacks with whichever singleton checkDeviceApi18
	 * selects. It then adds the pointer canvas at index 0 so it sits beneath the frame's other
	 * children. init must run before initSettings, which sets the seek bar, and the sender thread
	 * is started last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mouse);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.d(TAG, "onCreate()");

		// When restarted with this extra, the dongle list is opened on top of this screen.
		boolean isReStart = getIntent().getBooleanExtra("isReStart", false);
		if (isReStart) {
			Intent intent = new Intent(this, DongleListActivity.class);
			startActivity(intent);
		}

		if (new DongleListActivity().checkDeviceApi18()) {
			BleSingletonGoogleApi.getInstance()
					.setBluetoothGattCallbackInterface(this);
		} else {
			BleSingleton.getInstance().setBluetoothGattCallbackInterface(this);
		}

		mouseCanvasView = new CustomView(this);
		mouseframe = (FrameLayout) findViewById(R.id.mouse_frame);
		mouseframe.addView(mouseCanvasView, 0);

		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		edit = pref.edit();

		Model_SMARTPHONE = pref.getString("BuildModel", null);
		if (Model_SMARTPHONE.equals("Other")) {
			MOUSEDelay = 35;
			Log.d(TAG, "Check Device Model" + Model_SMARTPHONE);
		} else {
			MOUSEDelay = 10;
			Log.d(TAG, "Check Device Model" + Model_SMARTPHONE);
		}

		init();
		initSettings();
		initSound();
		initSendCommandHandler();
	}

	float last_x;
	float last_y;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// Called before every touch is handled; if it turns the speakerphone on, it blocks this
		// event for 300 ms.
		setSpeakerphoneMode();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isMultitouch = false;
			isScroll = false;
			isShowPress = false;// 손가락이 눌러졌을 때
			finger2Down = 0;
			finger2Distance = 1000;

			finger2Down = (int) event.getY();
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			finger2Up = 0;
			finger2Up = (int) event.getY();
			// Only the distance needs the up position; the pointer graphic is cleared on every
			// lift.
			finger2Distance = Math.abs(finger2Down - finger2Up);
			mouseCanvasView.remove();
		}

		// -------FOR TWO FINGER ----------//
		if (event.getPointerCount() > 1) {

			if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {

			}
			// The second finger's Y is captured once, on the first multi-pointer event, and every
			// later event measures from it. For example, start 400 and now 380 gives 20, which
			// means scroll up.
			if (!isMultitouch) {
				multi_start_y = event.getY(1);
			}
			isMultitouch = true;

			float multi_x = event.getX(1);
			float multi_y = event.getY(1);

			multi_distance_y = multi_start_y - multi_y;

			if (isMultitouch) {

				Log.w(TAG, "multi touch: result : ++++++++++++++++"
						+ finger2Distance);

				// getAction keeps the pointer index bits, so this matches the lift of pointer 0 or
				// 1. A right click is sent only if no scroll happened and the first finger stayed
				// within 100 px, and the release is queued 75 ms later.
				if ((event.getAction() == MotionEvent.ACTION_POINTER_UP
						|| event.getAction() == MotionEvent.ACTION_POINTER_2_UP)
						&& ((Math.abs(finger2Down - event.getY()) < 100))
						&& (!isScroll)) {
					actSoundAndVib();
					sendCommandHandler.sendEmptyMessage(MOUSE_RIGHT_BTN_CLICK);
					sendCommandHandler.sendEmptyMessageDelayed(
							MOUSE_CLICK_RELEASE, 75);
				} else if (multi_distance_y > 0 && (isShowPress)) {// scroll
																	// up
					isScroll = true;

					// Wheel byte 0x01 is one step up and 0xFF, read as a signed byte, is -1, one
					// step down. Only one step is sent per throttle window.
					if (bIsMouseMoveDataSend_OK) {
						hid_structure.hid_mouse_send_byte((byte) 0x00,
								(byte) 0x00, (byte) 0x00, (byte) 0x01);
						// -----scroll up----//
						bIsMouseMoveDataSend_OK = false;
						sendCommandTimerHandler.sendEmptyMessageDelayed(
								MOUSE_CLICK_RELEASE, MOUSEDelay);
					}
				} else if (multi_distance_y < 0 && (isShowPress)) {// scroll
																	// down
					isScroll = true;

					if (bIsMouseMoveDataSend_OK) {
						hid_structure.hid_mouse_send_byte((byte) 0x00,
								(byte) 0x00, (byte) 0x00, (byte) 0xFF);
						// -------scroll down-------//
						bIsMouseMoveDataSend_OK = false;
						sendCommandTimerHandler.sendEmptyMessageDelayed(
								MOUSE_CLICK_RELEASE, MOUSEDelay);
					}
				}
			}

			// Draws a marker at each of the two fingers, shifted left and up by the img_point and
			// img_point_h dimensions.
			mouseCanvasView.moveBitmap(event.getX(0)
					- getResources().getDimension(R.dimen.img_point),
					event.getY(0)
							- getResources().getDimension(R.dimen.img_point_h),
					event.getX(1)
							- getResources().getDimension(R.dimen.img_point),
					event.getY(1)
							- getResources().getDimension(R.dimen.img_point_h));

		} else if (isMultitouch == false) {// for move
			if (event.getAction() != MotionEvent.ACTION_UP)
				mouseCanvasView.moveBitmap(event.getX(0)
						- getResources().getDimension(R.dimen.img_point),
						event.getY(0)
								- getResources().getDimension(R.dimen.img_point_h));
			result = mDetector.onTouchEvent(event);// 여기선 onScroll 그 외 제스처
		}
		return result;
	}

	GestureDetector.OnGestureListener mGestureListener = new GestureListener();

	/**
	 * Turns single-finger gestures into HID reports. onDown sets the reference point, onScroll
	 * sends scaled deltas from it, and onLongPress starts a drag.
	 */
	class GestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			prev_x = e.getX();
			prev_y = e.getY();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// A long press during multitouch only clears the flag. Otherwise it vibrates for 400
			// ms even when vibration is turned off in settings, and sends a left press with no
			// release queued.
			Log.d("mouse", "onLongPress");
			if (isBluetoothConnected()) {
				if (isMultitouch) {
					isMultitouch = false;
				} else if (isMultitouch == false) {// 멀티터치가 없을 때에만 롱 클릭
					mVib.vibrate(400);
					LONG_CLICK_DRAG = true;// 롱 클릭
					sendCommandHandler.sendEmptyMessage(MOUSE_LEFT_BTN_LONG_PRESS);

				}
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Log.d("mouse", "onScroll()");
			// -----------Touch Scroll&move-----------------//
			if (isBluetoothConnected()) {
				float current_x = e2.getX();
				float current_y = e2.getY();

				// The delta is taken from prev_x and prev_y rather than the detector's distance
				// arguments and scaled by sensitivity/14. With sensitivity 20, 7 px gives 7*20/14
				// = 10 counts.
				int distx = (int) ((current_x - prev_x) * mouse_sensitivity / 14.0);
				int disty = (int) ((current_y - prev_y) * mouse_sensitivity / 14.0);

				byte bDrag = 0x00;
				if (LONG_CLICK_DRAG) {// DRAG
					bDrag = 0x01;
				}
				// HID data limit.
				if (distx > 125) {
					distx = 125;
				} else if (distx < -125) {
					distx = -125;
				}
				if (disty > 125) {
					disty = 125;
				} else if (disty < -125) {
					disty = -125;
				}
				if (bIsMouseMoveDataSend_OK) {// 마우스 쓰로틀 및 딜레이 (마우스 버벅거림 제거)
					System.out.println(distx + " : " + disty);
					hid_structure.hid_mouse_send_byte(bDrag, (byte) distx,
							(byte) disty, (byte) 0);
					// --- (bDrag_value, x_value, y_value, scroll_value)---//
					bIsMouseMoveDataSend_OK = false;
					sendCommandTimerHandler.sendEmptyMessageDelayed(
							MOUSE_CLICK_RELEASE, MOUSEDelay);

					// The reference moves only when a report was sent, so motion during a
					// throttled window is carried into the next report, up to the clamp.
					prev_x = current_x;
					prev_y = current_y;
				}
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.i(TAG, "showPress");
			isShowPress = true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (isBluetoothConnected() && !isMultitouch) {
				Log.i(TAG, "singleTap");
				actSoundAndVib();
			}

			return true;
		}
	}

	GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDoubleTapListener();

	class GestureDoubleTapListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (isBluetoothConnected()) {
				Log.w("double", "double Tap!!!!!!!!!");
				mouseCanvasView.remove();
				actSoundAndVib();
				sendDoubleClick();
			}
			return true;
		}

		/**
		 * Sends a left press, queues its release 80 ms later and ends any long-press drag.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (isBluetoothConnected() && !isMultitouch) {
				Log.i(TAG, "singleTap");
				sendCommandHandler
						.sendEmptyMessage(MOUSE_LEFT_BTN_CLICK);
				sendCommandHandler
						.sendEmptyMessageDelayed(MOUSE_CLICK_RELEASE, 80);
				LONG_CLICK_DRAG = false;
			}
			return true;
		}
	}

	private void init() {
		img_mouse_left = (ImageView) findViewById(R.id.mouse_btn_left);
		img_mouse_right = (ImageView) findViewById(R.id.mouse_btn_right);
		img_scroll_up = (ImageView) findViewById(R.id.mouse_btn_scroll_up);
		img_scroll_down = (ImageView) findViewById(R.id.mouse_btn_scroll_down);

		img_mouse_left.setOnTouchListener(this);// 마우스 커서 이벤트 저장
		img_mouse_right.setOnTouchListener(this);// 마우스 커서 이벤트 저장

		img_setting = (ImageView) findViewById(R.id.mouse_view_btn_setting);
		img_PT = (ImageView) findViewById(R.id.btn_presentation);
		img_net = (ImageView) findViewById(R.id.mouse_view_btn_net);

		seek = (SeekBar) findViewById(R.id.seek_sensitivity);
		seekBarListener();

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);// 오디오 초기화

		// ---------animation----------------//
		slideInUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
		slideInDown = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
		slideOutUp = AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
		slideOutDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);

		// ----------Speaker Phone----------//
		isSpeakerphone = true; // for speaker on/off
		// ------MultiTouch_Scroll------//
		mDetector = new GestureDetector(this, mGestureListener);
		mDetector.setOnDoubleTapListener(mDoubleTapListener);
	}

	private void initSettings() {
		// Defaults: sensitivity 20, vibration on, sound on.
		mouse_sensitivity = pref.getInt("mouse_volume", 20);
		isVibration = pref.getBoolean("vibration", true);
		isSound = pref.getBoolean("sound", true);

		seek.setProgress(mouse_sensitivity - MINIMUM_VALUE);
	}

	private void initSound() {
		// ---------sound-----------//
		soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		soundresource = soundpool.load(this, R.raw.ddok, 1);
	}

	private void checkBluetoothStatus() {
		if (isBluetoothConnected()) {
			img_net.setImageResource(R.drawable.connect_ready);
		} else {
			img_net.setImageResource(R.drawable.connect_disconnect);
		}
	}

	private void actSoundAndVib() {
		// ---------------SOUND & VIB------------------//
		if (isSound) {
			soundpool.play(soundresource, 1, 1, 0, 0, 1);
		}
		if (isVibration) {
			// Vibrates for 500 ms on every sound-and-vibration feedback.
			mVib.vibrate(500);
		}
		// ---------------SOUND & VIB-------------------//
	}

	/**
	 * Press at 0 ms, release at 80, press at 240, release at 300. Each delay counts from now on
	 * the sender thread's queue.
	 */
	private void sendDoubleClick() {
		Log.w(TAG, "double Tap!!!!!!!!!");
		sendCommandHandler.sendEmptyMessage(MOUSE_LEFT_BTN_CLICK);
		sendCommandHandler.sendEmptyMessageDelayed(MOUSE_CLICK_RELEASE, 80);
		sendCommandHandler.sendEmptyMessageDelayed(MOUSE_LEFT_BTN_CLICK, 240);
		sendCommandHandler.sendEmptyMessageDelayed(MOUSE_CLICK_RELEASE, 300);
	}

	private void setSpeakerphoneMode() {
		// ----------Speaker Phone----------//
		if (isSpeakerphone == false) {// speaker on
			am.setSpeakerphoneOn(true);
			isSpeakerphone = true;
			try {
				// Blocks the calling thread, here the UI thread, for 300 ms after switching the
				// speakerphone on.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void seekBarListener() {
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Sensitivity = progress + 10. It is saved in onPause.
				mouse_sensitivity = progress + MINIMUM_VALUE;
			}
		});
	}

	// ---------------------Changing Activities----------------------------//

	public void mOnClick(View v) {
		setSpeakerphoneMode();
		// Views with the net, setting or presentation IDs switch screens. Any other view sends a
		// wheel step, and only while connected.
		if (v.getId() == R.id.mouse_view_btn_net) {
			actSoundAndVib();

			Intent intentDongle = new Intent(this, DongleListActivity.class);
			// CLEAR_TOP returns to an existing dongle list instead of stacking a new one.
			intentDongle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 메인 액티비티로 와야
																	// 함으로
			startActivity(intentDongle);

		} else if (v.getId() == R.id.mouse_view_btn_setting) {
			actSoundAndVib();

			img_setting.setImageResource(R.drawable.set_over);
			// Highlights the pressed icon; connectHandler resets all icons 100 ms later.
			connectHandler.sendEmptyMessageDelayed(0, 100);

			Intent intentS = new Intent(this, Setting.class);
			intentS.putExtra("connectStatus", isBluetoothConnected());
			startActivity(intentS);

		} else if (v.getId() == R.id.btn_presentation && isChangeFlag) {
			isChangeFlag = false;// 엑티비티 넘어갔을 때 딜레이 설정하기위한 플래그

			actSoundAndVib();

			img_PT.setImageResource(R.drawable.pt_over);
			connectHandler.sendEmptyMessageDelayed(0, 200);

			Intent intentP = new Intent(this, PresentationActivity.class);
			// REORDER_TO_FRONT brings an existing PresentationActivity forward instead of creating
			// another.
			intentP.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intentP.putExtra("connectStatus", isBluetoothConnected());
			startActivity(intentP);
		} else if (isBluetoothConnected()) {
			actSoundAndVib();
			switch (v.getId()) {
			case R.id.mouse_btn_scroll_up:
				Log.d(TAG, "clicked mouse scroll-up");
				mouseCanvasView.remove();
				sendCommandHandler.sendEmptyMessage(MOUSE_SCROLL_UP);
				break;
			case R.id.mouse_btn_scroll_down:
				Log.d(TAG, "clicked mouse scroll-down");
				mouseCanvasView.remove();

				sendCommandHandler.sendEmptyMessage(MOUSE_SCROLL_DOWN);
				break;
			}
		}
	}

	/**
	 * Created on the main thread, so it can touch views. Message 0 restores the ready icons and
	 * refreshes the connection icon.
	 */
	Handler connectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				img_mouse_left.setImageResource(R.drawable.m_left_ready);
				img_mouse_right.setImageResource(R.drawable.m_right_ready);

				img_setting.setImageResource(R.drawable.set_ready);
				img_PT.setImageResource(R.drawable.pt_ready);

				checkBluetoothStatus();
				break;
			}
		}
	};

	/**
	 * Runs on the main thread and only reopens the throttle gate that onScroll and the two-finger
	 * scroll close.
	 */
	Handler sendCommandTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MOUSE_CLICK_RELEASE:
				bIsMouseMoveDataSend_OK = true;
				break;
			}
		}
	};

	/**
	 * Starts the sender thread: the handler is created after Looper.prepare and bound to this
	 * thread, so HID writes happen here one at a time, in order of due time.
	 */
	private void initSendCommandHandler() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();

				sendCommandHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {

						Log.d(TAG, 
								"sendCommandHandler (" + msg.what + ") Thread name is " + Thread.currentThread().getName());
						switch (msg.what) {
	
						case MOUSE_CLICK_RELEASE:
							// Releases any held button, including the long-press hold.
							hid_structure.hid_mouse_realese_send_byte();
							break;
	
						case MOUSE_LEFT_BTN_CLICK:
							hid_structure.hid_mouse_send_byte((byte) 0x01,
									(byte) 0x00, (byte) 0x00, (byte) 0x00);
							// --- (left btn, x, y, scroll)---//
							break;
	
						case MOUSE_RIGHT_BTN_CLICK:
							hid_structure.hid_mouse_send_byte((byte) 0x02,
									(byte) 0x00, (byte) 0x00, (byte) 0x00);
							// --- (right btn, x, y, scroll) ---//
							break;
	
						case MOUSE_LEFT_BTN_LONG_PRESS:
							hid_structure.hid_mouse_send_byte((byte) 0x01,
									(byte) 0x00, (byte) 0x00, (byte) 0x00);
							// --- (Left btn, x, y, scroll) ---//
	
							break;
	
						case MOUSE_SCROLL_UP:
							hid_structure.hid_mouse_send_byte((byte) 0x00,
									(byte) 0x00, (byte) 0x00, (byte) 0x01);
							// --- (up btn, x, y, scroll) ---//
							break;
	
						case MOUSE_SCROLL_DOWN:
							hid_structure.hid_mouse_send_byte((byte) 0x00,
									(byte) 0x00, (byte) 0x00, (byte) 0xFF);
							// --- (down btn, x, y, scroll) ---//
							break;
	
						case LOOP_END_MESSAGE:
						{
							Log.d(TAG, "sendCommandHandler ended.");
							// Ends Looper.loop below, which lets the thread finish.
							Looper.myLooper().quit();
							break;
						}
						}
					}
				};

				Looper.loop();
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "Mouse onResume");
		// isChangeFlag comes back only after one second, so the presentation button stays disabled
		// right after returning.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					isChangeFlag = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();// 다른 액티비티 실행후 true
		checkBluetoothStatus();
		// Reloads settings so changes made in the settings screen take effect.
		initSettings();
		mouseCanvasView.remove();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drops pending delayed releases and clicks before the quit message, so the looper ends
		// without sending them.
		sendCommandHandler.removeCallbacksAndMessages(null);
		sendCommandHandler.sendEmptyMessage(LOOP_END_MESSAGE);
		soundpool.release();
	}

	@Override
	public void onPause() {
		super.onPause();
		// commit writes synchronously, so the value is stored before the next onResume reads it.
		edit.putInt("mouse_volume", mouse_sensitivity);
		edit.commit();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Posts one report to the sender thread; each int is cast to a byte, so values outside
	 * -128..127 wrap.
	 */
	private void sendMouseMovement(final int button, final int distx, final int disty, final int distwheel) {
		sendCommandHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "sendMouseMovement");
				hid_structure.hid_mouse_send_byte((byte) button,
						(byte) distx, (byte) disty, (byte) distwheel);
			}
		});
	}

	/**
	 * Picks the same singleton that onCreate registered with.
	 */
	private boolean isBluetoothConnected() {
		if (new DongleListActivity().checkDeviceApi18()) {
			return BleSingletonGoogleApi.getInstance().isConnected();
		} else {
			return BleSingleton.getInstance().isConnected();
		}
	}

	public void notUse(View v) {

	}

	@Override
	public void onAppRegisteredInvokedWithSuccess() {
		Log.d(TAG, "onAppRegisteredInvokedWithSuccess()");
	}

	@Override
	public void onAppRegisteredInvokedWithFailure() {
		Log.d(TAG, "onAppRegisteredInvokedWithFailure");
	}

	@Override
	public void onScanResultInvoked(BluetoothDevice device) {
		Log.d(TAG, "ononScanResultInvoked");
	}

	@Override
	public void onConnectionStateChangeInvokedBecauseOfDisconnection(
			BluetoothDevice device) {

		// A null device is logged as "unKnown".
		String deviceName = "unKnown";
		if (device != null)
			deviceName = device.getName();

		Log.d(TAG,
				"onConnectionStateChangeInvokedBecauseOfDisconnection: disconnected with "
						+ deviceName);
		// The icon and toast go through runOnUiThread because views must be updated on the main
		// thread. Only the Google API singleton is asked to disconnect.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (new DongleListActivity().checkDeviceApi18()) {
					BleSingletonGoogleApi.getInstance().disconnectIfAny();
				}

				img_net.setImageResource(R.drawable.connect_disconnect);
				Toast.makeText(
						MouseActivity.this,
						MouseActivity.this.getResources().getString(
								R.string.connect_lost), Toast.LENGTH_SHORT)
						.show();
			}
		});

	}

	@Override
	public void onConnectAndFoundCharacteristics() {
		Log.d(TAG, "onConnectAndFoundCharacteristics");
	}

	/**
	 * Handles the on-screen left and right buttons while connected: down sends a press and ends
	 * any drag, and up sends the release. Returning false lets the view's own handling run as
	 * well.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int id = v.getId();

		if (isBluetoothConnected()) {

			if (action == MotionEvent.ACTION_DOWN) {
				actSoundAndVib();
				switch (id) {
				case R.id.mouse_btn_right:
					Log.d(TAG, "clicked mouse right button down");

					img_mouse_right.setImageResource(R.drawable.m_right_over);
					LONG_CLICK_DRAG = false;
					mouseCanvasView.remove();
					sendCommandHandler
							.sendEmptyMessage(MOUSE_RIGHT_BTN_CLICK);
					break;
				case R.id.mouse_btn_left:
					Log.d(TAG, "clicked mouse left button down");

					img_mouse_left.setImageResource(R.drawable.m_left_over);
					LONG_CLICK_DRAG = false;
					mouseCanvasView.remove();
					sendCommandHandler.sendEmptyMessage(MOUSE_LEFT_BTN_CLICK);
					break;
				}
			} else if (action == MotionEvent.ACTION_UP) {
				switch (id) {
				case R.id.mouse_btn_right:
					Log.d(TAG, "clicked mouse right button up");

					img_mouse_right.setImageResource(R.drawable.m_right_ready);
					sendCommandHandler
							.sendEmptyMessage(MOUSE_CLICK_RELEASE);
					break;
				case R.id.mouse_btn_left:
					Log.d(TAG, "clicked mouse left button up");

					img_mouse_left.setImageResource(R.drawable.m_left_ready);
					sendCommandHandler
							.sendEmptyMessage(MOUSE_CLICK_RELEASE);
					break;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intentDongle = new Intent(this, DongleListActivity.class);
			intentDongle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentDongle);
			finish();
		}
		// Returning true consumes every key, not just back.
		return true;
	}
}
