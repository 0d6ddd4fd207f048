package androidx.transition.impl;

import android.graphics.drawable.Drawable;

/**
 * A view's overlay, where transitions draw.
 */
interface ViewOverlayImpl {
    /**
     * Implementations hand the drawable to the view's overlay, which draws it over the view.
     */
    void add(Drawable drawable);

    void remove(Drawable drawable);
}
