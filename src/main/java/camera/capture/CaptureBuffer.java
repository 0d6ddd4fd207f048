package camera.capture;

import java.util.ArrayDeque;

/**
 * Ring buffer of captured frames. Past capacity the oldest frame leaves the buffer and goes to the
 * removal callback.
 */
public class CaptureBuffer<T> {

    private final int capacity;
    private final ArrayDeque<T> frames = new ArrayDeque<>();
    /**
     * The callback receives only frames pushed out by capacity.
     */
    protected final RemovalCallback<T> removalCallback;

    public CaptureBuffer(int capacity, RemovalCallback<T> removalCallback) {
        this.capacity = capacity;
        this.removalCallback = removalCallback;
    }

    public void add(T frame) {
        T removed = null;
        synchronized (frames) {
            // ArrayDeque rejects null, so a null frame throws NullPointerException. This also lets
            // null mark "nothing removed" below.
            frames.addLast(frame);
            // One add drops at most one frame. With capacity 3, the fourth add drops the first;
            // with capacity 0, every frame goes straight to the callback.
            if (frames.size() > capacity) {
                removed = frames.removeFirst();
            }
        }
        // The callback runs outside the lock, so a slow callback never holds up other threads' add
        // or dequeue.
        if (removed != null) {
            removalCallback.onRemoved(removed);
        }
    }

    /**
     * The oldest frame, or null when the buffer is empty.
     */
    public T dequeue() {
        synchronized (frames) {
            return frames.pollFirst();
        }
    }
}
