/*
 * Implementation for SDK levels below 29: transition alpha uses View's transition-alpha methods
 * while they exist at runtime and plain alpha otherwise, and saving or clearing non-transition
 * alpha does nothing.
 */
package androidx.transition.impl;

import android.annotation.SuppressLint;
import android.view.View;

class ViewUtilsApi14 extends ViewUtilsImpl {
    /**
     * Shared by both alpha methods; the first NoSuchMethodError sets it to false for the whole
     * process, and after that neither method retries the transition call.
     */
    private static boolean sTransitionAlphaSupported = true;

    ViewUtilsApi14() {
    }

    @Override
    public void saveNonTransitionAlpha(View view) {
    }

    @Override
    @SuppressLint({"NewApi"})
    public float getTransitionAlpha(View view) {
        if (sTransitionAlphaSupported) {
            try {
                return view.getTransitionAlpha();
            } catch (NoSuchMethodError e) {
                sTransitionAlphaSupported = false;
            }
        }
        return view.getAlpha();
    }

    @Override
    public void clearNonTransitionAlpha(View view) {
    }

    @Override
    @SuppressLint({"NewApi"})
    public void setTransitionAlpha(View view, float alpha) {
        if (sTransitionAlphaSupported) {
            try {
                view.setTransitionAlpha(alpha);
                return;
            } catch (NoSuchMethodError e) {
                sTransitionAlphaSupported = false;
            }
        }
        view.setAlpha(alpha);
    }
}
