// Stand-in for Espressif's BluFi library (not served): the BluFi client callback. Every event is
// a no-op until overridden.
package Z0;

import android.bluetooth.BluetoothGatt;

import java.util.List;

public abstract class a_2 {
    public void onGattPrepared(b_2 client, int status, BluetoothGatt gatt) {}

    public void onDeviceScanResult(b_2 client, int status, List<b1.a_2> results) {}

    public void onDeviceStatusResponse(b_2 client, int status, b1.b_2 response) {}

    public void onDeviceVersionResponse(b_2 client, int status, b1.c_2 response) {}

    public void onPostConfigureParams(b_2 client, int status) {}

    public void onReceiveCustomData(b_2 client, int status, byte[] data) {}

    public void onError(b_2 client, int status) {}
}
