package vision.barcode;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.Closeable;
import java.util.List;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

/** Interface for a barcode detector; performs barcode detection on images. */
public interface BarcodeScanner extends Closeable, LifecycleObserver, OptionalModuleApi {

    /**
     * Because of the ON_DESTROY annotation, a lifecycle this scanner observes closes it when that
     * lifecycle is destroyed.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();

    /**
     * Processes an image and detects the barcodes in it.
     *
     * @param image the image to process.
     */
    Task<List<Barcode>> process(InputImage image);
}
