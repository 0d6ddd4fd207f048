package camera.capture;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Rational;
import android.util.Size;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.Logger;

import java.nio.ByteBuffer;

/**
 * Provides utility functions for ImageProxy conversions.
 */
public final class ImageUtil {

    /**
     * Crops rect to FIT CENTER of container {@link Size}.
     *
     * <p>If the original rect can not fit in the container, this function will estimate the
     * biggest {@link Rect} inside the container with the correct aspect ratio of view.
     *
     * <p>If the aspect ratio is invalid, the function returns null.
     */
    public static Rect cropRect(Size rect, Rational aspectRatio) {
        // A null, zero, negative or NaN ratio yields null instead of a rect.
        if (!isValidRatio(aspectRatio)) {
            Logger.w("ImageUtil", "Invalid view ratio.");
            return null;
        }
        int rectWidth = rect.getWidth();
        int rectHeight = rect.getHeight();
        float rectRatio = (float) rectWidth / rectHeight;

        int outputWidth = aspectRatio.getNumerator();
        int outputHeight = aspectRatio.getDenominator();
        float viewRatio = aspectRatio.floatValue();

        int cropLeft, cropRight, cropTop, cropBottom;
        // Example: 4000x3000 with 16/9 gives fitHeight round(4000/16*9) = 2250 and offset 375, so
        // Rect(0, 375, 4000, 2625). With 1/1 the else branch gives fitWidth 3000 and offset 500,
        // so Rect(500, 0, 3500, 3000).
        if (viewRatio > rectRatio) {
            // Find hte vertical position
            int fitHeight = Math.round((((float) rectWidth) / outputWidth) * outputHeight);
            cropLeft = 0;
            cropRight = rectWidth;
            int freeSpaceVertical = rectHeight - fitHeight;
            int offsetY = freeSpaceVertical / 2;
            cropTop = offsetY;
            cropBottom = fitHeight + offsetY;
        } else {
            // Find the horizontal position
            int fitWidth = Math.round((((float) rectHeight) / outputHeight) * outputWidth);
            cropTop = 0;
            cropBottom = rectHeight;
            int freeSpaceHorizontal = rectWidth - fitWidth;
            int offsetX = freeSpaceHorizontal / 2;
            cropLeft = offsetX;
            cropRight = fitWidth + offsetX;
        }
        return new Rect(cropLeft, cropTop, cropRight, cropBottom);
    }

    /**
     * The input rect relative to original image before transform will be transformed to
     * to be relative to image after rotation.
     *
     * <p>The inverted rotation of image rotation degrees is used to operate on the surface of
     * image before rotation and cropping.
     */
    public static Rect transformRect(Rect rect, int rotation, Size size, int transformation) {
        Matrix matrix = new Matrix();
        // Example: 640x480 with transformation 0 and rotation 90 rotates by -90. The corners'
        // minimum y is then -640, so the offset is (0, 640).
        matrix.setRotate(transformation - rotation);
        float[] vertexes = getCornerPoints(size);
        matrix.mapPoints(vertexes);

        // In android coordination, left is the minimum of X;
        // top is the minimum of Y.
        float offsetX = -minOfFour(vertexes[0], vertexes[2], vertexes[4], vertexes[6]);
        float offsetY = -minOfFour(vertexes[1], vertexes[3], vertexes[5], vertexes[7]);

        matrix.postTranslate(offsetX, offsetY);

        // The inverse of rotate-then-shift is what gets applied to rect.
        matrix.invert(matrix);

        RectF fRect = new RectF();
        matrix.mapRect(fRect, new RectF(rect));
        // Keeps left <= right and top <= bottom before rounding to whole pixels.
        fRect.sort();

        Rect result = new Rect();
        fRect.round(result);
        return result;
    }

    public static boolean isValidRatio(Rational aspectRatio) {
        return aspectRatio != null
                && aspectRatio.floatValue() > 0
                && !aspectRatio.isNaN();
    }

    /**
     * Returns {@code true} if image needs to be cropped, which means the target
     * aspect ratio doesn't correspond to the source coordinate system.
     */
    public static boolean isRatioCropNeeded(Size source, Rational target) {
        return target != null && target.floatValue() > 0 && isRatioMismatch(source, target)
                && !target.isNaN();
    }

    /**
     * Both directions are compared because rounding can match one way and not the other. Example:
     * 1920x1080 with 16/9 matches (1080 and 1920). With 4/3 the first term gives 1440, which is a
     * mismatch.
     */
    private static boolean isRatioMismatch(Size source, Rational target) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int numerator = target.getNumerator();
        int denominator = target.getDenominator();
        // The correct crop size should have the given ratio.
        return sourceHeight != Math.round(((float) sourceWidth) / numerator * denominator)
                || sourceWidth != Math.round(((float) sourceHeight) / denominator * numerator);
    }

    /**
     * Generates byte array from an {@link ImageProxy}.
     *
     * <p>This method assumes that plane[0] contains JPEG compressed data. If the image format
     * is not JPEG, an {@link IllegalArgumentException} will be thrown.
     *
     * @param image the image proxy.
     * @return Byte array of the JPEG image.
     */
    public static byte[] getJpegBytes(ImageProxy image) {
        if (image.getFormat() != ImageFormat.JPEG) {
            throw new IllegalArgumentException(
                    "Incorrect image format of the input image proxy: " + image.getFormat());
        }
        ImageProxy.PlaneProxy planes = image.getPlanes()[0];
        ByteBuffer buffer = planes.getBuffer();
        byte[] data = new byte[buffer.capacity()];
        // Rewind so the copy starts at index 0 whatever was read before.
        buffer.rewind();
        buffer.get(data);
        return data;
    }

    public static float minOfFour(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    public static float[] getCornerPoints(Size size) {
        return new float[]{
                0, 0, size.getWidth(), 0, size.getWidth(), size.getHeight(), 0,
                size.getHeight()};
    }

    public static byte[] yuv420ToNv21(ImageProxy image) {

        // Get the three image planes
        ImageProxy.PlaneProxy yPlane = image.getPlanes()[0];
        ImageProxy.PlaneProxy uPlane = image.getPlanes()[1];
        ImageProxy.PlaneProxy vPlane = image.getPlanes()[2];

        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();

        // Rewind the buffers before copying to avoid missing any pixels
        yBuffer.rewind();
        uBuffer.rewind();
        vBuffer.rewind();

        // Get the size of the uncompressed buffer and
        // allocate it in a `byte[]` array

        int ySize = yBuffer.remaining();
        // Example: getWidth() = 4, getHeight() = 2 and ySize = 8 give total 12. That is 8 Y bytes,
        // then one chroma row of 2 V/U pairs.
        int total = (image.getWidth() * image.getHeight() / 2) + ySize;
        byte[] nv21Buffer = new byte[total];

        // Copy the Y channel
        int pos = 0;

        for (int i = 0; i < image.getHeight(); i++) {
            yBuffer.get(nv21Buffer, pos, image.getWidth());
            pos += image.getWidth();

            // the Y plane rowStride can contain gaps!
            int nextRow = yBuffer.position() - image.getWidth() + yPlane.getRowStride();
            // Rows may be padded to the plane's row stride, so each row restarts one stride after
            // the previous start. The position is clamped to ySize because the last row can lack
            // padding, and a position past the limit throws.
            yBuffer.position(Math.min(ySize, nextRow));
        }

        // Integer division drops a trailing odd column or row of chroma.
        int uvWidth = image.getWidth() / 2;
        int uvHeight = image.getHeight() / 2;

        int uvRowStride = uPlane.getRowStride();
        int vRowStride = vPlane.getRowStride();
        int uvPixelStride = uPlane.getPixelStride();
        int vPixelStride = vPlane.getPixelStride();

        // Temporary buffers to hold chroma rows
        byte[] vRow = new byte[vRowStride];
        byte[] uRow = new byte[uvRowStride];
        int vRowLength, uRowLength;

        // Copy the chroma rows
        for (int row = 0; row < uvHeight; row++) {
            // The last chroma row can be shorter than the stride, so each read takes at most what
            // remains.
            vRowLength = Math.min(vRowStride, vBuffer.remaining());
            vBuffer.get(vRow, 0, vRowLength);
            uRowLength = Math.min(uvRowStride, uBuffer.remaining());
            uBuffer.get(uRow, 0, uRowLength);

            int vSrcPos = 0;
            int uSrcPos = 0;

            for (int col = 0; col < uvWidth; col++) {
                // Copy the V pixel
                nv21Buffer[pos++] = vRow[vSrcPos];
                // Copy the U pixel
                nv21Buffer[pos++] = uRow[uSrcPos];

                // Jump ahead by the pixel stride
                vSrcPos += vPixelStride;
                // With a pixel stride of 2 every other byte is skipped, so only this plane's
                // samples are taken. Output alternates V then U.
                uSrcPos += uvPixelStride;
            }
        }
        return nv21Buffer;
    }
}
