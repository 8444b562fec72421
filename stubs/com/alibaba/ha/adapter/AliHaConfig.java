// Stand-in for Alibaba's EMAS HA SDK (not served): what AliHaAdapter.start needs.
package com.alibaba.ha.adapter;

import android.app.Application;
import android.content.Context;

public class AliHaConfig {
    public String appKey;
    public String appSecret;
    public String channel;
    public String rsaPublicKey;
    public String userNick;
    public String appVersion;
    public Application application;
    public Context context;
    public Boolean isAliyunos;
}
