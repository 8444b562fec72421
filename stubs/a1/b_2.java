// Stand-in for Espressif's BluFi library (not served): the BluFi GATT UUIDs.
package a1;

import java.util.UUID;

public final class b_2 {
    private b_2() {}

    /** The BluFi service. */
    public static final UUID a = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    /** The characteristic the phone writes to. */
    public static final UUID b = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    /** The characteristic the device notifies on. */
    public static final UUID c = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /** The notify characteristic's client configuration descriptor. */
    public static final UUID d = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
