package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Looper;

import com.prinevia.zdetection.service.ZVpnApi;
import com.prinevia.zdetection.service.ZVpnService;

import host.ShadowVpnBuilder;
import host.ShadowVpnHost;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import support.AppStart;
import support.Core;

/** The local VPN: status queries, start and stop, and the service's tunnel session. */
@RunWith(RobolectricTestRunner.class)
public class LocalVpnTest {

    private Application app;
    /**
     * This is the answer to should_be_running; null makes the listener answer no value.
     */
    private final AtomicReference<String> shouldBeRunning = new AtomicReference<>("false");

    @Before
    public void start() throws Exception {
        app = AppStart.start();
        ShadowVpnService.setPrepareResult(null);
        // Registered in setup so each test decides whether the VPN should run through
        // shouldBeRunning.
        com.prinevia.zdeviceevents.ZDeviceEvents.getInstance().registerListener("com.prinevia.securewebapi.should_be_running",
                (event, payload, callback) -> callback.onResult(shouldBeRunning.get()));
        // The tunnel must list these servers in this order, IPv6 included.
        Core.answer("com.prinevia.zvpn.get_name_servers", "[\"1.1.1.1\",\"2606:4700::1111\",\"8.8.8.8\"]");
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Adds network 77 with VPN transport, which reads as another VPN running.
     */
    private void addOtherVpn() {
        Network network = ShadowNetwork.newInstance(77);
        shadowOf(connectivity()).addNetwork(network, connectivity().getActiveNetworkInfo());
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity()).setNetworkCapabilities(network, capabilities);
    }

    /** Creates the manifest's service as Android would, bindable by the app. */
    private ServiceController<ZVpnService> createService() {
        shouldBeRunning.set("true");
        ServiceController<ZVpnService> controller = Robolectric.buildService(ZVpnService.class);
        // The binder is registered before create, so a bind made during create reaches this very
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZVpnService.class),
                controller.get().onBind(new Intent()));
        controller.create();
        // Runs the work the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ZVpnApi api() throws Exception {
        return (ZVpnApi) AppStart.get("com.prinevia.zdetection.service.ZVpnService", "api");
    }

    /** Waits until count tunnels were built and the service has handed the last one on. */
    private static ShadowVpnBuilder.Tunnel awaitTunnel(int count) throws Exception {
        // Polls up to 500 times, 10 ms apart, so about 5 s. If fewer than count tunnels were
        // built, get throws.
        for (int i = 0; i < 500 && (ShadowVpnBuilder.established().size() < count || !api().isRunning()); i++) {
            Thread.sleep(10);
        }
        return ShadowVpnBuilder.established().get(count - 1);
    }

    @Test
    public void statusQueries() {
        assertEquals("false", Core.ask("com.prinevia.zvpn.is_running", "{}"));
        assertEquals("true", Core.ask("com.prinevia.zvpn.has_vpn_permission", "{}"));
        assertEquals("false", Core.ask("com.prinevia.zvpn.is_active", "{}"));
        shouldBeRunning.set(null);
        assertEquals("no answer reads as false", "false", Core.ask("com.prinevia.zvpn.is_active", "{}"));
        shouldBeRunning.set("true");
        assertEquals("true", Core.ask("com.prinevia.zvpn.is_active", "{}"));
        assertEquals("false", Core.ask("com.prinevia.zvpn.is_corporate_vpn_running", "{}"));

        // A non-null prepare intent means consent is missing. Once another VPN is running,
        // has_vpn_permission answers true anyway.
        ShadowVpnService.setPrepareResult(new Intent());
        assertEquals("false", Core.ask("com.prinevia.zvpn.has_vpn_permission", "{}"));
        addOtherVpn();
        assertEquals("true", Core.ask("com.prinevia.zvpn.is_corporate_vpn_running", "{}"));
        assertEquals("true", Core.ask("com.prinevia.zvpn.has_vpn_permission", "{}"));
    }

    @Test
    public void checkStatusStartsTheServiceWhenItShouldRun() {
        shouldBeRunning.set("true");
        Core.ask("com.prinevia.zvpn.check_status", "{}");
        // The start is posted to the main looper, so it must be idled before the started service
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ZVpnService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void checkStatusDoesNotStartWithoutPermissionOrBesideAnotherVpnOrUnderZprotect() throws Exception {
        shouldBeRunning.set("true");
        // Without consent, check_status sends VPN_PERMISSION_REQUIRED on permission.missing and
        // starts nothing.
        BlockingQueue<String> missing = Core.receive("com.prinevia.permission.missing");
        ShadowVpnService.setPrepareResult(new Intent());
        Core.ask("com.prinevia.zvpn.check_status", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VPN_PERMISSION_REQUIRED", new JSONObject(Core.next(missing)).getString("permission_type"));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        // The zprotect config flag in zips_config blocks the start as well.
        app.getSharedPreferences("zips_config", Context.MODE_PRIVATE).edit()
                .putBoolean("com.prinevia.zprotect.config_enabled", true).commit();
        Core.ask("com.prinevia.zvpn.check_status", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The config is cleared so that only the other VPN blocks this last start.
        app.getSharedPreferences("zips_config", Context.MODE_PRIVATE).edit().clear().commit();
        addOtherVpn();
        Core.ask("com.prinevia.zvpn.check_status", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void checkStatusStopsARunningServiceThatShouldNot() throws Exception {
        createService();
        assertEquals("true", Core.ask("com.prinevia.zvpn.is_running", "{}"));
        // createService made should_be_running true; false now makes check_status stop the
        // service.
        shouldBeRunning.set("false");
        Core.ask("com.prinevia.zvpn.check_status", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ZVpnService.isRunning());
    }

    @Test
    public void foregroundNotificationUsesTheZvpnChannel() throws Exception {
        // Even after a custom channel is set, the foreground notification is expected on
        // "zips_zvpn".
        Core.ask("com.prinevia.zvpn.set_notification_callback", "{\"channel_name\":\"VPN\",\"channel_id\":\"vpn_id\"}");
        ServiceController<ZVpnService> controller = createService();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("zips_zvpn", notification.getChannelId());
        assertEquals("Security is protecting your device", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void serviceSessionBuildsTunnelAndRebuildsOnEvents() throws Exception {
        BlockingQueue<String> started = Core.receive("com.prinevia.zvpn.started");
        BlockingQueue<String> stopped = Core.receive("com.prinevia.zvpn.stopped");
        ServiceController<ZVpnService> controller = createService();
        assertNotNull(Core.next(started));

        ShadowVpnBuilder.Tunnel tunnel = awaitTunnel(1);
        assertEquals(Arrays.asList("10.22.100.2/32"), tunnel.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0"), tunnel.routes);
        assertEquals(Arrays.asList("1.1.1.1", "2606:4700::1111", "8.8.8.8"), tunnel.dnsServers);
        assertEquals(1600, tunnel.mtu);
        assertEquals("Security protection", tunnel.session);
        assertTrue(api().isRunning());

        JSONObject network = new JSONObject(Core.ask("com.prinevia.zvpn.get_network_configuration", "{}"));
        // The available list starts with IPv4.
        assertEquals("ipv4", network.getJSONArray("available").getString(0));

        // network_changed and dns_timeout need the main looper idled; the traffic-monitor timeout
        // rebuilds without it. Each event builds one more tunnel.
        Core.ask("com.prinevia.zvpn.network_changed", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        awaitTunnel(2);
        Core.ask("com.prinevia.zvpn.dns_timeout", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        awaitTunnel(3);
        Core.ask("com.prinevia.zvpn.dns_traffic_monitor_timeout", "{}");
        awaitTunnel(4);

        // The fd from the payload is protected from the tunnel.
        Core.ask("com.prinevia.zvpn.protect_socket", "{\"socket_fd\":42}");
        assertTrue(ShadowVpnHost.isProtected(42));

        BlockingQueue<String> shutdown = Core.receive("com.prinevia.zvpn.shutdown");
        ZVpnApi api = api();
        // Destroy sends stopped and shutdown at once; the packet loop ends on its own thread, so
        // isRunning is polled.
        controller.destroy();
        assertNotNull(Core.next(stopped));
        assertNotNull(Core.next(shutdown));
        for (int i = 0; i < 500 && api.isRunning(); i++) {
            Thread.sleep(10);
        }
        assertFalse("the packet loop ended and closed the tunnel", api.isRunning());
    }

    /** The only network is an active one of type, with its extra info (APN), address and proxy. */
    private void useNetwork(int type, String extraInfo, String address, ProxyInfo proxy) {
        // A connected, available network of the given type. Earlier networks are cleared so it is
        // the only one.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(extraInfo);
        shadowOf(connectivity()).clearAllNetworks();
        shadowOf(connectivity()).setActiveNetworkInfo(info);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(address));
        properties.setHttpProxy(proxy);
        shadowOf(connectivity()).setLinkProperties(connectivity().getActiveNetwork(), properties);
    }

    @Test
    public void tunnelFollowsTheNetworksRangeAndProtectedApn() throws Exception {
        useNetwork(ConnectivityManager.TYPE_WIFI, "office", "10.1.2.3/24", null);
        createService();
        assertEquals(Arrays.asList("172.22.100.2/32"), awaitTunnel(1).addresses);

        useNetwork(ConnectivityManager.TYPE_MOBILE, "gn.gov.ie", "100.64.1.2/24",
                ProxyInfo.buildDirectProxy("proxy.example", 8080));
        Core.ask("com.prinevia.zvpn.network_changed", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a proxied protected APN routes only the client", Arrays.asList("10.22.100.2/32"), awaitTunnel(2).routes);

        // A null extra info must still let the network be read, moving the address off 10.x again.
        useNetwork(ConnectivityManager.TYPE_WIFI, null, "10.1.2.3/24", null);
        Core.ask("com.prinevia.zvpn.network_changed", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a network without extra info is read", Arrays.asList("172.22.100.2/32"), awaitTunnel(3).addresses);
    }

    @Test
    public void revokeClosesTheTunnel() throws Exception {
        ServiceController<ZVpnService> controller = createService();
        awaitTunnel(1);
        ZVpnApi api = api();
        // onRevoke stops both the API and the service flag at once, with no wait.
        controller.get().onRevoke();
        assertFalse(api.isRunning());
        assertFalse(ZVpnService.isRunning());
    }
}
