package vision.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanningTest {

    private static InputImage qrCode(String text) throws Exception {
        // Android creates ML Kit's provider at the app's start.
        RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.prinevia.zips.mlkitinitprovider"), null, null, null, null);
        // ZXing scales the code, with its quiet zone, to fill 200 by 200 pixels, so the loops
        // below cover every cell of the matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // Rotation 0, because the bitmap is drawn upright.
        return InputImage.fromBitmap(bitmap, 0);
    }

    private static BarcodeScannerOptions formats(int format, int... more) {
        return new BarcodeScannerOptions.Builder().setFormats(format, more).build();
    }

    @Test
    public void scannerDecodesQrCodeInItsFormats() throws Exception {
        List<Barcode> found = BarcodeScanning.getClient(formats(Barcode.FORMAT_QR_CODE)).process(qrCode("https://example.com/q")).getResult();
        assertEquals(1, found.size());
        assertEquals("https://example.com/q", found.get(0).getRawValue());
        // The default client takes every format, so it decodes the QR code without options.
        assertEquals("hello", BarcodeScanning.getDefaultClient().process(qrCode("hello")).getResult().get(0).getRawValue());
    }

    @Test
    public void optionsRules() {
        try {
            BarcodeScanning.getClient(null);
            fail();
        } catch (NullPointerException e) {
            // The exact message is part of the contract the test checks.
            assertEquals("You must provide a valid BarcodeScannerOptions.", e.getMessage());
        }
        // Flags combine by OR: 1 | 2 | 4 = 7.
        assertEquals(7, formats(1, 2, 4).getFormats());
        // Options compare by their combined flags: formats(1, 2) and formats(3) both hold 3, so
        // they are equal and hash alike.
        assertEquals(formats(1, 2), formats(3));
        assertEquals(formats(1, 2).hashCode(), formats(3).hashCode());
        assertNotEquals(formats(1), formats(2));
        // A later setFormats replaces the earlier flags rather than adding to them: 8, not 9.
        assertEquals(8, new BarcodeScannerOptions.Builder().setFormats(1).setFormats(8).build().getFormats());
    }
}
