package vision.barcode;

import java.util.Objects;
import components.ComponentContext;

/** The entry point class of all barcode detection implementations. */
public class BarcodeScanning {

    /**
     * Returns the default {@link BarcodeScanner} for default {@link BarcodeScannerOptions}.
     */
    public static BarcodeScanner getDefaultClient() {
        // Takes no options; getClient below is the configurable variant.
        return
                ComponentContext.getInstance()
                        .get(com.google.mlkit.vision.barcode.internal.BarcodeScannerFactory.class)
                        .newScanner();
    }

    /**
     * Returns an {@link BarcodeScanner} based on given {@link BarcodeScannerOptions}.
     *
     * @param options the {@link BarcodeScannerOptions} used to configure {@link BarcodeScanner}.
     * @return an {@link BarcodeScanner} based on given {@link BarcodeScannerOptions}.
     */

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        // A null options value fails here, before any component lookup happens.
        Objects.requireNonNull(options, "You must provide a valid BarcodeScannerOptions.");

        return
                ComponentContext.getInstance()
                        .get(com.google.mlkit.vision.barcode.internal.BarcodeScannerFactory.class)
                        .newScanner(options);
    }
}
