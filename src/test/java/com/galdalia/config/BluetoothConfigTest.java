/*
 * Drives the BluetoothConfig channel from the Dart side against a world with the adapter on and a
 * HomeNet access point. A device is found with scanBTDevice, joined with connectBTDevice and given
 * Wi-Fi settings with sendToBTDevice, or all three run in startBTConfigAll. Progress comes as
 * onBTProgress calls, whose status fields the tests read in order of arrival. Each test ends by
 * stopping any config run and closing the world, so a run left going can't reach the next test.
 */
package com.galdalia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.galdalia.standin.BlufiDevice;
import com.galdalia.standin.Dart;
import com.galdalia.standin.World;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConfigTest {
    /**
     * Key under which the Dart side records the onBTProgress calls of this channel.
     */
    private static final String PROGRESS = "BluetoothConfig onBTProgress";
    /**
     * Matches the access point's credentials; a different password leads to CONFIG_FAILED.
     */
    private static final Map<String, Object> RIGHT = Map.of("deviceId", "123456", "ssid", "HomeNet", "password", "secret123");

    /**
     * getWifiFrequency reports this 2437 back; retuning to 5180 makes sendToBTDevice answer
     * WIFI_5GHZ.
     */
    private final World world = new World().bluetooth(true).accessPoint("HomeNet", "secret123", 2437);
    private final Dart dart = new Dart();

    @After
    public void tearDown() throws Exception {
        dart.answer("BluetoothConfig", "stopBTConfig", null, 5);
        world.close();
    }

    private Dart.Reply call(String method, Map<String, Object> arguments, int seconds) {
        return dart.answer("BluetoothConfig", method, arguments, seconds);
    }

    private Dart.Reply connected() {
        // The device advertises as BLUFI_ followed by the id, and the scan asks for the bare id
        // 123456.
        world.ble("BLUFI_123456");
        assertEquals(true, call("scanBTDevice", Map.of("deviceId", "123456"), 15).value);
        return call("connectBTDevice", Map.of("deviceId", "123456"), 20);
    }

    @Test
    public void isOpenBluetoothFollowsTheAdapter() {
        assertEquals(true, call("isOpenBluetooth", null, 1).value);
        world.bluetooth(false);
        assertEquals(false, call("isOpenBluetooth", null, 1).value);
    }

    @Test
    public void openBluetoothAsksTheSystemWhenOff() {
        // When Bluetooth is on, openBluetooth answers true and starts nothing. When it is off, it
        // answers false and starts the system's request to enable.
        assertEquals(true, call("openBluetooth", null, 1).value);
        assertEquals(null, Dart.nextStartedActivity());
        world.bluetooth(false);
        assertEquals(false, call("openBluetooth", null, 1).value);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Dart.nextStartedActivity().getAction());
    }

    @Test
    public void scanFindsTheAdvertisingDevice() {
        world.ble("BLUFI_123456");
        assertEquals(true, call("scanBTDevice", Map.of("deviceId", "123456"), 15).value);
        dart.runUntil(() -> dart.statuses(PROGRESS).contains("device_found"), 2);
        // The first progress status is scanning. The second event is device_found, with the full
        // advertised name and its rssi.
        assertEquals("scanning", dart.statuses(PROGRESS).get(0));
        Map<?, ?> found = dart.maps(PROGRESS).get(1);
        assertEquals("device_found", found.get("status"));
        assertEquals("BLUFI_123456", found.get("deviceId"));
        assertEquals(-55, found.get("rssi"));
    }

    @Test
    public void scanWithNothingAdvertisingTimesOut() {
        // With nothing advertising, the scan fails with SCAN_TIMEOUT within the 15 seconds
        // allowed.
        assertEquals("SCAN_TIMEOUT", call("scanBTDevice", Map.of("deviceId", "123456"), 15).errorCode);
    }

    @Test
    public void connectAndConfigureTheFoundDevice() {
        assertEquals(true, connected().value);
        assertTrue(dart.statuses(PROGRESS).contains("connected"));
        assertEquals(true, call("sendToBTDevice", Map.of("ssid", "HomeNet", "password", "secret123"), 20).value);
        dart.runUntil(() -> dart.statuses(PROGRESS).contains("completed"), 2);
        List<Object> statuses = dart.statuses(PROGRESS);
        // Configuring is reported before completed.
        assertTrue(statuses.toString(), statuses.indexOf("configuring") < statuses.indexOf("completed"));
    }

    @Test
    public void anUnnamedAdvertiserIsPassedOver() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Adds an advertiser with no scan record, so no name. The scan passes it over and the full
        // run still succeeds.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("24:0A:C4:00:00:7F"), null, -60, 0));
        assertEquals(true, connected().value);
        assertEquals(true, call("startBTConfigAll", RIGHT, 40).value);
    }

    @Test
    public void aCallDuringTheConnectCountdownAnswersTheConnect() {
        world.ble("BLUFI_123456");
        assertEquals(true, call("scanBTDevice", Map.of("deviceId", "123456"), 15).value);
        // Another call arrives while connectBTDevice is still pending. The connect then answers
        // false, not an error.
        Dart.Reply connect = dart.call("BluetoothConfig", "connectBTDevice", Map.of("deviceId", "123456"));
        assertEquals(true, call("isOpenBluetooth", null, 1).value);
        assertTrue(dart.runUntil(() -> connect.done, 15));
        assertEquals(false, connect.value);
    }

    @Test
    public void connectToADeviceNotScannedIsRefused() {
        // Connecting to a device no scan has found is refused.
        assertEquals("NO_DEVICE_FOUND", call("connectBTDevice", Map.of("deviceId", "123456"), 1).errorCode);
    }

    @Test
    public void everyRadioJobNeedsBluetoothOnAndPermission() {
        world.bluetooth(false);
        // With the adapter off, every radio method answers BLUETOOTH_DISABLED whatever its
        // arguments.
        for (String method : new String[] {"scanBTDevice", "connectBTDevice", "sendToBTDevice", "startBTConfigAll"}) {
            assertEquals(method, "BLUETOOTH_DISABLED", call(method, RIGHT, 1).errorCode);
        }
        world.bluetooth(true);
        // With Bluetooth on but BLUETOOTH_SCAN denied, a scan answers PERMISSION_DENIED.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("PERMISSION_DENIED", call("scanBTDevice", RIGHT, 1).errorCode);
    }

    @Test
    public void allInOneGoesThroughTheThreeSteps() {
        world.ble("BLUFI_123456");
        Dart.Reply all = call("startBTConfigAll", RIGHT, 40);
        assertEquals(true, all.value);
        // A stop after success must not answer the finished run a second time.
        call("stopBTConfig", null, 1);
        dart.runUntil(() -> all.answeredTwice, 1);
        assertFalse("answered once", all.answeredTwice);
        // Each event carries the step of the all-in-one run: 1 for device_found, 2 for connected,
        // 3 for completed.
        for (Map<?, ?> event : dart.maps(PROGRESS)) {
            if (event.get("status").equals("device_found")) {
                assertEquals(1, event.get("step"));
            } else if (event.get("status").equals("connected")) {
                assertEquals(2, event.get("step"));
            } else if (event.get("status").equals("completed")) {
                assertEquals(3, event.get("step"));
            }
        }
    }

    @Test
    public void allInOneWithAWrongPasswordFails() {
        world.ble("BLUFI_123456");
        Map<String, Object> wrong = Map.of("deviceId", "123456", "ssid", "HomeNet", "password", "wrong-one");
        assertEquals("CONFIG_FAILED", call("startBTConfigAll", wrong, 60).errorCode);
    }

    @Test
    public void stopEndsARunningAllInOne() {
        world.ble("BLUFI_123456");
        Dart.Reply all = dart.call("BluetoothConfig", "startBTConfigAll", RIGHT);
        dart.runUntil(() -> dart.statuses(PROGRESS).contains("connecting"), 15);
        // A stop while connecting answers true, the run then answers false, and a cancelled status
        // follows.
        assertEquals(true, call("stopBTConfig", null, 2).value);
        assertTrue(dart.runUntil(() -> all.done, 5));
        assertEquals(false, all.value);
        assertTrue(dart.runUntil(() -> dart.statuses(PROGRESS).contains("cancelled"), 2));
    }

    @Test
    public void unknownMethodIsAnError() {
        Dart.Reply reply = call("fly", null, 1);
        // An unknown method gets the literal code error_code and a message naming the method in
        // corner brackets.
        assertEquals("error_code", reply.errorCode);
        assertEquals("error_message: 「fly」", reply.errorMessage);
    }

    @Test
    public void configIsValidatedBeforeSending() {
        // Each row holds opMode, ssid, softAPSecurity, softAPPassword and the expected error. For
        // example, opMode 3 with security 3 and the password short gives
        // SOFTAP_PASSWORD_TOO_SHORT.
        String[][] cases = {
            {"0", "HomeNet", "0", null, "INVALID_OP_MODE"},
            {"1", "", "0", null, "SSID_EMPTY"},
            {"2", "HomeNet", "1", null, "INVALID_SOFTAP_SECURITY"},
            {"3", "HomeNet", "3", "short", "SOFTAP_PASSWORD_TOO_SHORT"},
        };
        for (String[] c : cases) {
            Map<String, Object> arguments = new java.util.HashMap<>(Map.of("opMode", Integer.parseInt(c[0]),
                    "ssid", c[1], "password", "secret123", "softAPSecurity", Integer.parseInt(c[2])));
            // Put in separately because Map.of rejects null values.
            arguments.put("softAPPassword", c[3]);
            assertEquals(c[4], call("sendToBTDevice", arguments, 1).errorCode);
        }
        Map<String, Object> softAp = Map.of("opMode", 2, "ssid", "", "password", "", "softAPSecurity", 3,
                "softAPPassword", "long-enough");
        // SoftAP mode 2 with an empty ssid passes validation when it has WPA2 and a long enough
        // password.
        assertEquals("softAP with WPA2 and a long password is valid", null, call("sendToBTDevice", softAp, 1).errorCode);
        world.accessPoint("HomeNet", "secret123", 5180);
        assertEquals("WIFI_5GHZ", call("sendToBTDevice", Map.of("ssid", "HomeNet", "password", "secret123"), 1).errorCode);
    }

    @Test
    public void gattFailuresAreNamed() {
        BlufiDevice device = world.ble("BLUFI_123456");
        assertEquals(true, call("scanBTDevice", Map.of("deviceId", "123456"), 15).value);
        int[] statuses = {133, 62};
        String[] names = {"GATT_ERROR_133", "GATT_ERROR_62"};
        // GATT statuses 133 and 62 both end in CONNECTION_FAILED, with the status named at the end
        // of the message.
        for (int i = 0; i < statuses.length; i++) {
            device.gattFailure = statuses[i];
            Dart.Reply reply = call("connectBTDevice", Map.of("deviceId", "123456"), 20);
            assertEquals("CONNECTION_FAILED", reply.errorCode);
            assertTrue(reply.errorMessage, reply.errorMessage.endsWith("(GATT error: " + names[i] + ")"));
        }
    }

    @Test
    public void connectTimesOutWhenTheDeviceIsSilent() {
        // Set to -1, the device never answers, so a 1-second timeoutSeconds gives
        // CONNECTION_TIMEOUT.
        world.ble("BLUFI_123456").gattFailure = -1;
        assertEquals(true, call("scanBTDevice", Map.of("deviceId", "123456"), 15).value);
        Dart.Reply reply = call("connectBTDevice", Map.of("deviceId", "123456", "timeoutSeconds", 1), 10);
        assertEquals("CONNECTION_TIMEOUT", reply.errorCode);
    }

    @Test
    public void allInOneRetriesOnlyRetryableFailures() {
        BlufiDevice device = world.ble("BLUFI_123456");
        device.gattFailure = 133;
        // Status 133 is retried once: one retrying status, and two connecting events carrying
        // retryCount.
        assertEquals("CONNECTION_FAILED", call("startBTConfigAll", RIGHT, 30).errorCode);
        assertEquals(1, dart.statuses(PROGRESS).stream().filter("retrying"::equals).count());
        assertEquals(2, dart.maps(PROGRESS).stream().filter(e -> e.containsKey("retryCount")
                && e.get("status").equals("connecting")).count());
        // Cleared so that only the second run's events are checked.
        dart.received.clear();
        // Status 8 is not retried, and the last event names it GATT_INSUF_AUTHORIZATION.
        device.gattFailure = 8;
        assertEquals("CONNECTION_FAILED", call("startBTConfigAll", RIGHT, 30).errorCode);
        assertFalse(dart.statuses(PROGRESS).contains("retrying"));
        Map<?, ?> failed = dart.maps(PROGRESS).get(dart.maps(PROGRESS).size() - 1);
        assertEquals("GATT_INSUF_AUTHORIZATION", failed.get("gattError"));
    }
}
