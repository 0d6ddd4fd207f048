// Stand-in for the native core library dd-sdk-lib (its event bus): a Robolectric shadow of the
// native methods of ZDeviceEvents. Listeners are kept in process by event key.
package ddsdk;

import com.prinevia.zdeviceevents.ZDeviceEvents;

import events.EventListener;
import events.ResultCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZDeviceEvents.class)
public class ShadowZDeviceEvents {

    private static final Map<Long, String> keys = new LinkedHashMap<>();
    private static final Map<Long, EventListener> listeners = new LinkedHashMap<>();
    private static long nextId = 1;

    @Implementation
    protected boolean registerJava() {
        return true;
    }

    @Implementation
    protected long registerListenerJava(String eventKey, Object eventCallback) {
        synchronized (listeners) {
            long id = nextId++;
            keys.put(id, eventKey);
            listeners.put(id, (EventListener) eventCallback);
            System.out.println("dd-sdk-lib: listener " + id + " registered for " + eventKey);
            return id;
        }
    }

    @Implementation
    protected boolean deregisterListenerJava(long listenerDescriptor) {
        synchronized (listeners) {
            keys.remove(listenerDescriptor);
            return listeners.remove(listenerDescriptor) != null;
        }
    }

    @Implementation
    protected boolean submitFromJava(String event, String json) {
        return deliver(event, json, result -> { });
    }

    @Implementation
    protected boolean submitFromJavaForResponse(String event, String extra, Object callback) {
        return deliver(event, extra, (ResultCallback) callback);
    }

    /**
     * Hands the event to each listener registered for its key, in registration order, on the
     * calling thread. Returns false when no listener has the key.
     */
    private static boolean deliver(String event, String json, ResultCallback callback) {
        List<EventListener> targets = new ArrayList<>();
        synchronized (listeners) {
            for (Map.Entry<Long, String> entry : keys.entrySet()) {
                if (entry.getValue().equals(event)) {
                    targets.add(listeners.get(entry.getKey()));
                }
            }
        }
        for (EventListener listener : targets) {
            try {
                listener.onEvent(event, json, callback);
            } catch (Exception e) {
                System.out.println("dd-sdk-lib: listener for " + event + " failed: " + e);
            }
        }
        return !targets.isEmpty();
    }

    /** Clears the stand-in's state; tests call it before each start. */
    public static void reset() {
        synchronized (listeners) {
            keys.clear();
            listeners.clear();
        }
    }
}
