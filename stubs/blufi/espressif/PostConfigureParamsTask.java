// Stand-in for Espressif's BluFi library (not served): posts configure params to the device.
// The params are encoded as entries [tag, length, bytes] (tags 1 to 8 for the params fields in
// their order, numbers as one byte) and sent in packets of the client's packageLengthLimit:
// [frame type, sequence, flags (1 = more packets follow, 2 = acknowledge), data...].
// Each write is awaited for the client's writeTimeout.
package blufi.espressif;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import blufi.espressif.params.BlufiConfigureParams;

public final class PostConfigureParamsTask implements Runnable {
    private final BlufiClientImpl impl;
    private final BlufiConfigureParams params;
    private final int frameType;
    private final boolean acknowledge;

    public PostConfigureParamsTask(BlufiClientImpl impl, BlufiConfigureParams params, int frameType, boolean acknowledge) {
        this.impl = impl;
        this.params = params;
        this.frameType = frameType;
        this.acknowledge = acknowledge;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        byte[] data = encode(params);
        BluetoothGatt gatt = impl.gatt;
        BluetoothGattCharacteristic characteristic = impl.getWriteCharacteristic();
        int status = 0;
        try {
            if (gatt == null || characteristic == null) {
                status = -1;
            }
            int chunk = Math.max(1, impl.packageLengthLimit - 3);
            for (int offset = 0, seq = 0; status == 0 && offset < data.length; offset += chunk, seq++) {
                int end = Math.min(data.length, offset + chunk);
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(frameType);
                packet.write(seq);
                // Each packet carries only the frame type, the sequence and this flags byte,
                // whereas an ESP-IDF BluFi frame also has a data-length byte and may add a
                // checksum and encryption; this stub writes none of them.
                packet.write((end < data.length ? 1 : 0) | (acknowledge ? 2 : 0));
                packet.write(data, offset, end - offset);
                characteristic.setValue(packet.toByteArray());
                if (!gatt.writeCharacteristic(characteristic)) {
                    status = -1;
                    break;
                }
                Integer written = impl.awaitWrite();
                if (written == null) {
                    impl.userBlufiCallback.onError(impl.getClient(), -4000);
                    return;
                }
                status = written;
            }
        } catch (InterruptedException e) {
            return;
        }
        impl.userBlufiCallback.onPostConfigureParams(impl.getClient(), status);
    }

    /**
     * All fields go into one tag-length blob here, while the BluFi protocol sends each setting,
     * such as the station SSID or password, as its own frame type.
     */
    private static byte[] encode(BlufiConfigureParams params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, 1, new byte[] {(byte) params.opMode});
        put(out, 2, params.staSSIDBytes);
        put(out, 3, text(params.staPassword));
        put(out, 4, new byte[] {(byte) params.softAPSecurity});
        put(out, 5, text(params.softAPSSID));
        put(out, 6, text(params.softAPPassword));
        put(out, 7, new byte[] {(byte) params.softAPChannel});
        put(out, 8, new byte[] {(byte) params.softAPMaxConnection});
        return out.toByteArray();
    }

    private static byte[] text(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    private static void put(ByteArrayOutputStream out, int tag, byte[] value) {
        if (value == null) {
            return;
        }
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }
}
