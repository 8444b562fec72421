// Stand-in for Espressif's BluFi library (not served): the device's BluFi version.
package blufi.espressif.response;

public class BlufiVersionResponse {
    public int[] versionValues = new int[2];
}
