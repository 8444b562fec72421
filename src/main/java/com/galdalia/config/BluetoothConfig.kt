/*
 * Serves Flutter method-channel calls that find a BLE device by name, connect to it through a
 * BlufiClient and send it Wi-Fi settings, reporting each stage as onBTProgress events as well as
 * through the call's result. The split calls scanBTDevice, connectBTDevice and sendToBTDevice pass
 * state along on the instance: the scan fills mBtDeviceList, the connect reads it and sets
 * mBlufiClient, and the send uses that client. startBTConfigAll runs all three stages in one
 * coroutine and polls BluetoothUtil's status LiveData, where the split calls observe it instead.
 * Every call first cancels the job in _job, and stopBTConfig clears the observers, the status
 * values and the client.
 */
package com.galdalia.config

import blufi.espressif.BlufiClient
import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.galdalia.app.MainActivity
import com.galdalia.utils.BluetoothUtil
import com.galdalia.utils.setOrPost
import io.flutter.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lint's MissingPermission check is silenced for the whole class. The scan, connect, send and
 * all-in-one calls check hasBluetoothPermissions at run time before touching the adapter, while
 * openBluetooth and isOpenBluetooth skip that check.
 */
@SuppressLint("MissingPermission")
class BluetoothConfig(internal val activity: MainActivity): MethodChannel.MethodCallHandler {
    /**
     * Filled lazily by the first isOpenBluetooth call and reused afterwards; both fields stay null
     * until then.
     */
    private var bluetoothManager: BluetoothManager? = null
    /**
     * Adapter taken from bluetoothManager. It is null on a device without Bluetooth, and
     * isOpenBluetooth then reports false.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Single slot for the current background job. onMethodCall cancels it at the start of every
     * call, whatever the method, so any new call interrupts a running scan, connect wait, send or
     * all-in-one run. Each path stores its own job here after launching it.
     */
    private var _job: Job? = null
    /**
     * Attached to BluetoothUtil.connectStatus by connectToDevice and kept so that
     * removeConnectStatusObserver or stopBTConfig can detach exactly this instance.
     */
    private var connectStatusObserver: Observer<Int?>? = null  // Store observer reference
    /**
     * Attached to BluetoothUtil.postStatus by sendToBTDevice. A new send removes the previous
     * observer before storing its own, so only one observer stored here stays registered.
     */
    private var postStatusObserver: Observer<Int?>? = null  // Store postStatus observer reference
    /**
     * Client for the current device link. The connect paths write it and sendToBTDevice reads it.
     * Failure, cancellation and stop paths close it and set it to null, so a send after such a
     * path passes null to sendConfigToBluetooth.
     */
    internal var mBlufiClient: BlufiClient? = null
    
    // Timing values for scan, connect and config phases
    private var scanStartTime: Long = 0L
    /**
     * Epoch milliseconds stamped at the edges of each phase. A duration is end minus start divided
     * by 1000.0: start 1000 and end 3500 give 2.5 seconds. A field that was never stamped stays 0,
     * so a duration built from it together with a stamped value is not a real phase length.
     */
    private var scanEndTime: Long = 0L
    /**
     * connectStartTime is set by connectToDevice and by step 2 of startBTConfigAll. connectEndTime
     * is set only on a successful connect or a timeout.
     */
    private var connectStartTime: Long = 0L
    private var connectEndTime: Long = 0L
    /**
     * These two bracket the send stage. sendToBTDevice also combines them with the scan and
     * connect stamps left on this instance by earlier calls.
     */
    private var configStartTime: Long = 0L
    private var configEndTime: Long = 0L

    /**
     * Dispatches on call.method. Flutter invokes this handler on the main thread, so the
     * runOnUiThread registrations below run at once. Calls that start background work answer
     * result later, either from that work or from an observer. Required arguments are read with
     * !!, so a missing deviceId, ssid or password throws a NullPointerException here before any
     * job starts.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Cancelling first means that even a status query such as isOpenBluetooth stops the
        // running job. A cancelled all-in-one job answers its pending result with false, and so
        // does connectToDevice while it is still in its pre-connect wait.
        _job?.cancel()
        when(call.method){
            "scanBTDevice" -> {
                // Check Bluetooth permission
                if (!hasBluetoothPermissions()) {
                    // Permission failures are reported twice: once as an onBTProgress event with
                    // status failed and once as the call's error. Both carry the code
                    // PERMISSION_DENIED.
                    Log.e("BluetoothConfig", "Bluetooth permission not granted")
                        sendProgress(mapOf(
                            "status" to "failed",
                            "statusCode" to "failed",
                            "errorCode" to "PERMISSION_DENIED",
                            "errorMessage" to "Bluetooth permission not granted",
                        ))
                    result.error("PERMISSION_DENIED", "Bluetooth permission not granted", null)
                    return
                }
                
                // Check Bluetooth is enabled
                if (!isOpenBluetooth()) {
                    // Reported the same way, with BLUETOOTH_DISABLED. This call does not open the
                    // enable dialog; only openBluetooth does that.
                    Log.e("BluetoothConfig", "Bluetooth is not enabled")
                        sendProgress(mapOf(
                            "status" to "failed",
                            "statusCode" to "failed",
                            "errorCode" to "BLUETOOTH_DISABLED",
                            "errorMessage" to "Bluetooth is not enabled",
                        ))
                    result.error("BLUETOOTH_DISABLED", "Bluetooth is not enabled", null)
                    return
                }
                
                // Record scan start time
                scanStartTime = System.currentTimeMillis()
                // scanStartTime is stamped before the argument is read. sendToBTDevice later uses
                // it as the start of the whole flow when it computes totalDuration.
                val deviceId = call.argument<String>("deviceId")!!
                
                // _job was already cancelled at the top of onMethodCall, and nothing in between
                // launches a job, so this second cancel targets the same job.
                _job?.cancel()
                // Runs on the IO dispatcher. launch starts the job right away, so the job.start()
                // below returns false and has no effect. Every outcome of the scan answers result
                // from inside this job.
                val job = CoroutineScope(Dispatchers.IO).launch {
                    try {
                        sendProgress(mapOf(
                            "status" to "scanning",
                            "statusCode" to "scanning",
                        ))
                        
                        // Scan-only callback (no auto-connect)
                        mBtDeviceList = BluetoothUtil.instance.scanForBluetoothDevices(
                            deviceId,
                            progressCallback = ProgressCallback(this@BluetoothConfig),
                            callback = object : ScanBluetoothCallback {
                                // Called for each scan hit with the list that is being built. An
                                // entry counts as a repeat when either its name or its address
                                // equals the hit's, so a hit is added only if both differ from
                                // every entry. Two unnamed devices compare null == null and count
                                // as the same device, so an unnamed device at a new address is not
                                // added once another unnamed device is in the list.
                                override fun onScanResult(
                                    deviceId: String?,
                                    result: ScanResult?,
                                    bluetoothDeviceList: MutableList<BluetoothDevice?>?
                                ) {
                                    var repeat = false
                                    // return@forEach only skips to the next element. The loop
                                    // keeps running, but repeat stays true once it is set.
                                    bluetoothDeviceList?.forEach {
                                        if(it?.run { name == result?.device?.name || address == result?.device?.address } == true) {
                                            repeat = true
                                            return@forEach
                                        }
                                    }
                                    if(!repeat) {
                                        // A null result adds a null entry. The list type allows
                                        // null entries, and later name lookups skip them through
                                        // it?.name.
                                        bluetoothDeviceList?.add(result?.device)
                                    }
                                }

                                // Left empty because the code after scanForBluetoothDevices
                                // decides between success and timeout from the returned list
                                // alone.
                                override fun onScanComplete(deviceId: String?) {
                                    // Scan timeout - will be handled by the calling code
                                }

                                // Errors are only logged. The outcome still comes from the list
                                // that the scan returns.
                                override fun onScanError(error: BluetoothScanError, message: String?) {
                                    Log.e("BluetoothConfig", "Scan Error: $error - $message")
                                }
                            }
                        )
                        
                        // Check if device was found
                        if (mBtDeviceList!!.isNotEmpty()) {
                    // Success needs only a non-empty list, not an entry whose name matches
                    // deviceId. connectBTDevice makes that match later and fails with
                    // NO_DEVICE_FOUND if no entry fits. A null list throws at the !! check and
                    // ends in the generic catch as UNKNOWN_ERROR.
                    scanEndTime = System.currentTimeMillis()
                    // Example: scanStartTime 10000 and scanEndTime 14250 give 4.25 seconds.
                    val scanDuration = (scanEndTime - scanStartTime) / 1000.0
                            Log.i("BluetoothConfig", "✅ Device found, scan duration: ${scanDuration}s")
                            
                            // The reported deviceId is the caller's id with BLUFI_ in front, so
                            // 123456 becomes BLUFI_123456. It is not the name of a device that was
                            // found.
                            sendProgress(mapOf(
                                "status" to "device_found",
                                "statusCode" to "device_found",
                                "deviceId" to "BLUFI_$deviceId",
                        "scanDuration" to scanDuration
                    ))
                    // Return success only after device is found
                    result.success(true)
                } else {
                            // Scan timeout or no device found
                            Log.w("BluetoothConfig", "Scan timeout: no device found")
                    // Reached when the returned list is empty. It is reported with status
                    // scan_timeout, not failed.
                    sendProgress(mapOf(
                        "status" to "scan_timeout",
                        "statusCode" to "scan_timeout",
                        "errorCode" to "SCAN_TIMEOUT",
                        "errorMessage" to "No device found after scanning",
                    ))
                            result.error("SCAN_TIMEOUT", "No device found after scanning", null)
                        }
                    } catch (e: SecurityException) {
                        // The platform throws SecurityException when it refuses a Bluetooth call
                        // for lack of permission. It is reported the same way as the permission
                        // failure checked at the start.
                        Log.e("BluetoothConfig", "Permission denied: ${e.message}")
                            sendProgress(mapOf(
                                "status" to "failed",
                                "statusCode" to "failed",
                        "errorCode" to "PERMISSION_DENIED",
                        "errorMessage" to (e.message ?: "Permission denied"),
                            ))
                        result.error("PERMISSION_DENIED", e.message ?: "Permission denied", null)
                    } catch (e: Exception) {
                        // CancellationException is a subclass of Exception, so a cancellation
                        // thrown inside the try is also caught here and reported as UNKNOWN_ERROR.
                        Log.e("BluetoothConfig", "Scan error: ${e.message}", e)
                        sendProgress(mapOf(
                            "status" to "failed",
                            "statusCode" to "failed",
                            "errorCode" to "UNKNOWN_ERROR",
                            "errorMessage" to (e.message ?: "Unknown error during scan"),
                        ))
                        result.error("UNKNOWN_ERROR", e.message ?: "Unknown error during scan", null)
                    }
                }
                // The new job is stored only after launch returns, so for that short window _job
                // still holds the previous, cancelled job.
                _job = job
                job.start()
            }
            "connectBTDevice" -> {
                // Check Bluetooth permission
                if (!hasBluetoothPermissions()) {
                    Log.e("BluetoothConfig", "Bluetooth permission not granted")
                        sendProgress(mapOf(
                            "status" to "failed",
                            "statusCode" to "failed",
                            "errorCode" to "PERMISSION_DENIED",
                            "errorMessage" to "Bluetooth permission not granted",
                        ))
                    result.error("PERMISSION_DENIED", "Bluetooth permission not granted", null)
                    return
                }
                
                // Check Bluetooth is enabled
                if (!isOpenBluetooth()) {
                    Log.e("BluetoothConfig", "Bluetooth is not enabled")
                        sendProgress(mapOf(
                            "status" to "failed",
                            "statusCode" to "failed",
                            "errorCode" to "BLUETOOTH_DISABLED",
                            "errorMessage" to "Bluetooth is not enabled",
                        ))
                    result.error("BLUETOOTH_DISABLED", "Bluetooth is not enabled", null)
                    return
                }
                
                // deviceId is matched against the names in mBtDeviceList, which only scanBTDevice
                // and startBTConfigAll fill.
                val deviceId = call.argument<String>("deviceId")!!
                // Seconds before connectToDevice reports CONNECTION_TIMEOUT. The count starts when
                // its timeout job is armed, after the pre-connect wait.
                val timeoutSeconds = call.argument<Int>("timeoutSeconds") ?: 10  // Configurable timeout
                
                // Find device from scan results
                val device = mBtDeviceList?.firstOrNull { it?.name?.contains(deviceId, false) == true }
                
                // Matching is case-sensitive and by substring, and the first hit wins, so deviceId
                // 1234 would match BLUFI_123456. A null or empty list also ends here, for example
                // after stopBTConfig or when no scan has run.
                if (device == null) {
                    Log.e("BluetoothConfig", "Device not found: $deviceId")
                    sendProgress(mapOf(
                        "status" to "failed",
                        "statusCode" to "failed",
                        "errorCode" to "NO_DEVICE_FOUND",
                        "errorMessage" to "Device not found: $deviceId",
                    ))
                    result.error("NO_DEVICE_FOUND", "Device not found: $deviceId", null)
                    return
                }
                
                // Stop scanning before connecting
                BluetoothUtil.instance.stopScanBluetooth()
                
                // The connecting event carries the device's own name, unlike the BLUFI_ id that
                // the scan reports.
                sendProgress(mapOf(
                    "status" to "connecting",
                    "statusCode" to "connecting",
                    "deviceId" to device.name,
                ))
                
                // connectToDevice handles the connection and calls result.success/error
                connectToDevice(device, timeoutSeconds, result)
            }
            "openBluetooth" -> {
                // Answers true only if the adapter is already on. Otherwise it starts the system
                // enable request and answers false at once, without waiting for the user's choice,
                // so the caller must ask isOpenBluetooth again to learn the outcome.
                if(isOpenBluetooth()){
                    result.success(true)
                }else{
                    // Request to enable Bluetooth via the system dialog
                    activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    result.success(false)
                }
            }
            "sendToBTDevice" -> {
                // Check Bluetooth permission
                if (!hasBluetoothPermissions()) {
                    Log.e("BluetoothConfig", "Bluetooth permission not granted")
                    sendProgress(mapOf(
                        "status" to "failed",
                        "statusCode" to "failed",
                        "errorCode" to "PERMISSION_DENIED",
                        "errorMessage" to "Bluetooth permission not granted",
                    ))
                    result.error("PERMISSION_DENIED", "Bluetooth permission not granted", null)
                    return
                }
                
                // Check Bluetooth is enabled
                if (!isOpenBluetooth()) {
                    Log.e("BluetoothConfig", "Bluetooth is not enabled")
                    sendProgress(mapOf(
                        "status" to "failed",
                        "statusCode" to "failed",
                        "errorCode" to "BLUETOOTH_DISABLED",
                        "errorMessage" to "Bluetooth is not enabled",
                    ))
                    result.error("BLUETOOTH_DISABLED", "Bluetooth is not enabled", null)
                    return
                }
            
            // Record config start time
            configStartTime = System.currentTimeMillis()
            
            // ssid and password are required. The other settings fall back to defaults: opMode 1,
            // SoftAP channel 0, at most 4 connections, security 0, and a null SoftAP SSID and
            // password.
            val ssid = call.argument<String>("ssid")!!
            val password = call.argument<String>("password")!!
            // Get opMode from Flutter side
            val opMode = call.argument<Int>("opMode") ?: 1
            // Get SoftAP mode configuration from Flutter side (optional)
            val softApSSID = call.argument<String>("softAPSSID")
            val softApPassword = call.argument<String>("softAPPassword")
            val softApChannel = call.argument<Int>("softAPChannel") ?: 0
            val softApMaxConnection = call.argument<Int>("softAPMaxConnection") ?: 4
            val softApSecurity = call.argument<Int>("softAPSecurity") ?: 0
            // Note: Timeout is managed by Dart layer
            
            Log.i("BluetoothConfig", "Send config to device (timeout managed by Dart layer)")
            
            // Try to obtain SSID raw bytes from WifiManager scan results
            var ssidBytes: ByteArray? = null
            // The lookup is best effort. Any exception is logged and the send goes ahead with
            // ssidBytes null.
            try {
                // A null from the safe cast skips the lookup entirely and leaves ssidBytes null
                // without any log line.
                val wifiManager = activity.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                if (wifiManager != null) {
                    // The SSID is compared as a plain string against the last Wi-Fi scan results.
                    // If it is not among them, staSSIDBytes stays null.
                    val scanResult = wifiManager.scanResults.firstOrNull { it.SSID == ssid }
                    if (scanResult != null) {
                        // Only the first scan result with an equal SSID string is used. When
                        // several access points share the name, the order of the WifiManager list
                        // decides which one is used.
                        ssidBytes = BluetoothUtil.instance.getSSIDRawData(scanResult)
                        if (ssidBytes != null) {
                            Log.d("BluetoothConfig", "✅ Got SSID raw bytes for: $ssid")
                        } else {
                            Log.w("BluetoothConfig", "⚠️ Failed to get SSID raw bytes, will use string.toByteArray()")
                        }
                    }
                    // This check also fires when the SSID was found but getSSIDRawData returned
                    // null, so that case logs two warnings.
                    if (ssidBytes == null) {
                        Log.w("BluetoothConfig", "⚠️ SSID not found in scan results, will use string.toByteArray()")
                    }
                }
            } catch (e: Exception) {
                Log.w("BluetoothConfig", "⚠️ Failed to get SSID raw data: ${e.message}")
            }
            
            // Validate config params before sending
            val configParams = BluetoothUtil.ConfigParams(
                opMode = opMode,
                staSSID = ssid,
                staSSIDBytes = ssidBytes,
                staPassword = password,
                softAPSSID = softApSSID,
                softAPPassword = softApPassword,
                softAPChannel = softApChannel,
                softAPMaxConnection = softApMaxConnection,
                softAPSecurity = softApSecurity
            )
            
            // Validation runs after the SSID lookup, so it sees the raw bytes when they were
            // found. A null errorCode or errorMessage falls back to VALIDATION_FAILED and
            // Validation failed, in both the event and the call error.
            val validationResult = BluetoothUtil.instance.validateConfigParams(activity, configParams)
            if (!validationResult.isValid) {
                Log.e("BluetoothConfig", "Config validation failed: ${validationResult.errorCode} - ${validationResult.errorMessage}")
                sendProgress(mapOf(
                    "status" to "failed",
                    "statusCode" to "failed",
                    "errorCode" to (validationResult.errorCode ?: "VALIDATION_FAILED"),
                    "errorMessage" to (validationResult.errorMessage ?: "Validation failed"),
                ))
                result.error(validationResult.errorCode ?: "VALIDATION_FAILED", validationResult.errorMessage ?: "Validation failed", null)
                return
            }
            
            sendProgress(mapOf(
                "status" to "configuring",
                "statusCode" to "configuring"
            ))
            
            // Clear previous post status to avoid getting stale events
            BluetoothUtil.postStatus.setOrPost(null)
            
            // Observe post status
            var hasResponded = false
            // Detaches any observer left by an earlier send before the new one is created, so a
            // single postStatus value cannot answer two calls.
            removePostStatusObserver()
            // Answers result only once. hasResponded is a plain local captured by the lambda,
            // which is enough because LiveData notifies observeForever observers on the main
            // thread. The first non-null status decides between success (0) and CONFIG_FAILED (any
            // other value).
            postStatusObserver = Observer<Int?> {
                it?.run {
                    if(!hasResponded){
                        hasResponded = true
                        // Cancels whatever _job holds at this moment, normally the send job
                        // launched below. If another call has replaced _job since then, that newer
                        // job is cancelled instead.
                        _job?.cancel()  // Cancel running job
                        
                        configEndTime = System.currentTimeMillis()
                        val configDuration = (configEndTime - configStartTime) / 1000.0
                        // totalDuration runs from the last scanStartTime, so it includes the gaps
                        // between calls: a scan at 0 s, a connect at 5 s and a config finished at
                        // 20 s report 20 s in total.
                        val totalDuration = (configEndTime - scanStartTime) / 1000.0
                        val scanDuration = (scanEndTime - scanStartTime) / 1000.0
                        // scanDuration and connectDuration reuse the stamps from the earlier calls
                        // and are not measured again here.
                        val connectDuration = (connectEndTime - connectStartTime) / 1000.0
                        
                        Log.i("sendToBTDevice", "Config status: ${it}")
                        // Only 0 counts as success. The raw status number goes into the failure
                        // message and the log.
                        if(it == 0){
                    Log.i("BluetoothConfig", "✅ Config completed, config duration: ${configDuration}s, total duration: ${totalDuration}s")
                            sendProgress(mapOf(
                                "status" to "completed",
                                "statusCode" to "completed",
                                "configDuration" to configDuration,
                        "totalDuration" to totalDuration,
                        "scanDuration" to scanDuration,
                        "connectDuration" to connectDuration
                            ))
                    result.success(true)
                }else{
                            Log.e("BluetoothConfig", "❌ Config failed after ${configDuration}s, status: ${it}")
                            val failureMessage = "Failed to send config data, status: ${it}"
                            sendProgress(mapOf(
                                "status" to "failed",
                                "statusCode" to "failed",
                                "errorCode" to "CONFIG_FAILED",
                                "errorMessage" to failureMessage,
                        "configDuration" to configDuration
                            ))
                    result.error("CONFIG_FAILED", "Failed to send config data, status: ${it}", null)
                }
                        
                        // Delay before closing the BluFi connection
                        CoroutineScope(Dispatchers.IO).launch {
                            ClosedAfterConfigCoroutine(this@BluetoothConfig)()
                        }
                        // Remove observer to prevent stale events
                        removePostStatusObserver()
                    }
                } ?: run {
                    // Null is the value the earlier setOrPost(null) leaves and the value
                    // observeForever delivers first, so it never answers the call.
                    Log.i("sendToBTDevice", "Status is null, ignoring")
                }
            }

            // Observe post status on the main thread
            // observeForever must be called on the main thread. It delivers the current value at
            // once, and the null check above filters that out.
            activity.runOnUiThread(BluetoothConfigRunnable(this, 0))

            // The send job only calls sendConfigToBluetooth. The call's result is answered by the
            // observer, not by this job, and this side sets no timeout of its own.
            _job?.cancel()
            val job = CoroutineScope(Dispatchers.IO).launch {
                // Send config data to device
                // Use ConfigParams to send opMode and SoftAP config
                BluetoothUtil.instance.sendConfigToBluetooth(configParams, mBlufiClient)
            }
            _job = job
            job.start()
            }
            "stopBTConfig" -> {
                // Stop BT config - synchronous cleanup without coroutine dispatch
                try {
                    // Runs entirely on the calling main thread, which is why the Sync removal
                    // variants can call removeObserver directly.
                    Log.i("BluetoothConfig", "Stopping BT config synchronously")
                    
                    // Cancel running job if any
                    _job?.cancel()
                    // The job was already cancelled at the top of onMethodCall. Its catch blocks
                    // run on the IO dispatcher, so a cancelled all-in-one run may still send its
                    // cancelled event after this method has answered.
                    _job = null
                    
                    // Stop Bluetooth operations synchronously
                    BluetoothUtil.instance.stopScanBluetooth()
                    
                    // Clear status immediately
                    BluetoothUtil.connectStatus.setOrPost(null)
                    // All three status values are cleared, so a later observer or poll does not
                    // act on a status left over from this run.
                    BluetoothUtil.postStatus.setOrPost(null)
                    BluetoothUtil.gattErrorCode.setOrPost(null)
                    
                    // Remove observers synchronously
                    removeConnectStatusObserverSync()
                    removePostStatusObserverSync()
                    
                    // Close BlufiClient synchronously
                    mBlufiClient?.close()
                    // close comes first and the field is cleared after it. Until a new connect, a
                    // following send passes null to sendConfigToBluetooth.
                    mBlufiClient = null
                    // With the scan list cleared, connectBTDevice fails with NO_DEVICE_FOUND until
                    // another scan runs.
                    mBtDeviceList = null
                    
                    Log.i("BluetoothConfig", "BT config stopped successfully")
                    
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("BluetoothConfig", "Error stopping BT config: ${e.message}")
                    // Any exception during cleanup is answered as success(false), never as an
                    // error, and the steps after the failing one are skipped.
                    result.success(false)
                }
            }
            "isOpenBluetooth" -> {
                // Answers with the adapter state without asking the user. A missing adapter counts
                // as off.
                if(isOpenBluetooth()){
                    result.success(true)
                }else{
                    result.success(false)
                }
            }
            "startBTConfigAll" -> {
                // All-in-one method: scan + connect + config
                // Check Bluetooth permission
                if (!hasBluetoothPermissions()) {
                    Log.e("BluetoothConfig", "Bluetooth permission not granted")
                    sendProgress(mapOf(
                        "status" to "failed",
                        "statusCode" to "failed",
                        "errorCode" to "PERMISSION_DENIED",
                        "errorMessage" to "Bluetooth permission not granted",
                    ))
                    result.error("PERMISSION_DENIED", "Bluetooth permission not granted", null)
                    return
                }
                
                // Check Bluetooth is enabled
                if (!isOpenBluetooth()) {
                    Log.e("BluetoothConfig", "Bluetooth is not enabled")
                    sendProgress(mapOf(
                        "status" to "failed",
                        "statusCode" to "failed",
                        "errorCode" to "BLUETOOTH_DISABLED",
                        "errorMessage" to "Bluetooth is not enabled",
                    ))
                    result.error("BLUETOOTH_DISABLED", "Bluetooth is not enabled", null)
                    return
                }
                
                // This one call carries the arguments for all three stages. scanTimeoutSeconds
                // defaults to 8 and is passed to the scan. connectTimeoutSeconds defaults to 10
                // and bounds each connection attempt separately.
                val deviceId = call.argument<String>("deviceId")!!
                val ssid = call.argument<String>("ssid")!!
                val password = call.argument<String>("password")!!
                val scanTimeoutSeconds = call.argument<Int>("scanTimeoutSeconds") ?: 8
                val connectTimeoutSeconds = call.argument<Int>("connectTimeoutSeconds") ?: 10
                
                Log.i("BluetoothConfig", "Starting all-in-one BT config: deviceId=$deviceId, ssid=$ssid")
                
                // totalStartTime is local, and this path computes its totalDuration from it.
                // scanStartTime gets the same value so that the shared scan duration agrees with
                // it.
                val totalStartTime = System.currentTimeMillis()
                scanStartTime = totalStartTime
                
                _job?.cancel()
                // The three stages run one after another in this coroutine and answer result from
                // inside it. Cancelling the job, which any new method call does, lands in the
                // CancellationException catch below and answers false.
                val job = CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Step 1: Scan for device
                        sendProgress(mapOf(
                            "status" to "scanning",
                            "statusCode" to "scanning",
                            "step" to 1,
                            "totalSteps" to 3
                        ))
                        
                        // Unlike scanBTDevice, this scan gets an explicit timeout and a
                        // StepProgressCallback, and its result goes into a local before it is
                        // stored.
                        val scanResult = BluetoothUtil.instance.scanForBluetoothDevices(
                            deviceId,
                            scanTimeoutSeconds,
                            progressCallback = StepProgressCallback(this@BluetoothConfig),
                            callback = object : ScanBluetoothCallback {
                                // Duplicates are handled as in scanBTDevice. After that, the hit
                                // is checked against the wanted id so the scan can stop early.
                                override fun onScanResult(
                                    deviceId: String?,
                                    result: ScanResult?,
                                    bluetoothDeviceList: MutableList<BluetoothDevice?>?
                                ) {
                                    var repeat = false
                                    bluetoothDeviceList?.forEach {
                                        if(it?.run { name == result?.device?.name || address == result?.device?.address } == true) {
                                            repeat = true
                                            return@forEach
                                        }
                                    }
                                    if(!repeat) {
                                        bluetoothDeviceList?.add(result?.device)
                                    }

                                    // Handle null-safety
                                    if (result == null || result.device == null || result.device.name == null) {
                                        // Hits without a device or a name stop here, after the
                                        // duplicate check has already run for them. Below,
                                        // deviceId is the callback's own parameter, which shadows
                                        // the outer argument. When it is null, the empty string
                                        // matches every name, and the first named hit stops the
                                        // scan.
                                        return
                                    }
                                    
                                    // Check if this device is the one we're looking for
                                    // deviceId is in format "123456" for device "BLUFI_123456"
                                    if (result.device.name.contains(deviceId ?: "")) {
                                        // Device found, stop scanning
                                        BluetoothUtil.instance.stopScanBluetooth()
                                    }
                                }

                                // Left empty because the list returned by scanForBluetoothDevices
                                // is checked after the call.
                                override fun onScanComplete(deviceId: String?) {
                                    // Scan timeout - will be handled by the calling code
                                }
                                
                                // Only logs. An error that leaves the list empty ends the run as
                                // scan_timeout.
                                override fun onScanError(error: BluetoothScanError, message: String?) {
                                     // Scan error - the caller checks whether the device list is empty
                                     Log.e("BluetoothConfig", "Scan Error: $error - $message")
                                }
                            }
                        )
                        // Also stored on the instance, so a later connectBTDevice call can pick
                        // from the same list.
                        mBtDeviceList = scanResult
                        
                        // A null or empty list is reported as scan_timeout for step 1 of 3.
                        if (mBtDeviceList.isNullOrEmpty()) {
                            Log.w("BluetoothConfig", "Scan timeout: no device found")
                            sendProgress(mapOf(
                                "status" to "scan_timeout",
                                "statusCode" to "scan_timeout",
                                "errorCode" to "SCAN_TIMEOUT",
                                "errorMessage" to "No device found after scanning",
                            "step" to 1,
                                "totalSteps" to 3
                            ))
                            result.error("SCAN_TIMEOUT", "No device found after scanning", null)
                            return@launch
                        }
                        
                        // The scan end is stamped only after the list is known to be non-empty.
                        scanEndTime = System.currentTimeMillis()
                        val scanDuration = (scanEndTime - scanStartTime) / 1000.0
                        Log.i("BluetoothConfig", "✅ Device found, scan duration: ${scanDuration}s")
                        
                        // The list may hold other devices. The first name that contains deviceId,
                        // case-sensitively, is taken. A list with only other devices ends as
                        // NO_DEVICE_FOUND, not as scan_timeout.
                        val device = mBtDeviceList?.firstOrNull { it?.name?.contains(deviceId) == true }
                        if (device == null) {
                            Log.e("BluetoothConfig", "Device not found in list: $deviceId")
                            sendProgress(mapOf(
                                "status" to "failed",
                                "statusCode" to "failed",
                                "errorCode" to "NO_DEVICE_FOUND",
                                "errorMessage" to "Device not found: $deviceId",
                                "step" to 1,
                                "totalSteps" to 3
                            ))
                            result.error("NO_DEVICE_FOUND", "Device not found: $deviceId", null)
                            return@launch
                        }
                        
                        // Stop scanning before connecting
                        BluetoothUtil.instance.stopScanBluetooth()
                        
                        // device_found is sent only after the wanted entry is confirmed and
                        // scanning has been stopped.
                        sendProgress(mapOf(
                            "status" to "device_found",
                            "statusCode" to "device_found",
                            "deviceId" to "BLUFI_$deviceId",
                            "scanDuration" to scanDuration,
                            "step" to 1,
                            "totalSteps" to 3
                        ))
                        
                        // Step 2: Connect to device with retry
                        connectStartTime = System.currentTimeMillis()
                        // maxRetries counts total attempts, not extra ones. With 2 there is one
                        // first try and at most one retry.
                        val maxRetries = 2
                        var connectionResult: ConnectionResult? = null
                        var attempt = 0
                        while (attempt < maxRetries) {
                            attempt++
                            sendProgress(mapOf(
                                "status" to "connecting",
                                "statusCode" to "connecting",
                                "deviceId" to device.name,
                                "step" to 2,
                                "totalSteps" to 3,
                                "retryCount" to attempt,
                                "maxRetries" to maxRetries
                            ))
                            
                            // Clear stale status and close any previous client before each attempt
                            BluetoothUtil.connectStatus.setOrPost(null)
                            // Clearing connectStatus and gattErrorCode before each attempt stops
                            // waitForConnectionResult from reading the previous attempt's failure.
                            BluetoothUtil.gattErrorCode.setOrPost(null)
                            mBlufiClient?.close()
                            mBlufiClient = null
                            
                            // The first attempt waits 500 ms and the retry waits 1000 ms. The
                            // delay is cancellable, so a new call during it ends the run in the
                            // cancellation catch.
                            val waitMs = if (attempt == 1) 500L else 1000L
                            Log.i("BluetoothConfig", "Waiting ${waitMs}ms before connection attempt $attempt/$maxRetries")
                            delay(waitMs)
                            
                            Log.i("BluetoothConfig", "Starting connection to device: ${device.name} (attempt $attempt/$maxRetries)")
                            // A new client replaces the field on every attempt. The outcome is
                            // read from connectStatus, not from this return value.
                            mBlufiClient = BluetoothUtil.instance.connectToBluetoothOfficialStyle(activity, device)
                            // connectTimeoutSeconds is multiplied as a Long, so 10 becomes 10000
                            // ms, and every attempt gets the full window.
                            connectionResult = waitForConnectionResult(connectTimeoutSeconds * 1000L, device.name)
                            
                            if (connectionResult.success) {
                                Log.i("BluetoothConfig", "✅ Connection successful on attempt $attempt")
                                break
                            }
                            
                            Log.w("BluetoothConfig", "❌ Connection attempt $attempt failed: ${connectionResult.errorMessage}")
                            // Retry only on GATT 133, GATT 22 or connection timeout
                            val retryable = connectionResult.gattStatus == 133 ||
                                connectionResult.gattStatus == 22 ||
                                connectionResult.errorCode == "CONNECTION_TIMEOUT"
                            // Example: a first attempt that fails with gattStatus 133 sends
                            // retrying and loops. A first attempt that fails with gattStatus 8, or
                            // any failure on the second attempt, breaks out with that result.
                            if (retryable && attempt < maxRetries) {
                                sendProgress(mapOf(
                                    "status" to "retrying",
                                    "statusCode" to "retrying",
                                    "deviceId" to device.name,
                                    "step" to 2,
                                    "totalSteps" to 3,
                                    "retryCount" to attempt,
                                    "maxRetries" to maxRetries,
                                    "gattStatus" to (connectionResult.gattStatus ?: 0),
                                    "gattError" to (connectionResult.gattError ?: "UNKNOWN")
                                ))
                                Log.i("BluetoothConfig", "Will retry connection (GATT error ${connectionResult.gattStatus})")
                                continue
                            }
                            Log.e("BluetoothConfig", "Connection failed after $attempt attempts, giving up")
                            break
                        }
                        
                        // connectionResult is null only if the loop never ran, which cannot happen
                        // while maxRetries is positive. The null branch keeps the fallback code
                        // CONNECTION_FAILED.
                        if (connectionResult == null || !connectionResult.success) {
                            Log.e("BluetoothConfig", "❌ Connection failed after all attempts: ${connectionResult?.errorMessage}")
                            
                            // Disconnect if partially connected to prevent resource leak
                            mBlufiClient?.close()
                            mBlufiClient = null
                            
                            // A mutable map lets gattStatus and gattError be added only when they
                            // are present, so Flutter sees those keys only when a GATT code was
                            // reported.
                            val errorEvent = mutableMapOf<String, Any>(
                                "status" to "failed",
                                "statusCode" to "failed",
                                "errorCode" to (connectionResult?.errorCode ?: "CONNECTION_FAILED"),
                                "errorMessage" to (connectionResult?.errorMessage ?: "Connection failed"),
                                "deviceId" to device.name,
                                "step" to 2,
                                "totalSteps" to 3
                            )
                            connectionResult?.gattStatus?.let { errorEvent["gattStatus"] = it }
                            connectionResult?.gattError?.let { errorEvent["gattError"] = it }
                            sendProgress(errorEvent)
                            result.error(connectionResult?.errorCode ?: "CONNECTION_FAILED", connectionResult?.errorMessage ?: "Connection failed", null)
                            return@launch
                        }
                        
                        // connectDuration covers every attempt, including the waits before them. A
                        // 500 ms wait, a 10 s timeout, a 1000 ms wait and a 3 s success add up to
                        // about 14.5 s.
                        connectEndTime = System.currentTimeMillis()
                        val connectDuration = (connectEndTime - connectStartTime) / 1000.0
                        Log.i("BluetoothConfig", "✅ Connection successful, connect duration: ${connectDuration}s (attempts: $attempt)")
                        
                        // connectionAttempts reports how many tries the connect took, either 1 or
                        // 2.
                        sendProgress(mapOf(
                            "status" to "connected",
                            "statusCode" to "connected",
                            "deviceId" to device.name,
                            "connectDuration" to connectDuration,
                            "step" to 2,
                            "totalSteps" to 3,
                            "connectionAttempts" to attempt
                        ))
                        
                        // Step 3: Send config
                        configStartTime = System.currentTimeMillis()
                        
                        // Try to get SSID raw data
                        var ssidBytes: ByteArray? = null
                        // The same best-effort raw SSID lookup as in sendToBTDevice, but quieter:
                        // a missing SSID or null bytes produce no log line.
                        try {
                            val wifiManager = activity.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                            val scanResults = wifiManager?.scanResults
                            val wifiScanResult = scanResults?.firstOrNull { it.SSID == ssid }
                            if (wifiScanResult != null) {
                                ssidBytes = BluetoothUtil.instance.getSSIDRawData(wifiScanResult)
                                if (ssidBytes != null) {
                                    Log.d("BluetoothConfig", "✅ Got SSID raw bytes for: $ssid")
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("BluetoothConfig", "⚠️ Failed to get SSID raw data: ${e.message}")
                        }
                        
                        // This path sends station settings only: opMode 1 and no SoftAP fields.
                        val configParams = BluetoothUtil.ConfigParams(
                            opMode = 1,
                            staSSID = ssid,
                            staSSIDBytes = ssidBytes,
                            staPassword = password
                        )
                        
                        // A validation failure ends the run in step 3. Unlike the split send, it
                        // also closes the client opened in step 2.
                        val validationResult = BluetoothUtil.instance.validateConfigParams(activity, configParams)
                        if (!validationResult.isValid) {
                            Log.e("BluetoothConfig", "Config validation failed: ${validationResult.errorCode}")
                            
                            sendProgress(mapOf(
                                "status" to "failed",
                                "statusCode" to "failed",
                                "errorCode" to (validationResult.errorCode ?: "VALIDATION_FAILED"),
                                "errorMessage" to (validationResult.errorMessage ?: "Validation failed"),
                                "step" to 3,
                                "totalSteps" to 3
                            ))
                            
                            // Disconnect before returning to prevent resource leak
                            mBlufiClient?.close()
                            mBlufiClient = null
                            
                            result.error(validationResult.errorCode ?: "VALIDATION_FAILED", validationResult.errorMessage ?: "Validation failed", null)
                            return@launch
                        }
                        
                        sendProgress(mapOf(
                            "status" to "configuring",
                            "statusCode" to "configuring",
                            "step" to 3,
                            "totalSteps" to 3
                        ))
                        
                        // Clear previous post status
                        BluetoothUtil.postStatus.setOrPost(null)
                        
                        // Wait before sending config
                        delay(1000L)
                        
                        // Send config
                        BluetoothUtil.instance.sendConfigToBluetooth(configParams, mBlufiClient)
                        
                        // Wait for config completion
                        val configResult = waitForConfigResult(30000L)
                        
                        // Example: a 1 s delay before the send plus 12 s of waiting gives a
                        // configDuration of about 13 s. totalDuration counts from totalStartTime,
                        // so it also includes the scan and the connect.
                        configEndTime = System.currentTimeMillis()
                        val configDuration = (configEndTime - configStartTime) / 1000.0
                        val totalDuration = (configEndTime - totalStartTime) / 1000.0
                        
                        // Success means phase 2 saw connectToWiFi true. A send failure, a Wi-Fi
                        // failure and a timeout in either phase all come back as CONFIG_FAILED,
                        // with that phase's message.
                        if (configResult.success) {
                            Log.i("BluetoothConfig", "✅ All-in-one config completed, total duration: ${totalDuration}s")
                            sendProgress(mapOf(
                                "status" to "completed",
                                "statusCode" to "completed",
                                "configDuration" to configDuration,
                                "totalDuration" to totalDuration,
                                "scanDuration" to scanDuration,
                                "connectDuration" to connectDuration,
                                "step" to 3,
                                "totalSteps" to 3
                            ))
                            result.success(true)
                        } else {
                            Log.e("BluetoothConfig", "❌ Config failed: ${configResult.errorMessage}")
                            sendProgress(mapOf(
                                "status" to "failed",
                                "statusCode" to "failed",
                                "errorCode" to "CONFIG_FAILED",
                                "errorMessage" to (configResult.errorMessage ?: "Config failed"),
                                "configDuration" to configDuration,
                                "step" to 3,
                                "totalSteps" to 3
                            ))
                            result.error("CONFIG_FAILED", configResult.errorMessage ?: "Config failed", null)
                        }
                        
                        // Delay before cleanup. The result is already answered, so a call arriving now
                        // must not cancel this wait into a second answer.
                        withContext(NonCancellable) { delay(500) }
                        
                        // Close the Bluetooth connection
                        mBlufiClient?.close()
                        // Both the success branch and the failure branch reach this close, so the
                        // device link is closed after every run that gets this far.
                        mBlufiClient = null
                        
                    } catch (e: CancellationException) {
                        // Handle job cancellation - return success=false
                        Log.i("BluetoothConfig", "All-in-one config cancelled")
                        // A CancellationException thrown from any delay or suspending call in the
                        // three steps ends here. The call is answered with success(false), not
                        // with an error, and the event carries no step number.
                        sendProgress(mapOf(
                            "status" to "cancelled",
                            "statusCode" to "cancelled"
                        ))
                        // Clean up Bluetooth connection on cancellation
                        mBlufiClient?.close()
                        mBlufiClient = null
                        result.success(false)
                    } catch (e: Exception) {
                        Log.e("BluetoothConfig", "All-in-one config exception: ${e.message}", e)
                        // Every other exception is reported as step 3 of 3, whichever step threw
                        // it.
                        sendProgress(mapOf(
                            "status" to "failed",
                            "statusCode" to "failed",
                            "errorCode" to "UNKNOWN_ERROR",
                            "errorMessage" to (e.message ?: "Unknown error"),
                            "step" to 3,
                            "totalSteps" to 3
                        ))
                        // Clean up Bluetooth connection on error
                        mBlufiClient?.close()
                        mBlufiClient = null
                        result.error("UNKNOWN_ERROR", e.message ?: "Unknown error", null)
                    }
                }
                _job = job
                job.start()
            }
            else -> { 
                // An unknown method name gets a generic error whose message includes the method
                // name.
                result.error("error_code", "error_message: 「${call.method}」", null) 
            }
        }
    }
    
    /**
     * On Android 12 (API 31) and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted.
     * On older versions only ACCESS_FINE_LOCATION is checked. The method only checks and never
     * requests a permission.
     */
    private fun hasBluetoothPermissions(): Boolean {
        val neededPermissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            neededPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
            neededPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        
        // Returns false at the first permission that is not granted.
        for (permission in neededPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
    
    /**
     * Gets the manager and adapter on first use only. The as cast throws if the system returns no
     * Bluetooth service.
     */
    private fun isOpenBluetooth(): Boolean {
        // Both fields are null only before the first call. After that the manager is set, so a
        // null adapter is never looked up again.
        if (bluetoothManager == null && bluetoothAdapter == null) {
            bluetoothManager =
                activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = bluetoothManager!!.adapter
        }
        // A null adapter reports false rather than throwing.
        return bluetoothAdapter?.isEnabled ?: false
    }
    
    /**
     * Devices from the latest scan. scanBTDevice and startBTConfigAll write it, connectBTDevice
     * reads it and stopBTConfig clears it.
     */
    private var mBtDeviceList: List<BluetoothDevice>? = null
    /**
     * Target of the onBTProgress events. Until setMethodChannel is called, sendProgress drops
     * every event.
     */
    private var methodChannel: MethodChannel? = null
    
    fun setMethodChannel(channel: MethodChannel) {
        methodChannel = channel
    }

    /**
     * Connect to device and report the result through the connect status observer
     * Fails with CONNECTION_TIMEOUT when no status arrives within the timeout
     * @param timeoutSeconds 超时时间（秒），默认10秒
     */
    private fun connectToDevice(device: BluetoothDevice, timeoutSeconds: Int = 10, result: MethodChannel.Result) {
            // Stamped before the pre-connect wait, so the reported connectDuration includes that
            // wait.
            connectStartTime = System.currentTimeMillis()
                    // Ensures result is answered only once, whichever of three racing paths gets
                    // there first: the main-thread status observer, the timeout job on IO, or the
                    // cancellation catch in the pre-connect wait. compareAndSet lets only the
                    // first path answer and turns the others into no-ops.
                    val hasResponded = AtomicBoolean(false)
                    // Both jobs are assigned later, inside the connect job, so they can still be
                    // null when the observer runs. The safe calls handle that case.
                    var timeoutJob: Job? = null
                    var countdownJob: Job? = null  // 进度通知 Job
                    // The product is computed as an Int before it is widened, so timeoutSeconds
                    // above 2147483 overflows. For example, 10 gives 10000 ms.
                    val timeoutMs = (timeoutSeconds * 1000).toLong()  // 转换为毫秒
                    
            // Remove previous observer if any
                    removeConnectStatusObserver()
            
            // Clear previous status and error code to avoid stale errors
                    BluetoothUtil.connectStatus.setOrPost(null)
            BluetoothUtil.gattErrorCode.setOrPost(null)
            
            // Observe connection status
                    connectStatusObserver = Observer<Int?> {
                // Status 2 is treated as connected, and every other non-null value ends the call
                // as CONNECTION_FAILED. This differs from waitForConnectionResult, which fails
                // only on 0 and keeps polling on other values.
                it?.run {
                    if(hasResponded.compareAndSet(false, true)) {  // Only respond once
                        // Get error code once for consistency
                        val errorCode = BluetoothUtil.gattErrorCode.value
                        
                        // Map error code to human-readable string for logging
                        val errorCodeStr = when (errorCode) {
                            // gattErrorCode is read when the status arrives, not when it was set.
                            // The codes listed here get fixed names, and null or 0 get none. Any
                            // other negative code becomes APP_ERROR_ followed by the number, and
                            // any other positive code becomes GATT_ERROR_ followed by the number:
                            // -7 gives APP_ERROR_-7 and 19 gives GATT_ERROR_19.
                            35 -> "GATT_ERROR"
                            22 -> "GATT_CONN_TIMEOUT"
                            8 -> "GATT_INSUF_AUTHORIZATION"
                            133 -> "GATT_ERROR_133"
                            -2000 -> "APP_SECURITY_NEGOTIATION_FAILED"
                            -4004 -> "APP_GATT_PREPARE_FAILED"
                            null, 0 -> null
                            else -> if (errorCode < 0) "APP_ERROR_$errorCode" else "GATT_ERROR_$errorCode"
                        }
                        
                        Log.i("connectBTDevice", "Connection status: $it, gattStatus=$errorCode")
                        if(it == 2){
                            timeoutJob?.cancel()  // Cancel timeout job
                            countdownJob?.cancel()  // Cancel progress job
                            
                            // connectEndTime is shared with sendToBTDevice, which later reports
                            // the span as connectDuration.
                            connectEndTime = System.currentTimeMillis()
                            val connectDuration = (connectEndTime - connectStartTime) / 1000.0
                            Log.i("BluetoothConfig", "✅ Connection successful, connect duration: ${connectDuration}s")
                            
                            sendProgress(mapOf(
                                "status" to "connected",
                                "statusCode" to "connected",
                                "deviceId" to device.name,
                                "connectDuration" to connectDuration
                            ))
                            result.success(true)
                            
                            // Now remove observer after successful connection
                            removeConnectStatusObserver()
                        }else{
                            timeoutJob?.cancel()  // Cancel timeout job
                            countdownJob?.cancel()  // Cancel progress job
                            
                            // Enhanced error logging with GATT error code for debugging
                            Log.e("BluetoothConfig", "❌ Connection failed, status: $it, gattStatus: $errorCode ($errorCodeStr)")
                            
                            // Clean up BlufiClient to prevent resource leak
                            mBlufiClient?.close()
                            // The client is closed on failure, so a following sendToBTDevice would
                            // pass null to sendConfigToBluetooth.
                            mBlufiClient = null
                            
                            val errorMessage = if (errorCodeStr != null) {
                                "Failed to connect to ${device.name} (GATT error: $errorCodeStr)"
                            } else {
                                "Failed to connect to ${device.name}"
                            }
                            
                            // Send error with detailed GATT error info to Flutter
                            val errorEvent = mutableMapOf<String, Any>(
                                "status" to "failed",
                                "statusCode" to "failed",
                                "errorCode" to "CONNECTION_FAILED",
                                "errorMessage" to errorMessage,
                                "deviceId" to device.name,
                            )
                            
                            // Add GATT error details if available
                            if (errorCode != null && errorCode != 0) {
                                // gattStatus is added only for a non-zero code. This matches
                                // errorCodeStr, which is null for 0.
                                errorEvent["gattStatus"] = errorCode
                            }
                            if (errorCodeStr != null) {
                                errorEvent["gattError"] = errorCodeStr
                            }
                            
                            sendProgress(errorEvent)
                            result.error("CONNECTION_FAILED", errorMessage, null)
                            
                            // Now remove observer after error
                            removeConnectStatusObserver()
                        }
                    }
                } ?: run {
                    // Status is null
                    Log.d("connectBTDevice", "Connection status is null, ignoring")
                }
            }
            
            // Start observing connection status on the main thread
            // observeForever must be registered on the main thread. It is in place before the
            // connection attempt below can post a status.
            activity.runOnUiThread(BluetoothConfigRunnable(this, 1))
            
            // Attempt connection with progress feedback
            Log.i("BluetoothConfig", "Waiting 2300ms before connection...")
            // waitTime / 500 gives 4 steps, so the loop below actually waits 4 × 500 = 2000 ms,
            // not 2300 ms. For i = 4, 3, 2 and 1, remainingSeconds is 2, 1, 1 and 0, and the step
            // with 0 sends no event.
            val waitTime = 2300L
            // Cancels whatever _job holds before it is replaced. For connectBTDevice, that job was
            // already cancelled at the top of onMethodCall.
            _job?.cancel()
            // Started at once, so a call that cancels it before the timeout is armed always finds
            // the countdown's catch below.
            val job = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
                val steps = (waitTime / 500).toInt()
                
                // Wait with progress notifications (every 500ms)
                try {
                for (i in steps downTo 1) {
                    val remainingSeconds = (i * 500) / 1000
                    if (remainingSeconds > 0) {
                        sendProgress(mapOf(
                            "status" to "connecting",
                            "statusCode" to "connecting",
                            "deviceId" to device.name,
                            "remainingSeconds" to remainingSeconds
                        ))
                    }
                    delay(500)
                }
                } catch (e: CancellationException) {
                    // A call during this wait cancels the job before the timeout is armed, so the
                    // connect is answered here, as a cancelled all-in-one is.
                    if (hasResponded.compareAndSet(false, true)) {
                        // The observer is detached here because no other path will answer after
                        // this one. The timeout job is not armed yet, so nothing else needs
                        // cancelling.
                        removeConnectStatusObserver()
                        sendProgress(mapOf("status" to "cancelled", "statusCode" to "cancelled"))
                        result.success(false)
                    }
                    // Rethrowing keeps the job cancelled, so the countdown, the timeout and the
                    // connect attempt below never start.
                    throw e
                }
                
                // Start progress notification job for remaining time after connection attempt
                val connectionStartTime = System.currentTimeMillis()
                // Runs in its own CoroutineScope and is not a child of the connect job, so
                // cancelling _job does not cancel it. It stops only through its loop condition or
                // an explicit countdownJob cancel.
                countdownJob = CoroutineScope(Dispatchers.IO).launch {
                    // Wait a bit before starting progress, then send every 2 seconds
                    delay(2000)
                    
                    // Checked every 2 s. The loop ends once any path has answered, or once
                    // whatever job _job now holds is no longer active.
                    while (!hasResponded.get() && _job?.isActive == true) {
                        val elapsed = System.currentTimeMillis() - connectionStartTime
                        // Example: timeoutMs 10000 with 4200 ms elapsed gives 5 seconds remaining.
                        val remaining = ((timeoutMs - elapsed) / 1000).toInt()
                        
                        if (remaining > 0) {
                            sendProgress(mapOf(
                                "status" to "connecting",
                                "statusCode" to "connecting",
                                "deviceId" to device.name,
                                "remainingSeconds" to remaining
                            ))
                        }
                        
                        delay(2000)  // 每 2 秒更新一次
                    }
                }
                
                // Set timeout after progress job starts
                timeoutJob = CoroutineScope(Dispatchers.IO).launch {
                    // Also runs in an independent scope, so only the observer's explicit cancel
                    // stops it. When it fires and wins the compareAndSet, it answers
                    // CONNECTION_TIMEOUT but does not detach the observer or close the client.
                    delay(timeoutMs)
                    if (hasResponded.compareAndSet(false, true)) {
                        countdownJob?.cancel()  // Cancel progress job
                        connectEndTime = System.currentTimeMillis()
                        val duration = (connectEndTime - connectStartTime) / 1000.0
                        Log.w("BluetoothConfig", "⏱️ Connection timeout after ${duration}s", null)
                        sendProgress(mapOf(
                            "status" to "timeout",
                            "statusCode" to "timeout",
                            "errorCode" to "CONNECTION_TIMEOUT",
                            "errorMessage" to "Connection timeout after ${timeoutMs / 1000} seconds",
                            "connectDuration" to duration
                        ))
                        result.error("CONNECTION_TIMEOUT", "Connection timeout after ${timeoutMs / 1000} seconds", null)
                    }
                }
                
                // Attempt connection
                mBlufiClient = BluetoothUtil.instance.connectToBluetoothOfficialStyle(activity, device)
            }
            // The connect call runs last in the job, after the observer is registered and both
            // timers exist. _job is assigned only when launch returns, after the first delay
            // suspends, because an UNDISPATCHED body runs on the calling thread until then.
            _job = job
            // start() returns false and has no effect, because CoroutineStart.UNDISPATCHED already
            // started the job.
            job.start()
        }
    
    /**
     * Clears the field at once but defers the removal to the UI thread through
     * BluetoothOwnerRunnable. When called on the main thread, runOnUiThread runs it immediately.
     * Does nothing if no observer is stored.
     */
    internal fun removeConnectStatusObserver() {
        // Remove observer on main thread per LiveData API contract
        connectStatusObserver?.let { observer ->
            activity.runOnUiThread(BluetoothOwnerRunnable(observer, 0))
            connectStatusObserver = null
        }
    }
    
    /**
     * Synchronously remove connect status observer
     * No coroutine dispatch, immediate cleanup
     */
    private fun removeConnectStatusObserverSync() {
        // Must run on the main thread, as LiveData.removeObserver requires, and stopBTConfig calls
        // it there. If the removal throws, the field keeps the observer.
        connectStatusObserver?.let { observer ->
            try {
                BluetoothUtil.connectStatus.removeObserver(observer)
                connectStatusObserver = null
                Log.d("BluetoothConfig", "ConnectStatusObserver removed synchronously")
            } catch (e: Exception) {
                Log.e("BluetoothConfig", "Error removing ConnectStatusObserver: ${e.message}")
            }
        }
    }
    
    /**
     * Also called from inside the post-status observer itself while it is being notified. Clears
     * the field at once and defers the removal through BluetoothOwnerRunnable.
     */
    internal fun removePostStatusObserver() {
        // Remove observer on main thread per LiveData API contract
        postStatusObserver?.let { observer ->
            activity.runOnUiThread(BluetoothOwnerRunnable(observer, 1))
            postStatusObserver = null
        }
    }
    
    /**
     * Synchronously remove post status observer
     * No coroutine dispatch, immediate cleanup
     */
    private fun removePostStatusObserverSync() {
        // Same contract as removeConnectStatusObserverSync, for postStatus: main thread only, and
        // the field is kept if removal throws.
        postStatusObserver?.let { observer ->
            try {
                BluetoothUtil.postStatus.removeObserver(observer)
                postStatusObserver = null
                Log.d("BluetoothConfig", "PostStatusObserver removed synchronously")
            } catch (e: Exception) {
                Log.e("BluetoothConfig", "Error removing PostStatusObserver: ${e.message}")
            }
        }
    }
    
    /**
     * Send progress event to Flutter
     */
    internal fun sendProgress(data: Map<String, Any>) {
        // Flutter requires channel calls on the platform main thread, so invokeMethod is wrapped
        // in runOnUiThread. Events sent from IO coroutines therefore reach Flutter asynchronously.
        // Without a channel, the event is dropped.
        methodChannel?.let { channel ->
            activity.runOnUiThread { channel.invokeMethod("onBTProgress", data) }
        }
    }
    
    // MARK: - All-in-One BT Config Helpers
    
    /**
     * Data class to hold connection result
     */
    data class ConnectionResult(
        val success: Boolean,
        val errorCode: String? = null,
        val errorMessage: String? = null,
        val gattStatus: Int? = null,
        val gattError: String? = null
    )
    
    /**
     * Data class to hold config result with phase tracking
     */
    data class ConfigResult(
        val success: Boolean,
        val errorMessage: String? = null,
        val phase: Int? = null  // 1=send phase, 2=WiFi connect phase
    )
    
    /**
     * Wait for connection result by polling connectStatus every 500ms
     */
    private suspend fun waitForConnectionResult(timeoutMs: Long, deviceName: String): ConnectionResult {
        /**
         * Polls every 500 ms until timeoutMs passes. Status 2 returns success and 0 returns a
         * failure with the GATT details; any other value, including null, keeps polling. Progress
         * is sent on every poll, so the same value can repeat: with 10000 ms, polls at about 0,
         * 500, 1000 and 1500 ms report 10, 9, 9 and 8.
         */
        val startTime = System.currentTimeMillis()
        
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            // Check connection status
            val status = BluetoothUtil.connectStatus.value
            if (status != null && status == 2) {
                return ConnectionResult(true)
            } else if (status != null && status == 0) {
                // Connection failed - get error code
                val errorCode = BluetoothUtil.gattErrorCode.value
                
                // Map error code to human-readable string
                val errorCodeStr = when (errorCode) {
                    // The same code-to-name mapping as in connectToDevice's observer. Keep both
                    // copies in step when adding codes.
                    35 -> "GATT_ERROR"
                    22 -> "GATT_CONN_TIMEOUT"
                    8 -> "GATT_INSUF_AUTHORIZATION"
                    133 -> "GATT_ERROR_133"
                    -2000 -> "APP_SECURITY_NEGOTIATION_FAILED"
                    -4004 -> "APP_GATT_PREPARE_FAILED"
                    null, 0 -> null
                    else -> if (errorCode < 0) "APP_ERROR_$errorCode" else "GATT_ERROR_$errorCode"
                }
                
                val errorMsg = if (errorCodeStr != null) {
                    "Failed to connect to $deviceName (GATT error: $errorCodeStr)"
                } else {
                    "Failed to connect to $deviceName"
                }
                
                // gattStatus carries the raw code, which the retry test in step 2 compares with
                // 133 and 22.
                return ConnectionResult(
                    success = false,
                    errorCode = "CONNECTION_FAILED",
                    errorMessage = errorMsg,
                    gattStatus = errorCode,
                    gattError = errorCodeStr
                )
            }
            
            // Send progress on every poll
            val elapsed = System.currentTimeMillis() - startTime
            val remaining = ((timeoutMs - elapsed) / 1000).toInt()
            if (remaining > 0) {
                sendProgress(mapOf(
                    "status" to "connecting",
                    "statusCode" to "connecting",
                    "deviceId" to deviceName,
                    "remainingSeconds" to remaining,
                    "step" to 2,
                    "totalSteps" to 3
                ))
            }
            
            // Once the window passes, the loop exits and the method returns CONNECTION_TIMEOUT,
            // which startBTConfigAll treats as retryable.
            delay(500)  // Poll every 500ms
        }
        
        // Timeout
        return ConnectionResult(
            success = false,
            errorCode = "CONNECTION_TIMEOUT",
            errorMessage = "Connection timeout after ${timeoutMs / 1000} seconds"
        )
    }
    
    /**
     * Wait for config result with phase tracking
     * 
     * Two phases:
     * 1. postStatus: Config params send completed (15 seconds)
     * 2. connectToWiFi: Device connects to WiFi (20 seconds)
     *
     * The phase timeouts are fixed; timeoutMs is not used.
     */
    private suspend fun waitForConfigResult(timeoutMs: Long): ConfigResult {
        // Phase 1 polls postStatus until it is non-null or 15 s pass. Phase 2 then polls
        // connectToWiFi for up to 20 s, so the whole wait lasts at most about 35 s.
        val phase1Start = System.currentTimeMillis()
        val phase1Timeout = 15000L  // 15 seconds for config params send
        var lastRemaining = -1  // Last reported remaining seconds, to avoid duplicate events
        
        // Clear previous connectToWiFi status to avoid stale events
        BluetoothUtil.connectToWiFi.setOrPost(null)
        
        // connectToWiFi was cleared just above, after the caller had already called
        // sendConfigToBluetooth, so a Wi-Fi report posted before that clear is discarded.
        Log.i("BluetoothConfig", "Phase 1: Waiting for config params to be sent...")
        sendProgress(mapOf(
            "status" to "sending_config",
            "statusCode" to "sending_config",
            "step" to 3,
            "totalSteps" to 3
        ))
        
        // Phase 1: Wait for postStatus (config params send completed)
        while (System.currentTimeMillis() - phase1Start < phase1Timeout) {
            
            // Check post status
            val status = BluetoothUtil.postStatus.value
            // Null means nothing has been reported yet. Any non-null value ends phase 1: 0 as
            // success, and any other value as a phase 1 failure.
            if (status == null) {
                // Send progress when the remaining seconds change
                val elapsed = System.currentTimeMillis() - phase1Start
                // Example: 600 ms elapsed gives (15000 - 600) / 1000 = 14. The lastRemaining check
                // sends each whole second only once, and 0 is never sent.
                val remaining = ((phase1Timeout - elapsed) / 1000).toInt()
                if (remaining > 0 && remaining != lastRemaining) {
                    sendProgress(mapOf(
                        "status" to "sending_config",
                        "statusCode" to "sending_config",
                        "remainingSeconds" to remaining,
                        "step" to 3,
                        "totalSteps" to 3
                    ))
                    lastRemaining = remaining
                }
                delay(500)
                continue
            }
            
            if (status != 0) {
                Log.e("BluetoothConfig", "❌ Phase 1 failed: Config params send failed, status=$status")
                return ConfigResult(success = false, errorMessage = "Failed to send config params, status: $status", phase = 1)
            }
            
            // Phase 1 complete: Config params sent successfully
            Log.i("BluetoothConfig", "✅ Phase 1 complete: Config params sent successfully")
            // break leaves the while loop. The timeout check below is then skipped because
            // postStatus is non-null.
            break
        }
        
        // Check if Phase 1 timed out
        if (BluetoothUtil.postStatus.value == null) {
            // postStatus still being null after the loop means the 15 s window ran out.
            Log.e("BluetoothConfig", "❌ Phase 1 timeout: Config params send timeout")
            return ConfigResult(success = false, errorMessage = "Config params send timeout after ${phase1Timeout / 1000} seconds", phase = 1)
        }
        
        // Phase 2: Wait for connectToWiFi (device connects to WiFi)
        Log.i("BluetoothConfig", "Phase 1 actual duration: ${System.currentTimeMillis() - phase1Start}ms, Phase 2 timeout: 20000ms")
        Log.i("BluetoothConfig", "Phase 2: Waiting for device to connect to WiFi...")
        sendProgress(mapOf(
            "status" to "waiting_wifi_connect",
            "statusCode" to "waiting_wifi_connect",
            "step" to 3,
            "totalSteps" to 3
        ))
        
        // Phase 2 gets its own 20 s window, starting now rather than from the start of phase 1. A
        // Wi-Fi report that arrived during phase 1 still counts.
        val phase2Start = System.currentTimeMillis()
        val phase2Timeout = 20000L
        // Reset so that the first remaining value of phase 2 is always sent.
        lastRemaining = -1
        
        while (System.currentTimeMillis() - phase2Start < phase2Timeout) {
            // Check WiFi connection status
            val wifiConnected = BluetoothUtil.connectToWiFi.value
            if (wifiConnected != null) {
                // connectToWiFi holds a nullable Boolean: true means success and false means the
                // device failed to join the Wi-Fi network.
                if (wifiConnected) {
                    // Phase 2 complete: Device connected to WiFi successfully
                    Log.i("BluetoothConfig", "✅ Phase 2 complete: Device connected to WiFi successfully")
                    return ConfigResult(success = true, phase = 2)
                } else {
                    // Phase 2 failed: Device failed to connect to WiFi
                    Log.e("BluetoothConfig", "❌ Phase 2 failed: Device failed to connect to WiFi")
                    return ConfigResult(
                        success = false, 
                        errorMessage = "Device failed to connect to WiFi (wrong password or signal issue)",
                        phase = 2
                    )
                }
            }
            
            // Send progress when the remaining seconds change
            val elapsed = System.currentTimeMillis() - phase2Start
            // Example: 4500 ms into phase 2 gives (20000 - 4500) / 1000 = 15.
            val remaining = ((phase2Timeout - elapsed) / 1000).toInt()
            if (remaining > 0 && remaining != lastRemaining) {
                sendProgress(mapOf(
                    "status" to "waiting_wifi_connect",
                    "statusCode" to "waiting_wifi_connect",
                    "remainingSeconds" to remaining,
                    "step" to 3,
                    "totalSteps" to 3
                ))
                lastRemaining = remaining
            }
            
            delay(500)  // Poll every 500ms
        }
        
        // Phase 2 timeout: WiFi connection status unknown
        Log.w("BluetoothConfig", "⚠️ Phase 2 timeout: WiFi connection status unknown, but config was sent")
        // A phase 2 timeout returns a failure even though the config was sent, and the caller
        // turns it into CONFIG_FAILED.
        return ConfigResult(
            success = false,
            errorMessage = "WiFi connection status timeout after ${phase2Timeout / 1000} seconds (config was sent)",
            phase = 2
        )
    }

    /**
     * Static helpers that must run on the main thread. JvmStatic exposes them to Java callers as
     * plain static methods.
     */
    companion object {
        /** Registers the post-status observer; must run on the main thread. */
        @JvmStatic
        fun runPrimaryConfigTask(config: BluetoothConfig) {
            // Reads postStatusObserver when it runs, not when it was scheduled. It registers
            // whatever observer the field holds at that moment and does nothing if the field is
            // null.
            config.postStatusObserver?.let { BluetoothUtil.postStatus.observeForever(it) }
        }

        /** Registers the connect-status observer; must run on the main thread. */
        @JvmStatic
        fun runSecondaryConfigTask(config: BluetoothConfig) {
            // Reads connectStatusObserver when it runs. connectToDevice schedules it before
            // starting the connect job, so the observer is in place before any status from that
            // attempt.
            config.connectStatusObserver?.let { BluetoothUtil.connectStatus.observeForever(it) }
        }

        /**
         * Removes the given observer from connectStatus. Like the other helpers here, it must run
         * on the main thread.
         */
        @JvmStatic
        fun runPrimaryOwnerTask(observer: Observer<Int?>) {
            BluetoothUtil.connectStatus.removeObserver(observer)
        }

        /**
         * The postStatus counterpart of runPrimaryOwnerTask, with the same main-thread
         * requirement.
         */
        @JvmStatic
        fun runSecondaryOwnerTask(observer: Observer<Int?>) {
            BluetoothUtil.postStatus.removeObserver(observer)
        }
    }
}
