/*
 * Checks the SmartConfig and SmartConfigV2 channels against a world with Wi-Fi on and a HomeNet
 * access point. Devices are added with world.esptouch before a start, and expectDeviceCount or
 * deviceCount sets how many the run asks for. SmartConfig answers start with true and reports the
 * run as events: started, broadcasting, one device_found per device, then completed or cancelled.
 * V2 instead answers start with one map holding success, devices and timing. Only one SmartConfig
 * run may go at a time. In V2, a new start or a stop answers the pending start as cancelled.
 */
package com.galdalia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.galdalia.standin.Dart;
import com.galdalia.standin.World;

import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {
    private static final String EVENTS = "SmartConfigEventChannel event";
    /**
     * The bssid is the access point's own, so the parameters pass validation.
     */
    private static final Map<String, Object> RIGHT = Map.of("ssid", "HomeNet", "bssid", World.AP_BSSID, "password", "secret123");

    private final World world = new World().accessPoint("HomeNet", "secret123", 2437);
    private final Dart dart = new Dart();

    @After
    public void tearDown() throws Exception {
        world.close();
    }

    private Dart.Reply call(String method, Map<String, Object> arguments, int seconds) {
        return dart.answer("SmartConfig", method, arguments, seconds);
    }

    @Test
    public void wifiStateAndFrequency() {
        // Reports 2437 for the access point. openWiFi answers true when Wi-Fi is on. When it is
        // off, openWiFi answers false and opens the Wi-Fi settings, which openWiFiSettings also
        // opens.
        assertEquals(2437, call("getWifiFrequency", null, 1).value);
        assertEquals(true, call("isOpenWiFi", null, 1).value);
        assertEquals(true, call("openWiFi", null, 1).value);
        world.wifi(false);
        assertEquals(false, call("isOpenWiFi", null, 1).value);
        assertEquals(false, call("openWiFi", null, 1).value);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Dart.nextStartedActivity().getAction());
        assertEquals(true, call("openWiFiSettings", null, 1).value);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Dart.nextStartedActivity().getAction());
    }

    @Test
    public void smartConfigFindsTheDevices() {
        world.esptouch("24:0a:c4:00:00:01");
        world.esptouch("24:0a:c4:00:00:02");
        Map<String, Object> two = new HashMap<>(RIGHT);
        two.put("expectDeviceCount", 2);
        assertEquals(true, call("startSmartConfig", two, 20).value);
        dart.runUntil(() -> dart.statuses(EVENTS).contains("completed"), 2);
        // The events come in this exact order. The completed event at index 4 counts two successes
        // and lists the devices in the order they were added, each reached at 127.0.0.1.
        assertEquals(List.of("started", "broadcasting", "device_found", "device_found", "completed"), dart.statuses(EVENTS));
        Map<?, ?> completed = dart.maps(EVENTS).get(4);
        assertEquals(2, completed.get("totalSuccess"));
        Map<?, ?> device = (Map<?, ?>) ((List<?>) completed.get("devices")).get(0);
        assertEquals("24:0a:c4:00:00:01", device.get("bssid"));
        assertEquals("127.0.0.1", device.get("ipAddress"));
    }

    @Test
    public void smartConfigWithNoDeviceTimesOut() {
        // With no device, the run fails with TIMEOUT within the 75 seconds allowed.
        assertEquals("TIMEOUT", call("startSmartConfig", RIGHT, 75).errorCode);
    }

    @Test
    public void stopEndsARunningSmartConfigAndAnotherStartIsRefusedMeanwhile() {
        Dart.Reply start = dart.call("SmartConfig", "startSmartConfig", RIGHT);
        assertTrue(dart.runUntil(() -> dart.statuses(EVENTS).contains("broadcasting"), 5));
        // While a run is going, another start is refused with ALREADY_IN_PROGRESS.
        assertEquals("ALREADY_IN_PROGRESS", call("startSmartConfig", RIGHT, 1).errorCode);
        assertEquals(true, call("stopSmartConfig", null, 1).value);
        assertTrue(dart.runUntil(() -> dart.statuses(EVENTS).contains("cancelled"), 5));
        assertTrue(dart.runUntil(() -> start.done, 5));
        // The stopped start answers CANCELLED after the cancelled event. A new start afterwards
        // succeeds, so stopping clears the running state.
        assertEquals("CANCELLED", start.errorCode);
        world.esptouch("24:0a:c4:00:00:99");
        assertEquals(true, call("startSmartConfig", RIGHT, 20).value);
    }

    @Test
    public void smartConfigChecksItsParameters() {
        // A bssid that is not hex, or a missing bssid and password, gives INVALID_PARAMETERS. With
        // Wi-Fi off, the answer is WIFI_DISABLED.
        assertEquals("INVALID_PARAMETERS", call("startSmartConfig", Map.of("ssid", "HomeNet", "bssid", "zz:bb:cc:00:00:01",
                "password", "secret123"), 1).errorCode);
        assertEquals("INVALID_PARAMETERS", call("startSmartConfig", Map.of("ssid", "HomeNet"), 1).errorCode);
        world.wifi(false);
        assertEquals("WIFI_DISABLED", call("startSmartConfig", RIGHT, 1).errorCode);
    }

    private Dart.Reply v2(String method, Map<String, Object> arguments, int seconds) {
        return dart.answer("SmartConfigV2", method, arguments, seconds);
    }

    @Test
    public void v2FindsTheDevices() {
        world.esptouch("24:0a:c4:00:00:01");
        world.esptouch("24:0a:c4:00:00:02");
        Map<String, Object> two = new HashMap<>(RIGHT);
        two.put("deviceCount", 2);
        Map<?, ?> answer = (Map<?, ?>) v2("start", two, 20).value;
        assertEquals(true, answer.get("success"));
        // elapsedMs comes back as a Long.
        assertTrue(answer.get("elapsedMs") instanceof Long);
        assertEquals(2, answer.get("deviceCount"));
        assertEquals(List.of(Map.of("bssid", "24:0a:c4:00:00:01", "ip", "127.0.0.1", "success", true),
                Map.of("bssid", "24:0a:c4:00:00:02", "ip", "127.0.0.1", "success", true)), answer.get("devices"));
    }

    @Test
    public void v2WithNoDeviceTimesOut() {
        Map<?, ?> answer = (Map<?, ?>) v2("start", RIGHT, 60).value;
        // With no device, V2 answers a map with success false and a message, not an error.
        assertEquals(false, answer.get("success"));
        assertEquals("Timeout - no device found", answer.get("message"));
    }

    @Test
    public void v2StopOrANewStartAnswersThePendingStartAsCancelled() {
        // After one second, a second start answers the first as a map with cancelled true; a later
        // stop answers the second the same way.
        Dart.Reply first = dart.call("SmartConfigV2", "start", RIGHT);
        dart.runUntil(() -> false, 1);
        Dart.Reply start = dart.call("SmartConfigV2", "start", RIGHT);
        assertTrue(first.done);
        assertEquals(true, ((Map<?, ?>) first.value).get("cancelled"));
        dart.runUntil(() -> false, 1);
        assertEquals(true, v2("stop", null, 1).value);
        assertTrue(start.done);
        assertEquals(true, ((Map<?, ?>) start.value).get("cancelled"));
    }

    @Test
    public void v2ChecksItsParametersAndThePort() throws Exception {
        // A non-hex bssid gives the code error, while a missing ssid or password gives
        // INVALID_PARAM.
        assertEquals("error", v2("start", Map.of("ssid", "HomeNet", "bssid", "zz:bb:cc:00:00:01", "password", "secret123"), 1).errorCode);
        assertEquals("INVALID_PARAM", v2("start", Map.of("password", "secret123"), 1).errorCode);
        assertEquals("INVALID_PARAM", v2("start", Map.of("ssid", "HomeNet"), 1).errorCode);
        // Binds a UDP socket to take a free port and sets esptouch.listenPort to it. The start
        // then answers that the port may be occupied.
        try (DatagramSocket taken = new DatagramSocket()) {
            System.setProperty("esptouch.listenPort", String.valueOf(taken.getLocalPort()));
            Map<?, ?> answer = (Map<?, ?>) v2("start", RIGHT, 5).value;
            assertEquals("Port may be occupied", answer.get("message"));
        }
    }
}
