/*
 * Bridges event publishing and listener registration to native code through a lazily created
 * singleton. Events without a result callback are queued on a shared static thread pool, and a
 * worker thread passes them to submitFromJava. Events with a callback go straight to
 * submitFromJavaForResponse on the caller's thread. Listeners are registered natively and
 * identified by a long id kept in a ListenerHandle, which unregisterListener passes back. The
 * constructor runs self-checks and then registerJava, so native registration happens when
 * getInstance first creates the instance.
 */
package com.prinevia.zdeviceevents;

import com.prinevia.zlog.ZLog;

import events.DeviceEvents;
import events.EventListener;
import json.JsonObjectBuilder;
import events.ResultCallback;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ZDeviceEvents implements DeviceEvents {

    /**
     * Shared by every submit without a callback; its settings are fixed once in the static block
     * below.
     */
    private final static ThreadPoolExecutor executor;
    private static DeviceEvents instance;

    static {
        int keepAliveMonoSeconds = 10; // die if been idle for a while...
        int corePoolMinimumThreads = 4;
        int capacity = 200;
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(capacity);
        int maximumPoolThreads = 20;
        // With a bounded queue, the pool runs up to 4 threads and creates more, up to 20, only
        // after the 200 queue slots are full. Past that, submit throws RejectedExecutionException.
        executor = new ThreadPoolExecutor(corePoolMinimumThreads, maximumPoolThreads, keepAliveMonoSeconds, TimeUnit.SECONDS, queue);
        // Lets even the 4 core threads end after 10 idle seconds, so an idle pool holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
    }

    private ZDeviceEvents() {
        {
            // self-checks of the helper methods; a mismatch is only logged
            boolean sanityOne = Objects.equals(submitWithResponse(new Object[0], null, null, 0), submitWithResponse(new Object[0], null, null, -1));
            // Traced: both calls in sanityOne return "-" because the array is empty and topic and
            // payload are null. Both calls here return "" because guard is above 0, so neither
            // message is logged.
            boolean sanityTwo = Objects.equals(submitWithResponse(new Object[0], null, "a", 4), submitWithResponse(new Object[0], null, "a", 1));
            if (!sanityOne) {
                ZLog.logInfo("ZDeviceEvents", "bleh bleh!");
            }
            if (!sanityTwo) {
                ZLog.logInfo("ZDeviceEvents", "wah wah!");
            }

            try {
                String first = invokeCallback(null, "a", 1, 0);
                String second = invokeCallback(null, "b", 0, 1);
                String third = invokeCallback(null, "c", 0, 0);
                String fourth = invokeCallback((ResultCallback) value -> discard(value), "a", 0, 0);

                // Traced: first is "--" (intGuard 1), second "-" (floatGuard 1), third "---" (null
                // callback), fourth "" (the callback runs), so none match.
                if (first.equals(second) || first.equals(third) || fourth.equals(first)) {
                    ZLog.logInfo("meh meh!");
                }
            } catch (Exception e) {
                ZLog.logInfo("ZDeviceEvents", "oops: " + e);
            }
        }

        registerJava();
    }

    /**
     * intGuard is checked before floatGuard and both before callback, so a positive guard returns
     * without touching the callback.
     */
    private static String invokeCallback(Object callback, String result, int intGuard, float floatGuard) {
        if (intGuard > 0) {
            return "--";
        }

        if (floatGuard > 0.0f) {
            return "-";
        }

        if (callback == null) {
            return "---";
        }
        ((ResultCallback)callback).onResult(result);
        return "";
    }

    private static void discard(String result) {
        // nothing...
    }

    /**
     * Synchronizing on the class ensures a single instance, so registerJava runs only once per
     * class load.
     */
    public static DeviceEvents getInstance() {
        synchronized (ZDeviceEvents.class) {
            if (instance == null)
                instance = new ZDeviceEvents();
            return instance;
        }
    }

    private Boolean submitEvent(String topic, String eventJSON) {
        return submitFromJava(topic, eventJSON);
    }

    private static void storeFirst(String[] into, String result) {
        into[0] = result;
    }

    /**
     * When guard > 0 this returns "" before the array is read. An empty array with null topic and
     * payload returns "-". Otherwise listeners[0] must be an EventListener. The result is whatever
     * the listener reports before onEvent returns, else null. A thrown exception becomes a JSON
     * error object.
     */
    private String submitWithResponse(Object[] listeners, String topic, String payload, int guard) {
        if (guard > 0)
            return "";

        if (listeners.length == 0 && topic == null && payload == null)
            return "-";

        EventListener callback = (EventListener)listeners[0];
        try {
            final String[] result = new String[1];
            callback.onEvent(topic, payload == null ? "{}" : payload, r -> storeFirst(result, r));
            return result[0];
        } catch (Exception e) {
            ZLog.verboseException("submitToJava error", e);
            return JsonObjectBuilder.of("error", e.getMessage()).toString();
        }
    }

    private void removeListener(ListenerHandle listenerHandle) {
        ZLog.logInfo(TAG, "Removing listener");

        deregisterListenerJava(listenerHandle.listenerId);
    }

    private native boolean registerJava();

    private native long registerListenerJava(final String eventKey, Object eventCallback);

    private native boolean deregisterListenerJava(final long listenerDescriptor);

    private native boolean submitFromJava(final String event, final String json);

    private native boolean submitFromJavaForResponse(final String event, final String extra, Object callback);

    private static final String TAG = "ZDeviceEvents";

    @Override
    public void submit(String event, String json, ResultCallback resultCallback) {
        Objects.requireNonNull(event);
        Objects.requireNonNull(json);
        if (resultCallback == null) {
            try {
                // submitEvent's Boolean result is discarded; the event runs later on a pool
                // thread.
                executor.submit(()-> submitEvent(event, json));
            } catch (Throwable t) {
                // A rejection from a saturated pool is logged and the event is dropped, not
                // retried.
                ZLog.logVerbose("jniThreads rejected task, shedding", t);
            }
        } else {
            submitFromJavaForResponse(event, json, resultCallback);
        }
    }

    @Override
    public void submitAsync(String event, String json) {
        submit(event, json, null);
    }

    @Override
    public void submitEmpty(String event) {
        submitAsync(event, "{}");
    }

    @Override
    public ListenerHandle registerListener(String eventKey, EventListener listener) {
        Objects.requireNonNull(listener);
        // Only listener is null-checked; eventKey goes to native code as given.
        long listenerDescriptor = registerListenerJava(eventKey, listener);
        return new ListenerHandle(listenerDescriptor);
    }

    @Override
    public void unregisterListener(ListenerHandle handle) {
        removeListener(handle);
    }

}
