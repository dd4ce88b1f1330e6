// Stand-in for the phone maker's BLE SDK (not served by any registry): wraps the platform's
// characteristic.
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class BluetoothGattCharacteristic {
	final android.bluetooth.BluetoothGattCharacteristic platform;

	BluetoothGattCharacteristic(android.bluetooth.BluetoothGattCharacteristic platform) {
		this.platform = platform;
	}

	public UUID getUuid() {
		return platform.getUuid();
	}

	public boolean setValue(byte[] value) {
		return platform.setValue(value);
	}

	public void setWriteType(int writeType) {
		platform.setWriteType(writeType);
	}
}
