// Stand-in for Espressif's BluFi library (not served): the configure params a BluFi client posts.
package blufi.espressif.params;

public class BlufiConfigureParams {
    /** Op mode: 1 station, 2 softAP, 3 both. */
    public int opMode;
    /** Station SSID bytes. */
    public byte[] staSSIDBytes;
    /** Station password. */
    public String staPassword;
    /** SoftAP security. */
    public int softAPSecurity;
    /** SoftAP SSID. */
    public String softAPSSID;
    /** SoftAP password. */
    public String softAPPassword;
    /** SoftAP channel. */
    public int softAPChannel;
    /** SoftAP max connections. */
    public int softAPMaxConnection;
}
