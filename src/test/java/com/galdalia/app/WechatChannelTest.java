/*
 * Checks the WechatChannel handler and the WeChat entry activity under Robolectric, with the SDK's
 * communication class shadowed. A login runs like this: Dart calls wechatLogin, the handler starts
 * an activity aimed at WeChat, and the test's WeChat answers that intent. The pending reply then
 * carries errCode, state and code, and the entry activity relaunches MainActivity with WeChat's
 * intent as an extra. Other tests cover the app id read from the manifest, the support report, the
 * installed check, and how the entry activity handles stray responses and bad app ids.
 */
package com.galdalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galdalia.app.santrol.cloud.wxapi.WXEntryActivity;
import com.galdalia.standin.Dart;
import com.galdalia.standin.ShadowWXApiImplComm;
import com.galdalia.standin.Wechat;
import com.galdalia.standin.World;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWXApiImplComm.class)
public class WechatChannelTest {
    /**
     * The app id held by the manifest's WX_APPID meta-data.
     */
    private static final String APP_ID = "wx0000000000000000";

    private final World world = new World();
    private final Dart dart = new Dart();

    private Dart.Reply call(String method, Map<String, Object> arguments) {
        return dart.answer("WechatChannel", method, arguments, 2);
    }

    /** Starts a login, lets WeChat answer it, and returns the login's answer. */
    private Map<?, ?> login(boolean approve) {
        // WeChat is set up before the login starts; approve chooses whether it grants or cancels.
        Wechat wechat = world.wechat(approve);
        Dart.Reply login = dart.call("WechatChannel", "wechatLogin", Map.of("state", "login-1"));
        Intent request = Dart.nextStartedActivity();
        assertTrue(Wechat.isFor(request));
        // The login stays pending until WeChat answers the request it was sent.
        assertFalse(login.done);
        wechat.answer(request);
        assertTrue(dart.runUntil(() -> login.done, 2));
        // The request WeChat received asked for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", wechat.lastRequest.scope);
        return (Map<?, ?>) login.value;
    }

    @Test
    public void appIdComesFromTheManifest() {
        assertEquals(APP_ID, call("getWechatAppId", null).value);
        assertNull(call("getWechatUniversalLink", null).value);
    }

    @Test
    public void supportCheckPassesEveryCheck() {
        Map<?, ?> support = (Map<?, ?>) call("checkWechatSupport", null).value;
        for (String check : new String[] {"supported", "sdkAvailable", "appIdConfigured", "apiRegistered", "callbackActivityExists"}) {
            assertEquals(check, true, support.get(check));
        }
        // When every check passes, the issues list is empty.
        assertEquals(List.of(), support.get("issues"));
        assertEquals(410, support.get("versionCode"));
    }

    @Test
    public void installedFollowsTheWechatPackage() {
        assertEquals(false, call("isWechatInstalled", null).value);
        world.wechat(true);
        assertEquals(true, call("isWechatInstalled", null).value);
    }

    @Test
    public void approvedLoginAnswersCodeAndStateAndReturnsToTheApp() {
        Map<?, ?> answer = login(true);
        assertEquals(0, answer.get("errCode"));
        assertEquals("login-1", answer.get("state"));
        assertEquals(32, ((String) answer.get("code")).length());
        // After the answer, the entry activity starts MainActivity, carrying WeChat's intent under
        // KEY_FLUWX_EXTRA with the login's state in it.
        Intent launcher = Dart.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Intent fromWechat = launcher.getParcelableExtra("KEY_FLUWX_EXTRA");
        assertEquals("login-1", fromWechat.getStringExtra("_wxapi_sendauth_resp_state"));
    }

    @Test
    public void cancelledLoginAnswersUserCancel() {
        // Refusing in WeChat gives errCode -2.
        assertEquals(-2, login(false).get("errCode"));
    }

    @Test
    public void loginNeedsAState() {
        // An empty state is refused with INVALID_PARAMS. A method the handler doesn't know answers
        // not implemented.
        assertEquals("INVALID_PARAMS", call("wechatLogin", Map.of("state", "")).errorCode);
        assertTrue(call("unknown", null).notImplemented);
    }

    @Test
    public void responseWithNoPendingLoginIsDroppedAndStillForwarded() {
        // Builds a bundle whose state no pending login holds. The entry activity still finishes
        // and hands on to MainActivity.
        SendAuth.Req req = new SendAuth.Req();
        req.state = "nobody-waits";
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        Activity entry = world.wechat(true).answer(new Intent().putExtras(bundle));
        assertTrue(entry.isFinishing());
        assertEquals(MainActivity.class.getName(), Dart.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entryActivityRefusesAMissingOrBadAppId() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // One case with no app id and one with a bad one.
        String[] appIds = {null, "abc0000000000000"};
        for (String appId : appIds) {
            PackageInfo info = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA);
            info.applicationInfo.metaData.putString("WX_APPID", appId);
            // Reinstalling the changed package info makes the package manager return the new
            // meta-data to the entry activity.
            shadowOf(pm).installPackage(info);
            Activity entry = Robolectric.buildActivity(com.galdalia.app.wxapi.WXEntryActivity.class, new Intent()).setup().get();
            assertTrue(entry.isFinishing());
            // After refusing, the entry activity finishes without starting MainActivity.
            assertNull(Dart.nextStartedActivity());
        }
    }
}
