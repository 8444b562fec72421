/*
 * Stands in for the WeChat app in login tests. The constructor installs a package named
 * com.tencent.mm, whose signature "0102" passes only because ShadowWXApiImplComm accepts every
 * signature. answer reads the SendAuth.Req from the intent the app started and builds a
 * SendAuth.Resp. It sends that through the SDK's MMessageActV2 from a context that reports
 * WeChat's package name. It then launches the activity named in the resulting intent, with that
 * intent.
 */
package com.galdalia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

import org.robolectric.Robolectric;

/**
 * The WeChat app: installed (its genuine signature comes from ShadowWXApiImplComm), it answers a
 * login request by approving it with a fresh code and the request's state, or by cancelling it.
 */
public final class Wechat {
    public static final String PACKAGE = "com.tencent.mm";

    private final Application app;
    private final boolean approve;
    /**
     * The request answered last, for test assertions; null until answer runs.
     */
    public SendAuth.Req lastRequest;

    Wechat(Application app, boolean approve) {
        this.app = app;
        this.approve = approve;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "8.0.50";
        info.signatures = new Signature[] {new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public static boolean isFor(Intent intent) {
        // An intent without an explicit component never counts as one for WeChat.
        return intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName());
    }

    /** Answers the request WeChat was started with; WeChat's reply starts the app's WXEntryActivity. */
    public Activity answer(Intent request) {
        lastRequest = new SendAuth.Req();
        lastRequest.fromBundle(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        // The request's state is echoed back unchanged in both outcomes, so the app can match the
        // response to its request.
        resp.state = lastRequest.state;
        if (approve) {
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            // A random 32-character hex code, different on each approval.
            resp.code = UUID.randomUUID().toString().replace("-", "");
        } else {
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        }
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String appPackage = app.getPackageName();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = appPackage;
        // The target class is DEFAULT_ENTRY_CLASS_NAME appended to the app's package name.
        args.targetClassName = appPackage + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME;
        args.content = "weixin://sendresp?appid=" + appId();
        args.bundle = bundle;
        // Overriding only getPackageName makes the message appear to come from WeChat's package
        // while using the app's context.
        Context wechat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        MMessageActV2.send(wechat, args);
        // Relies on send having started an activity; if it started none, copying the null intent
        // throws.
        Intent reply = new Intent(Dart.nextStartedActivity());
        reply.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // The entry activity class is loaded by the name in the reply's component and set up with
        // the reply as its intent.
        return Robolectric.buildActivity(entryActivity(reply), reply).setup().get();
    }

    private String appId() {
        try {
            return app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("WX_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> entryActivity(Intent reply) {
        try {
            return (Class<? extends Activity>) Class.forName(reply.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
