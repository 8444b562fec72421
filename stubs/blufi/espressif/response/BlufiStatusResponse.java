// Stand-in for Espressif's BluFi library (not served): the Wi-Fi status a device notifies.
// A notification is a list of entries [field index, length, UTF-8 text]; index 0 is the first
// field, 13 the last, and number fields carry their decimal text.
package blufi.espressif.response;

import java.nio.charset.StandardCharsets;

public class BlufiStatusResponse {
    /** Op mode. */
    public int opMode = -1;
    /** SoftAP security. */
    public int softAPSecurity = -1;
    /** SoftAP current connections. */
    public int softAPConnectionCount = -1;
    /** SoftAP max connections. */
    public int softAPMaxConnection = -1;
    /** SoftAP channel. */
    public int softAPChannel = -1;
    /** SoftAP password. */
    public String softAPPassword;
    /** SoftAP SSID. */
    public String softAPSSID;
    /** Station connection: 0 connected with IP, 1 disconnected, 3 connected without IP, else connecting. */
    public int staConnectionStatus = -1;
    /** Station BSSID. */
    public String staBSSID;
    /** Station SSID. */
    public String staSSID;
    /** Station password. */
    public String staPassword;
    /** Station max retry, -1 when unknown. */
    public int staMaxConnRetry = -1;
    /** Station disconnect reason, -1 when unknown. */
    public int staConnectionEndReason = -1;
    /** Station RSSI, -128 when unknown. */
    public int staConnectionRssi = -128;

    /** Decodes a notification; entries with an unknown index are skipped. */
    public static BlufiStatusResponse decode(byte[] data) {
        BlufiStatusResponse status = new BlufiStatusResponse();
        int pos = 0;
        while (pos + 2 <= data.length) {
            int field = data[pos];
            int length = data[pos + 1] & 0xff;
            String text = new String(data, pos + 2, length, StandardCharsets.UTF_8);
            pos += 2 + length;
            switch (field) {
                case 0: status.opMode = Integer.parseInt(text); break;
                case 1: status.softAPSecurity = Integer.parseInt(text); break;
                case 2: status.softAPConnectionCount = Integer.parseInt(text); break;
                case 3: status.softAPMaxConnection = Integer.parseInt(text); break;
                case 4: status.softAPChannel = Integer.parseInt(text); break;
                case 5: status.softAPPassword = text; break;
                case 6: status.softAPSSID = text; break;
                case 7: status.staConnectionStatus = Integer.parseInt(text); break;
                case 8: status.staBSSID = text; break;
                case 9: status.staSSID = text; break;
                case 10: status.staPassword = text; break;
                case 11: status.staMaxConnRetry = Integer.parseInt(text); break;
                case 12: status.staConnectionEndReason = Integer.parseInt(text); break;
                case 13: status.staConnectionRssi = Integer.parseInt(text); break;
                default: break;
            }
        }
        return status;
    }
}
