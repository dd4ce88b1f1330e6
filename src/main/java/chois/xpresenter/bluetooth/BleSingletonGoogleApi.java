/*
 * Drives a Bluetooth LE link through the platform BluetoothManager API, using one shared instance.
 * After initBleSingleton stores the context and listener, startBle fetches the adapter, and scan
 * runs an LE scan whose results mLeScanCallback passes to the listener. connect opens a GATT
 * client by address. On STATE_CONNECTED, bluetoothGattCallback discovers services and picks the
 * characteristic that send writes to without response. Disconnection closes the client and clears
 * bluetoothGatt, connectedDevice and connectedCharacteristic, which the methods share, while the
 * state queries ask BluetoothManager for the live connection state.
 */
package chois.xpresenter.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class BleSingletonGoogleApi {
    private static final String TAG = "BleSingletonGoogleApi";
    // Volatile so that the double checked locking in getInstance() is safe
    private static volatile BleSingletonGoogleApi uniqueInstance = null;
    /**
     * Kept from startBle because isConnected, stopConnection and getMacAddressOfConnectedDevice
     * ask it for the connection state.
     */
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Client returned by connectGatt. Non-null means a client exists, not that the link is up; it
     * is closed and set to null on disconnection or by close.
     */
    private BluetoothGatt bluetoothGatt = null;
    private BluetoothDevice connectedDevice = null;
    private BluetoothGattCharacteristic connectedCharacteristic = null;
    private Context context = null;
    private BluetoothGattCallbackInterface bluetoothGattCallbackInterface = null;
    private boolean isConnectedState = false;
    public final static String ACTION_GATT_CONNECTED =
        "choise.xpointer.bluetooth.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
        "choise.xpointer.bluetooth.ACTION_GATT_DISCONNECTED";
    public final static String EXTRA_DATA =
        "choise.xpointer.bluetooth.EXTRA_DATA";
    public final static String ACTION_DATA_AVAILABLE =
        "choise.xpointer.bluetooth.ACTION_DATA_AVAILABLE";
    private static final String ACTION_GATT_SERVICES_DISCOVERED =
        "choise.xpointer.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";

    private BleSingletonGoogleApi() {
    }

    public void initBleSingleton(Context _context, BluetoothGattCallbackInterface _bluetoothGattCallbackInterface) {
        context = _context;
        bluetoothGattCallbackInterface = _bluetoothGattCallbackInterface;
    }

    public void setBluetoothGattCallbackInterface(BluetoothGattCallbackInterface _bluetoothGattCallbackInterface) {
        bluetoothGattCallbackInterface = _bluetoothGattCallbackInterface;
    }

    /**
     * Same as SDK_INT >= 18, so it returns true for 18, 19 and every later level.
     */
    public boolean checkDeviceVersion() {
        if (Build.VERSION.SDK_INT == 18 || Build.VERSION.SDK_INT == 19 ||
            Build.VERSION.SDK_INT > 18) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * DongleListActivity runs this in onCreate, before onStart's scan(), which uses
     * bluetoothAdapter without a null check. connect() still uses the context set by
     * initBleSingleton, not the one passed here.
     */
    public boolean startBle(Context context) {
        bluetoothManager =
            (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.i(TAG, "BLUETOOTH IS NOT SUPPORTED");
            return false;
        }
        return true;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * A single {@link BleSingletonGoogleApi} instance is used in the entire application.
     *
     * @return The unique instance of this class
     */
    public static BleSingletonGoogleApi getInstance() {
        if (uniqueInstance == null) {
            synchronized (BleSingletonGoogleApi.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new BleSingletonGoogleApi();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Start and stop get the same mLeScanCallback instance, since stopLeScan stops the scan
     * registered with that callback.
     */
    public boolean scan(boolean start) {
        if (start) {
            Log.d(TAG, "api 4.3 scan started");
            return bluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            Log.d(TAG, "api 4.3 scan stopped");
            bluetoothAdapter.stopLeScan(mLeScanCallback);
            return true;
        }

    }

    public boolean scanAgain(boolean start) {
        disconnectIfAny();
        return scan(start);
    }

    /**
     * connectGatt with autoConnect false makes a direct attempt and returns at once, using the
     * context from initBleSingleton. A non-null client only means the attempt started; the outcome
     * arrives later in onConnectionStateChange.
     */
    public void connect(String address) {
        Log.i(TAG, "connect");
        if (bluetoothAdapter != null) {
            Log.i(TAG, "invoke bluetootGatt.connect");
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
            isConnectedState = true;
            if (bluetoothGatt != null) {
                Log.i(TAG, "SUCCESS: connection attempt succeeded");
                connectedDevice = device;
            } else {
                Log.i(TAG, "FAILURE: connection attempt failed");
            }
        }
    }

    /**
     * disconnect only starts the teardown; onConnectionStateChange then closes the client and
     * clears the fields.
     */
    public void disconnectIfAny() {
        if (bluetoothAdapter != null && bluetoothGatt != null) {
            if (connectedDevice != null) {
                isConnectedState = false;
                bluetoothGatt.disconnect();
            }
        } else {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

    }

    /**
     * Closes the client at once without waiting for a disconnection callback and drops all link
     * state, so connect must open a new client.
     */
    public void close() {
        Log.d(TAG, "closeProfile():");
        if (bluetoothGatt != null) {
            Log.d(TAG, "unregisterApp");
            bluetoothGatt.close();
            bluetoothGatt = null;
            connectedDevice = null;
            connectedCharacteristic = null;
        }
    }

    /**
     * Nothing is sent until service discovery has chosen a characteristic.
     */
    public void send(byte[] data) {
        if (connectedCharacteristic != null) {
            connectedCharacteristic.setValue(data);
            connectedCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            if (bluetoothGatt != null) {
                bluetoothGatt.writeCharacteristic(connectedCharacteristic);
            }
        }
    }

    /**
     * Clears the device and characteristic whenever BluetoothManager does not report the device as
     * connected, so a false result also stops send.
     */
    public boolean isConnected() {
        if (bluetoothGatt != null && connectedDevice != null) {
            if (bluetoothManager.getConnectionState(connectedDevice,
                BluetoothGatt.GATT) ==
                BluetoothProfile.STATE_CONNECTED) {
                return true;
            } else {
                connectedDevice = null;
                connectedCharacteristic = null;
                return false;
            }
        } else {
            connectedDevice = null;
            connectedCharacteristic = null;
            return false;
        }
    }

    /**
     * Acts only on an established link. The client and characteristic are released later by the
     * disconnection callback.
     */
    public void stopConnection() {
        if (bluetoothGatt != null) {
            if (connectedDevice != null) {
                if (bluetoothManager.getConnectionState(connectedDevice,
                    BluetoothGatt.GATT) ==
                    BluetoothProfile.STATE_CONNECTED) {
                    bluetoothGatt.disconnect();
                    connectedDevice = null;
                }
            }
        }
    }

    public String getMacAddressOfConnectedDevice() {
        if (bluetoothGatt != null && connectedDevice != null) {
            if (bluetoothManager.getConnectionState(connectedDevice,
                BluetoothGatt.GATT) ==
                BluetoothProfile.STATE_CONNECTED) {
                return connectedDevice.getAddress();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.d(TAG, "onConnectionStateChange (" + gatt + ") newState is " + newState);

            // Starts discovery on the stored client; the result arrives in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && bluetoothGatt != null) {
                connectedDevice = gatt.getDevice();
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(TAG, "disconnection from " + gatt.getDevice().getName() + " in progress");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "disconnected from " + gatt.getDevice().getName());
                // The client and link state are released before the listener is told, so a connect
                // it starts opens a fresh client.
                connectedDevice = null;
                connectedCharacteristic = null;
                // The dropped client is closed before the field lets go of it.
                gatt.close();
                bluetoothGatt = null;
                if (bluetoothGattCallbackInterface != null) {
                    bluetoothGattCallbackInterface.onConnectionStateChangeInvokedBecauseOfDisconnection(gatt.getDevice());
                }
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Keeps the first characteristic, across all services, whose lowercased UUID string
            // starts with "0000acc1". The listener is notified once and the search stops; with no
            // match, connectedCharacteristic stays null and the listener is not called.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onAppRegistered():: SUCCESS");

                List<BluetoothGattService> list =
                    bluetoothGatt.getServices();
                Log.d(TAG, "Num of services is: " + list.size());
                for (BluetoothGattService svc : list) {
                    Log.d(TAG, "svc --> " + svc.getUuid());
                    List<BluetoothGattCharacteristic> listChar =
                        svc.getCharacteristics();
                    Log.d(TAG, "Num of characteristics is: " + listChar.size());
                    for (BluetoothGattCharacteristic c : listChar) {
                        String uuid = c.getUuid().toString();
                        Log.d(TAG, "char --> " + uuid);
                        if (uuid.toLowerCase(Locale.US).startsWith("0000acc1")) {
                            Log.d(TAG, "connected char --> " + uuid);
                            connectedCharacteristic = c;
                            bluetoothGattCallbackInterface.onConnectAndFoundCharacteristics();
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Write success");
            } else {
                Log.d(TAG, "Write failed");
            }
        }
    };

    public BluetoothAdapter.LeScanCallback mLeScanCallback
        = new BluetoothAdapter.LeScanCallback() {

        // Runs for each advertisement received during the scan; the listener must already be set,
        // since it is called without a null check.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "LeScanCallback() - device=" + device + " (" + device.getName() + "), rssi=" + rssi + " Thread name: " + Thread.currentThread().getName());
            bluetoothGattCallbackInterface.onScanResultInvoked(device);
        }
    };
}
