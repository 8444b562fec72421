// Stand-in for Espressif's EspTouch library (not served). It sends the credentials over UDP and
// collects the devices' replies. A credentials packet is
// [SSID length, SSID, 6 BSSID bytes, password length, password, reply port (2 bytes)];
// a reply is [6 BSSID bytes, 4 IPv4 bytes].
package touchtask;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import touchapi.ConfigTask;
import touchapi.DeviceResult;
import touchapi.ResultListener;
import touchapi.TaskResult;
import touchcore.TaskCore;
import touchcore.TaskOptions;

public class EsptouchTaskImpl implements ConfigTask {
    private static final int RESEND_MILLIS = 500;

    public final TaskCore core = new TaskCore();
    public final TaskOptions options = new TaskOptions();
    private final TaskOptions _mParameter = options;
    private final byte[] ssid;
    private final byte[] bssid;
    private final byte[] password;

    public EsptouchTaskImpl(byte[] ssid, byte[] bssid, byte[] password, Context context) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
    }

    /**
     * Sends until count devices replied (any count of 1 or less: until the first one), the wait
     * ends or the task is cancelled. Null when the network cannot be used, e.g. the port is taken.
     */
    public List<TaskResult> awaitResults(int count) {
        Map<String, TaskResult> found = new LinkedHashMap<>();
        long deadline = System.currentTimeMillis() + _mParameter.getWaitUdpTotalMillisecond();
        try (DatagramSocket socket = new DatagramSocket(options.getListenPort())) {
            core.attach(socket);
            socket.setBroadcast(true);
            byte[] credentials = credentials(socket.getLocalPort());
            DatagramPacket out = new DatagramPacket(credentials, credentials.length,
                    InetAddress.getByName(options.getTarget()), options.getPort());
            byte[] buffer = new byte[10];
            // A count of zero or less stops at the first reply here, whereas EspTouch reads such a
            // count as no limit and collects replies until the wait ends.
            while (!core.cancelled.get() && found.size() < Math.max(1, count)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.send(out);
                socket.setSoTimeout((int) Math.min(left, RESEND_MILLIS));
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (in.getLength() == buffer.length) {
                    record(found, buffer);
                }
            }
        } catch (IOException e) {
            if (!core.cancelled.get()) {
                return null;
            }
        }
        if (core.cancelled.get()) {
            DeviceResult cancelled = new DeviceResult(false, null, null);
            cancelled.cancelled.set(true);
            List<TaskResult> results = new ArrayList<>();
            results.add(cancelled);
            return results;
        }
        return new ArrayList<>(found.values());
    }

    private void record(Map<String, TaskResult> found, byte[] reply) throws IOException {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append(i == 0 ? "" : ":").append(String.format("%02x", reply[i] & 0xff));
        }
        if (found.containsKey(id.toString())) {
            return;
        }
        byte[] ip = {reply[6], reply[7], reply[8], reply[9]};
        DeviceResult result = new DeviceResult(true, id.toString(), InetAddress.getByAddress(ip));
        found.put(id.toString(), result);
        ResultListener listener = core.listener;
        if (listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * EspTouch encodes the credentials in the lengths of many UDP packets, while this stub sends
     * them as plain bytes in one packet.
     */
    private byte[] credentials(int replyPort) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ssid.length);
        out.write(ssid, 0, ssid.length);
        out.write(bssid, 0, bssid.length);
        out.write(password.length);
        out.write(password, 0, password.length);
        out.write(replyPort >> 8);
        out.write(replyPort & 0xff);
        return out.toByteArray();
    }
}
