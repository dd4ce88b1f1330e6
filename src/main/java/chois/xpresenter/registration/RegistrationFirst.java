/*
 * First-run registration screen. It checks the e-mail and serial, saves both straight to the
 * "introPass" preferences without contacting a server, and moves on to RegistrationSecond, while
 * Skip goes there without saving. Errors are written into the fields as text rather than hints,
 * and setSelectAllOnFocus lets a tap select that text so typing replaces it.
 */
package chois.xpresenter.registration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import chois.xpresenter.R;

public class RegistrationFirst extends Activity {
	
	EditText etxEmail, etxSN;
	String email="", sn="";
	
	ImageView imgOK, imgHelp, imgSkip;

	SharedPreferences pref;
	SharedPreferences.Editor edit;

	Intent intentE;
	Boolean hasToken;
	Boolean isNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_first);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Init();

	}

	private void Init() {
		etxEmail = (EditText) findViewById(R.id.reg_first_mail);
		etxEmail.setBackgroundColor(Color.TRANSPARENT);
		etxEmail.setTextColor(Color.BLACK);
		etxEmail.setSelectAllOnFocus(true);

		etxSN = (EditText) findViewById(R.id.reg_first_sn);
		etxSN.setBackgroundColor(Color.TRANSPARENT);
		etxSN.setTextColor(Color.BLACK);
		etxSN.setSelectAllOnFocus(true);

		imgOK = (ImageView) findViewById(R.id.reg_first_ok);
		imgHelp = (ImageView) findViewById(R.id.reg_first_help);
		imgSkip = (ImageView) findViewById(R.id.reg_first_skip);

		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		edit = pref.edit();
	}

	public void mOnClick(View v) {
		switch (v.getId()) {
		case R.id.reg_first_ok:

			imgOK.setImageResource(R.drawable.registration_ok_over);
			// Message 0 restores all three buttons' ready images 200 ms later.
			registrationHandler.sendEmptyMessageDelayed(0, 200);
			bnt_ok();

			break;

		case R.id.reg_first_help:

			imgHelp.setImageResource(R.drawable.help_over);
			registrationHandler.sendEmptyMessageDelayed(0, 200);
			Intent intentHelp = new Intent(this, RegistrationFirstHelp.class);
			startActivity(intentHelp);
			break;

		case R.id.reg_first_skip:

			imgSkip.setImageResource(R.drawable.registration_skip_over);

			Intent intentSkip = new Intent(this, RegistrationSecond.class);
			startActivity(intentSkip);
			// finish() takes this screen off the back stack, so Back from the next screen does not
			// return here.
			finish();

			break;
		}
	}

	Handler registrationHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:

				imgOK.setImageResource(R.drawable.registration_ok_ready);
				imgHelp.setImageResource(R.drawable.help_ready);
				imgSkip.setImageResource(R.drawable.registration_skip_ready);

				break;
			}
		}
	};

	private void bnt_ok() {
		
		boolean isEmail = checkEmail(etxEmail);
		boolean isSN = checkSN(etxSN);
		
		if(isEmail && isSN) {
			
			edit.putString("email", etxEmail.getText().toString());
			edit.putString("sn", etxSN.getText().toString());
			edit.commit();
			
			
			email = etxEmail.getText().toString();
			sn = etxSN.getText().toString();
			
			
			Intent i = new Intent(RegistrationFirst.this, RegistrationSecond.class);
			startActivity(i);
			finish();
		}
	}



	boolean checkSN(EditText etxSN) {
		
		boolean result = false;
		
		String sn = etxSN.getText().toString();

		// A field still showing the empty_error text counts as empty, so pressing OK again reports
		// it as empty rather than as a bad serial.
		if (sn.length() != 0 && !sn.equals(this.getResources().getText(R.string.empty_error))) {
			if(!this.isEnableSN(sn)){
				etxSN.setText(R.string.sn_error);
			} else {
				result = true;
			}
		} else {
			etxSN.setText(R.string.empty_error);
		}
		return result;
	}
	
	boolean isEnableSN(String sn) {
		
		// Only lowercase prefixes from seven series pass here, so "XPS11" followed by nine
		// characters fails, while "xps11" followed by nine characters passes.
		if(sn.length() == 14 && (sn.indexOf("xps11") == 0 || sn.indexOf("xps12") == 0 || sn.indexOf("xps23") == 0
				|| sn.indexOf("xpv13") == 0 || sn.indexOf("xps20") == 0 || sn.indexOf("xpv20") == 0 || sn.indexOf("xpr20") == 0))
			return true;
		else
			return false;
	}
	
	boolean checkEmail(EditText etxEmail) {
		
		boolean result = false;
		String add = etxEmail.getText().toString();

		if (add.split("@").length != 2 || add.split("\\.").length < 2) {
			
			if (add.length() != 0 && !add.equals(this.getResources().getText(R.string.empty_error))) 
				etxEmail.setText(R.string.email_error);
			else
				etxEmail.setText(R.string.empty_error);
		} else {
			result = true;
		}
		
		return result;

		
	}

}
