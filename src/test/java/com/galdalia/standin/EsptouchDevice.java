package com.galdalia.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An EspTouch device on 127.0.0.1: it reads the credentials packets
 * [SSID length, SSID, 6 BSSID bytes, password length, password, reply port] and, when SSID and
 * password match the world's access point, replies [its 6 BSSID bytes, its IPv4 address].
 * It points the app's EspTouch traffic at its port through the esptouch.port system property;
 * what it receives the world's Wi-Fi carries to every EspTouch device, and each one replies.
 */
public final class EsptouchDevice implements AutoCloseable {
    private final World world;
    private final byte[] bssid = new byte[6];
    private final DatagramSocket socket;

    EsptouchDevice(World world, String bssid) {
        this.world = world;
        String[] parts = bssid.split(":");
        for (int i = 0; i < 6; i++) {
            this.bssid[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("esptouch.port", String.valueOf(socket.getLocalPort()));
        Thread thread = new Thread(this::serve, "esptouch-device");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(in);
                byte[] data = Arrays.copyOf(in.getData(), in.getLength());
                int ssidLength = data[0] & 0xff;
                String ssid = new String(data, 1, ssidLength, StandardCharsets.UTF_8);
                int passwordAt = 1 + ssidLength + 6;
                int passwordLength = data[passwordAt] & 0xff;
                String password = new String(data, passwordAt + 1, passwordLength, StandardCharsets.UTF_8);
                int port = ((data[passwordAt + 1 + passwordLength] & 0xff) << 8) | (data[passwordAt + 2 + passwordLength] & 0xff);
                if (world.canJoin(ssid, password)) {
                    for (AutoCloseable device : world.devices) {
                        if (device instanceof EsptouchDevice) {
                            ((EsptouchDevice) device).reply(in.getAddress(), port);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // closed, or a packet this device does not understand
            }
        }
    }

    private void reply(InetAddress app, int port) throws IOException {
        byte[] reply = new byte[10];
        System.arraycopy(bssid, 0, reply, 0, 6);
        System.arraycopy(socket.getLocalAddress().getAddress(), 0, reply, 6, 4);
        socket.send(new DatagramPacket(reply, reply.length, app, port));
    }

    @Override
    public void close() {
        socket.close();
    }
}
