// Stand-in for the native core library dd-sdk-lib's part of ZVpnService: isIpv4Available asks
// this machine's network interfaces.
package host;

import com.prinevia.zdetection.service.ZVpnService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZVpnService.class)
public class ShadowZVpnService extends ShadowVpnHost {

    @Implementation
    protected boolean isIpv4Available() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
