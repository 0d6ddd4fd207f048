/*
 * Static facade for view operations used by transitions. The static block picks one ViewUtilsImpl
 * by SDK level, and the alpha, visibility, bounds and matrix methods all forward to it. Two
 * Property objects let animators drive transition alpha and clip bounds, and the first routes
 * through the same facade. The overlay and window-id helpers are built directly, regardless of
 * which implementation was chosen.
 */
package androidx.transition.impl;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

class ViewUtils {

    /**
     * Assigned once in the static block, and every forwarding method below dispatches through it.
     */
    private static final ViewUtilsImpl IMPL;

    /**
     * Float property for animators whose get and set go through getTransitionAlpha and
     * setTransitionAlpha, so the animated value uses whichever implementation IMPL holds.
     */
    static final Property<View, Float>  TRANSLATION_ALPHA_PROPERTY =
            new Property<View, Float>(Float.class, "translationAlpha") {
        @Override
        public Float get(View object) {
            return getTransitionAlpha(object);
        }

        @Override
        public void set(View object, Float value) {
            setTransitionAlpha(object, value);
        }
    };
    /**
     * Rect property that reads and writes the view's clip bounds through ViewCompat.
     */
    static final Property<View, Rect>                   CLIP_BOUNDS_PROPERTY =
            new Property<View, Rect>(Rect.class, "clipBounds") {
                @Override
                public Rect get(View object) {
                    return ViewCompat.getClipBounds(object);
                }
                @Override
                public void set(View object, Rect value) {
                    ViewCompat.setClipBounds(object, value);
                }
            };

    static {
        // API 29 and later use ViewUtilsApi29; everything older uses ViewUtilsApi14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            IMPL = new ViewUtilsApi29();
        } else {
            IMPL = new ViewUtilsApi14();
        }
    }

    static void saveNonTransitionAlpha(View view) {
        IMPL.saveNonTransitionAlpha(view);
    }

    /**
     * Returns an API 18 overlay wrapper on every SDK level, not something chosen through IMPL.
     */
    static ViewOverlayImpl createOverlay(View view) {
        return new ViewOverlayApi18(view);
    }

    static float getTransitionAlpha(View view) {
        return IMPL.getTransitionAlpha(view);
    }

    static WindowIdImpl createWindowIdProxy(View v) {
        return new WindowIdApi18(v);
    }

    static void clearNonTransitionAlpha(View view) {
        IMPL.clearNonTransitionAlpha(view);
    }

    static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        IMPL.setLeftTopRightBottom(view, left, top, right, bottom);
    }

    static void setTransitionAlpha(View view, float alpha) {
        IMPL.setTransitionAlpha(view, alpha);
    }

    static void setTransitionVisibility(View view, int visibility) {
        IMPL.setTransitionVisibility(view, visibility);
    }

    static void transformMatrixToGlobal(View view, Matrix matrix) {
        IMPL.transformMatrixToGlobal(view, matrix);
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
        IMPL.transformMatrixToLocal(view, matrix);
    }
}
