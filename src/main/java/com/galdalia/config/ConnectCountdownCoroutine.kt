/*
 * Sends a "connecting" progress event once per second, counting down, until the shared
 * hasResponded flag turns true or the seconds run out.
 */
package com.galdalia.config

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

class ConnectCountdownCoroutine(
    private val timeoutMs: Long,
    private val hasResponded: Ref.BooleanRef,
    private val config: BluetoothConfig,
    private val device: BluetoothDevice
) {
    suspend operator fun invoke() {
        // Milliseconds are truncated to whole seconds, so a 2500 ms timeout gives two ticks (2,
        // then 1), and a timeout under 1000 ms sends none.
        var remaining = (timeoutMs / 1000).toInt()
        while (!hasResponded.element && remaining > 0) {
            config.sendProgress(mapOf(
                "status" to "connecting",
                "statusCode" to "connecting",
                "deviceId" to device.name,
                "remainingSeconds" to remaining
            ))
            delay(1000)
            remaining--
        }
    }
}
