package events;

/**
 * Receives an event from the bus; an answer, when the sender asked for one, goes to the callback.
 */
public interface EventListener {
    /**
     * Declared to throw any exception, so code calling listeners must handle Exception.
     */
    void onEvent(String event, String payload, ResultCallback callback) throws Exception;
}
