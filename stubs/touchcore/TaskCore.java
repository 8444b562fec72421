// Stand-in for Espressif's EspTouch library (not served): a task's running state.
package touchcore;

import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import touchapi.ResultListener;

public class TaskCore {
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public volatile ResultListener listener;
    volatile DatagramSocket socket;

    /** Wakes a task blocked on its socket. */
    public void interrupt() {
        DatagramSocket current = socket;
        if (current != null) {
            current.close();
        }
    }

    public void attach(DatagramSocket socket) {
        this.socket = socket;
    }
}
