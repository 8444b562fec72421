// Stand-in for Espressif's EspTouch library (not served): a provisioning task.
package touchapi;

public interface ConfigTask {
}
