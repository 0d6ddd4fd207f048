// Stand-in for the host's VPN service (Android's VpnService under Robolectric): socket protection
// is recorded instead of reaching the kernel.
package host;

import android.net.VpnService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnHost extends ShadowVpnService {

    private static final Set<Integer> protectedSockets = ConcurrentHashMap.newKeySet();

    @Implementation
    protected boolean protect(int socket) {
        protectedSockets.add(socket);
        return true;
    }

    public static boolean isProtected(int socket) {
        return protectedSockets.contains(socket);
    }

    /** Clears the stand-in's state; tests call it before each start. */
    public static void reset() {
        ShadowVpnService.reset();
        protectedSockets.clear();
    }
}
