/*
 * Turns a status callback into a progress map tagged as step 1 of 3 and forwards it through
 * BluetoothConfig.sendProgress, adding deviceId and the number only when they are non-null.
 */
package com.galdalia.config

class StepProgressCallback(
    private val config: BluetoothConfig
) : (String, String, String?, Int?) -> Unit {
    override fun invoke(status: String, statusCode: String, deviceId: String?, value: Int?) {
        // step and totalSteps are fixed, so every event from this callback reports step 1.
        val map = mutableMapOf<String, Any>(
            "status" to status,
            "statusCode" to statusCode,
            "step" to 1,
            "totalSteps" to 3
        )
        if (deviceId != null) {
            map["deviceId"] = deviceId
        }
        // The number is the RSSI once a device is found, otherwise the remaining seconds
        if (value != null) {
            if (statusCode == "device_found") {
                map["rssi"] = value
            } else {
                map["remainingSeconds"] = value
            }
        }
        config.sendProgress(map)
    }
}
