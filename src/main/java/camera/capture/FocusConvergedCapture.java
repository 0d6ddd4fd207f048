/*
 * Filters captured frames before buffering them. offer reads the capture metadata attached to each
 * frame's ImageInfo and adds the frame to the inherited CaptureBuffer only when auto-focus,
 * auto-exposure and auto-white-balance have all settled. Any other frame goes straight to the
 * inherited removal callback and is never stored.
 */
package camera.capture;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.CameraCaptureMetaData.AeState;
import androidx.camera.core.impl.CameraCaptureMetaData.AfState;
import androidx.camera.core.impl.CameraCaptureMetaData.AwbState;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.CameraCaptureResults;

/**
 * Buffer of captured frames that only keeps frames whose focus, exposure and white balance
 * have converged; any other frame is handed to the removal callback.
 */
public final class FocusConvergedCapture extends CaptureBuffer<ImageProxy> {

    public FocusConvergedCapture(int capacity,
            RemovalCallback<ImageProxy> callback) {
        super(capacity, callback);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: focus must be LOCKED_FOCUSED or
     * PASSIVE_FOCUSED, then AE must be CONVERGED, then AWB must be CONVERGED.
     */
    private boolean isConverged(ImageInfo img) {
        CameraCaptureResult tag = CameraCaptureResults.retrieveCameraCaptureResult(img);
        boolean isFocused = tag.getAfState() == AfState.LOCKED_FOCUSED
                ||  tag.getAfState() == AfState.PASSIVE_FOCUSED;

        if (!isFocused) {
            return false;
        }

        if (tag.getAeState() != AeState.CONVERGED) {
            return false;
        }

        return tag.getAwbState() == AwbState.CONVERGED;
    }

    /**
     * Each call either adds the frame or passes it to removalCallback, never both.
     */
    public void offer(ImageProxy imageProxy) {
        ImageInfo value = imageProxy.getImageInfo();

        if (this.isConverged(value)) {
            super.add(imageProxy);
        } else {
            removalCallback.onRemoved(imageProxy);
        }
    }

}
