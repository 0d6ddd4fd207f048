package e7;

import android.os.Build;

public final class DeviceUtils {

    /**
     * Samsung devices need a long delay before the VPN descriptor is closed.
     */
    public static boolean needsLongDelay() {
        // The comparison ignores case, so "Samsung" and "SAMSUNG" both match.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
