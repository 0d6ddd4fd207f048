package events;

import com.prinevia.zdeviceevents.ListenerHandle;

/**
 * The device-event bus shared by the app and the core.
 */
public interface DeviceEvents {

    /**
     * With a callback the listeners answer on the caller's thread; without one the event is
     * delivered on a pool thread.
     */
    void submit(String event, String json, ResultCallback resultCallback);

    /**
     * Without a callback no answer is expected.
     */
    void submitAsync(String event, String json);

    /**
     * Sends the event with no JSON payload.
     */
    void submitEmpty(String event);

    ListenerHandle registerListener(String eventKey, EventListener listener);

    /**
     * Takes the handle that registerListener returned.
     */
    void unregisterListener(ListenerHandle handle);
}
