/*
 * Receives registration, scan, disconnection and characteristic-ready events from both BLE
 * singleton classes.
 */
package chois.xpresenter.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothGattCallbackInterface {
    void onAppRegisteredInvokedWithSuccess();

    void onAppRegisteredInvokedWithFailure();

    void onScanResultInvoked(BluetoothDevice device);

    void onConnectionStateChangeInvokedBecauseOfDisconnection(BluetoothDevice device);

    void onConnectAndFoundCharacteristics();
}
