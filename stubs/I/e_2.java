// Stand-in for Espressif's BluFi library (not served): posts configure params to the device.
// The params are encoded as entries [tag, length, bytes] (tags 1 to 8 for params fields a to h,
// numbers as one byte) and sent in packets of the client's packet size p:
// [frame type, sequence, flags (1 = more packets follow, 2 = acknowledge), data...].
// Each write is awaited for the client's write timeout o.
package I;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import Z0.c_2;

public final class e_2 implements Runnable {
    private final c_2 impl;
    private final a1.a_2 params;
    private final int frameType;
    private final boolean acknowledge;

    public e_2(c_2 impl, a1.a_2 params, int frameType, boolean acknowledge) {
        this.impl = impl;
        this.params = params;
        this.frameType = frameType;
        this.acknowledge = acknowledge;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        byte[] data = encode(params);
        BluetoothGatt gatt = impl.k;
        BluetoothGattCharacteristic characteristic = impl.getWriteCharacteristic();
        int status = 0;
        try {
            if (gatt == null || characteristic == null) {
                status = -1;
            }
            int chunk = Math.max(1, impl.p - 3);
            for (int offset = 0, seq = 0; status == 0 && offset < data.length; offset += chunk, seq++) {
                int end = Math.min(data.length, offset + chunk);
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(frameType);
                packet.write(seq);
                packet.write((end < data.length ? 1 : 0) | (acknowledge ? 2 : 0));
                packet.write(data, offset, end - offset);
                characteristic.setValue(packet.toByteArray());
                if (!gatt.writeCharacteristic(characteristic)) {
                    status = -1;
                    break;
                }
                Integer written = impl.awaitWrite();
                if (written == null) {
                    impl.j.onError(impl.getClient(), -4000);
                    return;
                }
                status = written;
            }
        } catch (InterruptedException e) {
            return;
        }
        impl.j.onPostConfigureParams(impl.getClient(), status);
    }

    private static byte[] encode(a1.a_2 params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, 1, new byte[] {(byte) params.a});
        put(out, 2, params.b);
        put(out, 3, text(params.c));
        put(out, 4, new byte[] {(byte) params.d});
        put(out, 5, text(params.e));
        put(out, 6, text(params.f));
        put(out, 7, new byte[] {(byte) params.g});
        put(out, 8, new byte[] {(byte) params.h});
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
