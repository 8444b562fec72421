// Stand-in for Espressif's EspTouch library (not served): a task's settings. The target address
// and ports come from the system properties esptouch.target, esptouch.port and esptouch.listenPort.
package touchcore;

public class TaskOptions {
    public boolean broadcast = true;
    private int waitUdpTotalMillisecond = 60000;

    public int getWaitUdpTotalMillisecond() {
        return waitUdpTotalMillisecond;
    }

    public void setWaitUdpTotalMillisecond(int millis) {
        waitUdpTotalMillisecond = millis;
    }

    public String getTarget() {
        return System.getProperty("esptouch.target", broadcast ? "255.255.255.255" : "234.100.100.100");
    }

    public int getPort() {
        return Integer.getInteger("esptouch.port", 7001);
    }

    public int getListenPort() {
        return Integer.getInteger("esptouch.listenPort", 18266);
    }
}
