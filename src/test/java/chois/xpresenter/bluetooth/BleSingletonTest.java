/*
 * Drives BleSingleton against Robolectric's Bluetooth shadows through scan, connect, send,
 * disconnect and restart, recording every listener event in order. The second test switches
 * between two dongles, with either side ending the first link, and checks that reports reach only
 * the newly connected one. Both tests share the process-wide singleton, so each closes its profile
 * before starting.
 */
package chois.xpresenter.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import chois.xpresenter.Dongle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BleSingleton on the BLE SDK stand-in, driven in DongleListActivity's order below API 18. */
@RunWith(RobolectricTestRunner.class)
public class BleSingletonTest {

	/**
	 * Events in arrival order; assertions index into it, so each event's position is part of what
	 * is checked.
	 */
	private final List<String> heard = new ArrayList<String>();

	private final BluetoothGattCallbackInterface screen = new BluetoothGattCallbackInterface() {
		public void onAppRegisteredInvokedWithSuccess() {
			heard.add("registered");
		}

		public void onAppRegisteredInvokedWithFailure() {
			heard.add("failed");
		}

		public void onScanResultInvoked(BluetoothDevice device) {
			heard.add("found " + device.getName());
		}

		public void onConnectionStateChangeInvokedBecauseOfDisconnection(BluetoothDevice device) {
			heard.add("disconnected " + device.getAddress());
		}

		public void onConnectAndFoundCharacteristics() {
			heard.add("ready");
		}
	};

	@Test
	public void scansConnectsSendsDisconnectsAndStartsAgain() {
		Context context = RuntimeEnvironment.getApplication();
		Dongle.reset(true);
		final Dongle dongle = new Dongle("00:11:22:33:44:66", "X-pointer SMART");
		final BleSingleton ble = BleSingleton.getInstance();
		// Closing first clears what another test left; scanning must then fail before
		// initBleSingleton and startBle.
		ble.closeProfile();
		assertFalse(ble.scan(true));

		ble.initBleSingleton(context, screen);
		assertTrue(ble.startBle());
		assertTrue(ble.scan(true));
		dongle.advertise();
		// startBle reports registration, and the advertisement comes back as a found device with
		// the dongle's name.
		assertEquals(List.of("registered", "found X-pointer SMART"), heard);

		connect(ble, dongle);
		// Index 2 follows "registered" and "found".
		assertEquals("ready", heard.get(2));
		assertTrue(ble.isConnected());
		assertEquals(dongle.device.getAddress(), ble.getMacAddressOfConnectedDevice());

		// The bytes are arbitrary; the check is that they arrive unchanged as the first report.
		ble.send(new byte[] { (byte) 0xA1, 3, 2, 0, 5, 5, 0 });
		assertArrayEquals(new byte[] { (byte) 0xA1, 3, 2, 0, 5, 5, 0 }, dongle.reports.get(0));

		ble.disconnectIfAny();
		// Delivers the disconnection that Deferred posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("disconnected " + dongle.device.getAddress(), heard.get(3));
		assertNull(ble.getMacAddressOfConnectedDevice());
		// A send after disconnecting must not reach the dongle, so the count stays at 1.
		ble.send(new byte[] { 1 });
		assertEquals(1, dongle.reports.size());

		ble.closeProfile();
		assertFalse(ble.scan(true));
		// After closeProfile the singleton can start again and reports registration a second time,
		// at index 4.
		assertTrue(ble.startBle());
		assertEquals("registered", heard.get(4));
		// Left closed for later tests.
		ble.closeProfile();
	}

	/** Stops the scan and connects to the dongle on the connect thread, as a tap on its row does. */
	private static void connect(final BleSingleton ble, final Dongle dongle) {
		// The connect runs on threads the singleton starts; waiting for them ensures the
		// connection object exists before acceptConnection looks for it.
		Dongle.andWaitForThreads(new Runnable() {
			public void run() {
				ble.scan(false);
				ble.connect(dongle.device, false);
			}
		});
		dongle.acceptConnection();
	}

	@Test
	public void reportsGoToTheDongleConnectedAfterASwitch() {
		// Each case: the first dongle, the second, and which side drops the first.
		String[][] cases = { { "C0:FF:EE:00:11:01", "C0:FF:EE:00:11:02", "app" },
				{ "C0:FF:EE:00:11:02", "C0:FF:EE:00:11:01", "app" },
				{ "C0:FF:EE:00:11:01", "C0:FF:EE:00:11:02", "dongle" } };
		// The second case swaps the two addresses, so the outcome can't follow address order; the
		// third has the dongle end the link instead of the app.
		for (String[] each : cases) {
			Dongle.reset(true);
			Dongle dropped = new Dongle(each[0], "X-pointer SMART");
			Dongle now = new Dongle(each[1], "X-pointer SMART");
			BleSingleton ble = BleSingleton.getInstance();
			ble.closeProfile();
			ble.initBleSingleton(RuntimeEnvironment.getApplication(), screen);
			ble.startBle();
			connect(ble, dropped);
			if (each[2].equals("app"))
				ble.disconnectIfAny();
			else
				dropped.drop();
			// The first link's disconnection is delivered before the next connect.
			shadowOf(Looper.getMainLooper()).idle();
			connect(ble, now);
			assertEquals(now.device.getAddress(), ble.getMacAddressOfConnectedDevice());
			ble.send(new byte[] { (byte) 0xA1, 7 });
			// The report goes only to the dongle connected second.
			assertEquals(0, dropped.reports.size());
			assertEquals(1, now.reports.size());
		}
	}
}
