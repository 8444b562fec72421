// Stand-in for Espressif's BluFi library (not served): the BluFi client for one device.
package Z0;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class b_2 {
    public final c_2 a;

    public b_2(Context context, BluetoothDevice device) {
        a = new c_2(this, context, device);
    }

    /** Closes the client: no further events, no further writes. */
    public void a() {
        a.close();
    }
}
