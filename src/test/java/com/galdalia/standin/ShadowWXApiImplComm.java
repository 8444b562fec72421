/*
 * Robolectric shadow for the WeChat SDK class named in @Implements; its validateAppSignature
 * returns true for every context, signature array and flag.
 */
package com.galdalia.standin;

import android.content.Context;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** WeChat's genuine signature, which the stand-in WeChat app cannot carry. */
@Implements(className = "com.tencent.mm.opensdk.openapi.WXApiImplComm", isInAndroidSdk = false)
public class ShadowWXApiImplComm {
    @Implementation
    protected static boolean validateAppSignature(Context context, Signature[] signatures, boolean checkSignature) {
        return true;
    }
}
