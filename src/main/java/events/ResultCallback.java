package events;

/**
 * Receives the answer to an event.
 */
public interface ResultCallback {
    /**
     * The answer is a string, like the JSON payloads events carry.
     */
    void onResult(String result);
}
