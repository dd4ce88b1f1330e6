/*
 * Second registration step: it preselects a country from the device language and, on OK, saves the
 * chosen country to the "introPass" preferences. It then starts DataRegister with the stored email
 * and sn and the current token, while a progress dialog waits. DataRegister is given
 * loginResHandler to read the reply and loginHandler to report the outcome; on success
 * loginHandler marks the device registered and moves to DongleListActivity. timeOverHandler
 * cancels the dialog after five seconds, tokenHandler starts the same registration once GetToken
 * has a token, and registrationHandler resets pressed button images.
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
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import chois.xpresenter.R;
import chois.xpresenter.bluetooth.DongleListActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RegistrationSecond extends Activity {

	Spinner spnCountry;
	ImageView imgOK;
	String country = "";
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	ImageView imgHelp;
	Button btn_link;
	/**
	 * Indexes here are used as spinner positions, so the order must match R.array.country_list.
	 * Only entries equal to a Locale language code, such as "de" or "ko", can ever match.
	 */
	private String[] countryCodeArray = { "de", // german
			"fr",// french
			"lb",// Luxembourg- 프랑스어 사용
			"nl", // netherlands
			"belgium", // belgium(Flanders)- 독일어, belgium(Wallonia): 프랑스어
			"swiss", // swiss- 독일어
			"pt", // portugal
			"en", // english
			"ko", // korean
			"zh" // chine
	};

	private Locale systemLocale;
	ArrayAdapter<CharSequence> spnAdapter;

	DefaultHttpClient httpclient;
	String result;
	Boolean hasToken, isNumber;

	String email = "";
	String sn = "";

	DataRegister dataRegister;

	// 구글로그인 task
	GetToken getToken;

	// 프로그래스바
	ProgressDialog progress;

	private static String HOST = "https://www.google.com/accounts/ClientLogin";
	private static String EMAIL = "account@mail.example";
	private static String PASS = "YOUR_PASSWORD";
	private static String SOURCE = "androidpush-test. galaxy-s, galaxy-tab, galaxy-note";
	public static HttpContext localContext;
	public static String authtokenkey = "123456";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_second);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Init();

	}

	private void Init() {
		spnCountry = (Spinner) findViewById(R.id.reg_second_coun);
		spnCountry.setBackgroundColor(Color.TRANSPARENT);
		spnAdapter = ArrayAdapter.createFromResource(this,
				R.array.country_list, R.layout.spinner_layout);
		spnAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCountry.setAdapter(spnAdapter);

		imgOK = (ImageView) findViewById(R.id.reg_second_ok);
		imgHelp = (ImageView) findViewById(R.id.reg_second_help);

		pref = getSharedPreferences("introPass", MODE_PRIVATE);

		edit = pref.edit();
		email = pref.getString("email", "");
		sn = pref.getString("sn", "");

		// getLanguage gives a lowercase code, for example "en" for an English locale, which
		// defaultingCountry looks up.
		systemLocale = getResources().getConfiguration().locale;

		country = systemLocale.getLanguage();
		Log.w("country", "" + systemLocale.getLanguage());
		defaultingCountry();

	}

	private void defaultingCountry() {

		// -1 means no match. Example: language "pt" ends with pos 6 and "en" with 7, while "ja"
		// matches nothing and falls back to 8, the "ko" slot.
		int pos = -1;

		for (int i = 0; i < countryCodeArray.length; i++) {
			if (countryCodeArray[i].equals(country)) {
				pos = i;
			}
		}

		// 디폴트- 유럽국가는 영어, ko = 한국

		int defaultIndex = 8;

		if (pos == -1)
			pos = defaultIndex;

		Log.w("country", "" + pos);
		spnCountry.setSelection(pos);

	}

	public void mOnClick(View v) {
		switch (v.getId()) {
		case R.id.reg_second_help:
			imgHelp.setImageResource(R.drawable.help_over);
			// After 200 ms registrationHandler puts the buttons back to their ready images, which
			// gives a short pressed effect.
			registrationHandler.sendEmptyMessageDelayed(0, 200);
			Intent intent = new Intent(RegistrationSecond.this,
					RegistrationSecondHelp.class);
			startActivity(intent);
			break;
		case R.id.reg_second_ok:
			imgOK.setImageResource(R.drawable.reg_btn_over);
			registrationHandler.sendEmptyMessageDelayed(0, 200);
			bnt_ok();
			break;

		}
	}

	private void bnt_ok() {
		// The name and position are committed before the network call, so the choice is kept even
		// if registration fails.
		edit.putString("countryName", spnCountry.getSelectedItem().toString());
		edit.putInt("countryPosition", spnCountry.getSelectedItemPosition());
		edit.commit();

		 InsetInfo();

	 }
	
	private void dismissProgerssForTimeOver() {
		// An earlier attempt's time-out is dropped, so it cannot cancel this attempt. If it fires
		// after the dialog was dismissed, isShowing is false and nothing happens.
		timeOverHandler.removeMessages(0);
		timeOverHandler.sendEmptyMessageDelayed(0, 5000);

	}
	
	private Handler timeOverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This acts only while the dialog is still up. Nothing here stops dataRegister, so a
			// late loginHandler message can still open DongleListActivity.
			if (progress.isShowing()) {
				progress.cancel();
				Toast.makeText(RegistrationSecond.this, 
						getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				
			}
		}
	};

	private void InsetInfo() {

		// Each attempt gets a fresh client. authtokenkey is the static value: either its initial
		// one or the one tokenHandler last set.
		httpclient = new DefaultHttpClient();
		localContext = new BasicHttpContext();

		dataRegister = new DataRegister(email, sn, authtokenkey, httpclient,
				loginResHandler, loginHandler);
		dataRegister.start();

		// The dialog is shown after start. loginHandler and timeOverHandler run on this main
		// thread, so neither can reach progress before this click returns and progress is
		// assigned.
		progress = ProgressDialog.show(RegistrationSecond.this, "",
				getResources().getString(R.string.connect_network));
		dismissProgerssForTimeOver();
	}

	private final Handler tokenHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The token comes from GetToken's static field. The dialog is dismissed in every case,
			// including what 0 with an empty token, which stores nothing and starts no
			// registration.
			authtokenkey = GetToken.authtokenkey;
			progress.dismiss();
			// 구글 아이디 토큰을 성공적으로 가져왔으면 제품등록에 사용할 클라이언트와 로컬컨텍스트를 생성해주고 제품등록을 시작함
			if (msg.what == 0) {
				if (!authtokenkey.equals("")) {
					edit.putBoolean("hasToken", true);
					edit.putString("authtokenkey", authtokenkey);
					edit.commit();

					// This restart shows no new dialog and sets no time-out, so loginHandler's
					// dismiss acts on the dialog already closed.
					httpclient = new DefaultHttpClient();
					localContext = new BasicHttpContext();

					dataRegister = new DataRegister(email, sn, authtokenkey,
							httpclient, loginResHandler, loginHandler);
					dataRegister.start();

				}
				// 구글아이디 토큰인증에서 예외가 발생한 경우
			} else if (msg.what == 1) {
				Toast.makeText(RegistrationSecond.this,
						getResources().getString(R.string.network_connect_error),
						Toast.LENGTH_SHORT).show();
			}

		}

	};

	// 제품등록 결과를 받는 러너블 객체


	private final ResponseHandler<String> loginResHandler = new ResponseHandler<String>() {

		// 응답 핸들러 생성
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			StringBuilder html = new StringBuilder();
			// The status plays no part in the result: the body text is returned whatever it is.
			response.getStatusLine();

			try {

				// InputStream을 이용하여 문자열로 변환

				BufferedReader br = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent(), "euc-kr"));

				// Line breaks are dropped, so a multi-line reply becomes one string. If reading
				// fails, the exception reaches DataRegister, which reports a failed registration.
				while (true) {
					String line = br.readLine();
					if (line == null)
						break;
					html.append(line);
				}
				br.close();

			} catch (Exception e) {
				Log.w("register", "Exception e");
				e.printStackTrace();
				throw e;
			}
			return html.toString();
		}
	};
	

	// 제품등록이 완료된 후에 그 결과를 받는 핸들러
	private final Handler loginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// DataRegister.result is copied into the field whichever outcome arrives.
			result = DataRegister.result;
			progress.dismiss();

			if (msg.what == 0) {

				// what 0 means success. isRegister is committed, and finish removes this screen so
				// that back does not return to it.
				edit.putBoolean("isRegister", true);
				edit.commit();

				Log.w("register", "setdevice \ufffd\ufffd\ufffd\ufffd!");
				Intent intent = new Intent(RegistrationSecond.this, DongleListActivity.class);
				startActivity(intent);
				finish();
				// 제품등록이 실패하면 처리하는 부분이긴 한데 서버상 문제로 사용되는 부분은 없는듯
			} else if (msg.what == 1) {
				// The screen stays open, so the user can press OK again to make a new attempt.
				Toast.makeText(RegistrationSecond.this,
						getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				Log.w("register", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			}

		}

	};

	Handler registrationHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// Both images are reset whichever button was pressed.
				imgOK.setImageResource(R.drawable.reg_btn_ready);
				imgHelp.setImageResource(R.drawable.help_ready);
			}

		}

	};

}
