// Stand-in for the phone maker's BLE SDK (not served by any registry): the GATT profile proxy. It
// hands scanning, connecting, service discovery and writes on to the platform's BLE API and
// reports back through the SDK's callback.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothGatt implements BluetoothProfile {
	private final Context context;
	private final BluetoothManager manager;
	private final Map<String, android.bluetooth.BluetoothGatt> links = new HashMap<String, android.bluetooth.BluetoothGatt>();
	private BluetoothGattCallback callback;

	BluetoothGatt(Context context) {
		this.context = context;
		manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	public boolean registerApp(BluetoothGattCallback callback) {
		this.callback = callback;
		// This stub never fails registration: it passes the fixed status 0 to onAppRegistered from
		// inside this call, before registerApp returns, and always returns true, so nothing waits
		// for the SDK's own registration.
		callback.onAppRegistered(0);
		return true;
	}

	public void unregisterApp() {
		stopScan();
		callback = null;
	}

	public boolean startScan() {
		return getAdapter().startLeScan(scanCallback);
	}

	public void stopScan() {
		getAdapter().stopLeScan(scanCallback);
	}

	public boolean connect(BluetoothDevice device, boolean autoConnect) {
		android.bluetooth.BluetoothGatt link = device.connectGatt(context, autoConnect, linkCallback);
		if (link == null)
			return false;
		links.put(device.getAddress(), link);
		return true;
	}

	public void cancelConnection(BluetoothDevice device) {
		android.bluetooth.BluetoothGatt link = links.remove(device.getAddress());
		if (link != null)
			link.disconnect();
	}

	public boolean discoverServices(BluetoothDevice device) {
		android.bluetooth.BluetoothGatt link = links.get(device.getAddress());
		return link != null && link.discoverServices();
	}

	public List<BluetoothGattService> getServices(BluetoothDevice device) {
		List<BluetoothGattService> list = new ArrayList<BluetoothGattService>();
		android.bluetooth.BluetoothGatt link = links.get(device.getAddress());
		if (link != null)
			for (android.bluetooth.BluetoothGattService s : link.getServices())
				list.add(new BluetoothGattService(s));
		return list;
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		for (android.bluetooth.BluetoothGatt link : links.values())
			if (link.getService(characteristic.platform.getService().getUuid()) != null)
				return link.writeCharacteristic(characteristic.platform);
		return false;
	}

	@Override
	public int getConnectionState(BluetoothDevice device) {
		return manager.getConnectionState(device, BluetoothProfile.GATT);
	}

	@Override
	public List<BluetoothDevice> getConnectedDevices() {
		return manager.getConnectedDevices(BluetoothProfile.GATT);
	}

	@Override
	public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
		return manager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT, states);
	}

	// Hidden members of the platform's BluetoothProfile in this framework jar; the proxy is no
	// binder service.
	public void onServiceConnected(android.os.IBinder service) {
	}

	public void onServiceDisconnected() {
	}

	void close() {
		for (android.bluetooth.BluetoothGatt link : links.values())
			link.close();
		links.clear();
	}

	public BluetoothAdapter getAdapter() {
		return manager.getAdapter();
	}

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (callback != null)
				callback.onScanResult(device, rssi, scanRecord);
		}
	};

	private final android.bluetooth.BluetoothGattCallback linkCallback = new android.bluetooth.BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(android.bluetooth.BluetoothGatt gatt, int status, int newState) {
			if (newState == STATE_DISCONNECTED)
				links.values().remove(gatt);
			if (callback != null)
				callback.onConnectionStateChange(gatt.getDevice(), status, newState);
		}

		@Override
		public void onServicesDiscovered(android.bluetooth.BluetoothGatt gatt, int status) {
			if (callback != null)
				callback.onServicesDiscovered(gatt.getDevice(), status);
		}

		@Override
		public void onCharacteristicWrite(android.bluetooth.BluetoothGatt gatt,
				android.bluetooth.BluetoothGattCharacteristic characteristic, int status) {
			if (callback != null)
				callback.onCharacteristicWrite(new BluetoothGattCharacteristic(characteristic), status);
		}
	};
}
