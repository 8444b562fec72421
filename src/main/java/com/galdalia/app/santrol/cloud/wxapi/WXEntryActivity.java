/*
 * Reuses the shared WeChat entry activity under this package without adding anything to it.
 */
package com.galdalia.app.santrol.cloud.wxapi;

import com.galdalia.app.wxapi.BaseWXEntryActivity;

public final class WXEntryActivity extends BaseWXEntryActivity {
}
