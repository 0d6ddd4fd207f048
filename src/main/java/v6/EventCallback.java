package v6;

import org.json.JSONArray;

/**
 * A command handler registered with ZDD; its return value is the answer sent back to the core.
 */
public interface EventCallback {
    /**
     * May throw any exception; what it returns is what the core receives back.
     */
    Object onCall(JSONArray args) throws Exception;
}
