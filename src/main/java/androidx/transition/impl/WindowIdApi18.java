package androidx.transition.impl;

import android.view.View;
import android.view.WindowId;

import java.util.Objects;

class WindowIdApi18 implements WindowIdImpl {

    private final WindowId windowId;

    WindowIdApi18(View view) {
        windowId = view.getWindowId();
    }

    @Override
    public boolean equals(Object other) {
        // Equal when both wrap equal WindowIds; two null ids also compare equal.
        return other instanceof WindowIdApi18 && Objects.equals(((WindowIdApi18) other).windowId, windowId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; a null id hashes to 0.
        return Objects.hashCode(windowId);
    }
}
