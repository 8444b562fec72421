// Stand-in for Espressif's BluFi library (not served): the Wi-Fi status a device notifies.
// A notification is a list of entries [field index, length, UTF-8 text]; index 0 is field a,
// 13 is field n, and number fields carry their decimal text.
package b1;

import java.nio.charset.StandardCharsets;

public class b_2 {
    /** Op mode. */
    public int a = -1;
    /** SoftAP security. */
    public int b = -1;
    /** SoftAP current connections. */
    public int c = -1;
    /** SoftAP max connections. */
    public int d = -1;
    /** SoftAP channel. */
    public int e = -1;
    /** SoftAP password. */
    public String f;
    /** SoftAP SSID. */
    public String g;
    /** Station connection: 0 connected with IP, 1 disconnected, 3 connected without IP, else connecting. */
    public int h = -1;
    /** Station BSSID. */
    public String i;
    /** Station SSID. */
    public String j;
    /** Station password. */
    public String k;
    /** Station max retry, -1 when unknown. */
    public int l = -1;
    /** Station disconnect reason, -1 when unknown. */
    public int m = -1;
    /** Station RSSI, -128 when unknown. */
    public int n = -128;

    /** Decodes a notification; entries with an unknown index are skipped. */
    public static b_2 decode(byte[] data) {
        b_2 status = new b_2();
        int pos = 0;
        while (pos + 2 <= data.length) {
            int field = data[pos];
            int length = data[pos + 1] & 0xff;
            String text = new String(data, pos + 2, length, StandardCharsets.UTF_8);
            pos += 2 + length;
            switch (field) {
                case 0: status.a = Integer.parseInt(text); break;
                case 1: status.b = Integer.parseInt(text); break;
                case 2: status.c = Integer.parseInt(text); break;
                case 3: status.d = Integer.parseInt(text); break;
                case 4: status.e = Integer.parseInt(text); break;
                case 5: status.f = text; break;
                case 6: status.g = text; break;
                case 7: status.h = Integer.parseInt(text); break;
                case 8: status.i = text; break;
                case 9: status.j = text; break;
                case 10: status.k = text; break;
                case 11: status.l = Integer.parseInt(text); break;
                case 12: status.m = Integer.parseInt(text); break;
                case 13: status.n = Integer.parseInt(text); break;
                default: break;
            }
        }
        return status;
    }
}
