package support;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Dart side of a platform channel in tests: its calls to the platform and the calls it
 * receives.
 */
public final class Dart {

    public final List<MethodCall> received = new CopyOnWriteArrayList<>();
    private final MethodChannel channel;

    public Dart(String name) {
        channel = new MethodChannel(DartExecutor.dartSide, name);
        // Calls from the platform are only recorded; result is never answered, so the platform's
        // callbacks for these calls never fire.
        channel.setMethodCallHandler((call, result) -> received.add(call));
    }

    /** Calls method on the platform and returns its answer: the value, "error CODE" or "notImplemented". */
    public Object call(String method, Object arguments) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.complete(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the code is kept, so tests compare "error CODE"; the message and details
                // are dropped.
                answer.complete("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                answer.complete("notImplemented");
            }
        });
        // Throws TimeoutException when the platform gives no answer within ten seconds. A success
        // value equal to "notImplemented" looks the same as notImplemented.
        return answer.get(10, TimeUnit.SECONDS);
    }
}
