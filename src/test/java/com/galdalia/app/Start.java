/*
 * Runs MainActivity under Robolectric as a scripted session that plays the Dart side. A calls file
 * is read line by line. Each line either changes the test's world (Bluetooth, Wi-Fi, an access
 * point, a BLE advertiser, an esptouch device, how WeChat answers), waits, writes a file into the
 * cache, or makes a channel call. Calls don't block: their replies collect in pending and are
 * awaited together after the last line. Whenever the app is let run, run prints each activity it
 * started and answers WeChat requests.
 */
package com.galdalia.app;

import android.content.Intent;
import android.os.Bundle;

import com.galdalia.standin.Dart;
import com.galdalia.standin.ShadowWXApiImplComm;
import com.galdalia.standin.Wechat;
import com.galdalia.standin.World;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: `mvn test -Pstart -Dcalls=FILE` launches MainActivity and plays the Dart side with
 * the calls in FILE, printing every reply, every message to Dart and every activity started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWXApiImplComm.class)
public class Start {
    /**
     * Seconds that the replies still pending after the last line get before each unanswered one is
     * printed.
     */
    private static final int LAST_REPLY_SECONDS = 90;

    /**
     * Every reply started by a call line, checked at the end.
     */
    private final List<Dart.Reply> pending = new ArrayList<>();
    private World world;
    private Dart dart;

    /**
     * Synchronized so each printed line comes out whole, whether it comes from the test thread or
     * from the callback given to Dart.
     */
    private static synchronized void print(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // A value starting with $ is refused too, so an unexpanded property reference is not taken
        // for a file name.
        if (calls == null || calls.isEmpty() || calls.startsWith("$")) {
            throw new IllegalArgumentException("give the calls file: mvn test -Pstart -Dcalls=FILE");
        }
        try (World stage = new World()) {
            world = stage;
            dart = new Dart(Start::print);
            String cache = dart.activity.getCacheDir().getAbsolutePath();
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                print("> " + line);
                // Splits into at most three words, so JSON arguments keep their spaces. For
                // example, WechatChannel wechatLogin {"state": "s1"} gives the channel, the method
                // and the whole JSON text. $cache becomes the cache directory's path first.
                step(line.replace("$cache", cache).split("\\s+", 3));
            }
            // Waits until every pending reply is done or the limit passes.
            run(() -> pending.stream().allMatch(reply -> reply.done), LAST_REPLY_SECONDS);
            for (Dart.Reply reply : pending) {
                if (!reply.done) {
                    print("no reply " + reply.call());
                }
            }
        }
    }

    private void step(String[] words) throws Exception {
        // Rejoins the words after the first. For ap HomeNet secret123 2437, words[2] is "secret123
        // 2437", so rest is "HomeNet secret123 2437", which the ap case splits again.
        String rest = words.length > 1 ? words[1] + (words.length > 2 ? " " + words[2] : "") : "";
        switch (words[0]) {
            // Since done never holds, the app runs for the given seconds, fractions allowed.
            case "wait": run(() -> false, Double.parseDouble(rest)); break;
            case "bluetooth": world.bluetooth(rest.equals("on")); break;
            case "wifi": world.wifi(rest.equals("on")); break;
            case "ap": {
                String[] ap = rest.split("\\s+");
                world.accessPoint(ap[0], ap[1], Integer.parseInt(ap[2]));
                break;
            }
            case "ble": world.ble(rest); break;
            case "esptouch": world.esptouch(rest); break;
            // Any word other than approve makes WeChat refuse.
            case "wechat": world.wechat(rest.equals("approve")); break;
            case "file": {
                // Creates the named file in the cache directory, so later call lines can point at
                // it through $cache.
                File file = new File(dart.activity.getCacheDir(), rest);
                Files.write(file.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
                break;
            }
            default: {
                // A third word is parsed as one JSON value; with only two words the call gets null
                // arguments. A line of one unknown word has no words[1] and throws.
                Object arguments = words.length > 2 ? json(new JSONTokener(words[2]).nextValue()) : null;
                pending.add(dart.call(words[0], words[1], arguments));
                // Since done holds at once, this gives the call one turn and prints any activity
                // it started straight away.
                run(() -> true, 0);
            }
        }
    }

    /** Lets the app work, reporting each activity it starts, until done holds or seconds pass. */
    private void run(java.util.function.BooleanSupplier done, double seconds) {
        // Runs on each check: drains every queued started activity and prints it. One aimed at
        // WeChat is answered only once a wechat line has set WeChat up.
        dart.runUntil(() -> {
            for (Intent intent = Dart.nextStartedActivity(); intent != null; intent = Dart.nextStartedActivity()) {
                print("activity " + describe(intent));
                if (Wechat.isFor(intent) && world.wechat != null) {
                    world.wechat.answer(intent);
                }
            }
            return done.getAsBoolean();
        }, seconds);
    }

    /**
     * Builds a one-line text of an intent. The component, type, nonzero flags and extras are shown
     * only when present, and an Intent extra, such as a chooser's target, is described nested
     * inside.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("{action=" + intent.getAction());
        if (intent.getComponent() != null) {
            text.append(", component=").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getType() != null) {
            text.append(", type=").append(intent.getType());
        }
        if (intent.getFlags() != 0) {
            text.append(", flags=0x").append(Integer.toHexString(intent.getFlags()));
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(", ").append(key).append('=')
                        .append(value instanceof Intent ? describe((Intent) value) : String.valueOf(value));
            }
        }
        return text.append('}').toString();
    }

    /**
     * Turns an org.json value into plain maps and lists for the channel. For example,
     * {"a":[1,null]} becomes a map from a to [1, null], because JSONObject.NULL becomes null.
     */
    private static Object json(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(json(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
