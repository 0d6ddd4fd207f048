/*
 * Drives the native packet thread for a VpnService. start binds ZVpnService, registers the
 * socket-protect listener and the locale receiver, and announces the start. setVpnInterface hands
 * each tunnel descriptor to native code on a new VpnFdThread. stopVpn, handleRevoke and destroy
 * tear this down by closing the interface and submitting shutdown events. fdThread and state are
 * static, so every instance sees the same thread and phase, and state is only written inside
 * blocks synchronized on the instance. A new interface starts only after the previous thread has
 * exited.
 */
package com.prinevia.zdetection.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zdeviceevents.ListenerHandle;
import com.prinevia.zlog.ZLog;

import e7.DeviceUtils;

import logging.StatusLog;

import events.ResultCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ZVpnApi {

    /**
     * Static, so a thread started by an earlier instance is still seen, and waited for, by a later
     * instance's setVpnInterface.
     */
    private static VpnFdThread fdThread;
    private Handler handler;
    private final ArrayList<ListenerHandle> subscriptions;

    /**
     * STARTING when a thread is created, RUNNING once it runs, STOPPED when the current thread's
     * native call returns; it begins as null, which destroy and stopVpn treat as not STOPPED, so
     * they send a shutdown.
     */
    static private VpnState state;
    private enum VpnState {
        STOPPED,
        RUNNING,
        STARTING
    }

    /**
     * Non-null from setVpnInterface until stopVpn or the end of the current thread clears it;
     * isRunning reports exactly this.
     */
    private ParcelFileDescriptor vpnInterface = null;

    private Set<String> trackedKeys = new HashSet<>();

    private Set<String> pendingKeys = new HashSet<>();

    /**
     * Created with four threads in start and shut down in destroy.
     */
    private ExecutorService executor;

    // Parent service.
    private final VpnService vpnService;

    // Request to receive notifications when the locale changes. This broadcast receiver is used to trigger the
    // com.prinevia.phishing_policy.updated custom event.
    private BroadcastReceiver phishingPolicyReceiver;

    /**
     * Passed unchanged to the native side with each descriptor.
     */
    private boolean ipv6Enabled = false;
    private boolean ipv4Enabled = true;

    public ZVpnApi(VpnService vpnService) {
        this.subscriptions = new ArrayList<>();
        phishingPolicyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ZDeviceEvents.getInstance().submitEmpty("com.prinevia.phishing_policy.updated");
            }
        };
        this.vpnService = vpnService;
    }

    private void logVpnEvent(String message, String level) {
        try {
            // Payload is {"msg": message, "level": level}; a JSON failure drops the entry
            // silently.
            ZDeviceEvents.getInstance().submitAsync("com.prinevia.public_log.vpn.add",
                    new JSONObject().put("msg", message).put("level", level).toString());
        } catch (JSONException ignore) {
            // Ignore
        }
    }

    private void unsubscribeAll() {
        for (ListenerHandle sub : subscriptions) {
            ZDeviceEvents.getInstance().unregisterListener(sub);
        }
        // Clearing the list makes a second call, for example stopVpn followed by destroy, a no-op.
        subscriptions.clear();
    }

    private static void log(String message, Object... args) {
        ZLog.logDebug("ZVpnApi: " + message, args);
    }

    private void protectSocket(String event, String data, ResultCallback callback) throws JSONException {
        // Requests that arrive before an interface is set are ignored.
        if (vpnService == null || vpnInterface == null) {
            return;
        }
        JSONObject json = new JSONObject(data);
        // A missing or non-integer socket_fd throws JSONException out to the caller.
        int socket_fd = json.getInt("socket_fd");

        try {
            // VpnService.protect lets this socket bypass the tunnel so its traffic is not routed
            // back into the VPN; failures are swallowed.
            vpnService.protect(socket_fd);
        }
        catch (Exception e) {
            // Ignored.
        }
    }

    public synchronized boolean isRunning() {
        return vpnInterface != null;
    }

    /**
     * Called when the VPN service is created.
     */
    public void start() {
        log("onCreate()");
        // Skips binding when already connected; BIND_WAIVE_PRIORITY keeps this binding from
        // raising the target process's priority.
        if (!serviceConnection.isConnected()) {
            try {
                // Attempts to bind to the service.
                vpnService.bindService(new Intent(vpnService.getApplicationContext(), ZVpnService.class),
                        serviceConnection,
                        Context.BIND_WAIVE_PRIORITY);
            } catch (RuntimeException e) {
                log("\tException: " + e);
            }

        }
        executor = Executors.newFixedThreadPool(4);
        ZVpnService.setRunning(true, this);
        // new Handler() binds to the calling thread's looper, so start must run on a looper
        // thread.
        handler = new Handler();

        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        vpnService.registerReceiver(phishingPolicyReceiver, filter);

        // The listener handle is kept so unsubscribeAll can remove it later.
        subscriptions.add(ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.protect_socket", this::protectSocket));
        ZDeviceEvents.getInstance().submitEmpty("com.prinevia.zvpn.started");
    }

    public void destroy() {
        unsubscribeAll();
        try {
            // Unbinding a connection that was never bound throws IllegalArgumentException, which
            // is ignored here.
            vpnService.unbindService(serviceConnection);
        } catch (Exception e) {
            // Ignore
        }
        ZDeviceEvents.getInstance().submitEmpty("com.prinevia.zvpn.stopped");
        synchronized (this) {
            // Asks native code to shut down only when a thread may still be active.
            if (state != VpnState.STOPPED) {
                log("onDestroy: Sending zvpn shutdown command");
                ZDeviceEvents.getInstance().submitEmpty("com.prinevia.zvpn.shutdown");
            }
        }

        log("onDestroy");
        ZVpnService.setRunning(false, null);
        executor.shutdown();
        try {
            vpnService.unregisterReceiver(phishingPolicyReceiver);
        } catch (Exception ignore) {
            // Ignore
        }
    }

    public void handleRevoke() {
        log("onRevoke");
        StatusLog.log(StatusLog.Level.DEBUG, "VPN Revoked");
        stopVpn();
    }

    public void setVpnInterface(ParcelFileDescriptor parcelFileDescriptor) {
        log("setVpnInterface: " + parcelFileDescriptor + " for api: " + this);
        // The previous thread must exit before a new one starts; a null descriptor skips all of
        // this and changes nothing.
        if (parcelFileDescriptor != null && fdThread != null) {
            try {
                // Kept locally because the old thread's run() nulls fdThread when it finishes,
                // which also ends the loop.
                Thread zwallThreadShutdownCheck = fdThread;
                int count = 0;
                // Waits in 100 ms steps for at most 50 steps, about 5 s, resending shutdown at
                // counts 0, 10, 20, 30 and 40; if the thread exits at count 7, for example, one
                // shutdown was sent and the log reports count=7.
                while(fdThread != null && zwallThreadShutdownCheck.isAlive() && count < 50) {
                    if(count % 10 == 0) {
                        log( "setVpnInterface: Sending shutdown.");
                        ZDeviceEvents.getInstance().submitEmpty("com.prinevia.zvpn.shutdown");
                    }
                    Thread.sleep(100);
                    count ++;
                }

                // On timeout the new descriptor is closed and the VPN stopped, so it is never
                // handed to native code while the old thread lives.
                if(count >= 50) {
                    log("setVpnInterface: timeout waiting for zwallThread exit");
                    logVpnEvent("setVpnInterface: timeout waiting for zwallThread exit", "ERROR");
                    VpnFdThread.closeQuietly(parcelFileDescriptor);
                    stopVpn();
                    return;
                }
                else {
                    fdThread = null;
                    log("setVpnInterface: jni result shutdown count=" + count);
                }
            }
            catch (InterruptedException e) {
                ZLog.infoException("setVpnInterface: Error sending shutdown", e);
                logVpnEvent("setVpnInterface: Error sending shutdown" + e, "ERROR");
                VpnFdThread.closeQuietly(parcelFileDescriptor);
                stopVpn();
                return;
            }
        }
        if(parcelFileDescriptor != null) {
            synchronized (this) {
                vpnInterface = parcelFileDescriptor;
                // Native code receives only the raw int; vpnInterface keeps the owning
                // ParcelFileDescriptor until stopVpn closes it or the thread ends.
                fdThread = new VpnFdThread(parcelFileDescriptor.getFd());
                log("setVpnInterface: Starting new Thread_ " + fdThread);
                state = VpnState.STARTING;
                fdThread.start();
            }
        }
    }

    public native void sendFDbyJNI(int fd, String filesDir, boolean ipv6Enabled, boolean ipv4Enabled);

    private class VpnFdThread extends  Thread {
        private final int fd;

        private VpnFdThread(final int fd) {
            this.fd = fd;
            log( "new ZwallThread");
        }

        private static void closeQuietly(final ParcelFileDescriptor parcelFileDescriptor) {
            try {
                parcelFileDescriptor.close();
            } catch (final Exception ignored) {}
        }

        public void run() {
            log("--> ZwallThread:run()");
            synchronized (ZVpnApi.this) {
                state = VpnState.RUNNING;
            }

            try {
                log("\tSending the FD: " + fd);
                // Stays in native code while the tunnel is served; the next log marks its return.
                sendFDbyJNI(fd, vpnService.getFilesDir().getAbsolutePath() ,ipv6Enabled, ipv4Enabled);
                log("\tZWall Send returned. Connected: " + serviceConnection.isConnected());
            } catch (Exception e) {
                log("Exception: " + e);
            }

            synchronized (ZVpnApi.this) {
                // Only the current thread cleans up, so an old thread that finishes after
                // setVpnInterface has replaced it cannot close the new interface or reset state.
                if (fdThread == this) {
                    state = VpnState.STOPPED;
                    if (vpnInterface != null) {
                        final ParcelFileDescriptor parcelFileDescriptor = vpnInterface;
                        // The close is deferred on the main looper by 30000 ms or 500 ms,
                        // depending on DeviceUtils.needsLongDelay(), while vpnInterface is cleared
                        // at once.
                        final int delayTime = DeviceUtils.needsLongDelay() ? 30000 : 500;
                        new Handler(Looper.getMainLooper()).postDelayed(() -> ZVpnApi.VpnFdThread.closeQuietly(parcelFileDescriptor), delayTime);
                        vpnInterface = null;
                    }
                    fdThread = null;
                }
            }
            log("<-- ZwallThread:run()");
        }
    }

    public void stopVpn() {
        log("Stopping..");
        ZVpnService.setRunning(false, null);

        unsubscribeAll();

        // Read and cleared under the lock, as in setVpnInterface and run().
        synchronized (this) {
            // Clearing vpnInterface here also stops a thread ending later from scheduling a second
            // close.
            if (vpnInterface != null) {
                try {
                    vpnInterface.close();
                } catch (Exception e) {
                    log("ZVpnApi Error stopping zVPN: " + e);
                    ZLog.infoException("ZVpnApi Error stopping zVPN", e);
                }
                vpnInterface = null;
            }
        }
        synchronized (this) {
            // The native thread learns of the stop only through this event; its run() then sets
            // STOPPED.
            if (state != VpnState.STOPPED) {
                log("stopVpn: Sending zvpn shutdown command");
                ZDeviceEvents.getInstance().submitEmpty("com.prinevia.zvpn.shutdown");
            }
        }
        vpnService.stopSelf();
    }

    private static class VpnServiceConnection implements ServiceConnection {

        /**
         * Set by the connection callbacks and read by start to avoid binding twice;
         * onServiceDisconnected fires when the bound service's process dies, not on unbind.
         */
        boolean connected = false;
        boolean isConnected() { return connected; }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log("onServiceConnected()");
            connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log("onServiceDisconnected()");
            connected = false;
        }
    }

    final VpnServiceConnection serviceConnection = new VpnServiceConnection();
}
