/*
 * Lets a Flutter app check WiFi state, read the current WiFi frequency and run ESPTouch
 * SmartConfig provisioning on Android. Calls arrive through onMethodCall; results go back both as
 * the method-call reply and as progress maps pushed through an event channel. A start request
 * turns SSID, BSSID and password into bytes, sets isConfiguring and launches an IO coroutine that
 * runs startSmartConfig, which builds the task, registers a per-device listener and waits in
 * awaitResults. Stop replies at once, then in the background cancels the coroutine and flags and
 * interrupts the task core under taskLock. Progress reaches Dart only after setupEventChannel has
 * run and Dart is listening; events sent without a sink are dropped.
 */
package com.galdalia.config

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

import textutil.StringBytes
import touchapi.DeviceResult
import touchapi.ResultListener
import touchapi.TaskResult
import touchtask.EsptouchTaskImpl

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance serves every call, so its fields are shared between the platform thread and the IO
 * coroutines launched for start and stop.
 */
class SmartConfig(private val activity: Activity) : MethodChannel.MethodCallHandler {
    
    private val tag = "SmartConfig"
    
    // 事件通道相关
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Guards eventSink between the stream handler's onListen and onCancel and the main-thread
     * delivery in sendProgress.
     */
    private val eventSinkLock = Any() // 确保线程安全
    
    // 添加volatile标志确保可见性
    @Volatile private var isConfiguring = false
    
    // WiFi管理
    private var _wifiManager: WifiManager? = null
    
    // 任务管理
    private var _job: Job? = null
    /**
     * Written when the start job begins and read in startSmartConfig to report elapsed whole
     * seconds.
     */
    private var startTime = 0L
    /**
     * Holds the running task so the stop handler can reach its core; it is set and cleared only
     * while holding taskLock.
     */
    private var esptouchTask: touchapi.ConfigTask? = null
    private val taskLock = Any() // 任务访问锁
    
    // 获取WiFi工作频率
    private fun handleGetWifiFrequency(result: MethodChannel.Result) {
        // Replies only with success: the frequency in MHz when connection info exists, and -1 when
        // the info is null or any exception, including a permission error, is thrown, so Dart only
        // needs to check for -1.
        try {
            // The WifiManager is created lazily and cached; isOpenWiFi fills the same cache, so
            // whichever runs first creates it.
            if (_wifiManager == null) {
                _wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            }
            
            val wifiInfo = _wifiManager?.connectionInfo
            if (wifiInfo != null) {
                // 获取WiFi信号频率，单位为MHz
                val frequency = wifiInfo.frequency
                
                Log.i(tag, "Current WiFi frequency: ${frequency}MHz")
                result.success(frequency)
            } else {
                Log.w(tag, "Unable to get WiFi connection info")
                result.success(-1)
            }
        } catch (e: SecurityException) {
            Log.e(tag, "Permission denied when getting WiFi frequency: ${e.message}")
            result.success(-1)
        } catch (e: Exception) {
            Log.e(tag, "Error getting WiFi frequency: ${e.message}", e)
            // 失败时返回-1
            result.success(-1)
        }
    }
    
    // 开始配置网络SmartConfig
    private fun handleStartSmartConfig(call: MethodCall, result: MethodChannel.Result) {
        // return if wifi not open
        if (!isOpenWiFi()) {
            Log.e(tag, "WiFi is not enabled")
            result.error("WIFI_DISABLED", "WiFi is not enabled", null)
            return
        }
        // Checked after the WiFi check, so with WiFi off the reply is WIFI_DISABLED even while a
        // run is active.
        if (isConfiguring) {
            Log.w(tag, "SmartConfig already in progress")
            result.error("ALREADY_IN_PROGRESS", "SmartConfig already in progress", null)
            return
        }
        
        // A missing key gives null, so a request without ssid, bssid or password is answered with
        // INVALID_PARAMETERS and nothing is launched.
        val ssid = call.argument<String>("ssid")
        val bssid = call.argument<String>("bssid")
        val password = call.argument<String>("password")
        // Defaults to 1 when absent. The same count is passed to awaitResults and echoed in every
        // progress event.
        val expectDeviceCount = call.argument<Int>("expectDeviceCount") ?: 1
        
        // return if not enough configuration for networking
        if (ssid == null || bssid == null || password == null) {
            Log.e(tag, "Missing required parameters")
            result.error("INVALID_PARAMETERS", "Missing required parameters", null)
            return
        }
        
        try {
            // 转换参数
            val ssidBytes = StringBytes.toBytes(ssid)
            // Example: "aa:bb:cc:00:11:22" splits into six parts, each read as hex, so "aa"
            // becomes 170 and then the byte -86. A non-hex part throws NumberFormatException,
            // which the outer catch reports as INVALID_PARAMETERS; the number of parts is not
            // checked here.
            val bssidBytes = bssid.split(":").map { it.toInt(16).toByte() }.toByteArray()
            val passwordBytes = StringBytes.toBytes(password)
            
            // Set before the job is launched, so a second start right after this one is rejected.
            isConfiguring = true
            // 取消之前的任务
            _job?.cancel()
            
            // 创建新任务
            _job = CoroutineScope(Dispatchers.IO).launch {
                // The reply to the start call is sent only from inside this job, after
                // startSmartConfig returns or throws, so the Dart future stays pending for the
                // whole run.
                try {
                    startTime = System.currentTimeMillis()
                    
                    Log.i(tag, "Starting SmartConfig: ssid=$ssid, bssid=$bssidBytes, password=${passwordBytes}  expectDeviceCount=$expectDeviceCount")
                    
                    // 发送开始进度事件
                    sendProgress(mapOf("status" to "started"))
                    
                    // 执行SmartConfig
                    startSmartConfig(ssidBytes, bssidBytes, passwordBytes, expectCount = expectDeviceCount)
                    
                    // By this point startSmartConfig has already queued the completed event
                    // carrying the device list; this reply is just true.
                    withContext(Dispatchers.Main) {
                        result.success(true)
                    }
                } catch (e: SmartConfigException.TimeoutException) {
                    // Each SmartConfigException branch sends a failed or cancelled event carrying
                    // the exception's errorCode and replies with that code as both error code and
                    // message.
                    Log.e(tag, "Timeout: ${e.message}")
                    sendProgress(mapOf(
                        "status" to "failed",
                        "success" to false,
                        "errorCode" to e.errorCode,
                    ))
                    withContext(Dispatchers.Main) {
                        result.error(e.errorCode, e.errorCode, null)
                    }
                } catch (e: SmartConfigException.CancelledException) {
                    Log.w(tag, "Cancelled: ${e.message}")
                    sendProgress(mapOf(
                        "status" to "cancelled",
                        "success" to false,
                        "errorCode" to e.errorCode,
                    ))
                    // stopSmartConfig cancels this job first, so the answer must not be cancelled.
                    withContext(NonCancellable + Dispatchers.Main) {
                        result.error(e.errorCode, e.errorCode, null)
                    }
                } catch (e: SmartConfigException.ConfigFailedException) {
                    Log.e(tag, "Config failed: ${e.message}")
                    sendProgress(mapOf(
                        "status" to "failed",
                        "success" to false,
                        "errorCode" to e.errorCode,
                    ))
                    withContext(Dispatchers.Main) {
                        result.error(e.errorCode, e.errorCode, null)
                    }
                } catch (e: SmartConfigException.InvalidParametersException) {
                    Log.e(tag, "Invalid parameters: ${e.message}")
                    sendProgress(mapOf(
                        "status" to "failed",
                        "success" to false,
                        "errorCode" to e.errorCode,
                    ))
                    withContext(Dispatchers.Main) {
                        result.error(e.errorCode, e.errorCode, null)
                    }
                } catch (e: SecurityException) {
                    // Unlike the branches above, the three remaining branches use fixed code
                    // strings instead of an exception's errorCode.
                    Log.e(tag, "Permission denied: ${e.message}")
                    sendProgress(mapOf(
                        "status" to "failed",
                        "success" to false,
                        "errorCode" to "PERMISSION_DENIED",
                    ))
                    withContext(Dispatchers.Main) {
                        result.error("PERMISSION_DENIED", "PERMISSION_DENIED", null)
                    }
                } catch (e: IOException) {
                    Log.e(tag, "Network error: ${e.message}")
                    sendProgress(mapOf(
                        "status" to "failed",
                        "success" to false,
                        "errorCode" to "NETWORK_ERROR",
                    ))
                    withContext(Dispatchers.Main) {
                        result.error("NETWORK_ERROR", "NETWORK_ERROR", null)
                    }
                } catch (e: Exception) {
                    // Kotlin takes the first catch whose type matches, so this catch-all has to
                    // stay after the specific ones or it would capture them.
                    Log.e(tag, "Unknown error: ${e.message}", e)
                    sendProgress(mapOf(
                        "status" to "failed",
                        "success" to false,
                        "errorCode" to "UNKNOWN_ERROR",
                    ))
                    withContext(Dispatchers.Main) {
                        result.error("UNKNOWN_ERROR", "UNKNOWN_ERROR", null)
                    }
                } finally {
                    // Runs on every outcome, including coroutine cancellation, so a later start is
                    // not rejected as ALREADY_IN_PROGRESS.
                    isConfiguring = false
                }
                
            }
            _job?.start()
            
        } catch (e: Exception) {
            // Covers only failures before launch, such as bad BSSID parts; errors thrown inside
            // the job are answered by the job's own catches.
            Log.e(tag, "Failed to parse parameters: ${e.message}", e)
            result.error("INVALID_PARAMETERS", "Failed to parse parameters: ${e.message}", null)
        }
    }
    
    // stop SmartConfig network
    private fun handleStopSmartConfig(result: MethodChannel.Result) {
        // The reply is true whether or not a run was active, so it only confirms the request was
        // received.
        Log.i(tag, "Stopping SmartConfig")
        // 立即返回成功，不等待实际停止完成
        result.success(true)
        
        // 在后台静默执行停止操作
        CoroutineScope(Dispatchers.IO).launch {
            // This work runs off the platform thread; the job is cancelled first, then the task
            // core is stopped below.
            try {
                // 取消协程
                _job?.cancel()
                _job = null
                
                // 取消ESPTouch任务（线程安全）
                synchronized(taskLock) {
                    // The task is reached through its implementation type to set the core's
                    // cancelled flag and interrupt it; a task of another type would throw
                    // ClassCastException, which the outer catch only logs.
                    esptouchTask?.let { task ->
                        // 先取消Core，再清空引用
                        val core = (task as EsptouchTaskImpl).core
                        core.cancelled.set(true)
                        core.interrupt()
                    }
                    // Cleared under the same lock startSmartConfig uses to publish the task, so
                    // stop sees either no task or one whose listener and options are already set.
                    esptouchTask = null
                }
                
                // 这些操作都是线程安全的
                isConfiguring = false
                
                // 发送取消进度（使用线程安全的sendProgress）
                sendProgress(mapOf("status" to "cancelled"))
                
                Log.i(tag, "SmartConfig stopped successfully")
            } catch (e: Exception) {
                // The reply was sent before this work began, so a failure here can only be logged.
                Log.e(tag, "Error stopping SmartConfig: ${e.message}", e)
            }
        }
    }
    
    // 检查WiFi是否开启
    private fun isOpenWiFi(): Boolean {
        // Returns false if the manager is null; the openWiFi branch also uses this to decide
        // whether to open settings.
        if (_wifiManager == null) {
            _wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
        return _wifiManager?.isWifiEnabled ?: false
    }
    
    // 发送进度事件
    private fun sendProgress(progress: Map<String, Any?>) {
        // Events are posted to the main dispatcher because Flutter event sinks are called on the
        // platform thread. Delivery is asynchronous, and if the sink is null when the coroutine
        // runs, the event is dropped.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                synchronized(eventSinkLock) {
                    eventSink?.success(progress)
                }
            } catch (e: Exception) {
                Log.e(tag, "Failed to send progress: ${e.message}", e)
            }
        }
    }
    
    // 使用ESPTouch SDK进行配网
    private suspend fun startSmartConfig(
        ssidBytes: ByteArray,
        bssidBytes: ByteArray,
        passwordBytes: ByteArray,
        expectCount: Int
    ) {
        // 创建ESPTouch任务
        val foundDevices = mutableListOf<Map<String, Any>>()
        
        // Creating the task and storing it in esptouchTask happen under taskLock, so stop cannot
        // see a task before its listener is set.
        val task = synchronized(taskLock) {
            EsptouchTaskImpl(ssidBytes, bssidBytes, passwordBytes, activity).also { esptouchTask = it }.apply {
                // 设置发包方式
                options.broadcast = false
                // 设置每找到一个设备的回调
                core.listener = ResultListener { result ->
                    notifyDeviceFound(foundDevices, this@SmartConfig, expectCount, result)
                }
            }
        }

        // 发送广播中进度
        sendProgress(mapOf("status" to "broadcasting"))

        // 执行配网，等待结果
        val esptouchResults = task.awaitResults(expectCount)
        
        // 检查结果
        if (esptouchResults == null || esptouchResults.isEmpty()) {
            // Integer division truncates: 4500 ms gives 4 seconds.
            val duration = (System.currentTimeMillis() - startTime)/1000
            Log.e(tag, "Timeout: No device found after ${duration}s")
            // A null or empty result list becomes TimeoutException, which the start job reports
            // with a failed event and an error reply.
            throw SmartConfigException.TimeoutException("配网超时，未找到设备")
            
        }
        
        // 检查是否是取消
        if (esptouchResults.isNotEmpty()) {
            // Only the first result's cancelled flag is checked, and it is checked before the success
            // filter, so a set flag reports CANCELLED even if later entries succeeded.
            esptouchResults[0]?.let { firstResult ->
                val resultImpl = firstResult as DeviceResult
                if (resultImpl.cancelled.get()) {
                    Log.w(tag, "SmartConfig cancelled by user")
                    throw SmartConfigException.CancelledException("配网已取消")
                }
            }
        }
        
        // 检查是否有成功的配网
        val successResults = esptouchResults.filterNotNull()
            .filter { (it as DeviceResult).isSuc }
        // Example: three results where only one has isSuc true yield one device; if all three are
        // false the run fails with ConfigFailedException.
        if (successResults.isEmpty()) {
            Log.e(tag, "Config failed: All devices failed to configure")
            throw SmartConfigException.ConfigFailedException("配网失败，请重试")
        }
        
        // 成功，发送设备列表
        val devices = successResults.mapNotNull { result ->
            result?.let {
                // Missing BSSID or address are replaced by empty strings, so every device map
                // holds only non-null values.
                val resultImpl = it as DeviceResult
                mapOf(
                    "bssid" to (resultImpl.bssid ?: ""),
                    "ipAddress" to (resultImpl.inetAddress?.hostAddress ?: ""),
                    "timestamp" to System.currentTimeMillis()
                )
            }
        }
        
        // The completed event's totalSuccess counts successful entries returned by awaitResults,
        // independent of how many device_found events were sent during the run.
        val duration = (System.currentTimeMillis() - startTime)/1000
        Log.i(tag, "SmartConfig completed: ${devices.size} device(s), duration: ${duration}s")
        
        // 发送成功消息
        sendProgress(mapOf(
            "status" to "completed",
            "success" to true,
            "devices" to devices,
            "totalSuccess" to devices.size,
            "expectCount" to expectCount,
            "duration" to duration
        ))
    }
    
    // 设备发现回调
    companion object {
        /**
         * Receives the SmartConfig instance explicitly so the listener can reach its tag and
         * sendProgress. foundDevices is the list created for the current run, so the counts
         * restart with each start.
         */
        private fun notifyDeviceFound(
            foundDevices: MutableList<Map<String, Any>>,
            smartConfig: SmartConfig,
            expectCount: Int,
            result: TaskResult?
        ) {
            // Null results and results whose isSuc flag is false produce no event.
            result?.let {
                val resultImpl = it as DeviceResult
                // Example: with expectCount 2, the second successful callback sends totalFound 2
                // and expectCount 2.
                if (resultImpl.isSuc) {
                    val deviceInfo = mapOf(
                        "bssid" to (resultImpl.bssid ?: ""),
                        "ipAddress" to (resultImpl.inetAddress?.hostAddress ?: ""),
                        "timestamp" to System.currentTimeMillis()
                    )
                    
                    foundDevices.add(deviceInfo)
                    Log.i(smartConfig.tag, "Device found: ${resultImpl.bssid} (${resultImpl.inetAddress?.hostAddress}) - ${foundDevices.size}/${expectCount}")
                    
                    // 发送设备发现事件
                    smartConfig.sendProgress(mapOf(
                        "status" to "device_found",
                        "device" to deviceInfo,
                        "totalFound" to foundDevices.size,
                        "expectCount" to expectCount
                    ))
                }
            }
        }
    }
    
    // 设置事件通道
    fun setupEventChannel(messenger: BinaryMessenger) {
        // The Dart side must subscribe to an EventChannel with this exact name to receive progress
        // maps.
        val eventChannel = EventChannel(messenger, "SmartConfigEventChannel")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // A new listener replaces the previous sink, so only the latest subscriber receives
            // events.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                synchronized(eventSinkLock) {
                    eventSink = events
                    Log.i(tag, "EventChannel listener registered")
                }
            }
            
            // After cancel the sink is null and sendProgress drops events until Dart listens
            // again.
            override fun onCancel(arguments: Any?) {
                synchronized(eventSinkLock) {
                    eventSink = null
                    Log.i(tag, "EventChannel listener cancelled")
                }
            }
        })
    }
    
    // MethodCallHandler implementation
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Exceptions thrown synchronously by any branch are answered here as UNKNOWN_ERROR;
        // replies sent later by the start job are not covered.
        try {
            when (call.method) {
                "isOpenWiFi" -> {
                    result.success(isOpenWiFi())
                }
                "openWiFiSettings" -> {
                    // 强制打开WiFi设置页面
                    try {
                        Log.d(tag, "Opening WiFi settings (forced)...")
                        // Opens the system WiFi settings screen whether or not WiFi is already on,
                        // unlike the openWiFi branch below.
                        val intent = android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                        activity.startActivity(intent)
                        Log.d(tag, "WiFi settings opened successfully")
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(tag, "Failed to open WiFi settings: ${e.message}", e)
                        result.error("ERROR", "Failed to open WiFi settings: ${e.message}", null)
                    }
                }
                "openWiFi" -> {
                    // 智能打开WiFi设置：只在WiFi未开启时打开
                    try {
                        // Replies true without opening anything when WiFi is already enabled.
                        if (isOpenWiFi()) {
                            Log.d(tag, "WiFi already enabled")
                            result.success(true)
                        } else {
                            Log.d(tag, "Opening WiFi settings...")
                            val intent = android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                            activity.startActivity(intent)
                            Log.d(tag, "WiFi settings opened successfully")
                            result.success(false) // 返回false表示需要用户手动操作
                        }
                    } catch (e: Exception) {
                        Log.e(tag, "Failed to open WiFi settings: ${e.message}", e)
                        result.error("ERROR", "Failed to open WiFi settings: ${e.message}", null)
                    }
                }
                "getWifiFrequency" -> {
                    handleGetWifiFrequency(result)
                }
                "startSmartConfig" -> {
                    handleStartSmartConfig(call, result)
                }
                "stopSmartConfig" -> {
                    handleStopSmartConfig(result)
                }
                else -> {
                    // Any method name not matched above gets NOT_IMPLEMENTED, with the name
                    // included in the message.
                    result.error("NOT_IMPLEMENTED", "Method ${call.method} not implemented", null)
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "onMethodCall error: ${e.message}", e)
            result.error("UNKNOWN_ERROR", e.message ?: "Unknown error", null)
        }
    }
}
