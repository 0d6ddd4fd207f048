package vision.barcode;

/**
 * Marks the package-private BarcodeScannerOptions constructor.
 */
public final class OptionsMarker {
}
