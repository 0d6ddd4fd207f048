package androidx.transition.impl;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

/**
 * The behaviour on every SDK level; later levels override what the platform offers.
 */
class ViewUtilsImpl {

    /**
     * Does nothing on this level; subclasses may override it.
     */
    public void saveNonTransitionAlpha(View view) {
    }

    public void clearNonTransitionAlpha(View view) {
    }

    /**
     * Here transition alpha is the view's own alpha, so a transition overwrites what the app set.
     */
    public float getTransitionAlpha(View view) {
        return view.getAlpha();
    }

    public void setTransitionAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Each setter moves one edge; after all four the bounds match a single four-edge call.
     */
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    public void setTransitionVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Maps the view's local coordinates to the root's: each parent's scroll is undone, then the
     * view's position and its own transform are applied.
     */
    public void transformMatrixToGlobal(View view, Matrix matrix) {
        // Recursing first puts the root's mapping outermost. For a point, the view's matrix
        // applies first, then its position, then the parent's scroll. Example: view at (10,20),
        // parent scrolled 5 down, point (1,1) maps to (11,16).
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View viewParent = (View) parent;
            transformMatrixToGlobal(viewParent, matrix);
            matrix.preTranslate(-viewParent.getScrollX(), -viewParent.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());
        Matrix viewMatrix = view.getMatrix();
        // An identity view matrix would change nothing, so it is skipped.
        if (!viewMatrix.isIdentity()) {
            matrix.preConcat(viewMatrix);
        }
    }

    /**
     * The inverse of transformMatrixToGlobal.
     */
    public void transformMatrixToLocal(View view, Matrix matrix) {
        // Post operations reverse the order: the parent's mapping applies first, then its scroll
        // is added back, then the view's position, then its inverse matrix. Example: (11,16) goes
        // to (11,21), then to (1,1).
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View viewParent = (View) parent;
            transformMatrixToLocal(viewParent, matrix);
            matrix.postTranslate(viewParent.getScrollX(), viewParent.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        Matrix viewMatrix = view.getMatrix();
        if (!viewMatrix.isIdentity()) {
            Matrix inverse = new Matrix();
            // A view matrix that cannot be inverted, such as a zero scale, is left out of the
            // mapping.
            if (viewMatrix.invert(inverse)) {
                matrix.postConcat(inverse);
            }
        }
    }
}
