// Stand-in for the phone maker's BLE SDK (not served by any registry): hands out the GATT profile
// proxy at once.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

public final class BluetoothGattAdapter {
	public static final int GATT = 7;

	private BluetoothGattAdapter() {
	}

	public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
		if (profile != GATT || context == null || listener == null)
			return false;
		listener.onServiceConnected(profile, new BluetoothGatt(context));
		return true;
	}

	public static void closeProfileProxy(int profile, BluetoothGatt gatt) {
		if (gatt != null)
			gatt.close();
	}
}
