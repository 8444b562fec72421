/*
 * Bridges Flutter method-channel calls to the AliHa TLog SDK. "init" builds an AliHaConfig from
 * the call arguments, registers the tlog plugin, starts the adapter and optionally sets a log
 * level. Names starting with "log" write one entry through TLogService, "updateNickName" changes
 * the reported user nick, and "comment" asks for an upload tagged COMMENT. The class keeps no
 * state of its own, and each handled call answers true.
 */
package com.galdalia.config

import android.app.Application
import com.alibaba.ha.adapter.AliHaAdapter
import com.alibaba.ha.adapter.AliHaConfig
import com.alibaba.ha.adapter.Plugin
import com.alibaba.ha.adapter.service.tlog.TLogLevel
import com.alibaba.ha.adapter.service.tlog.TLogService
import com.galdalia.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class EmasTlogPlugin(private val context: MainActivity) : MethodChannel.MethodCallHandler {

    /**
     * Reads this app's own version from its package info; when versionName is null, "1.0.0" is
     * reported instead.
     */
    private fun getVersionName(): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return info.versionName ?: "1.0.0"
    }

    /**
     * Any of the three arguments may be null when the Dart side omits it, and it is passed on to
     * TLogService as it is.
     */
    private fun log(call: MethodCall, result: MethodChannel.Result) {
        val message = call.argument<String>("message") // 打印内容
        val module = call.argument<String>("module") // 业务模块
        val tag = call.argument<String>("tag") // 自定义的分类
        when (call.method) {
            "loge" -> TLogService.loge(module, tag, message)
            "logd" -> TLogService.logd(module, tag, message)
            "logw" -> TLogService.logw(module, tag, message)
            "logi" -> TLogService.logi(module, tag, message)
            "logv" -> TLogService.logv(module, tag, message)
        }
        // A name that passed the "log" prefix test but matches none of the five branches, such as
        // "logx", writes nothing and still answers true.
        result.success(true)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only a prefix test routes here, so the check must come before the exact-name branches.
        if (call.method.startsWith("log")) {
            log(call, result)
        } else if (call.method == "updateNickName") {
            val name = call.argument<String>("name")
            AliHaAdapter.getInstance().updateUserNick(name)
            result.success(true)
        } else if (call.method == "comment") {
            TLogService.positiveUploadTlog("COMMENT")
            result.success(true)
        } else if (call.method == "init") {
            val appKey = call.argument<String>("appKey")
            val appSecret = call.argument<String>("appSecret")
            val rsaPublicKey = call.argument<String>("rsaPublicKey")
            val channel = call.argument<String>("channel")
            val userNick = call.argument<String>("userNick")
            val type = call.argument<String>("type")
            val debug = call.argument<Boolean>("debug")
            // Absent arguments come back from call.argument as null and are copied into the config
            // without defaults.
            val config = AliHaConfig().apply {
                    this.appKey = appKey
                    this.appSecret = appSecret
                    this.channel = channel
                    this.rsaPublicKey = rsaPublicKey
                    this.userNick = userNick
                    this.appVersion = getVersionName()
                    // The application context is cast to Application because the config takes both
                    // an Application and a plain Context.
                    this.application = this@EmasTlogPlugin.context.applicationContext as Application
                    this.context = this@EmasTlogPlugin.context.applicationContext  // Context对象
                    this.isAliyunos = false  // 是否运行于yunos平台
                }
            // The tlog plugin is added and debug mode is set before start(config), so both are in
            // place when the adapter starts.
            AliHaAdapter.getInstance().addPlugin(Plugin.tlog)
            AliHaAdapter.getInstance().openDebug(debug)
            AliHaAdapter.getInstance().start(config)
            // The level is applied only after start; any value other than the five letters,
            // including null, leaves the level unchanged.
            when (type) {
                "v" -> TLogService.updateLogLevel(TLogLevel.VERBOSE)
                "d" -> TLogService.updateLogLevel(TLogLevel.DEBUG)
                "w" -> TLogService.updateLogLevel(TLogLevel.WARN)
                "i" -> TLogService.updateLogLevel(TLogLevel.INFO)
                "e" -> TLogService.updateLogLevel(TLogLevel.ERROR)
            }
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

}
