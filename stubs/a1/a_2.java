// Stand-in for Espressif's BluFi library (not served): the configure params a BluFi client posts.
package a1;

public class a_2 {
    /** Op mode: 1 station, 2 softAP, 3 both. */
    public int a;
    /** Station SSID bytes. */
    public byte[] b;
    /** Station password. */
    public String c;
    /** SoftAP security. */
    public int d;
    /** SoftAP SSID. */
    public String e;
    /** SoftAP password. */
    public String f;
    /** SoftAP channel. */
    public int g;
    /** SoftAP max connections. */
    public int h;
}
