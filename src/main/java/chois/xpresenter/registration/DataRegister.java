/*
 * Background thread that posts a registration form to the URL in the register.url system property,
 * or to a built-in default. The form holds the serial, the e-mail, a device name that is always
 * "Android", and a token. The caller's ResponseHandler turns the reply into a string, which is
 * stored in the static result field before message 0 goes to the caller's handler. Any exception
 * from the request or from that reply handler sends message 1 instead.
 */
package chois.xpresenter.registration;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataRegister extends Thread {

	
	String sn, email, authtokenkey, phoneName = "Android";
	Handler loginHandler;
	ResponseHandler<String> loginResHandler;
	DefaultHttpClient httpclient;
	/**
	 * Static and shared by all instances: it is written on this thread and read by the handler
	 * after message 0, so only the latest body is kept.
	 */
	static public String result;

	
	DataRegister(String email, String sn, String authtokenkey,
			DefaultHttpClient httpclient, ResponseHandler<String> loginResHandler,
			Handler loginHandler) {

		this.email = email;
		this.sn = sn;
		this.authtokenkey = authtokenkey;

		this.httpclient = httpclient;
		this.loginHandler = loginHandler;
		this.loginResHandler = loginResHandler;

	}

	public void run() {

		HttpPost httppost = makeHttpPost(email, sn, authtokenkey, phoneName, System.getProperty("register.url", "http://www.vendor.example/admin/xpointer/xpointer_customer_insert.php"));
		
		try {

			result = httpclient.execute(httppost, loginResHandler);

			Message msg = Message.obtain(loginHandler, 0);
			loginHandler.sendMessage(msg);

		} catch (Exception e) {
			Log.w("register", "result error");
			
			Message msg = Message.obtain(loginHandler, 1);
			loginHandler.sendMessage(msg);
		}

	}

	private HttpPost makeHttpPost(String email, String sn, String authtokenkey, String phoneName, String url) {

		HttpPost post = new HttpPost(url);
	
		HttpEntity entity = null;
		Vector<NameValuePair> nameValue = new Vector<NameValuePair>();
		nameValue.add(new BasicNameValuePair("xsn", sn));
		nameValue.add(new BasicNameValuePair("xemail", email));
		nameValue.add(new BasicNameValuePair("xdevice", phoneName));
		nameValue.add(new BasicNameValuePair("xtoken", authtokenkey));
		
		entity = makeEntity(nameValue);
		
		post.setEntity(entity);
		
		return post;
	}

	private HttpEntity makeEntity(Vector<NameValuePair> nameValue) {
		
		HttpEntity result = null;
		
		try {
			// Encoded as euc-kr, the charset Registration also reads the reply in. If the charset
			// is unsupported this returns null.
			result = new UrlEncodedFormEntity(nameValue, "euc-kr");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.w("register", "makeEntity");
		}
		
		return result;
	}
}
