/*
 * Passes touches that land outside a dialog's content area on to the dialog itself, in a form the
 * dialog treats as an outside touch. The constructor fixes the content offset and the window touch
 * slop. Each onTouch call rebuilds the content bounds from the live content view, lets touches
 * inside them through, and rewrites the others for the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

 public class OutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect contentRect) {
        this.dialog = dialog;
        // Only the offset is kept; the width and height come from the content view on every touch.
        left = contentRect.left;
        top = contentRect.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View content = view.findViewById(android.R.id.content);
        // Example: offset left 10, content left 5, width 100 gives a horizontal span of 15 to 115.
        int l = left + content.getLeft();
        int r = l + content.getWidth();
        int t = top + content.getTop();
        int b = t + content.getHeight();
        RectF contentRect = new RectF(l, t, r, b);
        if (contentRect.contains(event.getX(), event.getY())) {
            // Returning false leaves touches inside the content to normal view dispatch.
            return false;
        }

        // Touches outside the content are passed on to the dialog as outside touches.
        MotionEvent dialogEvent = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dialogEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            dialogEvent.setAction(MotionEvent.ACTION_DOWN);
            // With a slop of 16 the event lands at (-17, -17), one pixel beyond the slop, so it
            // falls outside the window.
            dialogEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        view.performClick();
        return dialog.onTouchEvent(dialogEvent);
    }
}
