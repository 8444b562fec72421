// Stand-in for the app's obfuscated GATT helper: connectGatt over LE.
package O0;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

public final class d_2 {
    private d_2() {}

    public static BluetoothGatt b(BluetoothDevice device, Context context, BluetoothGattCallback callback) {
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
