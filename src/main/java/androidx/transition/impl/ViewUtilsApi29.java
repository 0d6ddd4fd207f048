package androidx.transition.impl;

import android.graphics.Matrix;
import android.view.View;

/**
 * From API 29 the platform offers each call directly.
 */
class ViewUtilsApi29 extends ViewUtilsImpl {

    /**
     * The platform keeps transition alpha apart from the view's own alpha, so the app's alpha is
     * left alone.
     */
    @Override
    public float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    public void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        // One platform call sets all four edges at once.
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setTransitionVisibility(View view, int visibility) {
        view.setTransitionVisibility(visibility);
    }

    /**
     * The platform does the parent walk that the base class builds by hand.
     */
    @Override
    public void transformMatrixToGlobal(View view, Matrix matrix) {
        view.transformMatrixToGlobal(matrix);
    }

    @Override
    public void transformMatrixToLocal(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }
}
