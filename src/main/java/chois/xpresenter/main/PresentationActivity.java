package chois.xpresenter.main;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import chois.xpresenter.R;
import chois.xpresenter.bluetooth.BleSingleton;
import chois.xpresenter.bluetooth.BleSingletonGoogleApi;
import chois.xpresenter.bluetooth.BluetoothGattCallbackInterface;
import chois.xpresenter.bluetooth.DongleListActivity;
import chois.xpresenter.bluetooth.hid_structure;

public class PresentationActivity extends Activity implements BluetoothGattCallbackInterface, View.OnTouchListener {

    /*	<-- 상수, ImageView, SharedPreference(Editor) 선언	-->*/
    public static String countrycode;
    static boolean isJackPluggedIn = false;       // is HeadSet plugged?
    private static int indexValue = 0;            // For hid protocol.

    //ImageView
    ImageView imgSetting, imgNet, imgMouse, imgStart, imgStop, imgBlack;
    ImageView imgMode;

    // 발표시간을 관리하기 위한 이미지뷰 선언
    private ImageView imgTimerStart, imgTimerStop;
    private ImageView imgMinTen, imgMinOne, imgSecTen, imgSecOne;

    //SharePreference declaration
    SharedPreferences pref;
    SharedPreferences.Editor edit;

    //Vibration declaration.
    Vibrator mVib;

    AudioManager am;// 오디오 매니져

    int streamTypeMusic;
    int streamTypeBell;
    MediaPlayer mPlayer;
    String mSdPath;
    int originVol;
    int maxVol;
    int bellOriginVol;
    LinearLayout linear_side;

    // button click sound
    SoundPool soundpool;
    int soundresource;

    private boolean mode;       //true is ppt, false is keynote

    ImageView img_presentation_laser;


    /*	<--	상수, Boolean flag 선언		-->*/
    //Setting flag
    //isVibration is about 'vibration or not'
    //isSound is about 'sound or not'
    private boolean isVibration, isSpeakerphone;
    //isSpeakerphone == true is normal speaker, else wired headset
    private boolean isSound;
    private boolean isChangeFlag;
    private final boolean PPT = true;
    private final boolean KEYNOTE = false;
    boolean isLaserOn = false;
    boolean isButtonOn = false;
    boolean count_state = false;

    /*
	 * Singleton Class.
	 * 
	 * To singleton for BLE under API_18, 
	 * control BleSingleton with xxxActivity that Created instance one.
	 */
    BleSingleton bleSingleton = null;

    /*
	 * for Google api
	 */
    BleSingletonGoogleApi bleSingetonGoogleApi = null;

    // log tag
    private final String TAG = "PresentationActivity";

    // hid protocol: delay between messages.
    private final long DELAY_BW_MESSAGES = 80L;

    /*	<--	Variables for timer -->	*/
    private int time;//timer remain time in int(sec).
    private CountDownTimer mTimer = null;//timer declaration.
    private boolean isCount;
    private boolean isPause;

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        setContentView(R.layout.presentation);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // for Google api
        DongleListActivity dongleList = new DongleListActivity();
        // The same API check picks the singleton in isBluetoothConnected. Both places must agree,
        // or callbacks and connection state would come from different objects.
        if (dongleList.checkDeviceApi18()) {
            BleSingletonGoogleApi.getInstance().setBluetoothGattCallbackInterface(this);
        } else {
            BleSingleton.getInstance().setBluetoothGattCallbackInterface(this);
        }

        init();
        initSettingsValue();
        // default timer data is stored on pref.
        timerInit();
    }

    private void timerInit() {
        // 타이머 관련 ImageView 초기화
        imgMinTen = (ImageView) findViewById(R.id.PT_timer_num3);
        imgMinOne = (ImageView) findViewById(R.id.PT_timer_num4);

        imgSecTen = (ImageView) findViewById(R.id.PT_timer_num5);
        imgSecOne = (ImageView) findViewById(R.id.PT_timer_num6);

        imgTimerStart = (ImageView) findViewById(R.id.PT_timer_start);
        imgTimerStop = (ImageView) findViewById(R.id.PT_timer_stop);

        // Button listener 등록
        timerBtnListener();

        // 타이머 값을 pref에서 가져와서 표시한다.
        time = pref.getInt("TimerData", 0);
        numToTimer(time);
    }

    // Start, Stop 버튼에 리스너 등록
    private void timerBtnListener() {
        imgTimerStart.setOnTouchListener(new View.OnTouchListener() {//start 버튼을 눌렀을때
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 타이머 시간이 0이면 기능을 수행하지 않는다.
                if (time > 0) {
                    //Touch된 버튼의 image resource를 바꾼다.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        actSoundAndVib(0);
                        if (isCount) { //타이머 버튼의 이미지를 바꾼다.
                            imgTimerStart.setImageResource(R.drawable.timer_pause_over);
                        } else {
                            imgTimerStart.setImageResource(R.drawable.timer_start_over);
                        }
                    }
                    // Touch Up이면 이미지를 원상태로 돌린다.
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The state changes only on ACTION_UP; ACTION_DOWN just swaps the pressed
                        // image. isCount true means the button currently shows pause.
                        if (isCount) {//isCount = true면 btn=pause라는 뜻.
                            imgTimerStart.setImageResource(R.drawable.timer_start_ready);
                            isCount = false;
                            btnTimerPause();
                        } else {
                            imgTimerStart.setImageResource(R.drawable.timer_pause_ready);
                            isCount = true;
                            btnTimerStart();
                        }
                    }
                    return true;
                }
                // When time is 0, false is returned so the touch falls through to the view's click
                // handling. The start and stop buttons stay inert until a time is picked.
                return false;
            }
        });

        imgTimerStop.setOnTouchListener(new View.OnTouchListener() {//stop버튼을 눌렀을때
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 타이머 시간이 0이면 기능을 수행하지 않는다.
                if (time > 0) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        actSoundAndVib(0);
                        imgTimerStop.setImageResource(R.drawable.timer_stop_over);
                    }
                    // Touch Up이면 이미지를 원상태로 돌린다.
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        imgTimerStop.setImageResource(R.drawable.timer_stop_ready);
                        // 타이머 레이아웃을 원상태로 만든다.
                        btnTimerStop();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    // integer num값을 입력받아 Timer의 ImageView를 바꿈
    private void numToTimer(int data) {
        // Whole hours are dropped before splitting the value. Minutes and seconds therefore stay
        // in 0..59 and always fit two digits each. For example, 3725 s shows as 02:05.
        int min = (data % 3600) / 60;
        int sec = (data % 3600) % 60;

        // 분, 초를 앞뒤로 나눌 수 있는 값들을 구함.
        int minTen = min / 10;//10의 자리를 표현해줌
        int minOne = min % 10;//1의 자리를 표현해줌
        int secTen = sec / 10;//10의 자리를 표현해줌
        int secOne = sec % 10;//1의 자리를 표현해줌

        // 해당 단위의 숫자를 ImageView에 대입
        imgMinTen.setImageResource(numToImage(minTen));
        imgMinOne.setImageResource(numToImage(minOne));
        imgSecTen.setImageResource(numToImage(secTen));
        imgSecOne.setImageResource(numToImage(secOne));
    }

    // 숫자 num을 image resource로 바꿈
    private int numToImage(int num) {
        // Any value outside 0..9 falls back to the zero image.
        int img_id = R.drawable.num_0;

        switch (num) {
            case 0:
                img_id = R.drawable.num_0;
                break;
            case 1:
                img_id = R.drawable.num_1;
                break;
            case 2:
                img_id = R.drawable.num_2;
                break;
            case 3:
                img_id = R.drawable.num_3;
                break;
            case 4:
                img_id = R.drawable.num_4;
                break;
            case 5:
                img_id = R.drawable.num_5;
                break;
            case 6:
                img_id = R.drawable.num_6;
                break;
            case 7:
                img_id = R.drawable.num_7;
                break;
            case 8:
                img_id = R.drawable.num_8;
                break;
            case 9:
                img_id = R.drawable.num_9;
                break;

        }
        return img_id;
    }

    //ImageView를 초기화한다. onCreate, 함수에서만 쓰인다(Private).
    private void init() {
        //isSpeakerphone initialized
        isSpeakerphone = true;
        pref = getSharedPreferences("introPass", MODE_PRIVATE);
        edit = pref.edit();

        imgSetting = (ImageView) findViewById(R.id.btn_setting);
        imgNet = (ImageView) findViewById(R.id.btn_net);
        imgMouse = (ImageView) findViewById(R.id.btn_mouse);
        imgMode = (ImageView) findViewById(R.id.PT_mode);

        imgStart = (ImageView) findViewById(R.id.btn_start);
        imgStop = (ImageView) findViewById(R.id.btn_stop);
        imgBlack = (ImageView) findViewById(R.id.btn_black);

        imgStart.setOnTouchListener(this);
        imgStop.setOnTouchListener(this);
        imgBlack.setOnTouchListener(this);

        //Laser Button
        linear_side = (LinearLayout) findViewById(R.id.linear_side);
        img_presentation_laser = (ImageView) findViewById(R.id.btn_presentation_laser);

        streamTypeMusic = AudioManager.STREAM_MUSIC;
        streamTypeBell = AudioManager.STREAM_RING;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        originVol = am.getStreamVolume(streamTypeMusic);//초기화
        maxVol = am.getStreamMaxVolume(streamTypeMusic);//초기화
        bellOriginVol = am.getStreamVolume(streamTypeBell);
        mPlayer = MediaPlayer.create(this, R.raw.squarewave);
        mSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        mPlayer.setAudioStreamType(streamTypeMusic);
        // Looping keeps the tone going for as long as the laser button is held. Release pauses it
        // rather than stopping it, so start() can resume it.
        mPlayer.setLooping(true);
        // MediaPlayer가 파일을 반복 재생하도록 설정한다.
        LaserButtonListener();

        //Create SoundPool, Vibrator class
        soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // The pool allows one stream at a time, so a new click cuts off one still playing.
        mVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        soundresource = soundpool.load(this, R.raw.ddok, 1);

        gestureDetector = new GestureDetector(this, gestureDetectorListener);
        // Long press is off, so a held finger does not turn into a long-press event. Flings are
        // the only gestures used.
        gestureDetector.setIsLongpressEnabled(false);

    }


    //initialize setting values
    private void initSettingsValue() {
        // Missing preferences default to vibration on, sound on and PPT mode.
        isVibration = pref.getBoolean("vibration", true);
        isSound = pref.getBoolean("sound", true);
        mode = pref.getBoolean("mode", true);
    }

    // imgNet change ready or disconnect automatically
    private void reflectBluetoothStatus() {
        if (isBluetoothConnected()) {
            imgNet.setImageResource(R.drawable.connect_ready);
        } else {
            imgNet.setImageResource(R.drawable.connect_disconnect);
        }
    }

    // play sound (only for mode 0) and vibrate(vibrates 500ms)
    private void actSoundAndVib(int mode) {
        // Mode 0 plays the click sound and vibrates. Any other mode, such as the laser's 1, only
        // vibrates.
        if (mode == 0 && isSound) {
            Log.w("sound", "sound");
            soundpool.play(soundresource, 1, 1, 0, 0, 1);
        }
        if (isVibration) {
            mVib.vibrate(500);
        }
    }

    GestureDetector gestureDetector;// detects fling gestures on the screen

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private void LaserButtonListener() {
        img_presentation_laser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A laser press starts only while a wired headset is reported plugged in, no other
                // button is being handled, and the laser is not already on.
                Log.d(TAG, "isJackPluggedIn : " + isJackPluggedIn + "/isBluetoothConnect" + isBluetoothConnected()
                        + "/isButtonOn : " + isButtonOn);

                // can use only headSet
                if (isJackPluggedIn && !isButtonOn && !isLaserOn) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {//laser_down
                        isLaserOn = true;
                        img_presentation_laser.setImageResource(R.drawable.laser_over);
                        actSoundAndVib(1);

                        // The music stream is raised to its maximum only while the tone plays. On
                        // release it is set back to originVol, read here at each press.
                        originVol = am.getStreamVolume(streamTypeMusic);
                        am.setStreamVolume(streamTypeMusic, maxVol, AudioManager.FLAG_PLAY_SOUND);
                        mPlayer.seekTo(1);//파일에 1번 포커스를 두고 재생한다.
                        mPlayer.start();
                    }

                }
                // Release is handled whatever the jack state is, so a press that started the tone
                // always stops it, even if the headset is unplugged mid-press.
                if (event.getAction() == MotionEvent.ACTION_UP) {//laser_up
                    if (isLaserOn) {
                        img_presentation_laser.setImageResource(R.drawable.laser_ready);
                        isLaserOn = false;
                        mPlayer.pause();

                        am.setStreamVolume(streamTypeMusic, originVol, AudioManager.FLAG_PLAY_SOUND);
                    }
                }
                return true;
            }
        });

    }

    public void mOnClick(View v) {
        //Just touch event. Use switch - case for easy readability
        //press setting, changing setting page
        Log.d(TAG, "invoked mOnClick(): isLaserOn = " + isLaserOn);
        // While the laser is held, every click is ignored. isButtonOn blocks the laser until it is
        // cleared here in the mouse and timer cases, or by onResume for the other cases.
        if (!isLaserOn) {
            isButtonOn = true;
            switch (v.getId()) {
                case R.id.btn_setting:
                    actSoundAndVib(0);
                    imgSetting.setImageResource(R.drawable.set_over);
                    // Message 0 puts the setting and mouse images back to ready after 200 ms and
                    // refreshes the connection icon.
                    connectHandler.sendEmptyMessageDelayed(0, 200);

                    //Create activity and check Bluetooth status. and sending to setting.
                    Intent intentSetting = new Intent(this, Setting.class);
                    intentSetting.putExtra("connectStatus", isBluetoothConnected());
                    startActivity(intentSetting);
                    break;

                case R.id.btn_net:
                    actSoundAndVib(0);
                    Intent intentDongle = new Intent(this, DongleListActivity.class);
                    intentDongle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentDongle);
                    break;

                case R.id.btn_mouse:
                    // isChangeFlag lets the mouse screen be started only once per resume, so
                    // repeated taps before leaving this screen open a single MouseActivity.
                    if (isChangeFlag) {
                        isChangeFlag = false;
                        actSoundAndVib(0);
                        imgMouse.setImageResource(R.drawable.mouse_over);
                        // after 200 milliseconds, set the ready status button image
                        connectHandler.sendEmptyMessageDelayed(0, 200);
                        //Create activity and check Bluetooth status. and sending to mouse.
                        Intent intentMouse = new Intent(this, MouseActivity.class);
                        intentMouse.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentMouse.putExtra("connectStatus", isBluetoothConnected());
                        startActivity(intentMouse);
                    }
                    isButtonOn = false;
                    break;

                case R.id.PT_timer_num3:
                case R.id.PT_timer_num4:
                case R.id.PT_timer_num5:
                case R.id.PT_timer_num6:
                    // The time can be changed only while no countdown exists; a paused timer also
                    // has mTimer null. Request code 1 must match the check in onActivityResult.
                    if (mTimer == null) {// ignored while timer is running
                        actSoundAndVib(0);
                        Log.d(TAG, "timer_layout");
                        // Timer Picker 호출하여 Timer 값을 변경
                        Intent timePicker = new Intent(this, TimePickerPopUp.class);
                        startActivityForResult(timePicker, 1);
                    }
                    isButtonOn = false;
                    break;
            }
        }
    }

    //액티비티 종료시 결과 값을 받음
    // TimePickerPopUp으로부터 결과 값을 받아 시간을 반영함.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            // The picked time starts counting at once. A result of 0 leaves the timer stopped,
            // because btnTimerStart needs time > 0.
            if (requestCode == 1) {
                //TimePickerPopUp over.
                time = intent.getIntExtra("TimeData", 0);
                numToTimer(time);
                isCount = true;
                btnTimerStart();
                //Start timer
            }
        }
    }

    // Timer stop count & time = 0; 타이머 레이아웃을 원상태로 만듬
    private void btnTimerStop() {
        Log.d(TAG, "timer_stop");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Clearing time also disables the start and stop buttons until a new time is picked.
        isCount = false;
        time = 0;
        numToTimer(time);
        imgTimerStart.setImageResource(R.drawable.timer_start_ready);
    }

    // Timer pause.
    private void btnTimerPause() {
        // time is kept, so the next start builds a new countdown from the remaining seconds.
        Log.d(TAG, "timer_Pause");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    // 타이머 재시작. revise icon.
    private void btnTimerStart() {
        imgTimerStart.setImageResource(R.drawable.timer_pause_ready);


        if (mTimer == null && time > 0) {
            Log.d(TAG, "create mTimer()");

            // The countdown length is two seconds longer than the time shown. One extra tick is
            // taken up by the skipped first tick, and the other leaves a margin so that the last
            // decrement to 0 happens in onTick before the timer's own onFinish runs. For example,
            // time = 5 gives a 7000 ms countdown with five decrementing ticks.
            mTimer = new CountDownTimer((time + 2) * 1000, 1000) {
                // the first tick is skipped
                boolean firstLoop = false;

                @Override
                public void onTick(long millisUntilFinished) {
                    // CountDownTimer calls onTick once right after start(), before any second has
                    // passed. That first call only arms firstLoop, so the display does not drop a
                    // second the moment the timer starts.
                    if (firstLoop) {
                        time--;
                        numToTimer(time);
                        Log.d(TAG, "time : " + time);

                        // 시간이 다 되면 진동으로 알린다.
                        if (time == 0) {
                            imgTimerStart.setImageResource(R.drawable.timer_start_ready);
                            // The pattern starts with a 300 ms pause, then alternates 300 ms on
                            // and 300 ms off, which gives three pulses. A repeat index of -1 plays
                            // it only once.
                            mVib.vibrate(new long[]{300, 300, 300, 300, 300, 300}, -1);
                            // The countdown is cancelled, so its margin tick and its own onFinish
                            // never run, and onFinish is called directly here so that mTimer
                            // becomes null and the digits can be tapped again.
                            cancel();
                            mTimer.onFinish();
                        }
                    } else {
                        firstLoop = true;
                    }
                }

                @Override
                public void onFinish() {
                    imgTimerStart.setImageResource(R.drawable.timer_start_ready);
                    Log.d(TAG, "finish _time : " + time);
                    mTimer = null;

                }
            };
            mTimer.start();
        }
    }


    GestureDetector.OnGestureListener gestureDetectorListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (isBluetoothConnected()) {

                // A zero horizontal distance counts as a left swipe. The fling is consumed even
                // when nothing is sent.
                if (e2.getX() - e1.getX() > 0) {
                    //slide from left to right
                    Log.d(TAG, "slide right");
                    handle_fling(true);
                } else {
                    //slide from right to left
                    Log.d(TAG, "slide left");
                    handle_fling(false);
                }

            }
            return true;
        }

    };

    //to handle the fling event
    private void handle_fling(boolean isRight) {
        // The second byte is the modifier, and the third is the key for the current mode: PPT when
        // mode is true, otherwise Keynote.
        actSoundAndVib(0);
        IndexValue();
        if (isRight) {
            if (mode) {
                /* RightSlide
				 * modifier = 0
				 * right is 0x4E, left is 0x4B
				 */
                hid_structure.hid_key_press((byte) indexValue, (byte) 0, (byte) 78, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);//right

            } else {
                hid_structure.hid_key_press((byte) indexValue, (byte) 0, (byte) 48, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);//right
            }
        } else {
            if (mode) {

                hid_structure.hid_key_press((byte) indexValue, (byte) 0, (byte) 75, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);//left

            } else {
                hid_structure.hid_key_press((byte) indexValue, (byte) 0, (byte) 19, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);//left
            }
        }

				/*
				 * protocol:
				 * send just key_press value, wait D.T to send key_release value
				 */

        // delay until pressing reacts
        try {
            // The release must follow the press after a gap. This sleep runs on the thread that
            // delivered the fling, which is the UI thread, so the UI is held for 80 ms on every
            // swipe.
            Thread.sleep(DELAY_BW_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //send key_release (init)
        IndexValue();
        // The release uses a fresh index, just as the button release path does.
        hid_structure.hid_key_release((byte) indexValue);

    }


    /**
     * indexValue counts 0..255 and then wraps to 0, so it fits one unsigned byte. The (byte) casts
     * send values above 127 as the same bit pattern; for example, 255 goes out as (byte) -1, which
     * is 0xFF.
     */
    private void IndexValue() {
        // to count up indexValue. if indexValue is over unsigned 8bit, indexValue is initialized.
        if (indexValue >= Byte.MAX_VALUE * 2 + 1)
            indexValue = 0;
        else indexValue++;

    }

    private boolean isBluetoothConnected() {
        // for google api

        DongleListActivity dongleList = new DongleListActivity();
        if (dongleList.checkDeviceApi18()) {
            return BleSingletonGoogleApi.getInstance().isConnected();
        } else {
            return BleSingleton.getInstance().isConnected();
        }

    }

    Handler connectHandler = new Handler() {
        // 버튼 색 바꾸기 위한 Handler
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    imgSetting.setImageResource(R.drawable.set_ready);
                    imgMouse.setImageResource(R.drawable.mouse_ready);
                    reflectBluetoothStatus();
            }
        }
    };

    // Timer와 MediaPlayer를 해제한다.
    private void onDestroyHelper() {
        // The countdown and the player are released off the UI thread once the saved time has been
        // committed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }

            }
        }).start();
    }

    // onPause()에서 headSetConnectReceiver를 해제한다.
    private void onPauseHelper() {
        // This unregisters the receiver that onResume registers, so each resume/pause pair
        // registers it exactly once. It runs here, before onPause returns, so it cannot remove the
        // registration of the next onResume.
        if (headSetConnectReceiver != null) {
            unregisterReceiver(headSetConnectReceiver);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The remaining seconds are saved here, and timerInit reads them back under the same key,
        // so a restarted screen shows where the timer stopped.
        edit.putInt("TimerData", time);
        edit.commit();
        soundpool.release();
        onDestroyHelper();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause().");
        onPauseHelper();
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // isChangeFlag is re-armed right away and again one second later from a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    isChangeFlag = true;//resume과 동시에 해당 버튼을 누를 경우 2번 이상 실행 되는 경우가 생겨 추가.
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }).start();
        isChangeFlag = true;
        isButtonOn = false;// isButtonOn is about button on used
        reflectBluetoothStatus();

        isSpeakerphone = true;
        initSettingsValue();
        // Settings are read again on each resume, so changes made in Setting show up on return.
        if (mode) {
            imgMode.setImageResource(R.drawable.mode_ppt);
        } else {
            imgMode.setImageResource(R.drawable.mode_keynote);
        }

        IntentFilter infilter = new IntentFilter();

        infilter.addAction("android.intent.action.HEADSET_PLUG");                        // Set action string for HeadSet
        infilter.addAction("android.bluetooth.headset.action.STATE_CHANGED");            // Set action string for connected/disconnected

        // The receiver is registered on every resume and removed in onPause.
        this.registerReceiver(headSetConnectReceiver, infilter);
    }

    // HeadSet이 연결되었는지 확인하는 콜백
    BroadcastReceiver headSetConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A state of 1 marks the wired jack as plugged in, 2 is ignored, and any other value
            // marks it unplugged. A missing state, as in the Bluetooth headset broadcast, reads as
            // 2 and is ignored.
            int status = intent.getIntExtra("state", 2);

            if (status == 2) {
                // state 2 is ignored
            } else if (status == 1) {
                // Wired Headset is plugged in
                isJackPluggedIn = true;
            } else {
                isJackPluggedIn = false;
            }
        }
    };

    @Override
    public void onAppRegisteredInvokedWithSuccess() {
        Log.d(TAG, "onAppRegisteredInvokedWithSuccess()");
    }

    @Override
    public void onAppRegisteredInvokedWithFailure() {
        Log.d(TAG, "onAppRegisteredInvokedWithFailure");
    }

    @Override
    public void onScanResultInvoked(BluetoothDevice bluetoothDevice) {
        Log.d(TAG, "ononScanResultInvoked");

    }

    @Override
    public void onConnectionStateChangeInvokedBecauseOfDisconnection(BluetoothDevice bluetoothDevice) {
        String deviceName = "unKnown";
        if (bluetoothDevice != null) {
            deviceName = bluetoothDevice.getName();
        }
        Log.d(TAG, "onConnectionStateChangeInvokedBecauseOfDisconnection: disconnected with " + deviceName);
        // The view changes are posted to the UI thread. If the device name is null, it is logged
        // as "unKnown".
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                imgNet.setImageResource(R.drawable.connect_disconnect);
                Toast.makeText(PresentationActivity.this, getResources().getString(R.string.connect_lost), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onConnectAndFoundCharacteristics() {
        Log.d(TAG, "onConnectAndFoundCharacteristics");

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int id = v.getId();

        Log.d(TAG, "action : " + action + "//id : " + id);

        // Nothing is sent and no pressed image is shown unless a BLE connection exists.
        if (isBluetoothConnected()) {	// don't send message unless ble connected.
            if (action == MotionEvent.ACTION_DOWN) {
                actSoundAndVib(0);
                // Each message gets its own index. The index is advanced before the press and
                // again before the release, so a press sent with index n is released with index
                // n+1.
                IndexValue();
                switch (id) {

                    case R.id.btn_start:
                        imgStart.setImageResource(R.drawable.pt_start_over);
                        Log.d(TAG, "button start down (" + indexValue + ")");
                        if (mode) {
                            hid_structure.hid_key_press((byte) indexValue, (byte) 0, (byte) (62), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);

                        } else {
                            hid_structure.hid_key_press((byte) indexValue, (byte) 12, (byte) (19), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                        }
                        break;
                    case R.id.btn_stop:
                        imgStop.setImageResource(R.drawable.pt_stop_over);
                        Log.d(TAG, "button stop down (" + indexValue + ")");

                        if (mode) {
                            hid_structure.hid_key_press((byte) indexValue, (byte) 0, (byte) 0x29, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0x00);

                        } else {
                            hid_structure.hid_key_press((byte) indexValue, (byte) 0, (byte)(0x14), (byte) 0x00, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                        }
                        break;
                    case R.id.btn_black:
                        imgBlack.setImageResource(R.drawable.pt_black_over);
                        Log.d(TAG, "button black down (" + indexValue + ")");

                        if (mode) {
                            hid_structure.hid_key_press((byte) indexValue, (byte) 0, (byte) 0x37, (byte) 0x00, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                        } else {
                            hid_structure.hid_key_press((byte) indexValue, (byte) 0, (byte)(0x05), (byte) 0x00, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                        }
                        break;
                    default:


                }
            } else if (action == MotionEvent.ACTION_UP) {

                IndexValue();
                switch (id) {
                    case R.id.btn_start:
                        // send bitstream when button released
                        Log.d(TAG, "button start up (" + indexValue + ")");
                        imgStart.setImageResource(R.drawable.pt_start_ready);

                        hid_structure.hid_key_release((byte) indexValue);
                        break;
                    case R.id.btn_stop:
                        // send bitstream when button released
                        Log.d(TAG, "button stop up (" + indexValue + ")");
                        imgStop.setImageResource(R.drawable.pt_stop_ready);
                        hid_structure.hid_key_release((byte) indexValue);
                        break;
                    case R.id.btn_black:
                        // send bitstream when button released
                        Log.d(TAG, "button black up (" + indexValue + ")");
                        imgBlack.setImageResource(R.drawable.pt_black_ready);
                        hid_structure.hid_key_release((byte) indexValue);
                        break;
                    default:
                        break;
                }
            }
        }//if (isBluetoothConnected) end brace
        // Returning false leaves the view's own touch handling running, which includes any click
        // handler attached to it.
        return false;// Event was NOT handled
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back key returns to the dongle list
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intentDongle = new Intent(this, DongleListActivity.class);
            intentDongle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentDongle);
            return true;
        }
        // Other keys, such as the volume keys, get their default handling.
        return super.onKeyDown(keyCode, event);
    }
}
