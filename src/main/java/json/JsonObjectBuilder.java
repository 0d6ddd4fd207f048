package json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON object one key at a time, e.g. JsonObjectBuilder.of("url", url).put("source", s).
 */
public class JsonObjectBuilder {

    private final JSONObject object = new JSONObject();

    public static JsonObjectBuilder of(String key, Object value) {
        return new JsonObjectBuilder().put(key, value);
    }

    /**
     * A null value leaves the key out.
     */
    public JsonObjectBuilder put(String key, Object value) {
        try {
            // org.json drops the key on a null value and throws on NaN or infinite numbers.
            object.put(key, value);
        } catch (JSONException e) {
            // Rethrown unchecked, so chained puts need no try.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * The value under key when it has the default's type, otherwise the default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOrDefault(JSONObject object, String key, T defaultValue) {
        Object value = object.opt(key);
        // The default must not be null. The class must match exactly: a default of 0 (Integer)
        // with 5L stored gives 0.
        return defaultValue.getClass().isInstance(value) ? (T) value : defaultValue;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
