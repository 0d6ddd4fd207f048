/*
 * An immutable value type that holds a barcode format bitmask, an allow-unknown flag and an
 * executor, used to configure a scanner. Instances come from the nested Builder, which collects
 * the formats as bit flags and passes its fields to the package-private constructor. equals and
 * hashCode compare all three fields.
 */
package vision.barcode;

import java.util.concurrent.Executor;

import java.util.Objects;

/** Configuration options for a BarcodeScanner. */
public class BarcodeScannerOptions  {

    /**
     * Bit flags for every requested format, combined with OR by the Builder.
     */
    private final int formats;
    private final boolean allowUnknown;
    private final Executor executor;

    BarcodeScannerOptions(int formats, boolean allowUnknown, Executor executor, OptionsMarker marker) {
        this.formats = formats;
        this.allowUnknown = allowUnknown;
        this.executor = executor;
    }

    public final int getFormats() {
        return formats;
    }

    public final Executor getExecutor() {
        return executor;
    }

    public final boolean isAllowUnknown() {
        return allowUnknown;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof BarcodeScannerOptions)) {
            return false;
        }
        BarcodeScannerOptions that = (BarcodeScannerOptions) other;
        // Executors are compared with equals, so options that differ only in the executor instance
        // are usually not equal.
        return this.formats == that.formats
                && this.allowUnknown == that.allowUnknown
                && Objects.equals(this.executor, that.executor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(formats, allowUnknown, executor);
    }

    /** The builder for {@link BarcodeScannerOptions}. */
    public static class Builder  {

        /**
         * Defaults when no setter is called: formats 0, allowUnknown false and a null executor.
         */
        private int formats = 0;
        private boolean allowUnknown;
        private Executor executor;

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats, allowUnknown, executor, null);
        }

        /**
         * Sets the barcode formats to detect; all given formats are combined as bit flags.
         *
         * @param format a barcode format
         * @param formats additional barcode formats
         */

        public Builder setFormats(int format, int... formats) {
            // The first format replaces any earlier value, and the extra formats are ORed in.
            // Example: setFormats(1, 2, 4) gives 7, and a later setFormats(8) gives 8, not 15. A
            // null varargs array is skipped.
            this.formats = format;
            if (formats != null) {
                for (int i = 0; i < formats.length; i++) {
                    this.formats |= formats[i];
                }
            }
            return this;
        }
    }
}
