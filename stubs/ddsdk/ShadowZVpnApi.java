// Stand-in for the native core library dd-sdk-lib (its packet loop): a Robolectric shadow of
// ZVpnApi.sendFDbyJNI, which holds the tunnel until com.prinevia.zvpn.shutdown is submitted.
package ddsdk;

import com.prinevia.zdetection.service.ZVpnApi;
import com.prinevia.zdeviceevents.ListenerHandle;
import com.prinevia.zdeviceevents.ZDeviceEvents;

import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZVpnApi.class)
public class ShadowZVpnApi {

    @Implementation
    public void sendFDbyJNI(int fd, String filesDir, boolean ipv6Enabled, boolean ipv4Enabled) {
        CountDownLatch shutdown = new CountDownLatch(1);
        ListenerHandle handle = ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.shutdown",
                (event, payload, callback) -> shutdown.countDown());
        System.out.println("dd-sdk-lib: packet loop running on fd " + fd);
        try {
            shutdown.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ZDeviceEvents.getInstance().unregisterListener(handle);
            System.out.println("dd-sdk-lib: packet loop on fd " + fd + " ended");
        }
    }
}
