// Stand-in for Espressif's BluFi library (not served): the BluFi client's working part, over
// Android's GATT API. It finds the BluFi service and characteristics, enables notifications,
// forwards every GATT event to the user's GATT callback, and reports BluFi events to the user's
// BluFi callback.
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiStatusResponse;

public class BlufiClientImpl {
    private final BlufiClient client;
    public final Context context;
    public final BluetoothDevice device;
    public final BluetoothGattCallback innerGattCallback = new GattEvents();
    public BluetoothGattCallback userGattCallback;
    public BlufiCallback userBlufiCallback;
    public BluetoothGatt gatt;
    /** Write timeout in milliseconds. */
    public long writeTimeout = 5000L;
    /** Packet size in bytes. */
    public int packageLengthLimit = 20;
    /** Runs the posts; null once closed. */
    public volatile ExecutorService threadPool = Executors.newSingleThreadExecutor();

    private BluetoothGattCharacteristic writeCharacteristic;
    private final LinkedBlockingQueue<Integer> writeStatuses = new LinkedBlockingQueue<>();

    BlufiClientImpl(BlufiClient client, Context context, BluetoothDevice device) {
        this.client = client;
        this.context = context;
        this.device = device;
    }

    public BlufiClient getClient() {
        return client;
    }

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }

    /** The status of the next write, or null when none arrives within writeTimeout milliseconds. */
    public Integer awaitWrite() throws InterruptedException {
        return writeStatuses.poll(writeTimeout, TimeUnit.MILLISECONDS);
    }

    synchronized void close() {
        if (threadPool == null) {
            return;
        }
        threadPool.shutdownNow();
        threadPool = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private boolean isOpen() {
        return threadPool != null;
    }

    private void prepare(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(BlufiParameter.UUID_SERVICE);
        if (service == null) {
            userBlufiCallback.onGattPrepared(client, -4001, gatt);
            return;
        }
        writeCharacteristic = service.getCharacteristic(BlufiParameter.UUID_WRITE_CHARACTERISTIC);
        if (writeCharacteristic == null) {
            userBlufiCallback.onGattPrepared(client, -4002, gatt);
            return;
        }
        BluetoothGattCharacteristic notify = service.getCharacteristic(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC);
        if (notify == null) {
            userBlufiCallback.onGattPrepared(client, -4003, gatt);
            return;
        }
        BluetoothGattDescriptor descriptor = notify.getDescriptor(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR);
        if (!gatt.setCharacteristicNotification(notify, true) || descriptor == null) {
            userBlufiCallback.onGattPrepared(client, -4004, gatt);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            userBlufiCallback.onGattPrepared(client, -4004, gatt);
        }
    }

    private class GattEvents extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (!isOpen()) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
            if (userGattCallback != null) {
                userGattCallback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!isOpen()) {
                return;
            }
            if (userGattCallback != null) {
                userGattCallback.onServicesDiscovered(gatt, status);
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                prepare(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!isOpen()) {
                return;
            }
            if (userGattCallback != null) {
                userGattCallback.onDescriptorWrite(gatt, descriptor, status);
            }
            if (descriptor.getUuid().equals(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR)) {
                userBlufiCallback.onGattPrepared(client, status == BluetoothGatt.GATT_SUCCESS ? 0 : -4004, gatt);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (!isOpen()) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // An ATT write carries the MTU less its 3-byte header.
                packageLengthLimit = mtu - 3;
            }
            if (userGattCallback != null) {
                userGattCallback.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!isOpen()) {
                return;
            }
            writeStatuses.offer(status);
            if (userGattCallback != null) {
                userGattCallback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!isOpen()) {
                return;
            }
            if (userGattCallback != null) {
                userGattCallback.onCharacteristicChanged(gatt, characteristic, value);
            }
            if (characteristic.getUuid().equals(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC)) {
                // Each notification is decoded at once as a whole status response; Espressif's
                // BluFi library instead reassembles its framed notifications, checking sequence
                // and checksum, before it reports a status.
                userBlufiCallback.onDeviceStatusResponse(client, 0, BlufiStatusResponse.decode(value));
            }
        }
    }
}
