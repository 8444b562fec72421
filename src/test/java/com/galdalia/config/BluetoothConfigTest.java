package com.galdalia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdalia.standin.Dart;
import com.galdalia.standin.World;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConfigTest {
    private final World world = new World().bluetooth(true).accessPoint("HomeNet", "secret123", 2437);
    private final Dart dart = new Dart(System.out::println);

    @After
    public void tearDown() throws Exception {
        dart.answer("BluetoothConfig", "stopBTConfig", null, 5);
        world.close();
    }

    @Test
    public void isOpenBluetoothFollowsTheAdapter() {
        assertEquals(true, dart.answer("BluetoothConfig", "isOpenBluetooth", null, 1).value);
        world.bluetooth(false);
        assertEquals(false, dart.answer("BluetoothConfig", "isOpenBluetooth", null, 1).value);
    }

    @Test
    public void scanConnectAndConfigureADevice() {
        world.ble("BLUFI_123456");
        Dart.Reply scan = dart.answer("BluetoothConfig", "scanBTDevice", Map.of("deviceId", "123456"), 15);
        assertEquals(true, scan.value);
        Dart.Reply connect = dart.answer("BluetoothConfig", "connectBTDevice", Map.of("deviceId", "123456"), 20);
        assertEquals(true, connect.value);
        Dart.Reply config = dart.answer("BluetoothConfig", "sendToBTDevice", Map.of("ssid", "HomeNet", "password", "secret123"), 20);
        assertEquals(true, config.value);
        assertTrue(dart.statuses("BluetoothConfig onBTProgress").toString(),
                dart.statuses("BluetoothConfig onBTProgress").contains("completed"));
    }
}
