// Stand-in for Espressif's EspTouch library (not served): one provisioning result.
package touchapi;

public interface TaskResult {
}
