// Stand-in for ML Kit's barcode scanner component (com.google.mlkit:barcode-scanning decodes in
// a native Android library, which this host cannot load): its scanners decode the InputImage's
// bitmap with ZXing, honouring the options' formats.
package com.google.mlkit.vision.barcode.internal;

import vision.barcode.BarcodeScanner;
import vision.barcode.BarcodeScannerOptions;

public class BarcodeScannerFactory {

    /** A scanner for every format. */
    public BarcodeScanner newScanner() {
        return new ZxingBarcodeScanner(0);
    }

    public BarcodeScanner newScanner(BarcodeScannerOptions options) {
        return new ZxingBarcodeScanner(options.getFormats());
    }
}
