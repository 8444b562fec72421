/*
 * Simulates a BluFi peripheral on Robolectric's Bluetooth shadows. The constructor publishes a BLE
 * scan result and intercepts GATT connections, so when the app connects, connect runs 100 ms later
 * on the single radio thread. connect either fails as gattFailure says, or publishes the BluFi
 * service and wraps the app's GATT callback. Each characteristic write goes through packet, which
 * gathers fragments in received until the last one arrives, reads the SSID and password, and
 * schedules a status notification 2 s later on the same radio thread. close stops that thread, so
 * pending connections and notifications never run.
 */
package com.galdalia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

import blufi.espressif.params.BlufiParameter;

/**
 * A BluFi device: it advertises, accepts the GATT connection, decodes the params it is sent and,
 * as a device that took a moment to join, notifies its Wi-Fi status: connected when SSID and
 * password match the world's access point, else the failure reason.
 */
public final class BlufiDevice implements AutoCloseable {
    /**
     * Failure reason codes sent in status field 12: 15 when the SSID matches the world's access
     * point but the password does not, 201 in every other case, including a missing SSID.
     */
    static final int REASON_WRONG_PASSWORD = 15;
    static final int REASON_NO_AP_FOUND = 201;

    private final World world;
    public final BluetoothDevice device;
    /**
     * A single thread, so scheduled connections and status notifications run one at a time, in the
     * order their delays expire.
     */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    /** 0: the device serves a connection; -1: it never answers; else it drops it with this GATT status. */
    public volatile int gattFailure;
    /**
     * Holds the data part of each fragment until a packet without the more-follows flag arrives; a
     * fresh stream replaces it after each complete message.
     */
    private ByteArrayOutputStream received = new ByteArrayOutputStream();

    BlufiDevice(World world, String name, int index) {
        this.world = world;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The last address byte is index in two hex digits, so index 1 gives 24:0A:C4:00:00:01;
        // addresses stay valid and distinct only while index is 1 to 255.
        device = adapter.getRemoteDevice(String.format("24:0A:C4:00:00:%02X", index));
        shadowOf(device).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // Two AD structures: flags [2, 0x01, 0x06] and complete local name [name length + 1, 0x09,
        // name bytes]; for "ESP" that is 02 01 06 04 09 45 53 50, and the length byte wraps once
        // the name passes 254 bytes.
        byte[] advertisement = new byte[5 + nameBytes.length];
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (nameBytes.length + 1);
        advertisement[4] = 0x09;
        System.arraycopy(nameBytes, 0, advertisement, 5, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -55,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        // connectGatt returns at once; the connection itself is made 100 ms later on the radio
        // thread.
        shadowOf(device).setGattConnectionInterceptor(gatt ->
                radio.schedule(() -> connect(gatt), 100, TimeUnit.MILLISECONDS));
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // Keeps the app's own callback before setCallback below replaces it, so the wrapper can
        // forward to it.
        BluetoothGattCallback app = shadow.getGattCallback();
        // gattFailure is read when the connection runs, not when it was requested: -1 reports
        // nothing, so the app waits in vain; a positive value reports a disconnect with that
        // status.
        if (gattFailure != 0) {
            if (gattFailure > 0) {
                app.onConnectionStateChange(gatt, gattFailure, BluetoothGatt.STATE_DISCONNECTED);
            }
            return;
        }
        // Builds the service, write characteristic, notify characteristic and notification
        // descriptor under the UUIDs that BlufiClientImpl.prepare looks up.
        BluetoothGattService service = new BluetoothGattService(BlufiParameter.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BlufiParameter.UUID_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        // Only the events overridden here reach the app; status notifications bypass the wrapper
        // because packet calls the app's onCharacteristicChanged directly.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The written bytes are parsed before the app hears the write status, so a status
                // notification is already scheduled when the app sees the write complete.
                packet(g, notify, app, c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // Completes the connection through the shadow, and the state change reaches the app
        // through the wrapper above.
        shadow.notifyConnection(device.getAddress());
    }

    /** A packet is [frame type, sequence, flags (1 = more follow), data]; data holds [tag, length, bytes]. */
    private void packet(BluetoothGatt gatt, BluetoothGattCharacteristic notify, BluetoothGattCallback app, byte[] packet) {
        // Skips the 3-byte header; a packet shorter than 3 bytes gives a negative length and the
        // write throws.
        received.write(packet, 3, packet.length - 3);
        // With more fragments to come, the data waits in received and no status is sent.
        if ((packet[2] & 1) != 0) {
            return;
        }
        byte[] data = received.toByteArray();
        received = new ByteArrayOutputStream();
        String ssid = null;
        String password = null;
        // Walks [tag, length, bytes] entries: tag 2 sets the SSID, tag 3 the password, other tags
        // are skipped, and a repeated tag overwrites. For example, 02 03 61 62 63 03 02 70 77
        // gives SSID "abc" and password "pw". A single trailing byte ends the loop, and a length
        // running past the end is zero-padded by copyOfRange.
        for (int pos = 0; pos + 2 <= data.length; pos += 2 + (data[pos + 1] & 0xff)) {
            String value = new String(Arrays.copyOfRange(data, pos + 2, pos + 2 + (data[pos + 1] & 0xff)), StandardCharsets.UTF_8);
            if (data[pos] == 2) {
                ssid = value;
            } else if (data[pos] == 3) {
                password = value;
            }
        }
        byte[] status;
        if (world.canJoin(ssid, password)) {
            // Success sends "0" in fields 0 and 7, the access point's BSSID in field 8 and the
            // SSID in field 9.
            status = status(0, "0", 7, "0", 8, World.AP_BSSID, 9, ssid);
        } else {
            // A null SSID or any other SSID gives 201; only the access point's own SSID with a
            // wrong or missing password gives 15.
            int reason = ssid != null && ssid.equals(world.apSsid) ? REASON_WRONG_PASSWORD : REASON_NO_AP_FOUND;
            status = status(0, "1", 7, "1", 12, String.valueOf(reason), 13, "-50");
        }
        // The value is set on the characteristic before the callback, so getValue and the value
        // argument agree.
        radio.schedule(() -> {
            notify.setValue(status);
            app.onCharacteristicChanged(gatt, notify, status);
        }, 2, TimeUnit.SECONDS);
    }

    /** A status notification: entries [field index, length, UTF-8 text], from index/text pairs. */
    private static byte[] status(Object... pairs) {
        // Arguments must alternate Integer index and String text: other types throw
        // ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException. Only the low
        // byte of the index and the length is kept, so texts over 255 bytes get a wrapped length.
        // For example, status(9, "ab") gives 09 02 61 62.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2) {
            byte[] text = ((String) pairs[i + 1]).getBytes(StandardCharsets.UTF_8);
            out.write((Integer) pairs[i]);
            out.write(text.length);
            out.write(text, 0, text.length);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        radio.shutdownNow();
    }
}
