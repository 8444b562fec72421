/*
 * Handles Flutter method-channel calls for WeChat sign-in on Android. It dispatches each call by
 * method name and reads the WeChat app id from the application's manifest meta-data key WX_APPID.
 * For a login, the caller's Result and the state string are kept in static volatile fields,
 * reachable through the Companion instance, so the answer can be delivered after WeChat responds
 * instead of from this call. Failures at registration, at sending, or by exception clear those
 * fields before replying with an error. The IWXAPI created by a login is kept in wxApi and reused
 * by the install check; the other calls answer at once with a boolean, a diagnostic map or the app
 * id.
 */
package com.galdalia.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 微信授权登录Channel实现类
 *
 * 负责处理Flutter端发送过来的微信登录请求
 * 唤起微信App进行一键授权登录，获取授权码
 */
public final class WechatChannel implements MethodChannel.MethodCallHandler {

    /**
     * Log tag shared by every log line in this class.
     */
    private static final String TAG = "WechatChannel";

    // 静态变量用于微信回调
    private static volatile String pendingState;

    /**
     * Result of the login still waiting for WeChat, or null when none is pending. It is static so
     * it outlives this handler instance, and volatile so a write made during the login call is
     * visible to whichever thread reads it later.
     */
    private static volatile MethodChannel.Result methodResult;

    /**
     * Single instance exposing static accessors for the pending login state, so other code can
     * read and reset it without holding a WechatChannel.
     */
    public static final Companion Companion = new Companion();

    /**
     * Used for PackageManager lookups and for creating WeChat API instances.
     */
    private final Context context;

    /**
     * 微信App实例，用于向微信发起授权请求
     */
    private IWXAPI wxApi;

    /**
     * Stores the context only; no WeChat API instance exists until a login or a check creates one.
     */
    public WechatChannel(Context context) {
        this.context = context;
    }

    /**
     * Thin wrapper over the two static fields; it holds no state of its own, and its constructor
     * is private so Companion stays the only instance.
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * 清理静态变量，避免内存泄漏
         */
        public final void clearCallbackState() {
            // Clears both fields, so a later reader finds neither a stale state nor a Result that
            // was already answered.
            setPendingState(null);
            setMethodResult(null);
        }

        public final MethodChannel.Result getMethodResult() {
            return WechatChannel.methodResult;
        }

        public final String getPendingState() {
            return WechatChannel.pendingState;
        }

        public final void setMethodResult(MethodChannel.Result result) {
            WechatChannel.methodResult = result;
        }

        public final void setPendingState(String state) {
            WechatChannel.pendingState = state;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A null method name skips the switch and falls through to notImplemented, the same as an
        // unknown name.
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "wechatLogin":
                    handleWechatLogin(call, result);
                    return;
                case "isWechatInstalled":
                    result.success(isWechatInstalled());
                    return;
                case "checkWechatSupport":
                    result.success(checkWechatSupport());
                    return;
                case "getWechatAppId":
                    result.success(getWechatAppId());
                    return;
                case "getWechatUniversalLink":
                    // 暂不支持Universal Link，返回null
                    result.success(null);
                    return;
                default:
                    break;
            }
        }
        // Tells Flutter the method is unknown, so the Dart side receives a missing-implementation
        // error.
        result.notImplemented();
    }

    /**
     * 处理微信登录
     * 多层验证后发起授权请求
     */
    private void handleWechatLogin(MethodCall call, MethodChannel.Result result) {
        try {
            // call.argument yields null when the key is absent; both null and empty are rejected
            // before any shared state is touched.
            String state = call.argument("state");

            // 参数校验
            if (state == null || state.isEmpty()) {
                result.error("INVALID_PARAMS", "state cannot be null or empty", null);
                return;
            }

            // 获取AppID进行多层验证
            String appId = getWechatAppId();
            if (appId == null || appId.isEmpty()) {
                result.error("APPID_NOT_CONFIGURED", "WeChat AppID is not configured in AndroidManifest.xml", null);
                return;
            }

            // AppID格式验证
            if (!appId.startsWith("wx") || appId.length() < 10) {
                // Reached when the id lacks the wx prefix or has fewer than 10 characters; for
                // example, a 9-character id starting with wx fails on length alone.
                result.error("INVALID_APPID", "Invalid WeChat AppID format", null);
                return;
            }

            Log.d(TAG, "wechatLogin: appId configured, state received");

            // An earlier login still waiting for WeChat is answered first, as cancelled.
            MethodChannel.Result earlier = Companion.getMethodResult();
            // A Result may be answered only once, so the earlier caller gets its reply here before
            // its reference is dropped from the static field.
            if (earlier != null) {
                earlier.error("CANCELLED", "Replaced by a newer WeChat login", null);
            }
            // 清理之前的回调状态
            Companion.clearCallbackState();
            // These are set only after clearCallbackState; in the other order the clear would wipe
            // the new login's state.
            pendingState = state;
            methodResult = result;

            // 初始化微信API并注册应用
            IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
            // Stored even when null, and it replaces any instance from an earlier login;
            // isWechatInstalled reuses whatever is stored here.
            wxApi = api;
            if (api == null) {
                result.error("API_INIT_FAILED", "Failed to initialize WeChat API", null);
                return;
            }

            // 注册应用到微信
            boolean registered = api.registerApp(appId);
            // On failure the pending state is cleared first, so a later read cannot find a Result
            // that this branch has already answered.
            if (!registered) {
                Companion.clearCallbackState();
                result.error("REGISTER_FAILED", "Failed to register WeChat app", null);
                return;
            }

            Log.d(TAG, "微信API注册成功，跳过安装检查，直接发起授权请求");

            // 发起授权请求
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";  // 获取用户基本信息
            // WeChat sends this value back with its auth response, which lets the receiver compare
            // it against pendingState.
            req.state = state;

            boolean sent = api.sendReq(req);
            // Nothing is replied on success; the Result stays in methodResult until the WeChat
            // response is handled.
            if (sent) {
                Log.d(TAG, "WeChat auth request sent successfully");
                // 授权结果通过回调返回
            } else {
                Companion.clearCallbackState();
                result.error("SEND_REQUEST_FAILED", "Failed to send WeChat auth request", null);
            }

        } catch (Exception e) {
            // Any exception from argument parsing, the SDK or registration lands here; the shared
            // state is cleared and the caller still gets exactly one error reply.
            Log.e(TAG, "handleWechatLogin error", e);
            Companion.clearCallbackState();
            String message = e.getMessage();
            // The fallback text covers exceptions created without a message.
            result.error("UNKNOWN_ERROR", message != null ? message : "Unknown error occurred", null);
        }
    }

    /**
     * 检查微信App是否已安装
     * 多重检查机制：
     * 1. 首先尝试获取微信应用信息（多个包名）
     * 2. 如果上述失败，尝试使用微信SDK检查
     */
    private boolean isWechatInstalled() {
        // Tries the package manager first and falls back to the WeChat SDK only when no listed
        // package is found.
        Log.d(TAG, "开始检查微信是否安装");

        // 方法1: 检查微信包信息（支持多个包名变体）
        List<String> wechatPackages = Arrays.asList(
                "com.tencent.mm",           // 标准微信包名
                "com.tencent.mm.debug",     // 微信调试版
                "com.tencent.mm.alpha"      // 微信内测版
        );

        PackageManager packageManager = context.getPackageManager();
        // Returns true on the first package that resolves, so at most one version name is logged
        // even if several variants are installed.
        for (String packageName : wechatPackages) {
            try {
                Log.d(TAG, "检查包名: " + packageName);
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                Log.d(TAG, "找到微信应用: " + packageName + ", 版本: " + packageInfo.versionName);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // 继续检查下一个包名
                Log.d(TAG, "未找到包: " + packageName);
            } catch (Exception e) {
                // Other lookup failures are logged and the loop moves on, so one failing name does
                // not stop the remaining checks.
                Log.w(TAG, "检查包 " + packageName + " 时出错: " + e.getMessage());
            }
        }

        // 方法2: 尝试使用微信SDK检查
        try {
            Log.d(TAG, "尝试使用微信SDK检查");
            // Prefers the instance kept from the last login; otherwise it builds a temporary one
            // with signature checking off, which is not stored.
            IWXAPI api = wxApi;
            if (api == null) {
                Log.d(TAG, "wxApi为null，尝试创建临时API实例");
                String appId = getWechatAppId();
                // Only null skips the SDK check; an empty app id still creates a temporary
                // instance.
                if (appId != null) {
                    api = WXAPIFactory.createWXAPI(context, appId, false);
                } else {
                    Log.w(TAG, "无法获取AppID，跳过SDK检查");
                    api = null;
                }
            }

            if (api != null) {
                boolean installed = api.isWXAppInstalled();
                Log.d(TAG, "微信SDK检查结果: " + installed);
                // The SDK's answer is returned as is, including false, so the final return below
                // is reached only when no API could be built or the SDK threw.
                return installed;
            }
        } catch (Exception e) {
            Log.w(TAG, "使用微信SDK检查时出错: " + e.getMessage());
        }

        Log.d(TAG, "所有检查方法都未找到微信应用");
        // No package was found and no SDK answer was obtained.
        return false;
    }

    /**
     * 检查微信登录支持情况
     * 返回详细的微信支持信息，包括是否支持、配置状态等
     *
     * @return Map 包含微信支持信息的Map，包含：
     *   - supported: Boolean 是否支持微信登录
     *   - sdkAvailable: Boolean 微信SDK是否可用
     *   - appIdConfigured: Boolean 是否配置了有效的AppID
     *   - currentAppId: String 当前配置的AppID
     *   - apiRegistered: Boolean 微信API是否注册成功
     *   - callbackActivityExists: Boolean 回调Activity是否存在
     *   - appVersion / versionCode / packageName: 应用信息
     *   - issues: List 发现的问题
     */
    public final Map<String, Object> checkWechatSupport() {
        // LinkedHashMap iterates in insertion order, so the keys reach Flutter in the order they
        // are put below.
        Map<String, Object> result = new LinkedHashMap<>();
        List<String> issues = new ArrayList<>();

        try {
            // 1. 检查微信SDK是否可用
            boolean isSdkAvailable = false;

            try {
                // 尝试创建一个测试API实例来验证SDK是否正常工作
                WXAPIFactory.createWXAPI(context, "test", false);
                isSdkAvailable = true;
                Log.d(TAG, "WeChat SDK is available");
            } catch (Exception e) {
                Log.e(TAG, "WeChat SDK not available", e);
                issues.add("WeChat SDK not available: " + e.getMessage());
            }

            // 2. 获取配置的AppID
            String appId = "";
            boolean hasConfig = false;

            try {
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = applicationInfo.metaData;
                String configuredAppId = bundle != null ? bundle.getString("WX_APPID") : null;
                appId = configuredAppId != null ? configuredAppId : "";
                // This accepts any non-empty id starting with wx, with no minimum length, so an id
                // reported as configured here can still fail the format check in
                // handleWechatLogin.
                if (appId.length() > 0 && appId.startsWith("wx")) {
                    hasConfig = true;
                    Log.d(TAG, "WeChat AppID configured");
                } else {
                    issues.add("WeChat AppID not configured or invalid");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to get WeChat AppID", e);
                issues.add("Failed to get WeChat AppID: " + e.getMessage());
            }

            // 3. 检查微信API是否能注册
            boolean isApiRegistered = false;

            // Registration runs only when the SDK works and an id was found; otherwise
            // apiRegistered stays false and no extra issue is recorded.
            if (isSdkAvailable && hasConfig) {
                try {
                    IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
                    isApiRegistered = api.registerApp(appId);
                    if (isApiRegistered) {
                        Log.d(TAG, "WeChat API registered successfully");
                    } else {
                        issues.add("WeChat API registration failed");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "WeChat API registration error", e);
                    issues.add("WeChat API registration error: " + e.getMessage());
                }
            }

            // 4. 检查回调Activity是否存在
            boolean hasCallbackActivity = false;

            try {
                String packageName = context.getPackageName();
                // The callback activity must be named <package>.wxapi.WXEntryActivity; for package
                // com.galdalia.app that is com.galdalia.app.wxapi.WXEntryActivity.
                String callbackActivityName = packageName + ".wxapi.WXEntryActivity";
                PackageManager packageManager = context.getPackageManager();

                // The lookup throws when no activity with that name is declared, which the catch
                // below reports as an issue.
                packageManager.getActivityInfo(new ComponentName(packageName, callbackActivityName),
                        PackageManager.GET_ACTIVITIES);
                hasCallbackActivity = true;
                Log.d(TAG, "WeChat callback activity exists: " + callbackActivityName);
            } catch (Exception e) {
                Log.e(TAG, "WeChat callback activity not found", e);
                issues.add("WeChat callback activity (WXEntryActivity) not found");
            }

            // 5. 获取应用版本信息
            String versionName = "";
            // It is assigned on both the success and failure paths, so it is always set before it
            // is put into the map.
            int versionCode;

            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (packageInfo.versionName != null) {
                    versionName = packageInfo.versionName;
                }
                // If the lookup throws before this line, versionName may still be empty and
                // versionCode is set to 0 in the catch.
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {
                Log.e(TAG, "Failed to get app version", e);
                versionCode = 0;
            }

            // 6. 构建最终结果
            boolean supported = isSdkAvailable && hasConfig && isApiRegistered && hasCallbackActivity;

            // Support needs all four checks to pass; for example, a present SDK, a valid id and a
            // successful registration still give false when the callback activity is missing.
            result.put("supported", supported);
            result.put("sdkAvailable", isSdkAvailable);
            result.put("appIdConfigured", hasConfig);
            result.put("currentAppId", appId);
            result.put("apiRegistered", isApiRegistered);
            result.put("callbackActivityExists", hasCallbackActivity);
            result.put("appVersion", versionName);
            result.put("versionCode", versionCode);
            result.put("packageName", context.getPackageName());
            result.put("issues", issues);

            Log.d(TAG, "WeChat support check result: supported=" + supported + ", issues=" + issues.size());
            // Issues are collected even when supported is true, since each check records its own
            // failure independently.
            return result;

        } catch (Exception e) {
            Log.e(TAG, "checkWechatSupport error", e);
            // On this path the map holds only supported, error and issues, so callers cannot rely
            // on the other keys being present.
            result.put("supported", Boolean.FALSE);
            String message = e.getMessage();
            result.put("error", message != null ? message : "Unknown error");
            issues.add("Check failed with exception: " + e.getMessage());
            result.put("issues", issues);
            return result;
        }
    }

    /**
     * 获取微信AppID
     * 从AndroidManifest.xml的meta-data中读取
     */
    public final String getWechatAppId() {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            Bundle bundle = applicationInfo.metaData;
            // Returns null when the app has no meta-data or no WX_APPID entry, and
            // Bundle.getString also yields null when the value is not a string; the id is not
            // validated here.
            String appId = bundle != null ? bundle.getString("WX_APPID") : null;
            Log.d(TAG, "getWechatAppId: " + (appId != null ? "AppID found" : "AppID not found"));
            return appId;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get WeChat AppID", e);
            // Lookup failures become null, which the login path reports as APPID_NOT_CONFIGURED.
            return null;
        }
    }
}
