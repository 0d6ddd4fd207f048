// Stand-in for ML Kit's barcode scanner component (com.google.mlkit:barcode-scanning is not
// served): its scanners decode the InputImage's bitmap with ZXing, honouring the options' formats.
package com.google.mlkit.vision.barcode.internal;

import vision.barcode.BarcodeScanner;
import vision.barcode.BarcodeScannerOptions;

public class d_2 {

    /** A scanner for every format. */
    public BarcodeScanner a() {
        return new ZxingBarcodeScanner(0);
    }

    public BarcodeScanner b(BarcodeScannerOptions options) {
        return new ZxingBarcodeScanner(options.getFormats());
    }
}
