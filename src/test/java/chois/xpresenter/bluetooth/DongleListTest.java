/*
 * Runs DongleListActivity with dongles simulated through Robolectric's Bluetooth shadows: asking
 * to turn Bluetooth on, one scan per fresh singleton, filtering and de-duplicating rows, connect
 * and disconnect by tapping, renaming and clearing through the devicenameView pop-up,
 * pull-to-refresh, and the buttons and help pages. Helpers open the screen with a short idle,
 * reach the app's adapter inside the list's header wrapper, tap rows by data position, and feed
 * the pop-up's result back. Every test starts with Bluetooth on, the BLE singleton closed, and the
 * shared "introPass" preferences at hand for stored names.
 */
package chois.xpresenter.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import chois.xpresenter.Dongle;
import chois.xpresenter.R;
import chois.xpresenter.customListView.MyListAdapter;
import chois.xpresenter.customListView.PullToRefreshListView;
import chois.xpresenter.customListView.devicenameView;
import chois.xpresenter.main.MouseActivity;
import chois.xpresenter.main.PresentationActivity;
import chois.xpresenter.main.PresentationTest;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The dongle list scans, lists, connects, renames and removes dongles. */
@RunWith(RobolectricTestRunner.class)
public class DongleListTest {

	/**
	 * Two names count as matches and "Headphones" does not; the addresses differ only in the last
	 * byte.
	 */
	private final Dongle first = new Dongle("00:11:22:33:44:01", "X-pointer SMART");
	private final Dongle second = new Dongle("00:11:22:33:44:02", "Xpointer SMART 2");
	private final Dongle other = new Dongle("00:11:22:33:44:03", "Headphones");
	private SharedPreferences pref;

	@Before
	public void setUp() {
		// Bluetooth on and the singleton closed before each test.
		Dongle.reset(true);
		pref = RuntimeEnvironment.getApplication().getSharedPreferences("introPass", Context.MODE_PRIVATE);
	}

	/** Creates, starts and resumes the screen as Android does, with no wait between. */
	static DongleListActivity open(Intent intent) {
		DongleListActivity activity = Robolectric.buildActivity(DongleListActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		// 20 ms of main-looper time lets posted work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list_ip);
	}

	private static MyListAdapter rows(Activity activity) {
		// The list wraps its adapter because of the header, so rows unwraps it to reach the app's
		// own adapter.
		return (MyListAdapter) ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
	}

	static void tapRow(Activity activity, int position) {
		ListView list = list(activity);
		// List positions include the header, so data row 0 is clicked as position 1;
		// PullToRefreshListView's click wrapper takes the header off again.
		int at = position + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
	}

	private static int image(View view) {
		// The drawable resource the image was created from.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static Class<?> started(Activity activity) throws Exception {
		// Each call takes the next started intent off the queue, so calls must follow the clicks
		// in order.
		return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void asksToTurnBluetoothOnAndRescansAfterRestart() {
		// With Bluetooth off, opening the screen must ask for it to be enabled.
		Dongle.reset(false);
		DongleListActivity activity = open(new Intent());
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(Dongle.adapter()).setEnabled(true);
		// The adapter is turned on before the OK result is delivered, as it would be after the
		// user agreed.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

		// Lifting on the header background finishes the screen and relaunches it with isReStart
		// set.
		PresentationTest.touch(activity.findViewById(R.id.ptr_bg), MotionEvent.ACTION_UP, 0);
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertTrue(restart.getBooleanExtra("isReStart", false));

		open(restart);
		BleSingletonGoogleApi.getInstance().scan(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one scan is stopped and a second passes, exactly one LE scan callback is still
		// registered.
		assertEquals(1, shadowOf(Dongle.adapter()).getLeScanCallbacks().size());
	}

	@Test
	public void opensAndScansEachTimeWithANewSingleton() throws Exception {
		// Clearing the static uniqueInstance forces a new singleton on each of the 20 passes; each
		// opened screen must register exactly one scan, so scans from destroyed screens must not
		// linger.
		Field instance = BleSingletonGoogleApi.class.getDeclaredField("uniqueInstance");
		instance.setAccessible(true);
		for (int i = 0; i < 20; i++) {
			instance.set(null, null);
			ActivityController<DongleListActivity> controller = Robolectric.buildActivity(DongleListActivity.class).setup();
			assertEquals(1, shadowOf(Dongle.adapter()).getLeScanCallbacks().size());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void listsMatchingDonglesOnceAndLeavesOthersOut() {
		DongleListActivity activity = open(new Intent());
		// The first dongle is advertised twice with a non-matching one in between: two rows in
		// first-seen order, no duplicate, the non-match left out.
		first.advertise();
		other.advertise();
		second.advertise();
		first.advertise();
		MyListAdapter rows = rows(activity);
		assertEquals(2, rows.getCount());
		assertEquals("X-pointer SMART", rows.getItem(0));
		assertEquals("Xpointer SMART 2", rows.getItem(1));
		assertFalse(activity.isNameXPointer("pointer SMART"));
	}

	@Test
	public void tapConnectsSendsAndTapAgainDisconnects() {
		DongleListActivity activity = open(new Intent());
		first.advertise();
		tapRow(activity, 0);
		// Tapping shows the connecting dialog, which stays until the dongle answers.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		first.acceptConnection();
		idle();
		// Once connected: a toast, the dialog dismissed and the row's icon switched to the
		// connected drawable.
		assertEquals(activity.getString(R.string.connected), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(BleSingletonGoogleApi.getInstance().isConnected());
		View row = rows(activity).getView(0, null, list(activity));
		assertEquals(R.drawable.devicename_connect_on, image(row.findViewById(R.id.devicename_state)));

		hid_structure.hid_key_release((byte) 7);
		// The key release goes out over the new link as the first report, 11 bytes long.
		assertArrayEquals(new byte[] { (byte) 0xA1, 7, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, first.reports.get(0));

		// Tapping the connected row again disconnects, closes the connection object, empties the
		// list and starts scanning again.
		tapRow(activity, 0);
		assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
		idle();
		assertFalse(BleSingletonGoogleApi.getInstance().isConnected());
		assertTrue(shadowOf(shadowOf(first.device).getBluetoothGatts().get(0)).isClosed());
		assertEquals(0, rows(activity).getCount());
		assertFalse(shadowOf(Dongle.adapter()).getLeScanCallbacks().isEmpty());
	}

	/**
	 * Opens the rename pop-up from the row's arrow and answers it with the given button; a given
	 * dongle drops its link while the pop-up is open.
	 */
	private void rename(DongleListActivity activity, int button, String name, Dongle drops) {
		// Laying out creates the child views; child 0 is the header, so child 1 is the first row.
		list(activity).layout(0, 0, 320, 400);
		View arrow = list(activity).getChildAt(1).findViewById(R.id.devicename_img);
		arrow.performClick();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(devicenameView.class.getName(), request.getComponent().getClassName());
		assertEquals(rows(activity).getItem(0), request.getStringExtra("devicename"));
		// The pop-up gets the row's shown name and a pos of at least 90.
		assertTrue(request.getIntExtra("pos", 0) >= 90);
		devicenameView popup = Robolectric.buildActivity(devicenameView.class, request).setup().get();
		if (name != null)
			((EditText) popup.findViewById(R.id.devicename_view_name)).setText(name);
		popup.findViewById(button).performClick();
		assertTrue(popup.isFinishing());
		// The drop happens after the pop-up has finished and before the list receives its result.
		if (drops != null)
			drops.drop();
		shadowOf(activity).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}

	@Test
	public void renameKeepsNameByMacAndPullRescans() {
		DongleListActivity activity = open(new Intent());
		first.advertise();
		idle();
		// Cancel keeps the advertised name even though text was typed.
		rename(activity, R.id.devicename_view_cancel, "Ignored", null);
		assertEquals("X-pointer SMART", rows(activity).getItem(0));
		rename(activity, R.id.devicename_view_ok, "Desk dongle", null);
		// OK stores the name under the dongle's MAC address and shows it in the row.
		assertEquals("Desk dongle", pref.getString(first.device.getAddress(), null));
		assertEquals("Desk dongle", rows(activity).getItem(0));

		PullToRefreshListView list = (PullToRefreshListView) list(activity);
		// The down, move and lift pull far enough to pass the release threshold, so the lift
		// starts a refresh.
		PresentationTest.touch(list, MotionEvent.ACTION_DOWN, 0);
		PresentationTest.touch(list, MotionEvent.ACTION_MOVE, 300);
		PresentationTest.touch(list, MotionEvent.ACTION_UP, 300);
		idle();
		// The refresh empties the rows and stays on until a dongle is found again, and the found
		// row takes its stored name.
		assertEquals(0, rows(activity).getCount());
		assertTrue(list.isRefreshing());
		first.advertise();
		idle();
		assertFalse(list.isRefreshing());
		assertEquals("Desk dongle", rows(activity).getItem(0));
	}

	@Test
	public void clearDisconnectsAndRemovesRowAndName() {
		DongleListActivity activity = open(new Intent());
		first.advertise();
		idle();
		rename(activity, R.id.devicename_view_ok, "Desk dongle", null);
		tapRow(activity, 0);
		first.acceptConnection();
		idle();
		// Clear on a connected dongle disconnects it, deletes its stored name and removes its row.
		rename(activity, R.id.devicename_view_clear, null, null);
		idle();
		assertFalse(BleSingletonGoogleApi.getInstance().isConnected());
		assertNull(pref.getString(first.device.getAddress(), null));
		assertEquals(0, rows(activity).getCount());

		first.advertise();
		tapRow(activity, 0);
		first.acceptConnection();
		idle();
		// Second round: with the link dropping while the pop-up is open, OK leaves neither a row
		// nor a stored name behind.
		rename(activity, R.id.devicename_view_ok, "Late name", first);
		assertEquals(0, rows(activity).getCount());
		assertNull(pref.getString(first.device.getAddress(), null));
	}

	@Test
	public void buttonsOpenScreensAndConnectHelpTurnsPages() throws Exception {
		DongleListActivity activity = open(new Intent());
		activity.findViewById(R.id.setdevice_btn_pt).performClick();
		assertEquals(PresentationActivity.class, started(activity));
		activity.findViewById(R.id.setdevice_btn_mouse).performClick();
		assertEquals(MouseActivity.class, started(activity));
		activity.findViewById(R.id.setdevice_help).performClick();
		assertEquals(ConnectHelp.class, started(activity));

		// Built directly rather than from the started intent.
		ConnectHelp help = Robolectric.buildActivity(ConnectHelp.class).setup().get();
		ViewFlipper pages = (ViewFlipper) help.findViewById(R.id.connect_Flipper);
		// From x 300 to 20 is a right-to-left fling; with velocity -2000 it turns to page 1 and
		// highlights dot 2, and the reverse fling turns back. The 200 ms idles let each flip
		// finish.
		MotionEvent right = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
		MotionEvent left = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 100, 0);
		help.onFling(right, left, -2000, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, pages.getDisplayedChild());
		assertEquals(R.drawable.dot_over, image(help.findViewById(R.id.connect_help_dot2)));
		help.onFling(left, right, 2000, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, pages.getDisplayedChild());
		assertEquals(R.drawable.dot_over, image(help.findViewById(R.id.connect_help_dot1)));
		help.findViewById(R.id.connect_help_ok).performClick();
		assertTrue(help.isFinishing());
	}
}
