/*
 * Keeps a local VPN service in line with answers from an event bus. registerEventHandlers must run
 * first: it stores the context and binds six event names to handlers. Those handlers answer "true"
 * or "false", change the notification setup, or ask for a status check. checkVpnStatus makes the
 * central decision: it asks the bus whether the VPN should run, then stops the service or posts a
 * start to the main thread, unless a config flag or another active VPN says otherwise. Starting
 * needs VPN consent and a notification callback, which is rebuilt from channel settings saved in
 * ConfigStore when none is set. All state is held in static fields.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.notification.UserNotifications;

import app.threat.resources.ThreatPageResources;

import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zlog.ZLog;

import events.ResultCallback;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import config.ConfigStore;

public class ZVpnInternal {
    /**
     * Makes registerEventHandlers bind listeners once; nothing resets it, so later calls with
     * another context are ignored.
     */
    private static boolean initialized;

    /**
     * Set by registerEventHandlers, or by getNotificationCallback from the given context when
     * still null; while null, isExternalVpnRunning returns false and status checks started by
     * setNotificationCallback return early.
     */
    private static Context appContext;

    /**
     * The notification factory handed to the service; once it is non-null, getNotificationCallback
     * returns it instead of building the default.
     */
    private static ZVpnService.VpnNotificationCallback notificationCallback;

    /**
     * Reports only the local service's own state; another active VPN does not count.
     */
    private static void onIsRunning(String event, String data, ResultCallback resultCallback) {
        resultCallback.onResult(ZVpnService.isRunning() ? "true" : "false");
    }

    /**
     * Answers true only when the local service is stopped and some VPN-transport network exists;
     * local stopped with another VPN up gives true, while local running gives false whatever else
     * is active.
     */
    private static void onIsCorporateVpnRunning(String event, String data, ResultCallback resultCallback) {
        resultCallback.onResult((ZVpnService.isRunning() || !isExternalVpnRunning()) ? "false" : "true");
    }

    public static boolean shouldBeRunning() {
        // The query delivers its answer through the callback before returning
        AtomicReference<String> result = new AtomicReference<>();
        ZDeviceEvents.getInstance().submit("com.prinevia.securewebapi.should_be_running", "", result::set);
        // This relies on a handler answering before submit returns. Without such an answer the
        // reference stays null, which reads as false.
        return "true".equals(result.get());
    }

    private static void log(String message) {
        ZLog.logError("ZVpnInternal: " + message);
    }

    /**
     * Returns the string form of the first network with VPN transport, or empty when there is none
     * or a lookup throws, so empty means no external VPN. Any VPN network counts, the local one
     * included, which is why callers test ZVpnService.isRunning first.
     */
    private static String getExternalVpnNetwork() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] allNetworks = connectivityManager.getAllNetworks();
            log("\tNetwork count: " + allNetworks.length);
            for (Network network : allNetworks) {
                log("\tNetwork: " + network.toString());
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                // Capabilities come back null for a network the system no longer knows, so such a
                // network is skipped.
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return network.toString();
                }
            }
            return "";
        } catch (Exception e) {
            ZLog.verboseException("getExternalVpnNetwork", e);
            return "";
        }
    }

    /**
     * The null check stops the network lookup before registerEventHandlers has set a context.
     */
    private static boolean isExternalVpnRunning() {
        return appContext != null && !TextUtils.isEmpty(getExternalVpnNetwork());
    }

    /**
     * Starts at true and switches to false only when neither the local service nor another VPN is
     * running and VpnService.prepare returns a consent intent; while another VPN is up, the
     * permission cannot be judged, so the answer stays true.
     */
    private static void onHasVpnPermission(Context context, String event, String data, ResultCallback resultCallback) {
        boolean hasPermission = true;
        if (!ZVpnService.isRunning()) {
            if (isExternalVpnRunning()) {
                log(event + " - unable to query vpn permission because corporate vpn is running");
            } else if (VpnService.prepare(context) != null) {
                hasPermission = false;
            }
        }
        resultCallback.onResult(hasPermission ? "true" : "false");
    }

    /**
     * Lazily installs the default callback on first use. Installing it runs checkVpnStatus, so
     * this getter can start or stop the service as a side effect. If no default builder can be
     * made, the field stays null and null is returned.
     */
    public static ZVpnService.VpnNotificationCallback getNotificationCallback(Context context) {
        if (notificationCallback == null) {
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
            addDefaultNotificationCallback(appContext);
        }
        return notificationCallback;
    }

    /**
     * Reports whether the VPN is wanted, not whether it is up; compare onIsRunning.
     */
    private static void onIsActive(String event, String data, ResultCallback resultCallback) {
        resultCallback.onResult(shouldBeRunning() ? "true" : "false");
    }

    /**
     * Defers the consent check and start to the main looper's queue instead of running them
     * inline.
     */
    private static void enableLocalVpn(Context context) {
        log("enableLocalVpn: -->");
        new Handler(context.getMainLooper()).post(() -> enableLocalVpnIfNeeded(context));
    }

    /**
     * Sends nothing back through resultCallback; it only re-evaluates the service state.
     */
    private static void onCheckStatus(Context context, String event, String data, ResultCallback resultCallback) {
        checkVpnStatus(context);
    }

    /**
     * Expects JSON with channel_name and an optional channel_id; below Android O it returns at
     * once with no status check, and malformed JSON throws JSONException to the event bus.
     */
    private static void onSetNotificationCallback(Context context, String event, String data, ResultCallback resultCallback) throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        log("set_notification_callback: ->");
        JSONObject request = new JSONObject(data);
        // getNotificationCallback may install the default callback first, and then the requested
        // channel is neither saved nor used; only when no default can be built is the request
        // saved and installed.
        if (getNotificationCallback(context) == null && request.has("channel_name")) {
            String channelName = request.getString("channel_name");
            String channelId = request.has("channel_id") ? request.getString("channel_id") : null;
            log("set_notification_callback: " + channelName + " : " + channelId);
            // Saved so enableLocalVpnIfNeeded can rebuild the callback from ConfigStore when none
            // is set.
            ConfigStore.putString("com.prinevia.zvpn.notification_channel_name", channelName);
            if (channelId != null) {
                ConfigStore.putString("com.prinevia.zvpn.notification_channel_id", channelId);
            }
            addNotificationCallback(channelName, channelId);
        }
        // A status check is requested whether or not a channel was installed.
        ZDeviceEvents.getInstance().submitEmpty("com.prinevia.zvpn.check_status");
    }

    public static void addNotificationCallback(String channelName, String channelId) {
        // A null id falls back to a fixed default, so addNotificationCallback("Protection", null)
        // still yields a channel with an id.
        final String resolvedChannelId = channelId == null ? "ZDetection_channelid" : channelId;
        log("addVpnNotificationCallback adding notification callback, " + channelName + " " + resolvedChannelId);
        // The lambda captures both names, so the channel is created each time the service asks for
        // a notification.
        setNotificationCallback(context -> createNotification(resolvedChannelId, channelName, context));
    }

    private static Notification createNotification(String channelId, String channelName, Context context) {
        NotificationCompat.Builder builder;
        // From O on, a notification needs a channel, so one is created before building; earlier
        // versions get a bare builder with no title or icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            // Only the value passed to createNotificationChannel counts, so a new channel ends up
            // at IMPORTANCE_NONE, not HIGH; for an existing id, Android keeps the importance it
            // already has.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
            // The icon is looked up in appContext, not the given context; getIdentifier returns 0
            // when no drawable has that name.
            builder = new NotificationCompat.Builder(context, channelId).setOngoing(false).setOnlyAlertOnce(true).setAutoCancel(false).setContentTitle(ThreatPageResources.translate(context, "app_is_protecting_your_device")).setContentText("").setSmallIcon(appContext.getResources().getIdentifier("ic_running_notification", "drawable", appContext.getPackageName())).setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_SERVICE);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder.build();
    }

    /**
     * Replacing the callback re-runs checkVpnStatus right away, which returns early while
     * appContext is null.
     */
    public static void setNotificationCallback(ZVpnService.VpnNotificationCallback callback) {
        notificationCallback = callback;
        checkVpnStatus(appContext);
    }

    /**
     * When UserNotifications gives no builder, nothing is installed and notificationCallback keeps
     * its old value.
     */
    public static void addDefaultNotificationCallback(Context context) {
        NotificationCompat.Builder notificationBuilder = UserNotifications.getNotificationBuilder(context, "com.prinevia.zvpn");
        if (notificationBuilder != null) {
            log("addVpnNotificationCallback adding default notification callback");
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // The one builder is reused for every notification the service asks for, so each call
            // overwrites the title and flags set before.
            setNotificationCallback(serviceContext -> buildRunningNotification(notificationBuilder, context, serviceContext));
            return;
        }
        log("addVpnNotificationCallback error creating notificaiton channel");
    }

    /**
     * The title is translated with serviceContext, while the icon comes from the captured context.
     */
    private static Notification buildRunningNotification(NotificationCompat.Builder builder, Context context, Context serviceContext) {
        String translate = ThreatPageResources.translate(serviceContext, "app_is_protecting_your_device");
        Resources resources = context.getResources();
        return builder.setOngoing(false).setOnlyAlertOnce(true).setAutoCancel(false).setContentTitle(translate).setContentText("").setSmallIcon(resources.getIdentifier("ic_running_notification", "drawable", context.getPackageName())).setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_SERVICE).build();
    }

    /**
     * Running and wanted: keep; running and unwanted: stop; stopped and wanted: start unless
     * another VPN is up; stopped and unwanted: nothing. A null context or the config_enabled flag
     * ends the check before shouldBeRunning is asked.
     */
    public static void checkVpnStatus(final Context context) {
        log("checkVPNStatus: -->");
        if (context == null) {
            return;
        }
        // With this flag set, the VPN is left as it is, neither started nor stopped.
        if (ConfigStore.getBoolean("com.prinevia.zprotect.config_enabled", Boolean.FALSE)) {
            log("checkVPNStatus: using zprotect");
            return;
        }
        boolean shouldBeRunning = shouldBeRunning();
        log("checkVPNStatus: shouldBeRunning:" + shouldBeRunning);
        if (ZVpnService.isRunning()) {
            log("checkVPNStatus: service is running");
            if (shouldBeRunning) {
                return;
            }
            ZVpnService.stopIfRunning(context);
            return;
        }
        log("checkVPNStatus: service is not running");
        if (shouldBeRunning) {
            // Android runs one VPN at a time, so the local one stays off rather than take over.
            if (isExternalVpnRunning()) {
                log("checkVPNStatus: shouldBeRunning, but external VPN is running - not enabling zvpn");
            } else {
                enableLocalVpn(context);
            }
        }
    }

    /**
     * Runs on the main thread, posted by enableLocalVpn. Without user consent it only submits a
     * missing-permission event asynchronously and returns without starting.
     */
    private static void enableLocalVpnIfNeeded(final Context context) {
        if (VpnService.prepare(context) != null) {
            try {
                log("enableLocalVpn: VPN_PERMISSION_REQUIRED");
                JSONObject permission = new JSONObject();
                permission.put("permission_type", "VPN_PERMISSION_REQUIRED");
                ZDeviceEvents.getInstance().submitAsync("com.prinevia.permission.missing", permission.toString());
            } catch (JSONException unused) {
            }
            return;
        }
        // The service needs a notification, so the callback is rebuilt from the channel saved by
        // onSetNotificationCallback; with no saved name the start is dropped.
        if (getNotificationCallback(context) == null) {
            String channelName = ConfigStore.getString("com.prinevia.zvpn.notification_channel_name", "");
            if (channelName == null || channelName.length() == 0) {
                log("enableLocalVpnIfNeeded: notification callback is not set, unable to start vpn");
                return;
            }
            String channelId = ConfigStore.getString("com.prinevia.zvpn.notification_channel_id", "");
            // An empty saved id becomes null, so addNotificationCallback uses its default id.
            if (channelId != null && channelId.length() == 0) {
                channelId = null;
            }
            // Installing the callback re-runs checkVpnStatus, which can post another start before
            // this one goes on.
            addNotificationCallback(channelName, channelId);
        }
        log("enableLocalVpn: starting vpn");
        ZVpnService.enableLocalVpn(context);
    }

    @SuppressLint("ObsoleteSdkInt")
    public static void registerEventHandlers(final Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        appContext = context;
        ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.check_status", (event, data, resultCallback) -> onCheckStatus(context, event, data, resultCallback));
        ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.set_notification_callback", (event, data, resultCallback) -> onSetNotificationCallback(context, event, data, resultCallback));
        ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.has_vpn_permission", (event, data, resultCallback) -> onHasVpnPermission(context, event, data, resultCallback));
        ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.is_active", (event, data, resultCallback) -> onIsActive(event, data, resultCallback));
        ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.is_running", (event, data, resultCallback) -> onIsRunning(event, data, resultCallback));
        ZDeviceEvents.getInstance().registerListener("com.prinevia.zvpn.is_corporate_vpn_running", (event, data, resultCallback) -> onIsCorporateVpnRunning(event, data, resultCallback));
    }
}
