/*
 * Runs the on-device VPN as an Android VpnService: it probes the connected networks, turns what it
 * finds into a tunnel configuration and hands the established interface to the ZVpnApi it owns.
 * onCreate registers device-event listeners, queues the first createSession on a single background
 * thread and binds to itself to move into the foreground. Network-change and DNS-timeout events,
 * and IP changes seen by IpWatcher, call createSession again to rebuild the tunnel. Static state
 * (running, starting, api, lastNetwork and the listener handles) is shared between the static
 * entry points and the live instance. Outside callers reach that instance through short-lived
 * bindings made by runWithService or startVpnService.
 */
package com.prinevia.zdetection.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.OsConstants;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prinevia.zdeviceevents.ListenerHandle;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zlog.ZLog;

import app.vpn.ZVpnInternal;

import events.ResultCallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import logging.StatusLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.prinevia.zips.R;

public class ZVpnService extends VpnService {

    /**
     * Receives the live service instance once a binding connects; it is invoked from
     * onServiceConnected, on the main thread.
     */
    public interface ServiceCallback {
        void onReady(final ZVpnService service);
    }

    /**
     * Single worker thread, so sessions queued from onCreate run one at a time and off the main
     * thread.
     */
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * Set through setRunning and read by isRunning and stopIfRunning; every event-driven restart
     * is skipped while it is false.
     */
    private static volatile boolean running;

    /**
     * Last ZVpnApi handed to setRunning; enableLocalVpn checks it to decide whether a VPN marked
     * running but with no active api needs its session rebuilt.
     */
    @SuppressLint("StaticFieldLeak")
    private static ZVpnApi api = null;

    /**
     * Handles for the listeners registered in onCreate; the list is static, so onDestroy
     * unregisters and clears it.
     */
    private static final ArrayList<ListenerHandle> eventSubscriptions = new ArrayList<>(2);

    private final LocalBinder binder = new LocalBinder();
    /**
     * Owns the tunnel once established; createSession passes it each new interface.
     */
    private final ZVpnApi vpnApi = new ZVpnApi(this);

    /**
     * Snapshot from the most recent createSession, used to pick addresses, routes and name
     * servers.
     */
    static NetworkState lastNetwork;

    /**
     * Background poller started by createSession when only one IP family was seen; cancelled at
     * the start of each rebuild.
     */
    private IpWatcher ipWatcher = null;
    /**
     * True once startForeground has been called for this instance, so onStartCommand does not call
     * it a second time.
     */
    boolean foregroundStarted = false;
    /**
     * Set by enableLocalVpn before the start request and cleared in onStartCommand or onDestroy,
     * so repeated enable calls in between only log and return.
     */
    public static boolean starting = false;

    /**
     * Callback for runWithService from enableLocalVpn: rebuilds the session on the bound instance
     * without checking isRunning.
     */
    private static void restartVpnService(ZVpnService service) {
        log("ZVpnService.enableLocalVpn restarting vpn");
        service.createSession();
    }

    /**
     * Stores a callback value into a one-element array so a lambda can hand its result back to
     * getNameServers.
     */
    private static void storeResult(String[] result, String value) {
        result[0] = value;
    }

    /**
     * Runs on the bound instance; the restart is skipped when the VPN is not marked running.
     */
    private void restartOnNetworkChange(ZVpnService service) {
        if (isRunning()) {
            log("ZVpnService event restarting vpn for network change");
            createSession();
        }
    }

    /**
     * Reaches the service through a binding, so the rebuild runs in the binding callback rather
     * than on the thread that delivered the event.
     */
    private void onNetworkChanged(String eventName, String arg, ResultCallback callback) {
        runWithService(getApplicationContext(), this::restartOnNetworkChange);
    }

    private void restartOnDnsTimeout(ZVpnService service) {
        if (isRunning()) {
            log("ZVpnService event restarting vpn for dnsTimeout");
            createSession();
        }
    }

    private void onDnsTimeout(String eventName, String arg, ResultCallback callback) {
        runWithService(getApplicationContext(), this::restartOnDnsTimeout);
    }

    /**
     * Unlike the network-change and DNS-timeout handlers, this one rebuilds directly on the thread
     * that delivered the event.
     */
    private void onDnsTrafficMonitorTimeout(String eventName, String arg, ResultCallback callback) {
        if (isRunning()) {
            log("ZVpnService event restarting vpn for dns traffic monitor timeout");
            createSession();
        }
    }

    /**
     * Answers a configuration query with the JSON from NetworkState.toString for the active
     * network, e.g. {"type":"wifi","available":["ipv4"],"carrier_dns":[]}.
     */
    private void onGetNetworkConfiguration(String eventName, String arg, ResultCallback callback) {
        callback.onResult(getCurrentNetworks(-1, "").toString());
    }

    /**
     * Binds without BIND_AUTO_CREATE, so it does not create the service itself; once the
     * connection is delivered the callback runs and the binding is dropped. An exception from the
     * callback is logged and the unbind still happens.
     */
    public static void runWithService(Context context, ServiceCallback callback) {
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                try {
                    log("\tonServiceConnected()");
                    ZVpnService service = ((LocalBinder)binder).getService();
                    if (service != null) {
                        try {
                            callback.onReady(service);
                        } catch (Exception e) {
                            ZLog.logError("Error executing on zvpn service", e);
                        }
                    }
                    context.unbindService(this);
                } catch (Exception e) {
                    ZLog.logWarn("Error setting up runnable for zvpn service", e);
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                log("\tDisconnected from zVPN service");
            }
        };

        try {
            Intent service = new Intent(context, ZVpnService.class);
            if (!context.bindService(service, connection, 0)) {
                context.unbindService(connection);
            }
        } catch (Exception e) {
            ZLog.logWarn("Error binding/unbinding vpn service", e);
        }
    }

    /**
     * Synchronized with isRunning; pairs the running flag with the ZVpnApi that reported it.
     */
    public static synchronized void setRunning(boolean shouldRun, ZVpnApi instance) {
        log("setIsRunning(): " + shouldRun);
        running = shouldRun;
        api = instance;
    }

    /**
     * Binds with BIND_AUTO_CREATE so the service is created if needed, then promotes it to the
     * foreground from inside the connection callback on API 26 and later. If binding throws, it
     * starts the service directly and, when a callback is given, reaches the instance later
     * through runWithService.
     */
    @SuppressLint("ObsoleteSdkInt")
    private static void startVpnService(final Context context, final ServiceCallback callback) {
        log("start()");

        ServiceConnection connection = new ServiceConnection() {

            @SuppressLint("ObsoleteSdkInt")
            public void onServiceConnected(ComponentName className, IBinder binder) {
                log("\tonServiceConnected()");
                ZVpnService service = ((LocalBinder)binder).getService();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Set before the start request so the onStartCommand that follows does not
                    // call startForeground again.
                    service.foregroundStarted = true;
                    context.startForegroundService(new Intent(context, ZVpnService.class));
                    log("\tstartForeground");
                    // Uses the same notification id as onStartCommand, so both promotion paths
                    // post the same notification.
                    service.startForeground(7337, service.createNotification(context));
                } else {
                    context.startService(new Intent(context, ZVpnService.class));
                }
                if (callback != null) {
                    callback.onReady(service);
                }
                // The binding only serves to get the instance; the service started above keeps
                // running after the unbind.
                context.unbindService(this);
            }

            public void onServiceDisconnected(ComponentName className) {}
        };

        try {
            log("\tBinding...");
            context.bindService(new Intent(context, ZVpnService.class), connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            log("\tException: " + e);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                log("\tstartingForegroundService()");
                context.startForegroundService(new Intent(context, ZVpnService.class));
            } else {
                log("\tstartService()");
                context.startService(new Intent(context, ZVpnService.class));
            }
            if (callback != null) {
                runWithService(context, callback);
            }
        }
    }

    /**
     * Reads the flag without locking; the stop itself runs on the bound instance.
     */
    public static void stopIfRunning(Context context) {
        if (running) {
            runWithService(context, ZVpnService::stop);
        }
    }

    /**
     * Native probe, used only for an IPv6-only mobile network to decide whether IPv4 is added too.
     */
    private native boolean isIpv4Available();

    private void addDnsServers(VpnService.Builder builder, List<String> dnsServers, int number, boolean v4Only) {
        for (String s : dnsServers) {
            boolean isIpv4 = s.indexOf(':') == -1;
            if (v4Only && isIpv4 || !v4Only && !isIpv4) {
                if (number-- == 1) {
                    builder.addDnsServer(s);
                    log("\taddDnsServer: " + s);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the tunnel from a fresh network snapshot: cancels the old IP watcher, configures
     * addresses, routes and DNS per detected family, establishes the interface and passes it to
     * vpnApi. Called on the executor from onCreate and from the restart callbacks.
     */
    private void createSession() {
        log("--> createSession: ");

        if (ipWatcher != null) {
            ipWatcher.cancel();
        }

        VpnService.Builder builder = new VpnService.Builder();

        ZVpnService.lastNetwork = getCurrentNetworks(-1, "");

        if ((ZVpnService.lastNetwork.flags & (NetworkState.HasIpv4 | NetworkState.HasIpv6)) != 0) {
            if ((ZVpnService.lastNetwork.flags & NetworkState.HasIpv4) != 0) {
                builder.addAddress(getClientAddress(ZVpnService.lastNetwork), 32);
                // Normally all IPv4 traffic is routed into the tunnel; on a protected network only
                // the tunnel's own /32 is routed, so other IPv4 traffic goes around the VPN.
                if (ZVpnService.lastNetwork.isRoutedThroughVpn())
                    builder.addRoute("0.0.0.0", 0);
                else {
                    builder.addRoute(getClientAddress(ZVpnService.lastNetwork), 32);
                    log("createSession: found protected network \"" + ZVpnService.lastNetwork.apnName + "\", allowing v4 traffic to bypass vpn");
                }
                builder.allowFamily(OsConstants.AF_INET);
            }
            if ((ZVpnService.lastNetwork.flags & NetworkState.HasIpv6) != 0) {
                // IPv6 uses a fixed unique-local address with a /64 prefix.
                builder.addAddress("fd12:1:1:1::2", 64);
                if (ZVpnService.lastNetwork.isRoutedThroughVpn())
                    builder.addRoute("::", 0);
                else {
                    builder.addRoute("::", 64);
                    log("createSession: found protected network \"" + ZVpnService.lastNetwork.apnName + "\", allowing v6 traffic to bypass vpn");
                }
                builder.allowFamily(OsConstants.AF_INET6);
            }
            // Servers come from the device-event query in getNameServers; the four calls add at
            // most the first IPv4, first IPv6, second IPv4 and second IPv6 entry, in that order.
            List<String> nameServers = getNameServers(ZVpnService.lastNetwork);
            addDnsServers(builder, nameServers, 1, true);
            addDnsServers(builder, nameServers, 1, false);
            addDnsServers(builder, nameServers, 2, true);
            addDnsServers(builder, nameServers, 2, false);

            builder.setMtu(1600);

            try {
                // establish returns null when the app is not prepared for VPN use or its
                // permission was revoked; that case is only logged.
                ParcelFileDescriptor vpnInterface = builder.setSession(getString(R.string.sessionName)).establish();
                if (vpnInterface != null) {
                    vpnApi.setVpnInterface(vpnInterface);

                    // HasIp covers both family bits, so a watcher starts only when exactly one
                    // family is present, letting a network that later gains the other family
                    // trigger a rebuild.
                    if ((ZVpnService.lastNetwork.flags & NetworkState.HasIp) != NetworkState.HasIp) {
                        ipWatcher = new IpWatcher(ZVpnService.lastNetwork);
                        new Thread(ipWatcher).start();
                    }
                } else {
                    log("\tNull FileDescriptor returned.");
                }
            } catch (Exception e) {
                // Any failure while establishing stops the VPN through vpnApi instead of retrying.
                log("\tNot retrying, exception: " + e);
                stop();
            }
        } else {
            log("\tNo network detected, vpn is disabled");
        }

        log("<-- createSession");
    }

    /**
     * Returns early while running or starting, except that a running flag with no active ZVpnApi
     * causes the session on the bound instance to be rebuilt. Otherwise it marks starting and
     * starts the service, on API 26 and later as a foreground service that onStartCommand then
     * promotes with startForeground.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static void enableLocalVpn(Context context) {
        log("ZVpnService.enableLocalVpn");

        if (isRunning() || starting) {
            log("\tAlready starting/running. Bypass.");
            if (!starting && (api == null || !api.isRunning())) {
                ZVpnService.runWithService(context, ZVpnService::restartVpnService);
            }
            return;
        }

        starting = true;
        StatusLog.log(StatusLog.Level.DEBUG, "Starting VPN");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ZVpnService.class));
        } else {
            context.startService(new Intent(context, ZVpnService.class));
        }
    }

    /**
     * Builds a NetworkState for the active network when activeNetworkType is -1, or for a given
     * type and APN as IpWatcher asks. Flags collect the IP families and 10. addresses of matching
     * networks along with their carrier DNS, then are adjusted: IPv6 dropped without IPv6 DNS,
     * IPv4 added to some IPv6-only mobile networks, IPv4 defaulted when nothing was found, and
     * HasProxy added for a protected network. The result always carries at least one family bit.
     */
    private NetworkState getCurrentNetworks(int activeNetworkType, String apnName) {
        NetworkState networkState = new NetworkState();

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {

                if (activeNetworkType == -1) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                    // With no connected active network it returns IPv4 only and skips every later
                    // adjustment, so HasProxy is never set in this case.
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                        networkState.flags = NetworkState.HasIpv4;
                        return networkState;
                    }
                    networkState.type = activeNetworkInfo.getType();
                    networkState.apnName = activeNetworkInfo.getExtraInfo();
                    log("getCurrentNetworks activeNetwork, type: " + networkState.type + " apnName: " + networkState.apnName);
                } else {
                    networkState.type = activeNetworkType;
                    networkState.apnName = apnName;
                    log("getCurrentNetworks network status, type: " + networkState.type + " apnName: " + networkState.apnName);
                }

                Network[] networks = connectivityManager.getAllNetworks();

                for (Network network : networks) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(network);
                    // Only networks matching both the type and the extra info (APN) of the chosen
                    // network contribute addresses, DNS and proxy.
                    if (info != null && info.isConnected() && info.getType() == networkState.type && TextUtils.equals(networkState.apnName, info.getExtraInfo())) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        // With several matching networks the proxy of the last one wins, while
                        // addresses and DNS servers accumulate.
                        networkState.proxy = linkProperties.getHttpProxy();
                        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                            InetAddress inetAddress = linkAddress.getAddress();
                            if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                                String hostAddress = inetAddress.getHostAddress();
                                if (hostAddress != null) {
                                    if (hostAddress.indexOf(':') == -1) {
                                        networkState.flags |= NetworkState.HasIpv4;
                                        if (hostAddress.startsWith("10.")) {
                                            networkState.flags |= NetworkState.TenDotRange;
                                        }
                                    } else {
                                        networkState.flags |= NetworkState.HasIpv6;
                                    }
                                    log("getCurrentNetworks found " + hostAddress + " type " + info.getTypeName());
                                }
                            }
                        }

                        // Flags accumulate across networks, so once any matching network has shown
                        // an address, later matching ones also contribute their DNS servers.
                        if ((networkState.flags & (NetworkState.HasIpv4 | NetworkState.HasIpv6)) != 0) {
                            for (InetAddress dnsServer : linkProperties.getDnsServers()) {
                                String hostAddress = dnsServer.getHostAddress();
                                if (!TextUtils.isEmpty(hostAddress)) {
                                    networkState.carrierDns.add(hostAddress);
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            // A failure mid-scan keeps whatever was gathered so far, and the adjustments below
            // still run.
            log("getCurrentNetworks exception: " + e);
        }

        // On a dual-stack network, drop IPv6 when no carrier DNS server is an IPv6 address.
        if ((networkState.flags & (NetworkState.HasIpv4 | NetworkState.HasIpv6)) == (NetworkState.HasIpv4 | NetworkState.HasIpv6)) {
            boolean v6Dns = false;
            for (String s : networkState.carrierDns) {
                if (s.indexOf('.') == -1) {
                    v6Dns = true;
                    break;
                }
            }
            if (!v6Dns) {
                networkState.flags &= ~NetworkState.HasIpv6;
            }
        }

        // IPv6-only mobile networks also get IPv4 when it is available or for this SIM operator.
        if ((networkState.flags & (NetworkState.HasIpv4 | NetworkState.HasIpv6)) == NetworkState.HasIpv6
        && networkState.type == ConnectivityManager.TYPE_MOBILE
        && (isIpv4Available() || getSimOperator().trim().equals("302370"))) {
            networkState.flags |= NetworkState.HasIpv4;
        }

        // Unable to figure out the network, just default to IPv4
        if (networkState.flags == 0) {
            log("getCurrentNetworks default IPv4");
            // Reached only when no matching network had a usable address or the scan failed before
            // finding one.
            networkState.flags = NetworkState.HasIpv4;
        }

        if (isProtectedNetwork(networkState)) {
            // HasProxy makes isRoutedThroughVpn false, which createSession uses to narrow its
            // routes.
            networkState.flags |= NetworkState.HasProxy;
        }

        log("getCurrentNetworks type " + networkState.type +" result 0x" + Integer.toHexString(networkState.flags));

        return networkState;
    }

    static class NetworkState {
        static final int HasIpv4 = 1;
        static final int HasIpv6 = 2;
        static final int TenDotRange = 0x400;
        static final int HasIp = 3;
        static final int HasProxy = 0x200;
        static final int LastResort = 0x1000;

        /**
         * Stays -1 when the early no-network return is taken in getCurrentNetworks.
         */
        int type = -1;
        int flags = 0;
        String apnName;
        ProxyInfo proxy;
        List<String> carrierDns = new ArrayList<>();

        boolean isRoutedThroughVpn() {
            return (flags & HasProxy) == 0;
        }

        @Override
        public String toString() {
            // Returns an empty string if building the JSON fails. Any type other than mobile is
            // reported as wifi; this JSON is both the request sent by getNameServers and the reply
            // to the configuration query.
            String json = "";
            try {
                JSONObject results = new JSONObject();
                results.put("type", (type == ConnectivityManager.TYPE_MOBILE ? "mobile" :  "wifi"));
                JSONArray available = new JSONArray();
                if ((flags & HasIpv4) != 0)
                    available.put("ipv4");
                if ((flags & HasIpv6) != 0)
                    available.put("ipv6");
                results.put("available", available);
                JSONArray carrierDNS = new JSONArray();
                for (String s : carrierDns) {
                    carrierDNS.put(s);
                }
                results.put("carrier_dns", carrierDNS);
                json = results.toString();
            } catch (JSONException e) {
                log("IpNetworks toString exception: " + e);
            }
            return json;
        }
    }

    /**
     * Asks the device-event bus for name servers, sending the network JSON and reading back a JSON
     * array of strings. result[0] is read right after submit, so only a value stored by the
     * callback before submit returns is seen. An empty reply yields an empty list, and malformed
     * JSON stops parsing with whatever was read so far.
     */
    private List<String> getNameServers(NetworkState networkState) {
        List<String> list = new ArrayList<>();

        try {
            String json = networkState.toString();
            String[] result = {null};
            ZDeviceEvents.getInstance().submit("com.prinevia.zvpn.get_name_servers", json, value -> storeResult(result, value));
            if (!TextUtils.isEmpty(result[0])) {
                JSONArray results = new JSONArray(result[0]);
                for (int i = 0; i < results.length(); i++) {
                    list.add(results.getString(i));
                }
            }
        } catch (JSONException e) {}

        return list;
    }

    /**
     * Polls the saved network type and APN every five seconds, up to six times, and rebuilds the
     * session through a binding when the set of IP families differs from the snapshot taken when
     * the session was built.
     */
    private class IpWatcher implements Runnable {
        int retryCount;
        int flags;
        int type;
        String apnName;

        IpWatcher(NetworkState networkState) {
            // LastResort marks the watcher live; cancel clears all flags, which run treats as a
            // stop signal.
            flags = networkState.flags | NetworkState.LastResort;
            type = networkState.type;
            apnName = networkState.apnName;
        }

        private void restartOnIpChange(ZVpnService service) {
            if (ZVpnService.isRunning()) {
                log("VpnIpWatcher restarting vpn for updated network");
                ZVpnService.this.createSession();
            }
        }

        /**
         * Synchronized on the watcher, so it can only proceed while run is inside wait, which
         * releases the monitor; notifyAll wakes that wait early so the loop exits at once.
         */
        synchronized void cancel() {
            flags = 0;
            notifyAll();

            if (ZVpnService.this.ipWatcher == this) {
                ZVpnService.this.ipWatcher = null;
            }
        }
        @Override
        public void run() {
            log("VpnIpWatcher thread starting");

            synchronized (this) {
                // A watcher cancelled before its thread starts exits without polling.
                if (ZVpnService.isRunning() && (flags & NetworkState.LastResort) != 0) {
                    // Six rounds of five seconds give about thirty seconds of watching when no
                    // cancel arrives.
                    while (retryCount++ < 6) {
                        boolean restart = false;
                        try {
                            wait(5000);
                            if (!ZVpnService.isRunning() || (flags & NetworkState.LastResort) == 0)
                                break;

                            // Probes with the saved type and APN rather than the active network,
                            // so only changes on that network are seen here.
                            NetworkState networkState = getCurrentNetworks(type, apnName);

                            log("VpnIpWatcher: type=" + type + " current=0x" + Integer.toHexString(networkState.flags)
                                    + " ipFlags=0x" + Integer.toHexString(flags & NetworkState.HasIp));

                            // Only the IPv4/IPv6 bits are compared. E.g. snapshot 0x1001 (IPv4
                            // only) against a probe of 0x3 restarts; against 0x401 it does not,
                            // since 0x400 is masked away.
                            if ((networkState.flags & NetworkState.HasIp) != (flags & NetworkState.HasIp)) {
                                restart = true;
                            }
                        } catch (InterruptedException e) {
                        }
                        if (restart) {
                            // createSession on the bound instance cancels this watcher and may
                            // start a new one.
                            runWithService(getApplicationContext(), this::restartOnIpChange);
                            break;
                        }
                    }
                    // Clears the outer reference only if it still points here, so a newer watcher
                    // set by createSession is kept.
                    if (ZVpnService.this.ipWatcher == this) {
                        ZVpnService.this.ipWatcher = null;
                    }
                }
            }
            log("VpnIpWatcher exiting");
        }
    }

    /**
     * Returns an empty string when the telephony lookup throws.
     */
    private String getSimOperator() {
        TelephonyManager manager;
        String operator = "";
        try {
            manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            operator = manager.getSimOperator();

        } catch (Exception e) {
            log("\tException:" + operator);
        }
        return operator;
    }

    private String getClientAddress(NetworkState networkState) {

        String clientAddress = "10.22.100.2";

        if ((networkState.flags & ZVpnService.NetworkState.TenDotRange) == ZVpnService.NetworkState.TenDotRange)
            clientAddress = "172.22.100.2";

        return clientAddress;
    }

    private static void log(String msg, Object... args) {
        ZLog.logDebug("ZVpnService: " + msg, args);
    }

    /**
     * A mobile network counts as protected only when its APN matches one fixed name and it reports
     * an HTTP proxy; a null APN or any other type never does.
     */
    private boolean isProtectedNetwork(NetworkState networkState) {
        boolean isProtected = false;

        if (networkState.type == ConnectivityManager.TYPE_MOBILE && networkState.apnName != null) {
            log("isProtectedNetwork: " + networkState.apnName + " proxy: " + networkState.proxy);
            isProtected = networkState.apnName.equals("gn.gov.ie") && networkState.proxy != null;
        }

        return isProtected;
    }

    public static synchronized boolean isRunning()
    {
        return running;
    }

    /**
     * Delegates to vpnApi; used as the runWithService callback by stopIfRunning and after a failed
     * establish.
     */
    public void stop()
    {
        this.vpnApi.stopVpn();
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind(): " + intent);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log("--> onCreate()");

        // vpnApi starts before any listener is registered that could trigger createSession.
        vpnApi.start();

        eventSubscriptions.add(
                ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.network_changed", this::onNetworkChanged));
        eventSubscriptions.add(
                ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.dns_timeout", this::onDnsTimeout));
        eventSubscriptions.add(
                ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.dns_traffic_monitor_timeout", this::onDnsTrafficMonitorTimeout));
        eventSubscriptions.add(
                ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.get_network_configuration", this::onGetNetworkConfiguration));

        // The first session is built on the executor thread, off the main thread that runs
        // onCreate.
        executor.submit(() -> {
            createSession();
        });

        // Bind to our new VpnService.
        startVpnService(getApplicationContext(), null);

        log("<-- onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");

        for (ListenerHandle subscription : eventSubscriptions) {
            ZDeviceEvents.getInstance().unregisterListener(subscription);
        }
        eventSubscriptions.clear();

        // Cleared so a later enableLocalVpn can start the service again.
        starting = false;

        // Tear down allocated resources on another thread.
        new Thread(() -> {
            // vpnApi.destroy runs on its own thread, so onDestroy returns without waiting for it.
            vpnApi.destroy();
        }).start();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        log("onRevoke()");
        // Revocation is passed to vpnApi; this is reached both from the platform and from
        // LocalBinder.onTransact.
        vpnApi.handleRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The start request has arrived, so enableLocalVpn may act again.
        starting = false;
        log("--> onStartCommand()");
        try {
            // Skipped when startVpnService already promoted the service; createNotification throws
            // when no notification callback is registered, which lands in the catch below.
            if (!foregroundStarted) {
                foregroundStarted = true;
                log("onStartCommand calling startForeground!");
                startForeground(7337, createNotification(getApplicationContext()));
            }

            log("<-- onStartCommand()");
            return START_NOT_STICKY;
        } catch (Exception e) {
            log("onStartCommand exception: " + e);
            // A failed promotion asks the system to redeliver the intent, whereas after success
            // the service is not recreated if killed.
            return START_REDELIVER_INTENT;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Builds the foreground notification from the callback registered with ZVpnInternal; without
     * one it throws IllegalArgumentException, so startForeground is not reached.
     */
    private Notification createNotification(Context context) {
        Notification result = null;

        VpnNotificationCallback vpnNotificationCallback = ZVpnInternal.getNotificationCallback(context);
        if (vpnNotificationCallback != null) {
            result = vpnNotificationCallback.createNotification(context);
        } else {
            log("\tNotification callback is null");
            String message = "A VpnNotificationCallback must be provided to the ZProtect.setVpnNotificationCallback method";
            throw new IllegalArgumentException(message);
        }
        return result;
    }

    public interface VpnNotificationCallback {
        Notification createNotification(Context context);
    }

    /**
     * Gives in-process clients the service instance; runWithService and startVpnService cast the
     * binder they receive to this type.
     */
    public class LocalBinder extends Binder {

        public ZVpnService getService() {
            // Return the owning service so clients can call its public methods
            return ZVpnService.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;
            // LAST_CALL_TRANSACTION is the code VpnService's own binder uses to signal revocation;
            // here it is turned into onRevoke and reported as not handled.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                log("IBinder.LAST_CALL_TRANSACTION");
                onRevoke();
                result = false;
            } else {
                result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }
    }
}
