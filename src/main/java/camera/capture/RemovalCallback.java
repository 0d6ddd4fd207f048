package camera.capture;

/**
 * Receives a frame that leaves the buffer.
 */
public interface RemovalCallback<T> {
    /**
     * Runs outside the buffer's lock, on the thread whose add pushed the frame out.
     */
    void onRemoved(T frame);
}
