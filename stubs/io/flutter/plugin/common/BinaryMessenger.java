// Stand-in for the Flutter engine's BinaryMessenger. It plays the Dart side: a caller invokes a
// channel's handler and gets its reply, listens on an event channel, and reads what Android sends.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
    /** Receives each invokeMethod that Android sends to Dart. */
    public interface Listener {
        void onMessage(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streams = new ConcurrentHashMap<>();
    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Calls the channel's handler as Dart's invokeMethod would; run it on the main thread. A
     * handler that throws is answered with an error, code "error", as Flutter does.
     */
    public void invoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
    }

    /** Listens on an event channel as Dart's receiveBroadcastStream would. */
    public void listen(String channel, EventChannel.EventSink sink) {
        streams.get(channel).onListen(null, sink);
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streams.put(channel, handler);
    }

    void send(String channel, String method, Object arguments) {
        Listener current = listener;
        if (current != null) {
            current.onMessage(channel, method, arguments);
        }
    }
}
