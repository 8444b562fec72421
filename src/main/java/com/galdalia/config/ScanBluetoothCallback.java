package com.galdalia.config;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Told of every result of a BLE scan, with the list the scan returns, and of how the scan ends.
 */
public interface ScanBluetoothCallback {
    void onScanResult(String deviceId, ScanResult result, List<BluetoothDevice> bluetoothDeviceList);

    /** The scan ended without finding the device. */
    void onScanComplete(String deviceId);

    void onScanError(BluetoothScanError error, String message);
}
