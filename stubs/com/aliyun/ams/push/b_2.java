// Stand-in for the app's obfuscated API-26 helper: the BLE scan reports all advertisements, not
// only legacy ones.
package com.aliyun.ams.push;

import android.bluetooth.le.ScanSettings;

public final class b_2 {
    private b_2() {}

    public static void r(ScanSettings.Builder builder) {
        builder.setLegacy(false);
    }
}
