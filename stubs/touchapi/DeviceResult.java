// Stand-in for Espressif's EspTouch library (not served): a device's reply, or the mark of a
// cancelled task.
package touchapi;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceResult implements TaskResult {
    public final boolean isSuc;
    public final String bssid;
    public final InetAddress inetAddress;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public DeviceResult(boolean isSuc, String bssid, InetAddress inetAddress) {
        this.isSuc = isSuc;
        this.bssid = bssid;
        this.inetAddress = inetAddress;
    }
}
