// Stand-in for Espressif's BluFi library (not served): the BluFi client's working part, over
// Android's GATT API. It finds the BluFi service and characteristics, enables notifications,
// forwards every GATT event to the user's callback i, and reports BluFi events to j.
package Z0;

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

public class c_2 {
    private final b_2 client;
    public final Context f;
    public final BluetoothDevice g;
    public final BluetoothGattCallback h = new GattEvents();
    public BluetoothGattCallback i;
    public a_2 j;
    public BluetoothGatt k;
    /** Write timeout in milliseconds. */
    public long o = 5000L;
    /** Packet size in bytes. */
    public int p = 20;
    /** Runs the posts; null once closed. */
    public volatile ExecutorService x = Executors.newSingleThreadExecutor();

    private BluetoothGattCharacteristic writeCharacteristic;
    private final LinkedBlockingQueue<Integer> writeStatuses = new LinkedBlockingQueue<>();

    c_2(b_2 client, Context context, BluetoothDevice device) {
        this.client = client;
        this.f = context;
        this.g = device;
    }

    public b_2 getClient() {
        return client;
    }

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }

    /** The status of the next write, or null when none arrives within o milliseconds. */
    public Integer awaitWrite() throws InterruptedException {
        return writeStatuses.poll(o, TimeUnit.MILLISECONDS);
    }

    synchronized void close() {
        if (x == null) {
            return;
        }
        x.shutdownNow();
        x = null;
        if (k != null) {
            k.disconnect();
            k.close();
        }
    }

    private boolean isOpen() {
        return x != null;
    }

    private void prepare(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(a1.b_2.a);
        if (service == null) {
            j.onGattPrepared(client, -4001, gatt);
            return;
        }
        writeCharacteristic = service.getCharacteristic(a1.b_2.b);
        if (writeCharacteristic == null) {
            j.onGattPrepared(client, -4002, gatt);
            return;
        }
        BluetoothGattCharacteristic notify = service.getCharacteristic(a1.b_2.c);
        if (notify == null) {
            j.onGattPrepared(client, -4003, gatt);
            return;
        }
        BluetoothGattDescriptor descriptor = notify.getDescriptor(a1.b_2.d);
        if (!gatt.setCharacteristicNotification(notify, true) || descriptor == null) {
            j.onGattPrepared(client, -4004, gatt);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            j.onGattPrepared(client, -4004, gatt);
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
            if (i != null) {
                i.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!isOpen()) {
                return;
            }
            if (i != null) {
                i.onServicesDiscovered(gatt, status);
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
            if (i != null) {
                i.onDescriptorWrite(gatt, descriptor, status);
            }
            if (descriptor.getUuid().equals(a1.b_2.d)) {
                j.onGattPrepared(client, status == BluetoothGatt.GATT_SUCCESS ? 0 : -4004, gatt);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (!isOpen()) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // An ATT write carries the MTU less its 3-byte header.
                p = mtu - 3;
            }
            if (i != null) {
                i.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!isOpen()) {
                return;
            }
            writeStatuses.offer(status);
            if (i != null) {
                i.onCharacteristicWrite(gatt, characteristic, status);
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
            if (i != null) {
                i.onCharacteristicChanged(gatt, characteristic, value);
            }
            if (characteristic.getUuid().equals(a1.b_2.c)) {
                j.onDeviceStatusResponse(client, 0, b1.b_2.decode(value));
            }
        }
    }
}
