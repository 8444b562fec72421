/*
 * Connects to one device over BLUFI. It shares a hasResponded flag and two job holders with the
 * countdown and timeout coroutines it launches in the caller's scope. The countdown starts before
 * preConnectDelayMs, but the timeout job starts only after the new client is created, so the
 * countdown can end before the timeout fires. A thrown exception takes the failure path at most
 * once, guarded by the same flag.
 */
package com.galdalia.config

import android.bluetooth.BluetoothDevice
import io.flutter.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.galdalia.utils.BluetoothUtil
import kotlin.jvm.internal.Ref

class ConnectToDeviceCoroutine(
    private val countdownJob: Ref.ObjectRef<Job?>,
    private val config: BluetoothConfig,
    private val preConnectDelayMs: Long,
    private val device: BluetoothDevice,
    private val timeoutJob: Ref.ObjectRef<Job?>,
    private val hasResponded: Ref.BooleanRef,
    private val result: MethodChannel.Result,
    private val timeoutMs: Long
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            countdownJob.element = scope.launch {
            ConnectCountdownCoroutine(timeoutMs, hasResponded, config, device).invoke()
        }
            // An earlier client is closed before the delay so a stale connection is not left open
            // next to the new one.
            config.mBlufiClient?.close()
            config.mBlufiClient = null
            delay(preConnectDelayMs)
            Log.i("BluetoothConfig", "Starting official connection to device: ${device.name}")
            config.mBlufiClient = BluetoothUtil.instance
                .connectToBluetoothOfficialStyle(config.activity, device)
            timeoutJob.element = scope.launch {
                ConnectTimeoutCoroutine(
                    timeoutMs, hasResponded, config,
                    countdownJob, device, result
                ).invoke()
            }
        } catch (e: Exception) {
            // The flag check stops this path from replying to result a second time if the timeout
            // has already done so.
            if (!hasResponded.element) {
                hasResponded.element = true
                Log.e("BluetoothConfig", "Connection exception: ${e.message}", e)
                config.mBlufiClient?.close()
                config.mBlufiClient = null
                countdownJob.element?.cancel()
                val errorMsg = e.message ?: "Connection exception"
                config.sendProgress(
                    mapOf(
                        "status" to "failed",
                        "statusCode" to "failed",
                        "errorCode" to "CONNECTION_FAILED",
                        "errorMessage" to errorMsg,
                        "deviceId" to device.name
                    )
                )
                result.error("CONNECTION_FAILED", e.message ?: "Connection exception", null)
                config.removeConnectStatusObserver()
            }
        }
    }
}
