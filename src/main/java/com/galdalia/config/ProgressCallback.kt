package com.galdalia.config

/**
 * Turns the (status, statusCode, deviceId, value) callback into a progress map. A null deviceId or
 * value leaves that key out.
 */
class ProgressCallback(
    private val config: BluetoothConfig
) : (String, String, String?, Int?) -> Unit {
    override fun invoke(status: String, statusCode: String, deviceId: String?, value: Int?) {
        val map = mutableMapOf<String, Any>(
            "status" to status,
            "statusCode" to statusCode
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
