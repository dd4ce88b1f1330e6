/*
 * A popup pinned to the bottom of the screen on a transparent window, where minutes and seconds
 * are picked on two 0–59 wheels and returned as total seconds. The wheels start at values stored
 * as single ints in the "password" and "password1" preference files. Each time a scroll ends, both
 * wheel values are written back and read into savedMinutes and savedSeconds. Releasing a touch on
 * the OK text puts "TimeData" (minutes*60+seconds) into the launching intent, returns RESULT_OK
 * and closes the popup.
 */
package chois.xpresenter.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import chois.xpresenter.R;

import java.util.Calendar;

import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class TimePickerPopUp extends Activity implements OnTouchListener {

	private final String TAG = "TimePickerPopUp";
	WheelView mins;
	WheelView secs;
	int mintime;
	int sectime;
	SharedPreferences pref, pref1;
	Button btn;
	TextView txt;
	SharedPreferences.Editor edit;
	SharedPreferences.Editor edit1;
	private final boolean PLUS = true, MINUS = false;
	
	private final int HOUR_PLUS =0, HOUR_MINUS = 1, MIN_PLUS = 2, MIN_MINUS = 3, SEC_PLUS = 4, SEC_MINUS = 5;
	private final int LONG_PRESS_TIME = 700;
	private boolean isPress = false;
	private boolean timeChanged = false;
	private boolean timeScrolled = false;
	private Handler etxControlHandler , longPressHandler;
	private TextView btn_ok;

	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 윈도우 타이틀 없애는 구문
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_picker_popup);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setGravity(Gravity.BOTTOM);
		// The window background is fully transparent, so only the layout itself is drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		btn_ok = (TextView)findViewById(R.id.time_picker_ok);
		btn_ok.setOnTouchListener(this);
		
		// Minutes and seconds live in two separate files, each holding one int under a key of the
		// same name as the file.
		pref = getSharedPreferences("password", MODE_PRIVATE);
		pref1 = getSharedPreferences("password1", MODE_PRIVATE);

		// timermain reads pref and pref1, so both must be assigned above before this call.
		timermain();
		// The received intent is kept and reused as the result intent when OK is released.
		intent = getIntent();
		savedMinutes = pref.getInt("password", 0);
		savedSeconds = pref1.getInt("password1", 0);
		System.out.println(savedMinutes);

	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	private Intent intent;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(TAG, "ACTION_DOWN");
			isPress = true;
			switch (v.getId()) {
			
			}
		}

		// Returning true below keeps this view receiving the gesture, so the UP event reaches this
		// branch.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d(TAG, "ACTION_UP");
			isPress = false;
			switch (v.getId()) {
			case R.id.time_picker_ok:
				Log.d(TAG, "btn_ok");
				// With 2 minutes and 30 seconds saved, this sends 150.
				intent.putExtra("TimeData",convertSec());
				setResult(RESULT_OK, intent);
				finish();
				break;


			}
		} 
		
		return true;
	}
	
	private int convertSec(){
		
		// savedMinutes 1 and savedSeconds 5 give 60 + 5 = 65.
		return (savedMinutes * 60) + savedSeconds;
	}

	private void timermain() {

		txt = (TextView) findViewById(R.id.txt);
		btn = (Button) findViewById(R.id.btn);

		// These locals share names with the fields; the listeners below read the locals.
		WheelView mins = (WheelView) findViewById(R.id.mins);
		// Items run from 0 to 59 inclusive, so the wheel index equals the number shown.
		mins.setAdapter(new NumericWheelAdapter(0, 59));
		mins.setLabel("  " + getResources().getString(R.string.mins));

		WheelView secs = (WheelView) findViewById(R.id.secs);
		secs.setAdapter(new NumericWheelAdapter(0, 59));
		secs.setLabel("  " + getResources().getString(R.string.secs));

		// start both wheels at zero
		Calendar.getInstance();
		int curMinutes =0;
		int curSeconds = 0;

		mins.setCurrentItem(curMinutes);
		secs.setCurrentItem(curSeconds);

		savedMinutes = pref.getInt("password", 0);
		savedSeconds = pref1.getInt("password1", 0);

		// A saved value of 0 keeps the item 0 set above, so the result is the same either way.
		if (savedMinutes >= 1) {
			mins.setCurrentItem(savedMinutes);
		}

		if (savedSeconds >= 1) {
			secs.setCurrentItem(savedSeconds);
		}

		// Each change re-applies the label text passed here.
		addChangingListener(mins, "  " + getResources().getString(R.string.mins));
		addChangingListener(secs, "  " + getResources().getString(R.string.secs));

		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// timeScrolled is true only between the start and end of a scroll, so this branch
				// runs only for changes made outside a scroll.
				if (!timeScrolled) {
					timeChanged = true;

					timeChanged = false;
				}
			}
		};

		secs.addChangingListener(wheelListener);
		mins.addChangingListener(wheelListener);

		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

			}
		});

		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				// The choice is saved only when a scroll ends, then read back into savedMinutes and
				// savedSeconds for convertSec.
				timeScrolled = false;
				timeChanged = true;
				timeChanged = false;
				// Only the minutes value is shown in this text.
				txt.setText("time:" + mins.getCurrentItem());

				mintime = mins.getCurrentItem();
				sectime = secs.getCurrentItem();

				// These locals open the same files as the fields pref and pref1.
				SharedPreferences pref = getSharedPreferences("password", MODE_PRIVATE);
				SharedPreferences pref1 = getSharedPreferences("password1", MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				SharedPreferences.Editor edit1 = pref1.edit();
				edit.putInt("password", mintime);
				edit.commit();
				edit1.putInt("password1", sectime);
				edit1.commit();

				// Reading back right after commit() leaves the saved fields equal to the two wheel
				// positions.
				savedMinutes = pref.getInt("password", 0);
				savedSeconds = pref1.getInt("password1", 0);
			}
		};

		mins.addScrollingListener(scrollListener);
		secs.addScrollingListener(scrollListener);

	}

	/**
	 * Adds changing listener for wheel that updates the wheel label
	 * 
	 * @param wheel  the wheel
	 * @param label  the wheel label
	 */
	private void addChangingListener(final WheelView wheel, final String label) {
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				wheel.setLabel(newValue != 1 ? label : label);
			}
		});
	}

	/**
	 * Minutes and seconds, loaded from preferences and summed by convertSec.
	 */
	int savedMinutes, savedSeconds;

}
