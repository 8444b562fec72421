// Stand-in for Alibaba's EMAS TLog SDK (not served; its server cannot be had). Once started,
// lines at or above the level go to tlog.log, each with the user nick; an upload copies that file
// into the uploads folder beside it.
package com.alibaba.ha.adapter.service.tlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TLogService {
    private static final String TAG = "TLogService";
    private static File dir;
    private static String userNick;
    private static boolean echo;
    private static TLogLevel level = TLogLevel.INFO;

    private TLogService() {}

    public static synchronized void start(File logDir, String nick, boolean debug) {
        dir = logDir;
        userNick = nick;
        echo = debug;
        dir.mkdirs();
    }

    public static synchronized void setUserNick(String nick) {
        userNick = nick;
    }

    public static synchronized void updateLogLevel(TLogLevel newLevel) {
        level = newLevel;
    }

    public static void logv(String module, String tag, String message) { write(0, "V", module, tag, message); }
    public static void logd(String module, String tag, String message) { write(1, "D", module, tag, message); }
    public static void logi(String module, String tag, String message) { write(2, "I", module, tag, message); }
    public static void logw(String module, String tag, String message) { write(3, "W", module, tag, message); }
    public static void loge(String module, String tag, String message) { write(4, "E", module, tag, message); }

    /** Copies the log into uploads/, named by time and comment. */
    public static synchronized void positiveUploadTlog(String comment) {
        // Unlike the EMAS SDK, which sends the log to its server, this stub only copies tlog.log
        // into an uploads folder beside it, and does nothing before start or while no line has
        // been written.
        File log = logFile();
        if (log == null || !log.exists()) {
            return;
        }
        File uploads = new File(dir, "uploads");
        uploads.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        try {
            Files.copy(log.toPath(), new File(uploads, stamp + "-" + comment + ".log").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            android.util.Log.e(TAG, "upload failed", e);
        }
    }

    private static File logFile() {
        return dir == null ? null : new File(dir, "tlog.log");
    }

    private static synchronized void write(int priority, String letter, String module, String tag, String message) {
        File log = logFile();
        if (log == null || priority < level.priority) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + letter + " [" + userNick + "] " + module + "/" + tag + ": " + message;
        try (Writer out = new FileWriter(log, true)) {
            out.write(line + "\n");
        } catch (IOException e) {
            android.util.Log.e(TAG, "write failed", e);
        }
        if (echo) {
            android.util.Log.println(android.util.Log.INFO, TAG, line);
        }
    }
}
