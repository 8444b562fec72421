// Stand-in for Espressif's BluFi library (not served): the BluFi client callback. Every event is
// a no-op until overridden.
package blufi.espressif;

import android.bluetooth.BluetoothGatt;

import java.util.List;

import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

public abstract class BlufiCallback {
    public void onGattPrepared(BlufiClient client, int status, BluetoothGatt gatt) {}

    public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {}

    public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {}

    public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {}

    public void onPostConfigureParams(BlufiClient client, int status) {}

    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {}

    public void onError(BlufiClient client, int status) {}
}
