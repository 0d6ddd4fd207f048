package support;

import com.prinevia.zdeviceevents.ZDeviceEvents;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the native core's side of the bus in tests: its answers and what it receives.
 */
public final class Core {

    /** The core answers event with value. */
    public static void answer(String event, String value) {
        // The listener answers inside its own call, so a submit that runs listeners on its thread
        // already has value when it returns, which ask relies on.
        ZDeviceEvents.getInstance().registerListener(event, (e, payload, callback) -> callback.onResult(value));
    }

    /** The payloads of event as the core receives them. */
    public static BlockingQueue<String> receive(String event) {
        BlockingQueue<String> payloads = new LinkedBlockingQueue<>();
        // Only records the payload and never calls the callback, so the submitter gets no result
        // from this listener.
        ZDeviceEvents.getInstance().registerListener(event, (e, payload, callback) -> payloads.add(payload));
        return payloads;
    }

    /** Submits event and returns the answer given on this thread. */
    public static String ask(String event, String json) {
        // A one-element array lets the callback store the answer; it stays null when no answer
        // comes before submit returns.
        String[] answer = {null};
        ZDeviceEvents.getInstance().submit(event, json, result -> answer[0] = result);
        return answer[0];
    }

    public static String next(BlockingQueue<String> payloads) throws InterruptedException {
        // Gives null after ten seconds without a payload, so a send that never happens fails the
        // test rather than hanging it.
        return payloads.poll(10, TimeUnit.SECONDS);
    }
}
