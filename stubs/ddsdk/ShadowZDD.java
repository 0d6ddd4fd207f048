// Stand-in for the native core library dd-sdk-lib (its command table): a Robolectric shadow of
// ZDD's native registration, plus dispatch, which plays the core sending a command to the app.
package ddsdk;

import com.prinevia.zdd.ZDD;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import v6.EventCallback;

@Implements(ZDD.class)
public class ShadowZDD {

    private static final Map<Integer, EventCallback> commands = new TreeMap<>();

    @Implementation
    protected static void nativeRegisterFunc(int event, Object function, int priority, boolean register) {
        synchronized (commands) {
            commands.put(event, (EventCallback) function);
        }
        System.out.println("dd-sdk-lib: command " + event + " registered (priority " + priority + ")");
    }

    public static Set<Integer> commands() {
        synchronized (commands) {
            return new java.util.TreeSet<>(commands.keySet());
        }
    }

    /**
     * The core calls command with args; the handler's answer comes back, and its failure is thrown.
     */
    public static Object dispatch(int command, JSONArray args) throws Exception {
        EventCallback callback;
        synchronized (commands) {
            callback = commands.get(command);
        }
        if (callback == null) {
            throw new IllegalArgumentException("No handler for command " + command);
        }
        return callback.onCall(args);
    }

    /** Clears the stand-in's state; tests call it before each start. */
    public static void reset() {
        synchronized (commands) {
            commands.clear();
        }
    }
}
