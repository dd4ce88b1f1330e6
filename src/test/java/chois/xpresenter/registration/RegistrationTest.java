/*
 * Runs the three registration screens under Robolectric against a local RegisterServer and checks
 * what they store in the "introPass" preferences, what form they post and which activity each
 * starts next. Every test gets its own server on a free port, whose address goes into the
 * register.url system property before any screen is built. Tests that post wait for the screen's
 * dataRegister thread to finish, then drain the main looper so the result it hands back is applied
 * before the asserts. Stopping the server first makes the post fail, which drives the failure
 * paths.
 */
package chois.xpresenter.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import chois.xpresenter.R;
import chois.xpresenter.bluetooth.DongleListActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.RegisterServer;

/** The registration steps and user info, against the registration server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private RegisterServer server;
	private SharedPreferences pref;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so url() reads back the port the server really
		// got.
		server = new RegisterServer(0);
		// Set before any activity is built, so the address is in place when a screen posts.
		System.setProperty("register.url", server.url());
		// Robolectric gives each test a fresh application, so this file starts empty and the
		// negative checks such as contains("email") mean something.
		pref = RuntimeEnvironment.getApplication().getSharedPreferences("introPass", Context.MODE_PRIVATE);
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so the address of a stopped server is not left in this JVM's properties.
		System.clearProperty("register.url");
	}

	private static void idle() {
		// Runs every task waiting on the main looper, such as a result the post thread sends back,
		// so the effects are visible before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Class<?> next(Activity activity) {
		// Each call takes the intent off the shadow's queue, so a second call sees the next
		// started activity, or null.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Null when nothing was started or the intent names no explicit component.
		return intent == null ? null : intent.getComponent() == null ? null : classOf(intent);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// Turns an unknown class name into a test failure rather than a checked exception.
			throw new AssertionError(e);
		}
	}

	private static void click(Activity activity, int id) {
		// performClick runs the view's click listener at once, on this thread.
		activity.findViewById(id).performClick();
	}

	/**
	 * Fills both fields of a freshly set-up first screen and presses OK, returning the screen so
	 * the caller can inspect it.
	 */
	private RegistrationFirst first(String mail, String sn) {
		RegistrationFirst activity = Robolectric.buildActivity(RegistrationFirst.class).setup().get();
		((EditText) activity.findViewById(R.id.reg_first_mail)).setText(mail);
		((EditText) activity.findViewById(R.id.reg_first_sn)).setText(sn);
		click(activity, R.id.reg_first_ok);
		return activity;
	}

	@Test
	public void firstStepStoresValidEntriesAndOpensSecondStep() {
		// A dotted local part with a two-part domain, and a serial with the lower-case xps prefix,
		// both pass.
		RegistrationFirst activity = first("first.last@mail.co.uk", "xps2012345678a");
		assertEquals("first.last@mail.co.uk", pref.getString("email", null));
		assertEquals("xps2012345678a", pref.getString("sn", null));
		assertEquals(RegistrationSecond.class, next(activity));
		// A successful first step closes itself as it opens the second.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstStepRejectsBadOrEmptyFields() {
		// The first screen writes its error messages into the fields as text, which is why the
		// asserts below compare field text with these strings.
		String sn = RuntimeEnvironment.getApplication().getString(R.string.sn_error);
		String mail = RuntimeEnvironment.getApplication().getString(R.string.email_error);
		String empty = RuntimeEnvironment.getApplication().getString(R.string.empty_error);
		// No @ in the mail and a wrong prefix in the serial give both errors from one press.
		RegistrationFirst activity = first("user.mail.com", "abc2012345678a");
		assertEquals(mail, ((EditText) activity.findViewById(R.id.reg_first_mail)).getText().toString());
		assertEquals(sn, ((EditText) activity.findViewById(R.id.reg_first_sn)).getText().toString());
		// A serial with the right prefix but too short still gets sn_error, while the empty mail
		// gets empty_error.
		activity = first("", "xps201234");
		assertEquals(empty, ((EditText) activity.findViewById(R.id.reg_first_mail)).getText().toString());
		assertEquals(sn, ((EditText) activity.findViewById(R.id.reg_first_sn)).getText().toString());
		activity = first("user@mail.com", "");
		assertEquals(empty, ((EditText) activity.findViewById(R.id.reg_first_sn)).getText().toString());
		// Even the last attempt, whose mail is valid, stored nothing, so the step saves only when
		// both fields pass.
		assertFalse(pref.contains("email"));
		assertNull(next(activity));
	}

	@Test
	public void firstStepSkipOpensSecondStep() {
		// Skip opens the second step with both fields left empty.
		RegistrationFirst activity = Robolectric.buildActivity(RegistrationFirst.class).setup().get();
		click(activity, R.id.reg_first_skip);
		assertEquals(RegistrationSecond.class, next(activity));
	}

	@Test
	public void secondStepPreselectsEnglishAndRegisters() throws Exception {
		// Seeds the values the first step would have saved, which the second step reads for the
		// post.
		pref.edit().putString("email", "user@mail.com").putString("sn", "xps2012345678a").commit();
		RegistrationSecond activity = Robolectric.buildActivity(RegistrationSecond.class).setup().get();
		Spinner country = (Spinner) activity.findViewById(R.id.reg_second_coun);
		// Under the default locale the country spinner starts on English.
		assertEquals("English", country.getSelectedItem());
		click(activity, R.id.reg_second_ok);
		// join comes before idle: draining the looper first could run before the post thread has
		// handed back its result.
		activity.dataRegister.join();
		idle();
		assertEquals("English", pref.getString("countryName", null));
		assertEquals(1, server.registrations().size());
		Map<String, String> form = server.registrations().get(0);
		assertEquals("xps2012345678a", form.get("xsn"));
		assertEquals("user@mail.com", form.get("xemail"));
		assertEquals("Android", form.get("xdevice"));
		// The server's answer is "registered " + xsn + " for " + xemail + " (" + xdevice + ")",
		// which the screen keeps in DataRegister.result.
		assertEquals("registered xps2012345678a for user@mail.com (Android)", DataRegister.result);
		assertTrue(pref.getBoolean("isRegister", false));
		// Only after a successful post does the flow go on to the dongle list.
		assertEquals(DongleListActivity.class, next(activity));
	}

	@Test
	@Config(qualifiers = "ja")
	public void secondStepUnknownLanguageTakesDefaultAndServerDownLeavesUnregistered() throws Exception {
		// Stopped before the screen is built, so the post cannot connect.
		server.stop();
		RegistrationSecond activity = Robolectric.buildActivity(RegistrationSecond.class).setup().get();
		// The Japanese locale is not in the list, so the spinner lands on the fixed default
		// position asserted here.
		assertEquals(8, ((Spinner) activity.findViewById(R.id.reg_second_coun)).getSelectedItemPosition());
		click(activity, R.id.reg_second_ok);
		activity.dataRegister.join();
		idle();
		assertFalse(pref.getBoolean("isRegister", false));
		assertNull(next(activity));
	}

	@Test
	public void userInfoShowsStoredValuesAndPostsOnlyWhenChanged() throws Exception {
		// Seeds a finished registration; countryPosition 1 should select spinner index 1.
		pref.edit().putBoolean("isRegister", true).putString("email", "user@mail.com").putString("sn", "XPS2012345678A")
				.putInt("countryPosition", 1).commit();
		Registration activity = Robolectric.buildActivity(Registration.class).setup().get();
		EditText mail = (EditText) activity.findViewById(R.id.reg_mail);
		assertEquals("user@mail.com", mail.getText().toString());
		assertEquals("XPS2012345678A", ((EditText) activity.findViewById(R.id.reg_sn)).getText().toString());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.reg_coun)).getSelectedItemPosition());
		click(activity, R.id.reg_ok);
		assertTrue(activity.isFinishing());
		// With nothing changed, OK closes the screen without starting a post thread.
		assertNull(activity.dataRegister);

		// A fresh screen loads the same stored values; changing only the mail is enough to make OK
		// post.
		activity = Robolectric.buildActivity(Registration.class).setup().get();
		((EditText) activity.findViewById(R.id.reg_mail)).setText("other.name@mail.co.uk");
		click(activity, R.id.reg_ok);
		activity.dataRegister.join();
		idle();
		// Index 0 is this post, because the unchanged first screen sent none.
		assertEquals("other.name@mail.co.uk", server.registrations().get(0).get("xemail"));
		// The new mail is stored only after the server accepted it.
		assertEquals("other.name@mail.co.uk", pref.getString("email", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void userInfoStoresNothingWhenThePostFails() throws Exception {
		server.stop();
		Registration activity = Robolectric.buildActivity(Registration.class).setup().get();
		((EditText) activity.findViewById(R.id.reg_mail)).setText("user@mail.com");
		((EditText) activity.findViewById(R.id.reg_sn)).setText("XPS2012345678A");
		click(activity, R.id.reg_ok);
		activity.dataRegister.join();
		idle();
		assertFalse(pref.getBoolean("isRegister", false));
		assertFalse(pref.contains("email"));
		// On a failed post the screen stays open so the user can retry.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void userInfoRejectsBadSerialAndEmptyFields() {
		Registration activity = Robolectric.buildActivity(Registration.class).setup().get();
		EditText sn = (EditText) activity.findViewById(R.id.reg_sn);
		EditText mail = (EditText) activity.findViewById(R.id.reg_mail);
		mail.setText("user@mail.com");
		sn.setText("XPA2012345678A");
		click(activity, R.id.reg_ok);
		// Unlike the first step, this screen clears a rejected serial and shows the error as the
		// hint.
		assertEquals("", sn.getText().toString());
		assertEquals(activity.getString(R.string.sn_error), sn.getHint().toString());
		assertFalse(activity.isFinishing());
		assertFalse(pref.contains("sn"));

		mail.setText("");
		click(activity, R.id.reg_ok);
		// With fields empty the hints go back to the prompt texts rather than an error; the serial
		// is still empty from the rejection above.
		assertEquals(activity.getString(R.string.email_msg), mail.getHint().toString());
		assertEquals(activity.getString(R.string.sn_msg), sn.getHint().toString());
		assertFalse(activity.isFinishing());
		assertNull(activity.dataRegister);
		assertFalse(pref.getBoolean("isRegister", false));
	}

	@Test
	public void helpScreensOpenAndClose() {
		// Screens, help buttons and help classes are matched by index, so the three arrays must
		// stay the same length and order.
		Activity[] screens = { Robolectric.buildActivity(RegistrationFirst.class).setup().get(),
				Robolectric.buildActivity(RegistrationSecond.class).setup().get(),
				Robolectric.buildActivity(Registration.class).setup().get() };
		int[] buttons = { R.id.reg_first_help, R.id.reg_second_help, R.id.reg_help };
		Class<?>[] helps = { RegistrationFirstHelp.class, RegistrationSecondHelp.class, RegistrationHelp.class };
		for (int i = 0; i < screens.length; i++) {
			click(screens[i], buttons[i]);
			Intent intent = shadowOf(screens[i]).getNextStartedActivity();
			assertEquals(helps[i], classOf(intent));
			@SuppressWarnings("unchecked")
			Activity help = Robolectric.buildActivity((Class<? extends Activity>) helps[i], intent).setup().get();
			clickClose(help);
			assertTrue(help.isFinishing());
		}
	}

	private static void clickClose(Activity help) {
		// android.R.id.content holds the view set by setContentView, and its first child is the
		// inflated layout root.
		android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		// Takes the close button to be the root's last child; a layout change that moves it breaks
		// this helper.
		root.getChildAt(root.getChildCount() - 1).performClick();
	}
}
