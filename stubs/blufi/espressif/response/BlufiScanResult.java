// Stand-in for Espressif's BluFi library (not served): one Wi-Fi network a device reports.
package blufi.espressif.response;

public class BlufiScanResult {
}
