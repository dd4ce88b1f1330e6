/*
 * Shows an editable name field filled from the "devicename" extra and pushed down by the "pos"
 * extra, used as top padding. Every click in mOnClick first plays DongleListActivity's sound and
 * vibration feedback. Ok, cancel and clear each switch their own image to a pressed drawable and
 * finish, and only ok returns data. devicenameHandler sets all three buttons back to their ready
 * images when message 0 arrives.
 */
package chois.xpresenter.customListView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import chois.xpresenter.R;
import chois.xpresenter.bluetooth.DongleListActivity;

/**
 * Rename dialog. It returns RESULT_OK with "newDevicename", RESULT_CANCELED on cancel and
 * RESULT_FIRST_USER on clear.
 */
public class devicenameView extends Activity {
	private EditText etx_name;

	/**
	 * The launching intent, read once in onCreate.
	 */
	private Intent getIntent;
	private Intent putIntent;
	private Bundle extra;

	private FrameLayout devicename_view;

	private ImageView img_ok;
	private ImageView img_cancel;
	private ImageView img_clear;

	Handler devicenameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				img_ok.setImageResource(R.drawable.devicename_ok_ready);
				img_cancel.setImageResource(R.drawable.devicename_cancel_ready);
				img_clear.setImageResource(R.drawable.devicename_clear_ready);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.devicename_view);

		// Intent 받기
		getIntent = getIntent();

		// Created once here; only the ok branch fills them.
		extra = new Bundle();
		putIntent = new Intent();

		devicename_view = (FrameLayout) findViewById(R.id.devicename_view);
		// With no "pos" extra the padding is 0, so the field is not moved.
		devicename_view.setPadding(0, getIntent.getIntExtra("pos", 0), 0, 0);

		etx_name = (EditText) findViewById(R.id.devicename_view_name);
		etx_name.setBackgroundColor(Color.TRANSPARENT);
		etx_name.setText(getIntent.getStringExtra("devicename"));

		img_ok = (ImageView) findViewById(R.id.devicename_view_ok);
		img_cancel = (ImageView) findViewById(R.id.devicename_view_cancel);
		img_clear = (ImageView) findViewById(R.id.devicename_view_clear);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	public void mOnClick(View v) {
		// Runs before the ID checks, so a click on any other view still gives feedback but leaves
		// the activity open.
		DongleListActivity.actSoundAndVib();
		if (v.getId() == R.id.devicename_view_ok) {
			img_ok.setImageResource(R.drawable.devicename_ok_over);
			// Only ok schedules the reset to ready images, 200 ms later.
			devicenameHandler.sendEmptyMessageDelayed(0, 200);
			// The text is returned exactly as typed, so it may be empty.
			extra.putString("newDevicename", etx_name.getText().toString());
			putIntent.putExtras(extra);
			setResult(RESULT_OK, putIntent);
			finish();
		} else if (v.getId() == R.id.devicename_view_cancel) {
			img_cancel.setImageResource(R.drawable.devicename_cancel_over);
			// No intent is passed here or for clear, so the caller gets no extras in those cases.
			setResult(RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.devicename_view_clear) {
			img_clear.setImageResource(R.drawable.devicename_clear_over);
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

}
