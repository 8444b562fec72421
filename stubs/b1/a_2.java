// Stand-in for Espressif's BluFi library (not served): one Wi-Fi network a device reports.
package b1;

public class a_2 {
}
