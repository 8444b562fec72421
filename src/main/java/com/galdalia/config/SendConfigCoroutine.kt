/*
 * Waits one second, then sends configParams over the current BLUFI client. Cancellation and other
 * exceptions each become a progress event plus a single method-channel reply guarded by
 * hasResponded: success(false) on cancellation, or a CONFIG_FAILED error on failure.
 */
package com.galdalia.config

import com.galdalia.utils.BluetoothUtil
import io.flutter.Log
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

class SendConfigCoroutine(
    private val configParams: BluetoothUtil.ConfigParams,
    private val config: BluetoothConfig,
    private val hasResponded: Ref.BooleanRef,
    private val result: MethodChannel.Result
) {
    suspend operator fun invoke() {
        try {
            delay(1000)
            BluetoothUtil.instance.sendConfigToBluetooth(configParams, config.mBlufiClient)
        } catch (e: CancellationException) {
            Log.i("BluetoothConfig", "Send config coroutine cancelled by Dart layer")
            if (!hasResponded.element) {
                hasResponded.element = true
                config.sendProgress(mapOf(
                    "status" to "cancelled",
                    "statusCode" to "cancelled"
                ))
                config.removePostStatusObserver()
                result.success(false)
            }
        } catch (e: Exception) {
            Log.e("BluetoothConfig", "Send config exception: ${e.message}", e)
            val errorMsg = e.message ?: "Send config exception"
            // The failed progress event is sent even when hasResponded is already true; only the
            // observer removal and the result reply are guarded.
            config.sendProgress(mapOf(
                "status" to "failed",
                "statusCode" to "failed",
                "errorCode" to "CONFIG_FAILED",
                "errorMessage" to errorMsg
            ))
            if (!hasResponded.element) {
                hasResponded.element = true
                config.removePostStatusObserver()
                result.error("CONFIG_FAILED", errorMsg, null)
            }
        }
    }
}
