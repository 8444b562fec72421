/*
 * Waits half a second, then closes the BLUFI client held by BluetoothConfig and clears the
 * reference.
 */
package com.galdalia.config

import io.flutter.Log
import kotlinx.coroutines.delay

class ClosedAfterConfigCoroutine(
    private val config: BluetoothConfig
) {
    suspend operator fun invoke() {
        delay(500)
        config.mBlufiClient?.close()
        config.mBlufiClient = null
        Log.i("BluetoothConfig", "BlufiClient closed after config")
    }
}
