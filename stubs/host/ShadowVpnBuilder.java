// Stand-in for the host's VPN builder (Android's VpnService.Builder under Robolectric): takes the
// string forms, keeps what the app configured, and establishes a real descriptor (a pipe).
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /**
     * What the app configured on one builder.
     */
    public static class Tunnel {
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public int mtu;
        public String session;
        /** The tunnel's other end, kept open while the app holds its own. */
        private ParcelFileDescriptor peer;
    }

    private static final List<Tunnel> established = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    private final Tunnel tunnel = new Tunnel();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Unlike Android, no IllegalArgumentException for a bad address or prefix.
        tunnel.addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tunnel.routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tunnel.dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        tunnel.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tunnel.session = session;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Never null here, unlike Android's establish when the app is not prepared.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        tunnel.peer = pipe[1];
        synchronized (established) {
            established.add(tunnel);
        }
        return pipe[0];
    }

    /**
     * The tunnels established so far, oldest first.
     */
    public static List<Tunnel> established() {
        synchronized (established) {
            return new ArrayList<>(established);
        }
    }

    /** Clears the stand-in's state; tests call it before each start. */
    public static void reset() {
        synchronized (established) {
            established.clear();
        }
    }
}
