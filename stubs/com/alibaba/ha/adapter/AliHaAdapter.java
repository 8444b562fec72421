// Stand-in for Alibaba's EMAS HA SDK (not served; its server cannot be had). start() with the
// tlog plugin turns on TLogService, which writes to a log file in the app's files dir.
package com.alibaba.ha.adapter;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

public final class AliHaAdapter {
    private static final AliHaAdapter INSTANCE = new AliHaAdapter();
    private final Set<Plugin> plugins = EnumSet.noneOf(Plugin.class);
    private boolean debug;

    private AliHaAdapter() {}

    public static AliHaAdapter getInstance() {
        return INSTANCE;
    }

    public synchronized void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    /** With debug on, log lines are echoed to logcat too. */
    public synchronized void openDebug(Boolean debug) {
        this.debug = Boolean.TRUE.equals(debug);
    }

    public synchronized void start(AliHaConfig config) {
        if (plugins.contains(Plugin.tlog)) {
            TLogService.start(new File(config.context.getFilesDir(), "tlog"), config.userNick, debug);
        }
    }

    public void updateUserNick(String nick) {
        TLogService.setUserNick(nick);
    }
}
