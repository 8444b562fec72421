/*
 * Turns the integer code of a failed BLE scan into a named value, so the failure can be passed on
 * and reported by name.
 */
package com.galdalia.config;

import android.bluetooth.le.ScanCallback;

/**
 * The failure codes of ScanCallback.onScanFailed.
 */
public enum BluetoothScanError {
    ALREADY_STARTED(ScanCallback.SCAN_FAILED_ALREADY_STARTED),
    APPLICATION_REGISTRATION_FAILED(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED),
    INTERNAL_ERROR(ScanCallback.SCAN_FAILED_INTERNAL_ERROR),
    FEATURE_UNSUPPORTED(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED),
    OUT_OF_HARDWARE_RESOURCES(ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES),
    SCANNING_TOO_FREQUENTLY(ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY),
    UNKNOWN(-1);

    public final int code;

    BluetoothScanError(int code) {
        this.code = code;
    }

    /**
     * Searches the values in declaration order. A code that matches none of them, and -1 itself,
     * gives UNKNOWN, never null.
     */
    public static BluetoothScanError fromCode(int code) {
        for (BluetoothScanError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
