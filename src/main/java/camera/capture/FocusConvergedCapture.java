package camera.capture;

import androidx.camera.core.o1_2;
import androidx.camera.core.r1_2;

import metadata.CaptureMetadata;
import metadata.CaptureMetadataResolver;
import metadata.ExposureState;
import metadata.FocusState;
import metadata.WhiteBalanceState;

/**
 * Buffer of captured frames that only keeps frames whose focus, exposure and white balance
 * have converged; any other frame is handed to the removal callback.
 */
public final class FocusConvergedCapture extends CaptureBuffer<r1_2> {

    public FocusConvergedCapture(int captureMode,
            RemovalCallback<r1_2> callback) {
        super(captureMode, callback);
    }

    /**
     * All three states must have converged. Focus accepts either locked or passive focused, and is
     * checked first so later states are read only for focused frames.
     */
    private boolean isConverged(o1_2 img) {
        CaptureMetadata tag = CaptureMetadataResolver.resolve(img);
        boolean isFocused = tag.getFocusState() == FocusState.LOCKED_FOCUSED
                ||  tag.getFocusState() == FocusState.PASSIVE_FOCUSED;

        if (!isFocused) {
            return false;
        }

        if (tag.getExposureState() != ExposureState.CONVERGED) {
            return false;
        }

        return tag.getWhiteBalanceState() == WhiteBalanceState.CONVERGED;
    }

    /**
     * Every frame is either kept or passed to the removal callback.
     */
    public void offer(r1_2 imageProxy) {
        o1_2 value = imageProxy.o();

        if (this.isConverged(value)) {
            super.add(imageProxy);
        } else {
            removalCallback.onRemoved(imageProxy);
        }
    }

}
