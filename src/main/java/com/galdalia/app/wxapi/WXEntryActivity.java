package com.galdalia.app.wxapi;

/** 
 * 如果你的应用包名是 com.galdalia.app，直接继承即可
 * 如果包名不同，继承 BaseWXEntryActivity 相同包名下的类
 */
public final class WXEntryActivity extends BaseWXEntryActivity {
}
