/*
 * Plays the app's BLE device in tests through Robolectric's Bluetooth shadows. A test makes a
 * Dongle, calls advertise to feed the app's running LE scans, and calls acceptConnection once the
 * app has called connect; from then on every characteristic write is captured in reports, and drop
 * ends the link. Deferred sits between the shadow GATT and the app's callback so that connection
 * changes arrive on a later main-looper turn. reset, connected, andWaitForThreads and sleep line
 * up the app's background threads and singleton state with the test.
 */
package chois.xpresenter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import chois.xpresenter.bluetooth.BleSingletonGoogleApi;
import chois.xpresenter.bluetooth.BluetoothGattCallbackInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * The dongle, played by Robolectric's Bluetooth shadows: a device that the LE scan finds, a GATT
 * connection and a service holding the 0000acc1 characteristic that the reports are written to.
 */
public class Dongle {
	/**
	 * Ids of the service and characteristic that acceptConnection offers for discovery.
	 */
	public static final UUID SERVICE = UUID.fromString("0000acc0-0000-1000-8000-00805f9b34fb");
	public static final UUID REPORT = UUID.fromString("0000acc1-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	/** Every report written to the dongle's characteristic, in order. */
	public final List<byte[]> reports = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * The connection that acceptConnection chose; drop uses it, so drop must follow
	 * acceptConnection.
	 */
	private BluetoothGatt gatt;

	public Dongle(String address, String name) {
		device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
	}

	public static BluetoothManager manager() {
		return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
	}

	public static BluetoothAdapter adapter() {
		return manager().getAdapter();
	}

	/** Bluetooth on, and the app's BLE singleton left by an earlier test dropped. */
	public static void reset(boolean enabled) {
		shadowOf(adapter()).setEnabled(enabled);
		// The singleton lives for the whole test process, so each test closes what an earlier one
		// left open.
		BleSingletonGoogleApi.getInstance().close();
	}

	/** Runs the action, then waits for the threads that it started. */
	public static void andWaitForThreads(Runnable action) {
		// Snapshot of live threads. Afterwards only new threads with the default "Thread-" name
		// are joined, each for up to 2 s, which leaves the framework's own threads alone; a thread
		// that started and ended inside action is no longer listed and is not waited for.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		action.run();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
				try {
					thread.join(2000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
	}

	/** The running LE scans find this dongle. */
	public void advertise() {
		// Iterates over a copy, since a callback may stop the scan and change the shadow's list
		// mid-loop; every hit reports rssi -40 and an empty scan record.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter()).getLeScanCallbacks()))
			callback.onLeScan(device, -40, new byte[0]);
	}

	/** Answers the app's latest connection attempt: connected, with the report characteristic. */
	public void acceptConnection() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// The newest connection is the one answered, so after a reconnect or a switch the earlier
		// connection objects are ignored.
		gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(REPORT,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(service);
		// The service is added and the callback wrapped before notifyConnection, so the app's
		// discovery finds the characteristic and the connect report takes the deferred path.
		shadowOf(gatt).setGattCallback(new Deferred(shadowOf(gatt).getGattCallback()));
		shadowOf(manager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		shadowOf(gatt).notifyConnection(device.getAddress());
		// Runs the posted state change and whatever main-thread work it sets off.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to two seconds for the given number of reports, sent from another thread. */
	public List<byte[]> awaitReports(int count) {
		// Up to 200 polls of 10 ms; the list is returned whatever its size, so callers must check
		// the count themselves.
		for (int i = 0; i < 200 && reports.size() < count; i++)
			sleep(10);
		return reports;
	}

	/** The link drops from the dongle's side. */
	public void drop() {
		// The manager is told of the disconnection before the callback fires, so state queries
		// made from the callback agree with it.
		shadowOf(manager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, device);
		shadowOf(gatt).notifyDisconnection(device.getAddress());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The shadow reports a connection change at once, inside the app's own connect or disconnect
	 * call; Android reports it later, from its Bluetooth thread. This hands it on afterwards.
	 */
	private class Deferred extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Deferred(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			// Posted rather than called, so the app's connect or disconnect call returns before it
			// hears of the change; idling the main looper delivers it.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					app.onConnectionStateChange(gatt, status, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Discovery is passed through at once.
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Kept as a copy, so each entry holds the bytes as they were at that write; writes
			// before acceptConnection installed this wrapper are not recorded.
			reports.add(characteristic.getValue().clone());
			app.onCharacteristicWrite(gatt, characteristic, status);
		}
	}

	/**
	 * Ignores every event, for connecting when no screen is listening.
	 */
	private static final BluetoothGattCallbackInterface NO_SCREEN = new BluetoothGattCallbackInterface() {
		public void onAppRegisteredInvokedWithSuccess() {
		}

		public void onAppRegisteredInvokedWithFailure() {
		}

		public void onScanResultInvoked(BluetoothDevice device) {
		}

		public void onConnectionStateChangeInvokedBecauseOfDisconnection(BluetoothDevice device) {
		}

		public void onConnectAndFoundCharacteristics() {
		}
	};

	/** Connects through the platform BLE singleton as the dongle list does, before any screen is open. */
	public static Dongle connected(Context context) {
		// Order matters: connect creates the connection object that acceptConnection answers.
		reset(true);
		Dongle dongle = new Dongle("00:11:22:33:44:55", "X-pointer SMART");
		BleSingletonGoogleApi ble = BleSingletonGoogleApi.getInstance();
		ble.initBleSingleton(context, NO_SCREEN);
		ble.startBle(context);
		ble.connect(dongle.device.getAddress());
		dongle.acceptConnection();
		return dongle;
	}

	/** Waits in real time, for work on other threads. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure.
			throw new AssertionError(e);
		}
	}
}
