package camera.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Rational;
import android.util.Size;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.CameraCaptureMetaData.AeState;
import androidx.camera.core.impl.CameraCaptureMetaData.AfState;
import androidx.camera.core.impl.CameraCaptureMetaData.AwbState;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.internal.CameraCaptureResultImageInfo;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ImageUtil's conversions and the focus-converged frame buffer. */
@RunWith(RobolectricTestRunner.class)
public class CameraFramesTest {

    /** A test double answering the named methods with the given values. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // Any method other than equals answers from the map by its name, so an unlisted method
        // returns null. equals compares by identity, which lets assertEquals and list comparison
        // match the doubles.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : answers.get(method.getName()));
    }

    private static ImageProxy.PlaneProxy plane(int rowStride, int pixelStride, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The buffer starts halfway in, so the JPEG test only passes if the conversion reads the
        // buffer from its start rather than from its current position.
        buffer.position(bytes.length / 2);
        return fake(ImageProxy.PlaneProxy.class, Map.of("getBuffer", buffer, "getRowStride", rowStride, "getPixelStride", pixelStride));
    }

    private static ImageProxy image(int format, int width, int height, ImageProxy.PlaneProxy... planes) {
        return fake(ImageProxy.class, Map.of("getFormat", format, "getWidth", width, "getHeight", height, "getPlanes", planes));
    }

    @Test
    public void cropAndRatioRules() {
        // For 16:9 on 4000x3000 the height is 4000 * 9 / 16 = 2250. That leaves (3000 - 2250) / 2
        // = 375 above and below.
        assertEquals(new Rect(0, 375, 4000, 2625), ImageUtil.cropRect(new Size(4000, 3000), new Rational(16, 9)));
        // For 1:1 the width is 3000, leaving (4000 - 3000) / 2 = 500 on each side.
        assertEquals(new Rect(500, 0, 3500, 3000), ImageUtil.cropRect(new Size(4000, 3000), new Rational(1, 1)));
        // A ratio with a zero numerator gives no crop at all.
        assertNull(ImageUtil.cropRect(new Size(4000, 3000), new Rational(0, 1)));
        assertFalse(ImageUtil.isRatioCropNeeded(new Size(1920, 1080), new Rational(16, 9)));
        assertTrue(ImageUtil.isRatioCropNeeded(new Size(1920, 1080), new Rational(4, 3)));
        assertFalse(ImageUtil.isRatioCropNeeded(new Size(1920, 1080), null));
        // Turned by 90 degrees in a 640-wide frame, the 100x50 box becomes 50x100 against the
        // right edge: 640 - 50 = 590.
        assertEquals(new Rect(590, 0, 640, 100), ImageUtil.transformRect(new Rect(0, 0, 100, 50), 90, new Size(640, 480), 0));
    }

    @Test
    public void jpegBytesAndNv21WithStrides() {
        assertArrayEquals(new byte[]{1, 2, 3}, ImageUtil.getJpegBytes(image(ImageFormat.JPEG, 1, 1, plane(0, 0, 1, 2, 3))));
        try {
            ImageUtil.getJpegBytes(image(ImageFormat.YUV_420_888, 1, 1, plane(0, 0, 1)));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The Y row stride is 6 for a width of 4, so two padding bytes per row must be skipped.
        // The chroma pixel stride is 2, so every other byte is a sample. NV21 takes V before U,
        // giving 30, 20, 31, 21.
        ImageProxy yuv = image(ImageFormat.YUV_420_888, 4, 2,
                plane(6, 1, 1, 2, 3, 4, 0, 0, 5, 6, 7, 8),
                plane(4, 2, 20, 0, 21, 0),
                plane(4, 2, 30, 0, 31, 0));
        byte[] nv21 = ImageUtil.yuv420ToNv21(yuv);
        assertEquals(14, nv21.length);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21}, Arrays.copyOf(nv21, 12));
    }

    private static ImageProxy frame(AfState af, AeState ae, AwbState awb) {
        CameraCaptureResult result = fake(CameraCaptureResult.class, Map.of("getAfState", af, "getAeState", ae, "getAwbState", awb));
        return fake(ImageProxy.class, Map.of("getImageInfo", new CameraCaptureResultImageInfo(result)));
    }

    @Test
    public void onlyConvergedFramesAreKept() {
        List<ImageProxy> removed = new ArrayList<>();
        // Capacity 2: frames that are not converged, and the oldest held frame when a third
        // converged one arrives, are passed to the callback.
        FocusConvergedCapture capture = new FocusConvergedCapture(2, removed::add);
        ImageProxy first = frame(AfState.LOCKED_FOCUSED, AeState.CONVERGED, AwbState.CONVERGED);
        ImageProxy second = frame(AfState.PASSIVE_FOCUSED, AeState.CONVERGED, AwbState.CONVERGED);
        ImageProxy third = frame(AfState.LOCKED_FOCUSED, AeState.CONVERGED, AwbState.CONVERGED);
        ImageProxy unfocused = frame(AfState.SCANNING, AeState.CONVERGED, AwbState.CONVERGED);
        ImageProxy exposing = frame(AfState.LOCKED_FOCUSED, AeState.SEARCHING, AwbState.CONVERGED);
        ImageProxy balancing = frame(AfState.LOCKED_FOCUSED, AeState.CONVERGED, AwbState.METERING);
        for (ImageProxy frame : Arrays.asList(first, unfocused, second, exposing, balancing, third)) {
            capture.offer(frame);
        }
        // PASSIVE_FOCUSED counts as focused. The three frames that are not converged go out in
        // arrival order, then first is evicted by third.
        assertEquals(Arrays.asList(unfocused, exposing, balancing, first), removed);
        assertEquals(second, capture.dequeue());
        assertEquals(third, capture.dequeue());
        assertNull(capture.dequeue());
    }
}
