package app.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutsideTouchListenerTest {

    /**
     * An ACTION_UP at x, y with no meta state; only this event type is fed to the listener.
     */
    private static MotionEvent up(float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
    }

    @Test
    public void insideTouchIsLeftAloneAndOutsideTouchReachesDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        FrameLayout root = new FrameLayout(activity);
        View content = new View(activity);
        content.setId(android.R.id.content);
        root.addView(content);
        // (150,150) lies inside both the content and the rect, and (10,10) lies outside both.
        content.layout(100, 100, 300, 300);
        OutsideTouchListener listener = new OutsideTouchListener(dialog, new Rect(0, 0, 200, 200));

        // An inside touch is not consumed and leaves the dialog up; an outside touch is consumed
        // and dismisses it.
        assertFalse(listener.onTouch(root, up(150, 150)));
        assertTrue(dialog.isShowing());
        assertTrue(listener.onTouch(root, up(10, 10)));
        assertFalse(dialog.isShowing());
    }
}
