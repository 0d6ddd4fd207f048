package androidx.transition.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    /**
     * JUnit builds a new test instance per test, so each test gets fresh views.
     */
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    private final View view = new View(RuntimeEnvironment.getApplication());

    /** The same calls through an implementation give the same view state. */
    private void check(ViewUtilsImpl impl) {
        // These checks run before the view has a parent.
        impl.setTransitionAlpha(view, 0.25f);
        assertEquals(0.25f, impl.getTransitionAlpha(view), 0f);
        impl.setLeftTopRightBottom(view, 10, 20, 30, 40);
        assertEquals(new Rect(10, 20, 30, 40), new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
        impl.setTransitionVisibility(view, View.INVISIBLE);
        assertEquals(View.INVISIBLE, view.getVisibility());

        parent.addView(view);
        parent.layout(0, 0, 100, 100);
        // Parent at (0,0) scrolled 5 down, view at (10,20). Point (1,1) maps to (1+10, 1+20-5),
        // which is (11,16).
        view.layout(10, 20, 30, 40);
        parent.scrollTo(0, 5);
        Matrix matrix = new Matrix();
        impl.transformMatrixToGlobal(view, matrix);
        float[] point = {1, 1};
        matrix.mapPoints(point);
        assertArrayEquals(new float[]{11, 16}, point, 0f);
        // Reset so the local mapping starts from identity. Mapping (11,16) back gives (1,1), so
        // the two mappings invert each other.
        matrix.reset();
        impl.transformMatrixToLocal(view, matrix);
        matrix.mapPoints(point);
        assertArrayEquals(new float[]{1, 1}, point, 0f);
        // Removed so the parent is free of the view after each check.
        parent.removeView(view);
    }

    @Test
    public void platformImplementation() {
        // The property reaches the view's transition alpha, as the next assertion shows.
        ViewUtils.TRANSLATION_ALPHA_PROPERTY.set(view, 0.5f);
        assertEquals(0.5f, view.getTransitionAlpha(), 0f);
        assertEquals(0.5f, ViewUtils.TRANSLATION_ALPHA_PROPERTY.get(view), 0f);
        ViewUtils.CLIP_BOUNDS_PROPERTY.set(view, new Rect(1, 2, 3, 4));
        assertEquals(new Rect(1, 2, 3, 4), ViewUtils.CLIP_BOUNDS_PROPERTY.get(view));
        check(new ViewUtilsApi29());
    }

    @Test
    public void baseImplementation() {
        // The same check as for ViewUtilsApi29, so both must give equal view state.
        check(new ViewUtilsApi14());
    }
}
