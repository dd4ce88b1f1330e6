/*
 * Drives a Bluetooth LE link through the Samsung GATT SDK, using one shared instance. After
 * initBleSingleton stores the context and listener, startBle requests the GATT profile proxy.
 * profileServiceListener later stores that proxy and registers bluetoothGattCallback, which relays
 * the onAppRegistered result to the listener. Scans report devices through onScanResult, connect
 * starts a link on a worker thread, and a STATE_CONNECTED change starts the service discovery that
 * picks the characteristic send writes to. bluetoothGatt, connectedDevice and
 * connectedCharacteristic are shared by all these paths, and disconnection callbacks, isConnected
 * and closeProfile reset them.
 */
package chois.xpresenter.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.List;
import java.util.Locale;

/**
 * BLE access through the {@link BluetoothGattAdapter} of the Samsung SDK.
 * A single instance of this class is shared by the whole application.
 */
public class BleSingleton {
    private static final String TAG = "BleSingleton";
    // Volatile so that the double checked locking in getInstance() is safe
    private static volatile BleSingleton uniqueInstance = null;
    /**
     * Looked up lazily by startBle; only its presence is checked, and all GATT work goes through
     * bluetoothGatt.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Profile proxy, set asynchronously in onServiceConnected. It is null until then and again
     * after closeProfile or onServiceDisconnected, and while it is null most methods do nothing or
     * return false.
     */
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Device of the current or pending link. connect's worker thread and a STATE_CONNECTED change
     * set it, and disconnection clears it.
     */
    private BluetoothDevice connectedDevice = null;
    /**
     * Characteristic chosen during service discovery; send writes nothing while it is null.
     */
    private BluetoothGattCharacteristic connectedCharacteristic = null;
    private Context context = null;
    /**
     * Must be set before startBle, because onAppRegistered and onScanResult call it without a null
     * check.
     */
    private BluetoothGattCallbackInterface bluetoothGattCallbackInterface = null;

    private BleSingleton() {
    }

    /**
     * Must run before startBle, since the proxy request passes this context.
     */
    public void initBleSingleton(Context _context, BluetoothGattCallbackInterface _bluetoothGattCallbackInterface) {
        context = _context;
        bluetoothGattCallbackInterface = _bluetoothGattCallbackInterface;
    }

    public void setBluetoothGattCallbackInterface(BluetoothGattCallbackInterface _bluetoothGattCallbackInterface) {
        bluetoothGattCallbackInterface = _bluetoothGattCallbackInterface;
    }

    /**
     * Returns true when the proxy request was accepted or a proxy already exists. True does not
     * mean bluetoothGatt is ready, because it is assigned only when onServiceConnected arrives, so
     * scan can still return false right after this.
     */
    public boolean startBle() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Log.i(TAG, "BLUETOOTH IS NOT SUPPORTED");
                return false;
            }
        }
        boolean profileProxyResult;
        if (bluetoothGatt == null) {
            Log.i(TAG, "initBleSingleton()");
            profileProxyResult = BluetoothGattAdapter.getProfileProxy(context, profileServiceListener,
                BluetoothGattAdapter.GATT);
        } else {
            profileProxyResult = true;
        }
        return profileProxyResult;
    }

    /**
     * A single {@link BleSingleton} instance is used in the entire application.
     *
     * @return The unique instance of this class
     */
    public static BleSingleton getInstance() {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from creating two instances.
        if (uniqueInstance == null) {
            synchronized (BleSingleton.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new BleSingleton();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Starting returns what startScan reports and stopping always returns true; both return false
     * until the proxy has connected.
     */
    public boolean scan(boolean start) {
        if (bluetoothGatt == null) {
            return false;
        } else {
            if (start) {
                Log.d(TAG, "scan started");
                return bluetoothGatt.startScan();
            } else {
                Log.d(TAG, "scan stopped");
                bluetoothGatt.stopScan();
                return true;
            }
        }
    }

    /**
     * Drops any current link first, so the new scan starts with no device attached.
     */
    public boolean scanAgain(boolean start) {
        disconnectIfAny();
        return scan(start);
    }

    public void connect(final BluetoothDevice device, final boolean autoconnect) {
        Log.i(TAG, "connect");
        if (bluetoothGatt != null) {
            Log.i(TAG, "invoke bluetootGatt.connect");
            // The thread uses the proxy checked here, even if the field is cleared before it runs.
            final BluetoothGatt gatt = bluetoothGatt;
            // connect on the proxy runs off the calling thread. Its result only says whether the
            // attempt started; the real link state arrives later through onConnectionStateChange.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = gatt.connect(device, autoconnect);
                    if (result) {
                        Log.i(TAG, "SUCCESS: connection attempt succeeded");
                        connectedDevice = device;
                    } else {
                        Log.i(TAG, "FAILURE: connection attempt failed");
                    }
                }
            }).start();
        }
    }

    /**
     * Only asks the proxy to cancel; connectedDevice stays set until the STATE_DISCONNECTED
     * callback clears it.
     */
    public void disconnectIfAny() {
        if (bluetoothGatt != null) {
            if (connectedDevice != null) {
                bluetoothGatt.cancelConnection(connectedDevice);
            }
        }
    }

    /**
     * Releases the proxy, unregisters the app and clears all link state, so a later startBle
     * requests a new proxy.
     */
    public void closeProfile() {
        Log.d(TAG, "closeProfile():");
        BluetoothGattAdapter.closeProfileProxy(BluetoothGattAdapter.GATT, bluetoothGatt);
        if (bluetoothGatt != null) {
            Log.d(TAG, "unregisterApp");
            bluetoothGatt.unregisterApp();
            bluetoothGatt = null;
            connectedDevice = null;
            connectedCharacteristic = null;
        }
    }

    /**
     * Data goes out only after service discovery has chosen a characteristic; before that the call
     * is dropped.
     */
    public void send(byte[] data) {
        if (connectedCharacteristic != null) {
            connectedCharacteristic.setValue(data);
            // write without response
            connectedCharacteristic.setWriteType(1);
            if (bluetoothGatt != null) {
                bluetoothGatt.writeCharacteristic(connectedCharacteristic);
            }
        }
    }

    /**
     * Asks the proxy for the live state of connectedDevice rather than trusting the field.
     * Whenever the answer is not connected, it clears the device and characteristic, so a false
     * result also stops send.
     */
    public boolean isConnected() {
        if (bluetoothGatt != null && connectedDevice != null) {
            if (bluetoothGatt.getConnectionState(connectedDevice) ==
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
     * Acts only while the link is still STATE_CONNECTING and cancels that pending attempt; an
     * established link is left as is.
     */
    public void stopConnection() {
        if (bluetoothGatt != null) {
            if (connectedDevice != null) {
                if (bluetoothGatt.getConnectionState(connectedDevice) ==
                    BluetoothProfile.STATE_CONNECTING) {
                    bluetoothGatt.cancelConnection(connectedDevice);
                    connectedDevice = null;
                }
            }
        }
    }

    /**
     * Returns the address only for a link the proxy reports as connected, and null otherwise,
     * without clearing any field.
     */
    public String getMacAddressOfConnectedDevice() {
        if (bluetoothGatt != null && connectedDevice != null) {
            if (bluetoothGatt.getConnectionState(connectedDevice) ==
                BluetoothProfile.STATE_CONNECTED) {

                return connectedDevice.getAddress();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // Bluetooth Profile Lifecycle
    private BluetoothProfile.ServiceListener profileServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.i(TAG, "onServiceConnected()::register App");
            // A null proxy leaves bluetoothGatt null, so the next startBle call requests the proxy
            // again.
            if (proxy == null) {
                Log.e(TAG, "proxy should not be null");
                return;
            }
            bluetoothGatt = (BluetoothGatt) proxy;
            // The registration result arrives in onAppRegistered of bluetoothGattCallback.
            bluetoothGatt.registerApp(bluetoothGattCallback);
            Log.i(TAG, "onServiceConnected::register App compeleted");
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.i(TAG, "onServiceDisconnected() ");
            // The profile service went away, so all state tied to it is dropped.
            if (bluetoothGatt != null) {
                bluetoothGatt.unregisterApp();
                bluetoothGatt = null;
            }
            connectedDevice = null;
            connectedCharacteristic = null;
        }
    };

    //Bluetooth GATT Lifecycle
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onAppRegistered(int status) {
            // Status 0 is treated as success.
            if (status == 0) {
                Log.d(TAG, "onAppRegistered():: SUCCESS");
                bluetoothGattCallbackInterface.onAppRegisteredInvokedWithSuccess();
            } else {
                Log.d(TAG, "onAppRegistered():: FAILURE");
                bluetoothGattCallbackInterface.onAppRegisteredInvokedWithFailure();
            }
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onScanResult() - device=" + device + " (" + device.getName() + "), rssi=" + rssi + " Thread name: " + Thread.currentThread().getName());
            bluetoothGattCallbackInterface.onScanResultInvoked(device);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic
                                              characteristic, int status) {
            if (status == 0) {
                Log.d(TAG, "Write success");
            } else {
                Log.d(TAG, "Write failed");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange (" + device.getAddress() + ") newState is " + newState);

            // Records the connected device and starts service discovery; the result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && bluetoothGatt != null) {
                connectedDevice = device;
                bluetoothGatt.discoverServices(connectedDevice);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(TAG, "disconnection from " + device.getName() + " in progress");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "disconnected from " + device.getName());
                // Link state is cleared before the listener is told, so calls it makes see no
                // connection.
                connectedDevice = null;
                connectedCharacteristic = null;
                if (bluetoothGattCallbackInterface != null) {
                    bluetoothGattCallbackInterface.onConnectionStateChangeInvokedBecauseOfDisconnection(device);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, int status) {
            // Walks every service and characteristic and keeps the first whose lowercased UUID
            // string starts with "0000acc1", so "0000ACC1-..." also matches. The listener is told
            // once and the search stops; if nothing matches, connectedCharacteristic stays null
            // and the listener hears nothing.
            if (status == 0) {
                List<BluetoothGattService> list =
                    bluetoothGatt.getServices(device);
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
    };
}
