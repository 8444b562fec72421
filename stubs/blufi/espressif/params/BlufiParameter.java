// Stand-in for Espressif's BluFi library (not served): the BluFi GATT UUIDs.
package blufi.espressif.params;

import java.util.UUID;

public final class BlufiParameter {
    private BlufiParameter() {}

    /** The BluFi service. */
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    /** The characteristic the phone writes to. */
    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    /** The characteristic the device notifies on. */
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /** The notify characteristic's client configuration descriptor. */
    public static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
