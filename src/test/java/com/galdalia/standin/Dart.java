/*
 * Acts as the Dart side of the app's Flutter channels. The constructor builds and sets up
 * MainActivity, then hooks the engine's messenger so every message Android sends and every
 * SmartConfig event is recorded in received through receive. call sends a method call answered
 * into a new Reply. answer and runUntil drive the main looper until the reply or a condition is
 * done. statuses and maps then filter what was recorded.
 */
package com.galdalia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galdalia.app.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Dart side: launches MainActivity, listens on the event channel, calls the channels and
 * keeps, in order, what Android sends back. Runs on the test thread, which is the main thread.
 */
public final class Dart {
    public final MainActivity activity;
    /** onBTProgress maps, SmartConfig events and other messages, as "channel method" plus value. */
    public final List<Object[]> received = Collections.synchronizedList(new ArrayList<>());
    private final BinaryMessenger messenger;
    private final Consumer<String> printer;

    public Dart(Consumer<String> printer) {
        this.printer = printer;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Labels each message "channel method", e.g. "BluetoothConfig onBTProgress", which maps
        // and statuses then match exactly.
        messenger.setListener((channel, method, arguments) -> receive(channel + " " + method, arguments));
        // Events, errors and end of stream are kept under separate labels; an error keeps only
        // "code: message", and its details are dropped.
        messenger.listen("SmartConfigEventChannel", new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                receive("SmartConfigEventChannel event", event);
            }

            @Override
            public void error(String code, String message, Object details) {
                receive("SmartConfigEventChannel error", code + ": " + message);
            }

            @Override
            public void endOfStream() {
                receive("SmartConfigEventChannel end", null);
            }
        });
    }

    public Dart() {
        // Without a printer, printed lines are discarded.
        this(line -> { });
    }

    private void receive(String what, Object value) {
        received.add(new Object[] {what, value});
        printer.accept(what + " " + value);
    }

    /** Sends a call without waiting for the answer. */
    public Reply call(String channel, String method, Object arguments) {
        // The "channel method" label names the call in printed replies and in the double-answer
        // exception.
        Reply reply = new Reply(channel + " " + method, printer);
        messenger.invoke(channel, method, arguments, reply);
        return reply;
    }

    /** Sends a call and waits for its answer, at most seconds. */
    public Reply answer(String channel, String method, Object arguments, int seconds) {
        Reply reply = call(channel, method, arguments);
        // The reply is returned even when time runs out, so callers must check done.
        runUntil(() -> reply.done, seconds);
        return reply;
    }

    /** Lets the app work until done holds or seconds pass; true when done holds. */
    public boolean runUntil(BooleanSupplier done, double seconds) {
        // Fractional seconds work: 0.5 gives 500 ms. The looper is idled and done checked before
        // the deadline, so even 0 seconds checks once. The 20 ms sleeps let background threads,
        // such as a device's radio, post work. An interrupt restores the flag and returns false.
        long deadline = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The "status" values of what arrived as what, e.g. "BluetoothConfig onBTProgress". */
    public List<Object> statuses(String what) {
        List<Object> statuses = new ArrayList<>();
        // Entries whose value is not a Map are skipped; a map without "status" adds null.
        for (Map<?, ?> map : maps(what)) {
            statuses.add(map.get("status"));
        }
        return statuses;
    }

    public List<Map<?, ?>> maps(String what) {
        List<Map<?, ?>> maps = new ArrayList<>();
        // The lock is needed because a synchronized list's iterator is not synchronized itself.
        synchronized (received) {
            for (Object[] entry : received) {
                if (entry[0].equals(what) && entry[1] instanceof Map) {
                    maps.add((Map<?, ?>) entry[1]);
                }
            }
        }
        return maps;
    }

    /** The next activity the app started, or null. */
    public static Intent nextStartedActivity() {
        // Each call consumes one intent from the shadow's queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The answer to one call. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * The fields are volatile so that an answer set on another thread is seen by runUntil on
         * the test thread.
         */
        private final String call;
        private final Consumer<String> printer;
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;
        public volatile boolean answeredTwice;

        Reply(String call, Consumer<String> printer) {
            this.call = call;
            this.printer = printer;
        }

        @Override
        public void success(Object result) {
            // finish runs first, so a second answer throws before it can overwrite value or print.
            finish();
            value = result;
            printer.accept("reply " + call + ": " + result);
        }

        @Override
        public void error(String code, String message, Object details) {
            finish();
            errorCode = code;
            errorMessage = message;
            printer.accept("reply " + call + ": error " + code + ": " + message);
        }

        @Override
        public void notImplemented() {
            finish();
            notImplemented = true;
            printer.accept("reply " + call + ": not implemented");
        }

        /**
         * Only the first answer counts; any later one sets answeredTwice and then throws.
         */
        private void finish() {
            if (done) {
                answeredTwice = true;
                throw new IllegalStateException("Reply already submitted: " + call);
            }
            done = true;
        }

        public String call() {
            return call;
        }
    }
}
