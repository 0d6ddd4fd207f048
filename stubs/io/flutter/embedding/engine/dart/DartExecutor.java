// Stand-in for Flutter's Dart executor: its messenger is the platform's end of the channels, and
// dartSide is the Dart end, which the stand-in runs no Dart for (tests play it). A call made at one
// end reaches the handler that the other end set on the same channel name; with none there, the
// call is not implemented.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {

    /** Each end's handlers by channel name. */
    private static final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    /**
     * Static: every engine shares these channels, unlike Flutter's per-engine messengers.
     */
    private static final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    public static final BinaryMessenger dartSide = new DartExecutor(dartHandlers, platformHandlers);

    private final Map<String, MethodChannel.MethodCallHandler> handlers;
    private final Map<String, MethodChannel.MethodCallHandler> otherEnd;

    public DartExecutor() {
        this(platformHandlers, dartHandlers);
    }

    private DartExecutor(Map<String, MethodChannel.MethodCallHandler> handlers,
            Map<String, MethodChannel.MethodCallHandler> otherEnd) {
        this.handlers = handlers;
        this.otherEnd = otherEnd;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = otherEnd.get(channel);
        if (handler != null) {
            // Synchronous here; Flutter delivers messages asynchronously.
            handler.onMethodCall(call, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }
}
