/*
 * Waits the full timeout and, if no other path has answered yet, fails the connection. It closes
 * the client, cancels the countdown job, emits a failed progress event and completes the
 * method-channel result with CONNECTION_TIMEOUT.
 */
package com.galdalia.config

import android.bluetooth.BluetoothDevice
import io.flutter.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

class ConnectTimeoutCoroutine(
    private val timeoutMs: Long,
    private val hasResponded: Ref.BooleanRef,
    private val config: BluetoothConfig,
    private val countdownJob: Ref.ObjectRef<Job?>,
    private val device: BluetoothDevice,
    private val result: MethodChannel.Result
) {
    suspend operator fun invoke() {
        delay(timeoutMs)
        if (!hasResponded.element) {
            // Setting the flag first makes this the only responder, and the countdown loop stops
            // at its next check.
            hasResponded.element = true
            Log.e("BluetoothConfig", "⏰ Connection timeout after ${timeoutMs/1000} seconds")
            config.mBlufiClient?.close()
            config.mBlufiClient = null
            countdownJob.element?.cancel()
            val errorMsg = "Connection timeout after ${timeoutMs/1000} seconds"
            config.sendProgress(mapOf(
                "status" to "failed",
                "statusCode" to "failed",
                "errorCode" to "CONNECTION_TIMEOUT",
                "errorMessage" to errorMsg,
                "deviceId" to device.name
            ))
            result.error("CONNECTION_TIMEOUT", errorMsg, null)
            config.removeConnectStatusObserver()
        }
    }
}
