/*
 * Scans for BLE devices whose names start with "BLUFI", connects to one through a BlufiClient,
 * sends it Wi-Fi station or SoftAP settings, and checks those settings beforehand. The usual order
 * is scanForBluetoothDevices, then connectToBluetoothOfficialStyle, then validateConfigParams,
 * then sendConfigToBluetooth or sendApToBluetooth. Nothing waits for GATT or BluFi events.
 * GattCallback and BlufiCallbackMain publish their outcomes through the companion's LiveData
 * fields instead. connectStatus becomes 2 once the MTU step ends and 0 on disconnect or failure,
 * postStatus carries the configure result, connectToWiFi reports a station link, and gattErrorCode
 * holds the last failing status. Those LiveData fields and the active scan callback are companion
 * state, so every caller shares them.
 */
package com.galdalia.utils

import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import blufi.espressif.PostConfigureParamsTask
import blufi.espressif.params.BlufiConfigureParams
import blufi.espressif.params.BlufiParameter
import blufi.espressif.response.BlufiScanResult
import blufi.espressif.response.BlufiStatusResponse
import blufi.espressif.response.BlufiVersionResponse

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.text.TextUtils

import androidx.lifecycle.MutableLiveData

import com.galdalia.config.BluetoothScanError
import com.galdalia.config.ScanBluetoothCallback

import io.flutter.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sets the value at once on the main thread; from any other thread it is posted to the main thread.
 */
fun <T> MutableLiveData<T>.setOrPost(value: T?) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        setValue(value)
    } else {
        // postValue keeps only the newest pending value, so two posts from a background thread
        // before the main thread runs deliver just the second one to observers.
        postValue(value)
    }
}

/**
 * Bluetooth device related tool classes
 */
@SuppressLint("MissingPermission")
class BluetoothUtil private constructor() {

    /**
     * Companion state is held once per process. Every connection's callbacks write into the same
     * LiveData objects, so observers cannot tell which device produced a value.
     */
    companion object {
        /**
         * Resolves to the companion's class name, e.g.
         * "com.galdalia.utils.BluetoothUtil$Companion", used as the log tag everywhere.
         */
        private val tag: String = Companion::class.java.name

        /**
         * kotlin's lazy defaults to synchronized initialisation, so concurrent first accesses
         * still yield a single BluetoothUtil.
         */
        val instance: BluetoothUtil by lazy { BluetoothUtil() }

        /**
         * Written as null when a connect starts, 2 when the MTU step finishes (successfully or
         * not), and 0 on disconnect, GATT failure or BluFi write timeout.
         */
        val connectStatus = MutableLiveData<Int>()
        /**
         * Cleared to null when a connect starts, then set to the status from
         * onPostConfigureParams, where 0 means the parameters were accepted.
         */
        val postStatus = MutableLiveData<Int?>()
        /**
         * Only ever set to true, when a device status response reports staConnectionStatus 0.
         * Nothing in this class resets it.
         */
        val connectToWiFi = MutableLiveData<Boolean>()
        /**
         * Holds the last non-success status from GATT writes, connection changes or BluFi
         * preparation, and also -4000 for a write timeout.
         */
        val gattErrorCode = MutableLiveData<Int>()

        /**
         * Volatile because the scan coroutine, stopScanBluetooth and the scanner's binder
         * callbacks read and write it from different threads.
         */
        @Volatile
        private var activeScanCallback: ScanCallback? = null
    }

    /**
     * Scan for Bluetooth devices
     */
    suspend fun scanForBluetoothDevices(
        deviceId: String = "",
        second: Int = 8,
        rssiThreshold: Int = -120,
        progressCallback: ((String, String, String?, Int) -> Unit)? = null,
        callback: ScanBluetoothCallback? = null
    ): List<BluetoothDevice> = withContext(Dispatchers.IO) {
        // A copy-on-write list, because scan callbacks add devices on a binder thread while the
        // coroutine reads its size.
        val scanResList: MutableList<BluetoothDevice> = CopyOnWriteArrayList()

        val bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner

        // Stops a scan still registered from an earlier call, so two callbacks never run against
        // the scanner at once.
        stopScanBluetooth()

        val isfindDevice = AtomicBoolean(false)

        try {
            val scanCallback = object : ScanCallback() {
                private fun onLeScan(result: android.bluetooth.le.ScanResult) {
                    val deviceName = result.device.name
                    val rssi = result.rssi
                    // Every raw result goes to the external callback, before any name filtering
                    // and along with the list built so far.
                    callback?.onScanResult(deviceId, result, scanResList)

                    // Only Blufi devices whose name contains the requested id are accepted
                    val isFindTargetDevice = TextUtils.isEmpty("BLUFI") ||
                            (deviceName != null &&
                            deviceName.startsWith("BLUFI") &&
                            (deviceId.isEmpty() || deviceName.contains(deviceId)))

                    if (isFindTargetDevice) {
                        // An empty deviceId matches any name, because contains("") is true. So
                        // with no id the first named BLUFI device ends the scan.
                        if (deviceName != null && deviceName.contains(deviceId)) {
                            Log.i(tag, "\u2705 Found target device: $deviceName, RSSI: $rssi dBm")

                            progressCallback?.invoke("device_found", "device_found", deviceName, rssi)

                            // The device is in scanResList before the flag is set, so the waiting
                            // loop never returns without it.
                            val device: BluetoothDevice = result.device
                            scanResList.add(device)

                            // compareAndSet lets only the first matching result stop the scanner.
                            // Later batched results can still add devices to the list.
                            if (isfindDevice.compareAndSet(false, true)) {
                                try {
                                    activeScanCallback = this
                                    bluetoothLeScanner.stopScan(this)
                                } catch (e: Exception) {
                                    Log.w(tag, "Stop scan after hit target failed: ${e.message}")
                                }
                            }
                        }
                    }
                }

                override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult) {
                    onLeScan(result)
                }

                // Batch delivery routes each entry through the same filter, so a batch can add
                // several devices before the flag stops the scanner.
                override fun onBatchScanResults(results: MutableList<android.bluetooth.le.ScanResult>) {
                    for (result in results) {
                        onLeScan(result)
                    }
                }

                // A failed start produces no results, so the waiting loop below runs until the
                // timeout and returns an empty list.
                override fun onScanFailed(errorCode: Int) {
                    super.onScanFailed(errorCode)
                    Log.e(tag, "Scan failed with error code: $errorCode")
                    callback?.onScanError(BluetoothScanError.fromCode(errorCode), "Scan failed with error code: $errorCode")
                }
            }

            activeScanCallback = scanCallback

            // Low-latency mode trades power for quicker discovery. On API 26 and above,
            // setLegacy(false) also reports extended advertisements.
            val builder = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setLegacy(false)
            }
            val settings = builder.build()

            // A null filter list means every advertisement reaches the callback, and filtering
            // happens only in onLeScan.
            bluetoothLeScanner.startScan(null, settings, scanCallback)

            var remaining = second
            // Waits in one-second steps until a device is found or the time runs out. With second
            // = 8, progress reports 7 down to 1, and after the eighth sleep the loop exits without
            // reporting 0.
            while (!isfindDevice.get() && scanResList.size == 0 && remaining > 0) {
                delay(1000)
                remaining--
                if (remaining > 0) {
                    progressCallback?.invoke("scanning", "scanning", null, remaining)
                }
            }

            // Stops the scan again even when a hit already stopped it, so a timeout also releases
            // the scanner.
            BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner?.stopScan(scanCallback)
            // onScanComplete is sent only when no target was found, so on a timeout the caller
            // gets it together with an empty list.
            if (!isfindDevice.get()) {
                callback?.onScanComplete(deviceId)
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, and the function still returns whatever devices
            // were collected.
            Log.e(tag, "Scan exception: ${e.message}")
        } finally {
            activeScanCallback = null
        }

        stopScanBluetooth()

        // The list is returned in discovery order and may be empty.
        scanResList
    }

    /**
     * Stop Bluetooth scanning
     */
    fun stopScanBluetooth() {
        // Reads the shared callback into a local once, so another thread clearing it cannot cause
        // a null to be passed to stopScan.
        val bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
        val currentCallback = activeScanCallback
        if (bluetoothLeScanner != null && currentCallback != null) {
            bluetoothLeScanner.stopScan(currentCallback)
            activeScanCallback = null
        }
    }

    /**
     * Connect to Bluetooth device (official style)
     */
    suspend fun connectToBluetoothOfficialStyle(context: Context, device: BluetoothDevice): BlufiClient = withContext(Dispatchers.IO) {
        Log.i(tag, "Official-style connect: preparing to connect to device: ${device.name}")
        
        // Reset status flags
        connectStatus.setOrPost(null)
        // Both results are cleared before connecting, so observers do not act on a status left
        // over from an earlier device.
        postStatus.setOrPost(null)
        
        // Small delay
        delay(300L)

        // Create Blufi client
        val blufi = BlufiClient(context, device)

        // The MTU that onGattPrepared requests comes from this options object.
        val options = GattOptions(270)
        // The user callbacks and the write timeout are installed before connectGatt runs, so no
        // connection event can arrive without handlers.
        blufi.impl.userGattCallback = GattCallback(blufi)
        blufi.impl.userBlufiCallback = BlufiCallbackMain(options)
        // The write timeout is 15 000 ms. When it expires the client reports -4000, and
        // BlufiCallbackMain.onError closes it.
        blufi.impl.writeTimeout = 15000L

        // Additional delay before gatt connection
        delay(200L)

        // connectGatt is called on the main thread, while the rest of this method runs on the IO
        // dispatcher.
        withContext(Dispatchers.Main) {
            val impl = blufi.impl
            // Locked on impl so the closed check and the assignment to impl.gatt cannot
            // interleave with other users of impl. A null impl.threadPool aborts with
            // IllegalStateException.
            synchronized(impl) {
                if (impl.threadPool == null) {
                    throw IllegalStateException("The BlufiClient has closed")
                }
                // API 23 and above connect over the LE transport; older releases call connectGatt
                // without a transport. Both use autoConnect false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    impl.gatt = impl.device.connectGatt(impl.context, false, impl.innerGattCallback, BluetoothDevice.TRANSPORT_LE)
                } else {
                    impl.gatt = impl.device.connectGatt(impl.context, false, impl.innerGattCallback)
                }
            }
        }

        // Returns as soon as the connect is issued, before the link is up, so callers must watch
        // connectStatus for 2 or 0.
        return@withContext blufi
    }

    /**
     * Send WiFi configuration to Bluetooth device
     */
    fun sendConfigToBluetooth(configParams: ConfigParams, blufiClient: BlufiClient?) {
        val params = BlufiConfigureParams()
        // opMode 1 sends station fields, 2 sends SoftAP fields, and 3 sends both. Any other value
        // sends the mode with no network fields.
        params.opMode = configParams.opMode
        
        // Configure Station mode
        if (configParams.opMode == 1 || configParams.opMode == 3) {
            // Raw SSID bytes win over the string. If both are null, the SSID is left null.
            val ssidBytes = configParams.staSSIDBytes 
                ?: configParams.staSSID?.toByteArray(Charsets.UTF_8)
            params.staSSIDBytes = ssidBytes
            params.staPassword = configParams.staPassword
        }
        
        // Configure SoftAP mode
        if (configParams.opMode == 2 || configParams.opMode == 3) {
            params.softAPSSID = configParams.softAPSSID
            params.softAPPassword = configParams.softAPPassword
            params.softAPChannel = configParams.softAPChannel
            params.softAPMaxConnection = configParams.softAPMaxConnection
            params.softAPSecurity = configParams.softAPSecurity
        }
        
        // Passwords are left out of the log line and only SSIDs are printed.
        Log.d(tag, "Sending config: opMode=${params.opMode}, staSSID=${configParams.staSSID}, softAPSSID=${configParams.softAPSSID}")
        // With a null client the parameters are built and logged but never sent, and postStatus
        // stays unchanged.
        if (blufiClient != null) {
            val impl = blufiClient.impl
            // The task runs on the client's thread pool, and its outcome arrives later through
            // onPostConfigureParams into postStatus.
            impl.threadPool.submit(PostConfigureParamsTask(impl, params, 14, false))
        }
    }

    /**
     * Send AP information to Bluetooth device
     */
    fun sendApToBluetooth(ssid: String, password: String, blufiClient: BlufiClient?) {
        // Always sends station mode (opMode 1) with the SSID as UTF-8 bytes, and skips validation
        // entirely.
        val params = BlufiConfigureParams()
        params.opMode = 1
        params.staSSIDBytes = ssid.toByteArray(Charsets.UTF_8)
        params.staPassword = password
        if (blufiClient != null) {
            val impl = blufiClient.impl
            impl.threadPool.submit(PostConfigureParamsTask(impl, params, 14, false))
        }
    }

    /**
     * Configuration parameter object
     */
    data class ConfigParams(
        val opMode: Int,
        // Station mode parameters
        val staSSID: String? = null,
        val staSSIDBytes: ByteArray? = null,
        val staPassword: String? = null,
        // SoftAP mode parameters
        val softAPSSID: String? = null,
        val softAPPassword: String? = null,
        val softAPChannel: Int = 0,
        val softAPMaxConnection: Int = 4,
        val softAPSecurity: Int = 0
    )

    /**
     * Verification result object
     */
    data class ValidationResult(
        val isValid: Boolean,
        val errorCode: String? = null,
        val errorMessage: String? = null
    )

    /**
     * Validate configuration parameters
     */
    fun validateConfigParams(context: Context, params: ConfigParams): ValidationResult {
        when (params.opMode) {
            1 -> {
                // Station mode - validate SSID
                val result = validateStaParams(context, params)
                if (!result.isValid) return result
            }
            2 -> {
                // SoftAP mode - validate SoftAP params
                val result = validateSoftAPParams(params)
                if (!result.isValid) return result
            }
            3 -> {
                // Both modes - validate both
                val staResult = validateStaParams(context, params)
                if (!staResult.isValid) return staResult
                
                val apResult = validateSoftAPParams(params)
                if (!apResult.isValid) return apResult
            }
            else -> {
                return ValidationResult(
                    isValid = false,
                    errorCode = "INVALID_OP_MODE",
                    errorMessage = "Invalid operation mode: ${params.opMode}"
                )
            }
        }
        return ValidationResult(isValid = true)
    }


    /**
     * An empty or null SSID fails at once. Beyond that, the only rejection is a target network
     * seen on a 5 GHz frequency.
     */
    private fun validateStaParams(context: Context, params: ConfigParams): ValidationResult {
        if (params.staSSID.isNullOrEmpty()) {
            return ValidationResult(
                isValid = false,
                errorCode = "SSID_EMPTY",
                errorMessage = "SSID cannot be empty"
            )
        }
        
        // Check connection info if connected to the WiFi
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
        
        // Without a WifiManager both frequency checks are skipped and the SSID passes.
        if (wifiManager != null) {
            val wifiInfo = wifiManager.getConnectionInfo()
            if (wifiInfo != null) {
                // getSSID wraps names in quotes, so they are stripped before the comparison. With
                // "Home" connected at 5180 MHz and staSSID Home, the result is WIFI_5GHZ.
                val connectedSSID = wifiInfo.getSSID().replace("\"", "")
                if (connectedSSID == params.staSSID) {
                    val frequency = wifiInfo.getFrequency()
                    if (is5GHz(frequency)) {
                        return ValidationResult(
                            isValid = false,
                            errorCode = "WIFI_5GHZ",
                            errorMessage = "Device may not support 5GHz WiFi"
                        )
                    }
                }
            }
            
            // Also check scan results if available
            try {
                // This check runs even when the phone is on another network. Only the first scan
                // result with a matching SSID is checked, so a 2.4 GHz entry listed first lets a
                // dual-band network pass.
                params.staSSID?.let { targetSSID ->
                    val scanResults = wifiManager.getScanResults()
                    val targetResult: ScanResult? = scanResults.find {
                        it.SSID == targetSSID
                    }
                    if (targetResult != null && is5GHz(targetResult.frequency)) {
                        return ValidationResult(
                            isValid = false,
                            errorCode = "WIFI_5GHZ",
                            errorMessage = "Device may not support 5GHz WiFi"
                        )
                    }
                }
            } catch (e: Exception) {
                // If scan results cannot be read, for example without location permission, a
                // warning is logged and the SSID is treated as valid.
                Log.w(tag, "Failed to check WiFi frequency: ${e.message}")
            }
        }
        
        return ValidationResult(isValid = true)
    }

    /**
     * Security 0 passes with no password. Values 2, 3 and 4 need a password of at least 8
     * characters, so "abc1234" fails. Any other value, including 1, is rejected.
     */
    private fun validateSoftAPParams(params: ConfigParams): ValidationResult {
        val security = params.softAPSecurity

        when (security) {
            0 -> return ValidationResult(isValid = true)
            2, 3, 4 -> {
                val password = params.softAPPassword
                if (password.isNullOrEmpty() || password.length < 8) {
                    return ValidationResult(
                        isValid = false,
                        errorCode = "SOFTAP_PASSWORD_TOO_SHORT",
                        errorMessage = "SoftAP password must be at least 8 characters for WPA/WPA2"
                    )
                }
            }
            else -> {
                return ValidationResult(
                    isValid = false,
                    errorCode = "INVALID_SOFTAP_SECURITY",
                    errorMessage = "Invalid SoftAP security mode: $security"
                )
            }
        }

        return ValidationResult(isValid = true)
    }
    
    /**
     * Get raw SSID data from ScanResult using reflection
     */
    fun getSSIDRawData(scanResult: ScanResult): ByteArray? {
        try {
            // getField finds only public fields. A missing field, a null value or a result that is
            // not a ByteArray all lead to null.
            val field = scanResult.javaClass.getField("wifiSsid")
            field.setAccessible(true)
            val wifiSsid = field.get(scanResult) ?: return null
            val method = wifiSsid.javaClass.getMethod("getOctets")
            method.setAccessible(true)
            val rawData = method.invoke(wifiSsid)
            return rawData as? ByteArray
        } catch (e: Exception) {
            // Any reflection failure, such as NoSuchFieldException on a platform without the
            // field, is logged and produces null.
            Log.e(tag, "Failed to get SSID raw data: ${e.message}")
            return null
        }
    }
    
    /**
     * Check if frequency is 5GHz
     */
    private fun is5GHz(frequency: Int): Boolean {
        // The range is inclusive, so 5900 and 5745 count as 5 GHz while 2462 does not.
        return frequency in 4900..5900
    }

    /**
     * Gatt Callback
     */
    class GattCallback(private val blufiClient: BlufiClient) : BluetoothGattCallback() {

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A failed characteristic write records the status and drops the link, and the
            // disconnect callback that follows then publishes connectStatus 0.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gattErrorCode.setOrPost(status)
                gatt.disconnect()
                Log.d(tag, String.format(java.util.Locale.ENGLISH, "GattCallback WriteChar error status %d", status))
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address
            // A successful connect only logs, and connectStatus stays null until the MTU step sets
            // 2.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(tag, String.format(" GattCallback Connected %s", address))
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close()
                    Log.d(tag, String.format(" GattCallback Disconnected %s", address))
                    connectStatus.setOrPost(0)
                }
            } else {
                // The label is used only in the log. For example, status 133 gives
                // "GATT_ERROR_133" and status 62 gives "GATT_ERROR_62".
                val msg = when (status) {
                    22 -> "GATT_CONN_TIMEOUT"
                    35 -> "GATT_ERROR"
                    133 -> "GATT_ERROR_133"
                    8 -> "GATT_INSUF_AUTHORIZATION"
                    else -> "GATT_ERROR_$status"
                }
                // On a failed connection change the GATT is closed, and the error code is written
                // before connectStatus 0.
                gatt.close()
                Log.w(tag, String.format(" GattCallback Disconnect %s, status=%d (%s)", address, status, msg))
                gattErrorCode.setOrPost(status)
                connectStatus.setOrPost(0)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect()
                Log.d(tag, String.format(java.util.Locale.ENGLISH, " GattCallback Discover services error status %d", status))
            }
        }

        /**
         * connectStatus becomes 2 whether or not the MTU change worked, so 2 means the connection
         * may be used, not that the requested MTU was granted.
         */
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            Log.d(tag, String.format(java.util.Locale.ENGLISH, " GattCallback onMtuChanged status=%d, mtu=%d", status, mtu))
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(tag, String.format(java.util.Locale.ENGLISH, " GattCallback Set mtu complete, mtu=%d", mtu))
            } else {
                // A failed MTU change always sets the package size to 20.
                blufiClient.impl.packageLengthLimit = 20
                Log.w(tag, String.format(java.util.Locale.ENGLISH, " GattCallback Set mtu failed, mtu=%d, status=%d", mtu, status))
            }
            connectStatus.setOrPost(2)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Logs only for the BluFi notification descriptor on the notification characteristic;
            // other descriptor writes are ignored.
            if (descriptor.uuid == BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR &&
                descriptor.characteristic.uuid == BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC
            ) {
                val result = if (status == BluetoothGatt.GATT_SUCCESS) {
                    " complete"
                } else {
                    " failed"
                }
                Log.d(tag, String.format(java.util.Locale.ENGLISH, "GattCallback Set notification enable %s", result))
            }
        }
    }

    /**
     * BlufiCallback Main Implementation
     */
    class BlufiCallbackMain(private val options: GattOptions) : BlufiCallback() {

        override fun onGattPrepared(client: BlufiClient, status: Int, gatt: BluetoothGatt) {
            if (status == 0) {
                Log.d(tag, " BlufiCallbackMain Discover service and characteristics success")

                // The MTU request is made only once services and characteristics are ready. The
                // resulting onMtuChanged is what sets connectStatus to 2.
                val mtu = options.getMtuTarget()
                Log.d(tag, " BlufiCallbackMain Request MTU $mtu")
                val requestMtu = gatt.requestMtu(mtu)
                // When requestMtu returns false the request was not started and no onMtuChanged
                // follows, so 2 is published here instead.
                if (!requestMtu) {
                    Log.w(tag, String.format(java.util.Locale.ENGLISH, "Request mtu %d failed", mtu))
                    connectStatus.setOrPost(2)
                }
            } else {
                // Every non-zero status takes the same three steps: record the code, publish 0,
                // disconnect. The branches differ only in their log text.
                when (status) {
                    -4001 -> {
                        Log.w(tag, " BlufiCallbackMain Discover service failed")
                        gattErrorCode.setOrPost(status)
                        connectStatus.setOrPost(0)
                        gatt.disconnect()
                    }
                    -4002 -> {
                        Log.w(tag, " BlufiCallbackMain Get write characteristic failed")
                        gattErrorCode.setOrPost(status)
                        connectStatus.setOrPost(0)
                        gatt.disconnect()
                    }
                    -4003 -> {
                        Log.w(tag, " BlufiCallbackMain Get notification characteristic failed")
                        gattErrorCode.setOrPost(status)
                        connectStatus.setOrPost(0)
                        gatt.disconnect()
                    }
                    -4004 -> {
                        Log.w(tag, " BlufiCallbackMain Open notify function failed")
                        gattErrorCode.setOrPost(status)
                        connectStatus.setOrPost(0)
                        gatt.disconnect()
                    }
                    else -> {
                        Log.w(tag, " BlufiCallbackMain onGattPrepared unknown status: $status")
                        gattErrorCode.setOrPost(status)
                        connectStatus.setOrPost(0)
                        gatt.disconnect()
                    }
                }
            }
        }

        /**
         * Logs the Wi-Fi networks the device reports and changes no state.
         */
        override fun onDeviceScanResult(client: BlufiClient, status: Int, results: List<BlufiScanResult>) {
            if (status == 0) {
                val msg = StringBuilder()
                msg.append(" BlufiCallbackMain Receive device scan result:\n")
                for (scanResult in results) {
                    msg.append(scanResult.toString()).append("\n")
                }
                Log.d(tag, msg.toString())
            } else {
                Log.d(tag, "BlufiCallbackMain Device scan result error, code=$status")
            }
        }

        override fun onDeviceStatusResponse(client: BlufiClient, status: Int, response: BlufiStatusResponse?) {
            if (status == 0 && response != null) {
                // Station-connected means staConnectionStatus is 0, checked whatever the reported
                // opMode.
                val isStaConnectWifi = response.staConnectionStatus == 0
                val msg = StringBuilder()
                msg.append("OpMode: ")
                when (response.opMode) {
                    0 -> msg.append("NULL")
                    1 -> msg.append("Station")
                    2 -> msg.append("SoftAP")
                    3 -> msg.append("Station/SoftAP")
                }
                msg.append("\n")
                
                if (response.opMode == 1 || response.opMode == 3) {
                    when (response.staConnectionStatus) {
                        0 -> msg.append("Station connect Wi-Fi now, got IP\n")
                        3 -> msg.append("Station connect Wi-Fi now, no IP found\n")
                        1 -> {
                            msg.append("Station disconnect Wi-Fi now\n")
                            msg.append("Reason code: ")
                            // Reason codes outside 0–24, 53 and 200–207 print as N/A. For example,
                            // 180 gives "Reason code: N/A".
                            if ((response.staConnectionEndReason in 0..24) || response.staConnectionEndReason == 53 || (response.staConnectionEndReason in 200..207)) {
                                msg.append(response.staConnectionEndReason)
                            } else {
                                msg.append("N/A")
                            }
                            msg.append(", Rssi: ")
                            // An RSSI of -128 and values outside the signed-byte range print as
                            // N/A, and the same bounds gate the hints below.
                            if (response.staConnectionRssi > -128 && response.staConnectionRssi <= 127) {
                                msg.append(response.staConnectionRssi)
                            } else {
                                msg.append("N/A")
                            }
                            msg.append("\n")
                            // 201 and 205 are checked before RSSI, and low RSSI before wrong
                            // password. With RSSI -70 and reason 15 the text is "RSSI IS TOO LOW".
                            if (response.staConnectionEndReason == 201) {
                                msg.append("NO AP FOUND\n")
                            } else if (response.staConnectionEndReason == 205) {
                                msg.append("AP IN BLACKLIST, PLEASE RETRY\n")
                            } else if (response.staConnectionRssi > -128 && response.staConnectionRssi <= 127) {
                                if (response.staConnectionRssi < -60) {
                                    msg.append("RSSI IS TOO LOW\n")
                                } else if (response.staConnectionEndReason == 15 || response.staConnectionEndReason == 204) {
                                    msg.append("WRONG PASSWORD\n")
                                }
                            }
                        }
                        else -> {
                            msg.append("Station is connecting WiFi now\n")
                            msg.append("Max Retry is ")
                            if (response.staMaxConnRetry == -1) {
                                msg.append("N/A\n")
                            } else {
                                msg.append(response.staMaxConnRetry).append("\n")
                            }
                        }
                    }
                    
                    if (response.staBSSID != null) {
                        val bssid = response.staBSSID
                        msg.append("Station connect Wi-Fi bssid: ")
                        msg.append(bssid).append("\n")
                    }
                    
                    if (response.staSSID != null) {
                        val ssid = response.staSSID
                        msg.append("Station connect Wi-Fi ssid: ")
                        msg.append(ssid).append("\n")
                    }
                    
                    // Passwords are masked as "******" and never logged in clear text. The same
                    // applies to the SoftAP password below.
                    if (response.staPassword != null) {
                        msg.append("Station connect Wi-Fi password: ")
                        msg.append("******").append("\n")
                    }
                }
                
                if (response.opMode == 2 || response.opMode == 3) {
                    // A security value outside 0–4 adds no security line.
                    when (response.softAPSecurity) {
                        0 -> msg.append("SoftAP security: OPEN\n")
                        1 -> msg.append("SoftAP security: WEP\n")
                        2 -> msg.append("SoftAP security: WPA\n")
                        3 -> msg.append("SoftAP security: WPA2\n")
                        4 -> msg.append("SoftAP security: WPA/WPA2\n")
                    }

                    if (response.softAPSSID != null) {
                        val ssid = response.softAPSSID
                        msg.append("SoftAP ssid: ").append(ssid).append("\n")
                    }
                    if (response.softAPPassword != null) {
                        msg.append("SoftAP password: ").append("******").append("\n")
                    }
                    // Each SoftAP field is printed only when it is in range: a channel of at least
                    // 0, a maximum connection count above 0 and a current count of at least 0.
                    if (response.softAPChannel >= 0) {
                        msg.append("SoftAP channel: ").append(response.softAPChannel).append("\n")
                    }
                    if (response.softAPMaxConnection > 0) {
                        msg.append("SoftAP max connection: ").append(response.softAPMaxConnection).append("\n")
                    }
                    if (response.softAPConnectionCount >= 0) {
                        msg.append("SoftAP current connection: ").append(response.softAPConnectionCount).append("\n")
                    }
                }
                
                Log.d(tag, String.format(" BlufiCallbackMain onDeviceStatusResponse: status=%d, isStaConnectWifi=%s\n%s", status, isStaConnectWifi, msg.toString()))

                // A status response never writes false here, so a dropped station link leaves
                // connectToWiFi unchanged.
                if (isStaConnectWifi) {
                    connectToWiFi.setOrPost(true)
                }
            } else {
                Log.d(tag, "BlufiCallbackMain onDeviceStatusResponse Device status response error, code=$status, response=${response != null}")
            }
        }

        override fun onDeviceVersionResponse(client: BlufiClient, status: Int, response: BlufiVersionResponse) {
            if (status == 0) {
                // Needs at least two entries in response.versionValues; {1, 3} prints "V1.3".
                Log.d(tag, String.format("BlufiCallbackMain Receive device version: %s", "V" + response.versionValues[0] + "." + response.versionValues[1]))
            } else {
                Log.d(tag, " BlufiCallbackMain Device version error, code=$status")
            }
        }

        override fun onPostConfigureParams(client: BlufiClient, status: Int) {
            if (status == 0) {
                Log.d(tag, " BlufiCallbackMain Post configure params complete")
            } else {
                Log.d(tag, " BlufiCallbackMain Post configure params failed, code=$status")
            }
            // The raw status is published whatever its value, so observers treat 0 as success and
            // anything else as failure.
            postStatus.setOrPost(status)
        }

        override fun onReceiveCustomData(client: BlufiClient, status: Int, customData: ByteArray) {
            if (status == 0) {
                // Bytes are decoded as UTF-8, and malformed sequences become replacement
                // characters instead of causing an error.
                val customStr = String(customData, Charsets.UTF_8)
                Log.d(tag, String.format("Receive custom data:\n%s", customStr))
            } else {
                Log.d(tag, "Receive custom data error, code=$status")
            }
        }

        fun onPostCustomDataResult(client: BlufiClient, status: Int, data: ByteArray) {
            // The posted bytes are logged as UTF-8 text together with the outcome, and no shared
            // state changes.
            val dataStr = String(data, Charsets.UTF_8)
            val result = if (status == 0) {
                "complete"
            } else {
                "failed"
            }
            Log.d(tag, String.format("Post data %s %s", dataStr, result))
        }

        /**
         * Logs the outcome of the security negotiation only; no LiveData is written.
         */
        fun onNegotiateSecurityResult(client: BlufiClient, status: Int) {
            if (status == 0) {
                Log.d(tag, "Security negotiated successfully")
            } else {
                Log.w(tag, "Security negotiation failed, code=$status")
            }
        }

        override fun onError(client: BlufiClient, status: Int) {
            Log.d(tag, String.format(java.util.Locale.ENGLISH, " BlufiCallbackMain Receive error code %d", status))
            // Only -4000 acts: record it, close the client, publish 0. Other codes are only logged.
            if (status == -4000) {
                Log.d(tag, " BlufiCallbackMain Gatt write timeout")
                gattErrorCode.setOrPost(status)
                client.close()
                connectStatus.setOrPost(0)
            }
        }
    }
}
