package com.galdalia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The stand-in world around the phone: its radios, the access point it is on, the devices near it
 * and WeChat. The user has granted the app its Bluetooth and location permissions.
 */
public final class World implements AutoCloseable {
    public static final String AP_BSSID = "aa:bb:cc:00:00:01";

    final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    final List<AutoCloseable> devices = new CopyOnWriteArrayList<>();
    volatile String apSsid;
    volatile String apPassword;
    public Wechat wechat;

    public World() {
        // The app's EspTouch traffic stays on this machine.
        System.setProperty("esptouch.target", "127.0.0.1");
        System.setProperty("esptouch.listenPort", "0");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public World bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        return this;
    }

    @SuppressWarnings("deprecation")
    public World wifi(boolean on) {
        wifiManager.setWifiEnabled(on);
        return this;
    }

    /** The phone is on this access point, it is in the Wi-Fi scan, and devices can join it. */
    public World accessPoint(String ssid, String password, int frequency) {
        apSsid = ssid;
        apPassword = password;
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(AP_BSSID);
        shadowOf(info).setFrequency(frequency);
        shadowOf(wifiManager).setConnectionInfo(info);
        ScanResult result = ShadowScanResult.newInstance(ssid, AP_BSSID, "[WPA2-PSK-CCMP]", -50, frequency);
        result.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes(StandardCharsets.UTF_8)));
        shadowOf(wifiManager).setScanResults(Collections.singletonList(result));
        return this;
    }

    boolean canJoin(String ssid, String password) {
        return ssid != null && ssid.equals(apSsid) && password != null && password.equals(apPassword);
    }

    /** A BluFi device advertising under name. */
    public BlufiDevice ble(String name) {
        BlufiDevice device = new BlufiDevice(this, name, devices.size() + 1);
        devices.add(device);
        return device;
    }

    /** An EspTouch device waiting for credentials; it hears the app's EspTouch traffic. */
    public EsptouchDevice esptouch(String bssid) {
        EsptouchDevice device = new EsptouchDevice(this, bssid);
        devices.add(device);
        return device;
    }

    /** WeChat installed, answering a login with approve or cancel. */
    public Wechat wechat(boolean approve) {
        wechat = new Wechat(app, approve);
        return wechat;
    }

    @Override
    public void close() throws Exception {
        for (AutoCloseable device : devices) {
            device.close();
        }
    }
}
