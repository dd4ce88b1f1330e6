// Stand-in for the phone maker's BLE SDK (not served by any registry): wraps the platform's
// service.
package com.samsung.android.sdk.bt.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothGattService {
	private final android.bluetooth.BluetoothGattService platform;

	BluetoothGattService(android.bluetooth.BluetoothGattService platform) {
		this.platform = platform;
	}

	public UUID getUuid() {
		return platform.getUuid();
	}

	public List<BluetoothGattCharacteristic> getCharacteristics() {
		List<BluetoothGattCharacteristic> list = new ArrayList<BluetoothGattCharacteristic>();
		for (android.bluetooth.BluetoothGattCharacteristic c : platform.getCharacteristics())
			list.add(new BluetoothGattCharacteristic(c));
		return list;
	}
}
