/*
 * Screen for editing an existing registration. It checks an e-mail address and a serial number,
 * and only when either differs from the stored values does it send them to the server through a
 * DataRegister thread. Everything is kept in the "introPass" preferences. The country choice is
 * saved as soon as the input passes the checks, while email, sn and isRegister are written only
 * when the request succeeds. A progress dialog covers the request and is dismissed either by the
 * reply handler or by a 5-second time-out, which also shows a network error toast.
 */
package chois.xpresenter.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import chois.xpresenter.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Registration extends Activity implements OnFocusChangeListener {

	DefaultHttpClient httpclient;
	DataRegister dataRegister;
	public static HttpContext localContext;

	static private String HOST = "https://www.google.com/accounts/ClientLogin";
	static private String EMAIL = "account@mail.example";
	static private String PASS = "YOUR_PASSWORD";
	static private String SOURCE = "androidpush-test. galaxy-s, galaxy-tab, galaxy-note";
	public static String authtokenkey = "000000";
	String result;

	EditText etxEmail, etxSN;

	ImageView imgOK, imgHelp, imgCaution;
	Button btn_link;


	ArrayAdapter<CharSequence> spnAdapter;
	Spinner spnCountry;

	SharedPreferences pref;
	SharedPreferences.Editor edit;

	Boolean hasToken;
	Boolean isNumber;

	private final String TAG = "Registration";
	String old_email = "", old_sn = "";
	String email = "", sn = "";
	String country = "";
	/**
	 * Language codes in spinner order: the index of a match is used directly as the spinner
	 * position, so this order must follow R.array.country_list.
	 */
	private String[] countryCodeArray = new String[] { "de", "fr", "lb", "nl",
			"belgium", "swiss", "pt", "en", "ko", "zh" };
	private Locale systemLocale;
	ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Init();

	}

	private void Init() {
		etxEmail = (EditText) findViewById(R.id.reg_mail);
		etxEmail.setBackgroundColor(Color.TRANSPARENT);
		etxEmail.setTextColor(Color.BLACK);
		etxEmail.setOnFocusChangeListener(this);

		etxSN = (EditText) findViewById(R.id.reg_sn);
		etxSN.setBackgroundColor(Color.TRANSPARENT);
		etxSN.setTextColor(Color.BLACK);
		etxSN.setOnFocusChangeListener(this);

		spnCountry = (Spinner) findViewById(R.id.reg_coun);
		spnCountry.setBackgroundColor(Color.TRANSPARENT);
		spnAdapter = ArrayAdapter.createFromResource(this, R.array.country_list,
				R.layout.spinner_layout);
		spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCountry.setAdapter(spnAdapter);

		imgOK = (ImageView) findViewById(R.id.reg_ok);
		imgHelp = (ImageView) findViewById(R.id.reg_help);

		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		edit = pref.edit();

		systemLocale = getResources().getConfiguration().locale;

		country = systemLocale.getLanguage();
		Log.w("country", "" + systemLocale.getLanguage());
		// Runs before displayInfoAfterRegister so that a saved country position, when there is
		// one, overrides the locale default.
		defaultingCountry();

		this.displayInfoAfterRegister();

	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (etxEmail.getId() == v.getId())
				etxEmail.setHint(R.string.email_msg);
			if (etxSN.getId() == v.getId())
				etxSN.setHint(R.string.sn_msg);
		}
	}

	private void defaultingCountry() {
		// With no break the last match wins, and since the codes are distinct it is the only
		// match. If the system language is, say, "ja", nothing matches and position 8, the "ko"
		// entry, is used.
		int pos = -1;
		for (int i = 0; i < countryCodeArray.length; i++)
			if(countryCodeArray[i].equals(country)) {
				pos = i;
			}
		
		if(pos == -1) {
			pos = 8;
		}
		Log.w("country", "" + pos);
		spnCountry.setSelection(pos);
	}

	private void displayInfoAfterRegister() {
		// Only a completed registration restores values. Otherwise old_email and old_sn stay
		// empty, so InsetInfo always sees a change and contacts the server.
		if (pref.getBoolean("isRegister", false)) {
			if (pref.getString("email", null) != null) {
				old_email = pref.getString("email", "");
				etxEmail.setText(old_email);
				etxEmail.setTextColor(Color.BLACK);
			}
			if (pref.getString("sn", null) != null) {
				old_sn = pref.getString("sn", "");
				etxSN.setText(old_sn);
			}
			spnCountry.setSelection(pref.getInt("countryPosition", 0));

		}
	}

	public void mOnClick(View v) {


		switch (v.getId()) {

		case R.id.reg_ok:

			imgOK.setImageResource(R.drawable.reg_btn_over);
			// Message 0 arrives 200 ms later and puts both buttons back to their ready images.
			registrationHandler.sendEmptyMessageDelayed(0, 200);
			btn_ok();

			break;

		case R.id.reg_help:

			imgHelp.setImageResource(R.drawable.help_over);
			registrationHandler.sendEmptyMessageDelayed(0, 200);
			Intent intent = new Intent(this, RegistrationHelp.class);
			startActivity(intent);

			break;
		}
	}

	Handler registrationHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:

				imgOK.setImageResource(R.drawable.reg_btn_ready);
				imgHelp.setImageResource(R.drawable.help_ready);

				break;
			}
		}
	};

	private void btn_ok() {
			
		// Both checks run before the test, so each invalid field gets its own hint from a single
		// press.
		Boolean isEmail = checkEmail(etxEmail);
		Boolean isSN = checkSN(etxSN);
		
		if(isEmail && isSN) {
			

			// The e-mail, the serial and isRegister are stored once the server has taken them.
			edit.putString("countryName", spnCountry.getSelectedItem().toString());
			edit.putInt("countryPosition", spnCountry.getSelectedItemPosition());
			edit.commit();
			
	
			email = etxEmail.getText().toString();
			sn = etxSN.getText().toString();
			
	
			// email and sn must be set first, since the DataRegister started here and loginHandler
			// both read these fields.
			InsetInfo();
			
		}
		


	}
	
	boolean checkSN(EditText etxSN) {
		
		boolean result = true;
		
		String sn = etxSN.getText().toString();

		if (sn.length() != 0) {
			if(!this.isEnableSN(sn)){
				etxSN.setHint(R.string.sn_error);
				// Clearing the text makes the hint, now the error message, visible.
				etxSN.setText("");
				result = false;
			} 
		} else {
			etxSN.setHint(R.string.sn_msg);
			etxSN.setText("");
			result = false;
		}
			
		return result;
	}
	
	boolean isEnableSN(String sn) {
		
		// indexOf(...) == 0 is a prefix test. A 14-character serial starting with one of these
		// codes in all upper or all lower case, such as "XPS11" plus nine more characters, passes.
		// Mixed case such as "Xps11…" does not.
		if(sn.length() == 14 && (sn.indexOf("XPS11") == 0 || sn.indexOf("XPS12") == 0 || sn.indexOf("XPS23") == 0
				|| sn.indexOf("XPV13") == 0 || sn.indexOf("XPS20") == 0 || sn.indexOf("XPV20") == 0 || sn.indexOf("XPR20") == 0
				|| sn.indexOf("XPV30") == 0 || sn.indexOf("XPR30") == 0
				|| sn.indexOf("xps11") == 0 || sn.indexOf("xps12") == 0 || sn.indexOf("xps23") == 0 || sn.indexOf("xpv13") == 0 || sn.indexOf("xpr20") == 0
				|| sn.indexOf("xps20") == 0 || sn.indexOf("xpv20") == 0 || sn.indexOf("xpr30") == 0 || sn.indexOf("xpv30") == 0))
			return true;
		else
			return false;
	}
	
	boolean checkEmail(EditText etxEmail) {
		
		boolean result = true;
		String add = etxEmail.getText().toString();

		if (add.split("@").length != 2 || add.split("\\.").length < 2) {

			if (add.length() != 0) {
				etxEmail.setHint(R.string.email_error);
				etxEmail.setText("");
				result = false;
			} else {
				etxEmail.setHint(R.string.email_msg);
				etxEmail.setText("");
				result = false;
			}
		}

		return result;

		
	}
	
	private void InsetInfo() {

		hasToken = pref.getBoolean("hasToken", false);
		// Compared with the values restored from preferences, which are empty when nothing was
		// registered.
		boolean isEmailUpdate = old_email.equals(etxEmail.getText().toString()) ? false : true;
		boolean isSNUpdate = old_sn.equals(etxSN.getText().toString())? false : true;

		Log.d(TAG, "oldemail : " + old_email + " email " + etxEmail.getText());
		
		// Nothing changed, so the screen closes without a request.
		if (!isEmailUpdate && !isSNUpdate) {
			this.finish();
			return;
		} 
		else {
		  Log.d(TAG, "enter");
			progress = ProgressDialog
			 .show(this, "", getResources().getString(R.string.connect_network));
			 
			 // Scheduled before the thread starts, so the time-out is in place however fast the
			 // reply comes.
			 this.dismissProgerssForTimeOver();
			 
			 httpclient = new DefaultHttpClient();
			 localContext = new BasicHttpContext();
			 
			 dataRegister = new DataRegister(email, sn, authtokenkey, httpclient,
			 loginResHandler, loginHandler);
			 dataRegister.start();

		}
	}

	private Handler timeOverHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// If loginHandler has already handled the reply, the dialog is gone and this message
			// does nothing.
			if (progress.isShowing()) {
				progress.cancel();
				Toast.makeText(Registration.this,
						getResources().getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
		}

	};
	
	private void dismissProgerssForTimeOver() {
		// An earlier attempt's time-out is dropped, so it cannot cancel this attempt.
		timeOverHandler.removeMessages(0);
		timeOverHandler.sendEmptyMessageDelayed(0, 5000);
	}

	TimerTask task = new TimerTask() {
		public void run() {
			if (progress.isShowing()) {
				progress.cancel();
			}
		}
	};

	GetToken getToken;
	private final Handler tokenHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Copies the token from GetToken's static field. Message 0 with a non-empty token
			// stores the token and starts registration with it, and message 1 shows the network
			// error.
			authtokenkey = GetToken.authtokenkey;

			if (progress.isShowing()) {
				progress.cancel();
			}
			if (msg.what == 0) {
				if (!authtokenkey.equals("")) {
					edit.putBoolean("hasToken", true);
					edit.putString("authtokenkey", authtokenkey);
					edit.commit();


					httpclient = new DefaultHttpClient();
					localContext = new BasicHttpContext();

					dataRegister = new DataRegister(email, sn, authtokenkey,
							httpclient, loginResHandler, loginHandler);
					dataRegister.start();
				}
			}
			
			else if(msg.what == 1){
				Toast.makeText(Registration.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		}
	};


	/**
	 * Runs on the DataRegister thread. It reads the whole body as euc-kr and joins the lines with
	 * no separator, so line breaks in the reply are lost, and its return value becomes
	 * DataRegister.result.
	 */
	private final ResponseHandler<String> loginResHandler = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			
			StringBuilder html = new StringBuilder();
			response.getStatusLine();
			
			try {
				BufferedReader br;
				br = new BufferedReader(new InputStreamReader(response.getEntity()
		                .getContent(), "euc-kr"));

				String line;
				
				while ((line = br.readLine()) != null) {
					html.append(line);
				}
				
				br.close();

			} catch (Exception e) {
				
				Log.w("register", "Exception e");
				e.printStackTrace();
				// A reply cut off while reading is a failed registration, not a short answer.
				throw e;
			}

			
			
			return html.toString();
		}
	};
	private final Handler loginHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Runs on the main thread once DataRegister has finished and set its static result.
			result = DataRegister.result;
			
			if (progress.isShowing())
				progress.cancel();
			// On success the submitted values become the stored ones, so the next visit restores
			// them and treats them as unchanged.
			if (msg.what == 0) {

				edit.putString("email", email);
				edit.putString("sn", sn);
				edit.putBoolean("isRegister", true);
				edit.commit();
				
				Log.w("register", "setdevice \u5360\uc3d9\uc619\u5360\uc3d9\uc619!");

				finish();

			} 
			else if(msg.what ==1){
				Toast.makeText(Registration.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				Log.w("register", "\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\ufffd");
			}
			
		}
	};


	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}


}
