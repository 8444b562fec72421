/*
 * Receives WeChat SDK callback intents and passes each one both to the SDK and to the app's
 * launcher activity. onCreate reads and checks the app id from manifest meta-data, then creates
 * the api. Both onCreate and onNewIntent run the same two steps: api.handleIntent, then
 * forwardIntentToFluwx. A response delivered to onResp is turned into a map and handed to the
 * pending Flutter MethodChannel.Result that WechatChannel.Companion holds. The activity then
 * finishes. If onCreate stops early, api stays null and the SDK step is skipped.
 */
package com.galdalia.app.wxapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.galdalia.app.WechatChannel;

import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Null until onCreate accepts an app id, and null-checked before every handleIntent call.
     */
    private IWXAPI api;
    /**
     * These keys are written onto the launcher intent by forwardIntentToFluwx, so whoever reads
     * the extras must use the same strings.
     */
    private static final String KEY_FLUWX_PAYLOAD = "fluwx_payload_from_fluwx";
    private static final String KEY_FLUWX_EXTRA = "KEY_FLUWX_EXTRA";
    private static final String FLAG_PAYLOAD_FROM_WECHAT = "FLAG_PAYLOAD_FROM_WECHAT";
    private static final String TAG = "BaseWXEntryActivity";
    @NotNull
    public static final Companion Companion = new Companion();
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "WXEntryActivity onCreate, packageName=" + getPackageName());
        try {
            // metaData is null when the application declares no meta-data, hence the null check on
            // the next line.
            BaseBundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            String appId = metaData != null ? metaData.getString("WX_APPID") : null;
            // A missing or empty id ends the activity before any SDK object is created, so api
            // stays null.
            if (appId == null || appId.length() == 0) {
                Log.e(TAG, "WeChat AppID not found in manifest");
                finish();
                return;
            }
            // Only the prefix is checked: an id such as "wx123" passes and "abc" fails, with no
            // further validation.
            if (!appId.startsWith("wx")) {
                Log.e(TAG, "Invalid WeChat AppID format");
                finish();
                return;
            }
            Log.d(TAG, "WeChat AppID configured");
            api = WXAPIFactory.createWXAPI(this, appId, false);
            if (api != null) {
                // handleIntent dispatches to this handler's onReq or onResp, which is where the
                // response is handled and the activity is finished.
                api.handleIntent(getIntent(), this);
            }
            // Forwarding happens whether or not the SDK recognised the intent, so the launcher
            // receives every intent this activity gets.
            forwardIntentToFluwx(getIntent());
        } catch (Exception e) {
            Log.e(TAG, "onCreate error", e);
            finish();
        }
    }
    
    @Override
    public void onNewIntent(@NotNull Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // Stores the new intent so that later getIntent calls return it rather than the one that
        // started the activity.
        setIntent(intent);
        if (api != null) {
            api.handleIntent(intent, this);
        }
        forwardIntentToFluwx(intent);
    }
    
    /**
     * Relaunches the app's launcher activity with the WeChat intent attached as an extra.
     */
    private void forwardIntentToFluwx(Intent intent) {
        if (intent == null) {
            Log.w(TAG, "forwardIntentToFluwx: original intent is null");
            return;
        }
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // and in that case nothing is forwarded.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent == null) {
                Log.w(TAG, "forwardIntentToFluwx: launch intent not found for " + getPackageName());
                return;
            }
            // CLEAR_TOP reuses an existing launcher instance in the task and closes the activities
            // above it, instead of stacking a new copy.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra(KEY_FLUWX_PAYLOAD, true);
            // The whole received intent is nested as a Parcelable extra, so the receiver gets its
            // action, data and extras unchanged.
            launchIntent.putExtra(KEY_FLUWX_EXTRA, intent);
            launchIntent.putExtra(FLAG_PAYLOAD_FROM_WECHAT, true);
            startActivity(launchIntent);
            Log.d(TAG, "forwardIntentToFluwx: forwarded intent to launcher activity");
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "forwardIntentToFluwx: launcher activity not found", e);
        } catch (Exception e) {
            Log.w(TAG, "forwardIntentToFluwx error: " + e.getMessage(), e);
        }
    }
    
    /**
     * Incoming requests from WeChat are ignored, and the activity is not finished here.
     */
    @Override
    public void onReq(@NotNull BaseReq req) {
    }
    
    @Override
    public void onResp(@NotNull BaseResp resp) {
        Log.d(TAG, "onResp: type=" + resp.getType() + ", errCode=" + resp.errCode);
        try {
            handleWechatCallback(resp);
        } catch (Exception e) {
            Log.e(TAG, "onResp error", e);
        } finally {
            // The finally block closes the activity after every response, even when converting it
            // or replying to Flutter throws.
            finish();
        }
    }
    
    /**
     * Copies the response's public fields into a map; simple values are kept as they are,
     * other non-null values are stored as strings.
     */
    private Map<String, Object> baseRespToMap(BaseResp resp) {
        // LinkedHashMap keeps keys in insertion order, which is the order getFields returned them.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            // getFields returns only public fields, inherited ones included, so errCode and errStr
            // appear. The type comes from a method, so it is absent unless a subclass has a public
            // field for it.
            Field[] fields = resp.getClass().getFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(resp);
                    // Simple boxed values go into the map unchanged, other objects become their
                    // toString text, and null fields are left out entirely.
                    boolean isSimple = value instanceof String
                            || value instanceof Integer
                            || value instanceof Long
                            || value instanceof Boolean
                            || value instanceof Double
                            || value instanceof Float;
                    if (isSimple) {
                        map.put(field.getName(), value);
                    } else if (value != null) {
                        map.put(field.getName(), value.toString());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "\u65e0\u6cd5\u8bfb\u53d6\u5b57\u6bb5 " + field.getName() + ": " + e.getMessage());
                }
            }
            Log.d(TAG, "\u63d0\u53d6\u7684\u5b57\u6bb5: " + String.join(", ", map.keySet()));
        } catch (Exception e) {
            Log.e(TAG, "\u8f6c\u6362 BaseResp \u5931\u8d25", e);
            map.put("type", resp.getType());
            map.put("errCode", resp.errCode);
            map.put("errStr", resp.errStr);
        }
        return map;
    }
    
    private void handleWechatCallback(BaseResp resp) {
        Log.d(TAG, "========== \u5fae\u4fe1\u56de\u8c03 ==========");
        Log.d(TAG, "type: " + resp.getType());
        Log.d(TAG, "errCode: " + resp.errCode);
        Log.d(TAG, "errStr: " + resp.errStr);
        WechatChannel.Companion companion = WechatChannel.Companion;
        MethodChannel.Result methodResult = companion.getMethodResult();
        // With no pending Flutter call the response is dropped after logging, and the callback
        // state is left untouched.
        if (methodResult == null) {
            Log.w(TAG, "\u26a0\ufe0f methodResult is null, \u65e0\u6cd5\u8fd4\u56de\u7ed3\u679c\u5230Flutter");
            return;
        }
        methodResult.success(baseRespToMap(resp));
        Log.d(TAG, "========== \u56de\u8c03\u7ed3\u679c\u5df2\u8fd4\u56de ==========");
        // Runs only after a successful reply, so a second response cannot reach the same Result,
        // which accepts one reply.
        companion.clearCallbackState();
    }
    
    /**
     * Has an empty body and a private constructor, so the static field above is its only instance.
     */
    public static final class Companion {
        
        private Companion() {
        }
    }
}
