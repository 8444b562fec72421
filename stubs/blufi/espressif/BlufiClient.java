// Stand-in for Espressif's BluFi library (not served): the BluFi client for one device.
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BlufiClient {
    public final BlufiClientImpl impl;

    public BlufiClient(Context context, BluetoothDevice device) {
        impl = new BlufiClientImpl(this, context, device);
    }

    /** Closes the client: no further events, no further writes. */
    public void close() {
        impl.close();
    }
}
