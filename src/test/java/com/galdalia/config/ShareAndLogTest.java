/*
 * Checks two channels. ShareConfig's nativeShare starts a chooser wrapping a send intent for text
 * or an image. EmasTlogPlugin writes log lines to tlog/tlog.log under the files directory, and
 * copies the whole log into tlog/uploads on comment. The type given to init sets the lowest level
 * kept, and userNick tags each line until updateNickName replaces it.
 */
package com.galdalia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.galdalia.standin.Dart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAndLogTest {
    private final Dart dart = new Dart();

    /**
     * Asserts that nativeShare answered true and started a chooser, and returns the send intent
     * wrapped inside it.
     */
    private Intent shared(Map<String, Object> arguments) {
        assertEquals(true, dart.answer("ShareConfig", "nativeShare", arguments, 1).value);
        Intent chooser = Dart.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareText() {
        Intent send = shared(Map.of("text", "Hello", "title", "Greeting"));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Greeting", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without a title there is no subject extra.
        assertFalse(shared(Map.of("text", "Hello")).hasExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareImageThroughTheFileProvider() throws Exception {
        File image = new File(dart.activity.getCacheDir(), "photo.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        Intent send = shared(Map.of("imagePath", image.getAbsolutePath()));
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file in the cache directory is shared as a content URI under the cache path of the
        // app's file provider, with read permission granted.
        assertEquals("content://com.galdalia.app.santrol.cloud.fileprovider/cache/photo.png", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A path with no file behind it answers FILE_NOT_FOUND.
        assertEquals("FILE_NOT_FOUND", dart.answer("ShareConfig", "nativeShare",
                Map.of("imagePath", image.getAbsolutePath() + ".gone"), 1).errorCode);
    }

    private void tlog(String method, Map<String, Object> arguments) {
        assertEquals(method, true, dart.answer("EmasTlogPlugin", method, arguments, 1).value);
    }

    private void init(String type, String nick) {
        // Map.of cannot hold a null type, so the type is put in afterwards; init(null, ...) relies
        // on this.
        Map<String, Object> arguments = new HashMap<>(Map.of("appKey", "key", "appSecret", "secret",
                "rsaPublicKey", "rsa", "channel", "test", "userNick", nick, "debug", false));
        arguments.put("type", type);
        tlog("init", arguments);
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(dart.activity.getFilesDir(), "tlog/tlog.log").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void logKeepsLinesAtTheInitLevelAndUploadsOnComment() throws Exception {
        // Init at level w drops logi lines and keeps logw and loge lines, each written as [nick]
        // module/tag: message.
        init("w", "alice");
        for (String method : new String[] {"logi", "logw", "loge"}) {
            tlog(method, Map.of("module", "m", "tag", "t", "message", method + "-line"));
        }
        // Lines after updateNickName carry the new nick.
        tlog("updateNickName", Map.of("name", "bob"));
        tlog("loge", Map.of("module", "m", "tag", "t", "message", "after-rename"));
        String log = log();
        assertFalse(log.contains("logi-line"));
        assertTrue(log.contains("[alice] m/t: logw-line"));
        assertTrue(log.contains("[alice] m/t: loge-line"));
        assertTrue(log.contains("[bob] m/t: after-rename"));
        // Comment uploads exactly one file, identical to the whole log.
        tlog("comment", null);
        File[] uploads = new File(dart.activity.getFilesDir(), "tlog/uploads").listFiles();
        assertEquals(1, uploads.length);
        assertEquals(log, new String(Files.readAllBytes(uploads[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void logLevelFollowsTheInitType() throws Exception {
        // At level d, debug lines are kept and verbose lines dropped.
        init("d", "alice");
        tlog("logv", Map.of("module", "m", "tag", "t", "message", "verbose-line"));
        tlog("logd", Map.of("module", "m", "tag", "t", "message", "debug-line"));
        // After re-init at e, warn lines are dropped.
        init("e", "alice");
        tlog("logw", Map.of("module", "m", "tag", "t", "message", "warn-line"));
        // A null type still drops warn lines, so the level stays at error.
        init(null, "alice");
        tlog("logw", Map.of("module", "m", "tag", "t", "message", "still-error-level"));
        String log = log();
        assertFalse(log.contains("verbose-line"));
        assertTrue(log.contains("debug-line"));
        assertFalse(log.contains("warn-line"));
        assertFalse(log.contains("still-error-level"));
    }
}
