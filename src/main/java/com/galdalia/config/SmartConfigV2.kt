/*
 * Runs Wi-Fi provisioning through a touchapi config task for Flutter. "start" validates SSID,
 * password and BSSID, encodes them as byte arrays, takes a multicast lock and runs an
 * EsptouchAsyncTask, which builds the task and blocks on awaitResults off the main thread, then
 * turns the result list into a map for a callback. The handler holds at most one running task and
 * one pending Flutter result. The callback and "stop" both clear pendingResult before answering,
 * so each caller gets one reply. A new "start" cancels the previous task and answers its caller as
 * cancelled before it stores the new result.
 */
package com.galdalia.config

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import textutil.StringBytes
import touchapi.ConfigTask
import touchapi.DeviceResult
import touchapi.ResultListener
import touchapi.TaskResult
import touchtask.EsptouchTaskImpl

class SmartConfigV2(private val activity: Activity) : MethodChannel.MethodCallHandler {
    /**
     * This is the task started by the latest "start"; "stop" sets it to null, but a finished task
     * stays here until it is replaced.
     */
    private var mTask: EsptouchAsyncTask? = null
    /**
     * This is the Flutter result still waiting for a provisioning outcome; it is non-null only
     * between "start" and the callback or a stop/restart.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * The lock is created once and reused. With reference counting off, repeated acquire calls
     * never stack, and one release frees it. Failures are only logged, so provisioning goes ahead
     * without the lock.
     */
    private fun acquireMulticastLock() {
        try {
            if (multicastLock == null) {
                val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                multicastLock = wifi.createMulticastLock("SmartConfigV2_Lock")
                multicastLock?.setReferenceCounted(false)
            }
            if (multicastLock?.isHeld != true) {
                multicastLock?.acquire()
                Log.i(TAG, "MulticastLock acquired ✓")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire MulticastLock: ${e.message}")
        }
    }

    private fun releaseMulticastLock() {
        try {
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
                Log.i(TAG, "MulticastLock released")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to release MulticastLock: ${e.message}")
        }
    }

    /**
     * The task takes five byte arrays in a fixed order: SSID, BSSID, password, result count as
     * decimal text, and broadcast flag. It reports one map to onResult on the main thread.
     */
    class EsptouchAsyncTask(
        activity: Activity,
        private val onResult: (Map<String, Any>) -> Unit
    ) : AsyncTask<ByteArray, TaskResult, List<TaskResult>>() {
        /**
         * Only a weak reference is kept, so a destroyed activity is not held alive by a running
         * task.
         */
        private val mActivity: WeakReference<Activity>
        /**
         * This lock guards creation and assignment of mEsptouchTask against cancelEsptouch running
         * at the same time.
         */
        private val mLock: Any
        private var mEsptouchTask: ConfigTask? = null
        private var mStartTime: Long = 0
        private var mFirstDeviceFoundTime: Long = -1

        /**
         * cancel(true) stops only the AsyncTask. The core flag and interrupt() unblock
         * awaitResults. Before the task is created, doInBackground sees the cancel and makes none.
         */
        fun cancelEsptouch() {
            cancel(true)
            // cancel(true) runs before the lock is taken, so a doInBackground waiting on the lock
            // already sees isCancelled when it enters.
            synchronized(mLock) {
            mEsptouchTask?.let {
                // The cast holds because doInBackground is the only place that assigns
                // mEsptouchTask, and it stores an EsptouchTaskImpl.
                val core = (it as EsptouchTaskImpl).core
                core.cancelled.set(true)
                core.interrupt()
            }
            }
        }

        override fun onPreExecute() {
            mStartTime = System.currentTimeMillis()
            mFirstDeviceFoundTime = -1
            Log.i(TAG, "SmartConfig task started")
        }

        override fun doInBackground(vararg params: ByteArray?): List<TaskResult>? {
            // If the activity has been collected, a null result is returned, which onPostExecute
            // reports under its null-result message.
            val activity = mActivity.get() ?: return null

            val apSsid = params[0]!!
            val apBssid = params[1]!!
            val apPassword = params[2]!!
            val taskResultCountBytes = params[3]!!
            val broadcastBytes = params[4]!!

            // -1 is kept when the bytes are empty or do not parse as an integer; for example, the
            // bytes of "3" give 3.
            var taskResultCount = -1
            if (taskResultCountBytes.isNotEmpty()) {
                try {
                    taskResultCount = String(taskResultCountBytes, Charsets.UTF_8).toInt()
                } catch (_: Exception) {}
            }

            val broadcast: Byte? = if (broadcastBytes.isNotEmpty()) broadcastBytes[0] else null
            // Only a first byte equal to 1 turns broadcast on; an empty array or 0 leaves it off.
            val isBroadcast = broadcast != null && broadcast.toInt() == 1

            // Holding the lock from the cancel check through the assignment means cancelEsptouch
            // either finds no task and this block returns, or finds the stored task and can
            // interrupt it.
            synchronized(mLock) {
                if (isCancelled) return null
                val task = EsptouchTaskImpl(
                    apSsid,
                    apBssid,
                    apPassword,
                    activity.applicationContext
                )
                mEsptouchTask = task
                task.options.broadcast = isBroadcast

                // ⭐ 设置 45 秒超时
                setTimeoutByReflection(task, 45000)

                // ⭐ 设置结果监听器
                task.core.listener = ResultListener { result ->
                    publishProgress(result)
                }
            }

            // The blocking wait runs outside the lock, so cancelEsptouch can take the lock and
            // interrupt the core while it waits. mEsptouchTask is non-null because it was set just
            // above.
            return (mEsptouchTask!! as EsptouchTaskImpl).awaitResults(taskResultCount)
        }

        override fun onProgressUpdate(vararg values: TaskResult?) {
            val result = values[0] ?: return
            // Only the first successful device sets the time; if none arrives, the value stays -1
            // and shows as -1 in the success log.
            if (mFirstDeviceFoundTime < 0) {
                val deviceResult = result as DeviceResult
                if (deviceResult.isSuc) {
                    mFirstDeviceFoundTime = System.currentTimeMillis() - mStartTime
                    Log.i(TAG, "First device found: ${deviceResult.bssid} at ${mFirstDeviceFoundTime}ms")
                }
            }
        }

        /**
         * The checks run in a fixed order: a null list, an empty list, then the cancelled flag and
         * success flag of the first entry only. Later entries never change the outcome.
         */
        override fun onPostExecute(results: List<TaskResult>?) {
            val totalTime = System.currentTimeMillis() - mStartTime

            // ⭐ 端口被占用
            if (results == null) {
                Log.e(TAG, "Config failed: Port may be occupied")
                onResult(mapOf(
                    "success" to false,
                    "cancelled" to false,
                    "message" to "Port may be occupied",
                    "elapsedMs" to totalTime,
                    "devices" to emptyList<Any>()
                ))
                return
            }

            // ⭐ 超时
            if (results.isEmpty()) {
                Log.e(TAG, "Config failed: Timeout (${totalTime}ms)")
                onResult(mapOf(
                    "success" to false,
                    "cancelled" to false,
                    "message" to "Timeout - no device found",
                    "elapsedMs" to totalTime,
                    "devices" to emptyList<Any>()
                ))
                return
            }

            // The first entry alone decides cancel or failure, so a list whose first entry failed
            // reports failure even if later devices succeeded.
            val firstResult = results[0] as DeviceResult

            // ⭐ 用户取消
            if (firstResult.cancelled.get()) {
                Log.w(TAG, "Config cancelled")
                onResult(mapOf(
                    "success" to false,
                    "cancelled" to true,
                    "message" to "Task cancelled",
                    "elapsedMs" to totalTime,
                    "devices" to emptyList<Any>()
                ))
                return
            }

            // ⭐ 配网失败
            if (!firstResult.isSuc) {
                Log.e(TAG, "Config failed")
                onResult(mapOf(
                    "success" to false,
                    "cancelled" to false,
                    "message" to "Provisioning failed",
                    "elapsedMs" to totalTime,
                    "devices" to emptyList<Any>()
                ))
                return
            }

            // ⭐ 配网成功：处理所有设备
            val deviceList = results.map { result ->
                val deviceResult = result as DeviceResult
                mapOf(
                    "bssid" to deviceResult.bssid,
                    "ip" to deviceResult.inetAddress?.hostAddress,
                    "success" to deviceResult.isSuc
                )
            }

            Log.i(TAG, "Config success: ${results.size} device(s) found in ${totalTime}ms (first: ${mFirstDeviceFoundTime}ms)")
            // Only this map carries deviceCount; the failure maps send an empty devices list
            // instead.
            onResult(mapOf(
                "success" to true,
                "cancelled" to false,
                "message" to "Provisioning successful",
                "elapsedMs" to totalTime,
                "deviceCount" to results.size,
                "devices" to deviceList
            ))
        }

        // ⭐ 反射设置超时
        private fun setTimeoutByReflection(task: ConfigTask, timeoutMillis: Int) {
            try {
                val mParameterField = task.javaClass.getDeclaredField("_mParameter")
                mParameterField.isAccessible = true
                val parameter = mParameterField.get(task)
                val method = parameter.javaClass.getMethod("setWaitUdpTotalMillisecond", Int::class.javaPrimitiveType)
                method.invoke(parameter, timeoutMillis)
                Log.i(TAG, "Timeout set to ${timeoutMillis}ms via reflection ✓")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to set timeout via reflection: ${e.message}, using default 60s")
            }
        }

        /**
         * mLock is assigned here rather than inline, so both vals are set before any other method
         * can run.
         */
        init {
            mActivity = WeakReference(activity)
            mLock = Object()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                Log.i(TAG, "========== 智能配网V2开始 ==========")
                startSmartConfig(call, result)
            }
            "stop" -> {
                Log.i(TAG, "========== 智能配网V2停止 ==========")
                stopSmartConfig(result)
            }
            else -> result.notImplemented()
        }
    }

    private fun startSmartConfig(call: MethodCall, result: MethodChannel.Result) {
        val ssid = call.argument<String>("ssid")
        val password = call.argument<String>("password")
        var bssid = call.argument<String>("bssid")
        val taskResultCount = call.argument<Int>("deviceCount") ?: 1
        val broadcast = call.argument<Boolean>("broadcast") ?: false

        // ⭐ 参数验证
        if (ssid.isNullOrEmpty()) {
            Log.e(TAG, "SSID 不能为空!")
            return result.error("INVALID_PARAM", "SSID is required", null)
        }
        // Only null is rejected, so an empty password is accepted and sent.
        if (password == null) {
            Log.e(TAG, "密码不能为空!")
            return result.error("INVALID_PARAM", "Password is required", null)
        }

        // ⭐ 检查 WiFi 状态
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            Log.e(TAG, "WiFi 未开启!")
            return result.error("WIFI_DISABLED", "WiFi is not enabled", null)
        }
        Log.i(TAG, "WiFi 已开启 ✓")

        // ⭐ 获取 BSSID（优先使用传入的）
        if (bssid.isNullOrEmpty()) {
            val wifiInfo = wifiManager.connectionInfo
            bssid = wifiInfo?.bssid
            if (bssid == null || bssid == "02:00:00:00:00:00") {
                Log.e(TAG, "无法获取 BSSID, 当前值: $bssid")
                return result.error("NO_BSSID", "Cannot get WiFi BSSID", null)
            }
            Log.i(TAG, "自动获取 BSSID: $bssid ✓")
        } else {
            Log.i(TAG, "使用传入的 BSSID: $bssid ✓")
        }

        // ⭐ 转换 Byte 数组
        val ssidBytes = StringBytes.toBytes(ssid)
        val passwordBytes = StringBytes.toBytes(password)
        // Each colon-separated part is parsed as hex and narrowed to a byte; for example, "aa"
        // gives 170, then -86. A part that is not hex throws here.
        val bssidBytes = bssid!!.split(":").map { it.toInt(16).toByte() }.toByteArray()
        // The count travels as decimal text, for example 3 becomes the bytes of "3", and
        // doInBackground parses it back.
        val taskCountBytes = taskResultCount.toString().toByteArray(Charsets.UTF_8)
        val broadcastBytes = byteArrayOf(if (broadcast) 1 else 0)

        Log.i(TAG, "Config params: ssid=$ssid, bssid=$bssid, deviceCount=$taskResultCount, broadcast=$broadcast")

        // ⭐ 取消旧任务
        mTask?.cancelEsptouch()
        // The cancelled task never calls back, so its caller is answered here.
        pendingResult?.let {
            pendingResult = null
            it.success(mapOf("success" to false, "cancelled" to true, "message" to "Task cancelled"))
        }

        // ⭐ 释放旧锁并获取新锁
        releaseMulticastLock()
        // With reference counting off, release then acquire leaves exactly one hold whatever the
        // previous state was.
        acquireMulticastLock()

        // This is stored before the task starts, so the callback always finds the current caller's
        // result.
        pendingResult = result

        // ⭐ 回调处理：释放锁并返回结果
        mTask = EsptouchAsyncTask(activity) { data ->
            releaseMulticastLock()
            pendingResult?.let {
                pendingResult = null
                it.success(data)
            }
        }

        // The argument order must match the index order read in doInBackground: SSID, BSSID,
        // password, count, broadcast.
        mTask?.execute(ssidBytes, bssidBytes, passwordBytes, taskCountBytes, broadcastBytes)
    }

    /**
     * The pending "start" caller gets a cancelled map, and the "stop" call itself answers true,
     * even when no task was running.
     */
    private fun stopSmartConfig(result: MethodChannel.Result) {
        mTask?.cancelEsptouch()
        mTask = null
        releaseMulticastLock()

        pendingResult?.let {
            pendingResult = null
            it.success(mapOf(
                "success" to false,
                "cancelled" to true,
                "message" to "Task cancelled by user"
            ))
        }

        Log.i(TAG, "EspTouch 任务已取消")
        result.success(true)
    }

    companion object {
        private const val TAG = "SmartConfigV2"
    }
}
