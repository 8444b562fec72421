// Stand-in for Espressif's EspTouch library (not served): called for each device that replies.
package touchapi;

public interface ResultListener {
    void onResult(TaskResult result);
}
