// Stand-in for Espressif's BluFi library (not served): the device's BluFi version.
package b1;

public class c_2 {
    public int[] a = new int[2];
}
