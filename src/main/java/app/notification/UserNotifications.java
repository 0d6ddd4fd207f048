/*
 * Turns notification events from the device event bus into system notifications, and cancels them
 * again when the user or the bus reports them handled. init must run first: it stores the context,
 * registers the bus listeners and registers the two action broadcast receivers. A show event goes
 * through showNotification, which gets a builder from getNotificationBuilder and
 * getOrCreateChannel. For threat notifications it also calls addThreatActions, which looks the
 * threat up on the bus and adds action buttons. State is static and shared: a cache of created
 * channels and the list of posted notification ids, which the foreground event, the receivers and
 * the mitigated event all remove from.
 */
package app.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zlog.ZLog;

import events.DeviceEvents;

import json.JsonObjectBuilder;

import app.threat.resources.ThreatPageResources;

import config.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.prinevia.zips.R;

public class UserNotifications {

    /**
     * Set only by init; onMitigatedThreat uses it, so that path needs init to have run.
     */
    private static Context appContext;
    /**
     * Keyed by the resolved channel id, not the group name, and filled only after a channel was
     * created successfully.
     */
    private static final HashMap<String, NotificationChannel> notificationChannels = new HashMap<>();
    /**
     * Ids posted by showNotification and not yet cancelled by this class; the contains check keeps
     * each id at most once.
     */
    private static final ArrayList<Integer> pendingNotificationIds = new ArrayList<>();

    /**
     * Returns the threat's legacy id for use as the notification id, or -1 when uuid, the lookup
     * result or legacyThreatId is missing, so the caller falls back to its default id. Action
     * buttons are added only when the threat's vector is WEB and forensicJson is present;
     * otherwise the id is returned after only the icon, the badge number and possibly the ongoing
     * flag have been set. A JSONException goes to the caller.
     */
    private static int addThreatActions(Context context, NotificationCompat.Builder notificationBuilder, JSONObject userData) throws JSONException {
        if (!userData.has("uuid")) {
            return -1;
        }

        // The warning icon stays unless action buttons are added below, which switch it to the
        // running icon.
        notificationBuilder.setSmallIcon(ThreatPageResources.getDrawableId(context, "ic_warning_notification"));
        // The badge number is the count of unmitigated threats, fetched through a separate
        // synchronous bus query.
        notificationBuilder.setNumber(getApplicationBadgeCount());
        String uuid = userData.getString("uuid");

        // Reads the result right after submit returns, so it relies on the callback running
        // synchronously. If the callback has not run, the result is null and is handled like an
        // empty one.
        AtomicReference<String> result = new AtomicReference<>();
        ZDeviceEvents.getInstance().submit("com.prinevia.threat.get", userData.toString(), result::set);
        String resultStr = result.get();
        if (TextUtils.isEmpty(resultStr)) {
            return -1;
        }

        JSONObject jsonObject = new JSONObject(resultStr);
        if (!jsonObject.has("legacyThreatId")) {
            return -1;
        }

        int id = jsonObject.getInt("legacyThreatId");
        if (jsonObject.has("severity") && jsonObject.getString("severity").equals("CRITICAL")) {
            // An ongoing notification cannot be swiped away by the user.
            notificationBuilder.setOngoing(true);
        }

        if (!jsonObject.has("lang_description")) {
            return id;
        }

        JSONObject lang = jsonObject.getJSONObject("lang_description");
        if (!lang.has("vector") || !lang.getString("vector").equals("WEB")) {
            return id;
        }

        if (!jsonObject.has("forensicJson")) {
            return id;
        }

        int pendingFlags;
        // From Android S on, a PendingIntent must state its mutability explicitly.
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code and
        // intent before creating the new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        // forensicJson holds nested JSON as a string, so it is parsed a second time; keys it lacks
        // become empty strings.
        JSONObject forensicJson = new JSONObject(jsonObject.getString("forensicJson"));
        String suspectedUrl = forensicJson.has("SuspectedUrl") ? forensicJson.getString("SuspectedUrl") : "";
        String action = forensicJson.has("action") ? forensicJson.getString("action") : "";

        // Blocking if the id is one of the three listed values, or the action contains BLOCK, or
        // there is no action and the configured detection action is BLOCK (default WARN). Example:
        // id 50 with an empty action and the config set to BLOCK is blocking, so no allowlist
        // button is added. With action WARN the same threat is not blocking, whatever the config
        // says.
        boolean isBlockingThreat = id == 72 || id == 136 || id == 133 ||
                (action.isEmpty() && ((String) ConfigStore.getValue("com.prinevia.zdetection.phishing.detection_action", "WARN")).equals("BLOCK")) ||
                action.contains("BLOCK");

        log("createNotification addThreatActions: id=" + id +" url=" + suspectedUrl + " isBlocking:" + isBlockingThreat);

        if(!isBlockingThreat) {
            Intent wlIntent = new Intent("com.prinevia.phishing_alert.allowlist");
            // The explicit package keeps the broadcast inside the app, where the not-exported
            // receiver from init picks it up.
            wlIntent.setPackage(context.getPackageName());
            wlIntent.putExtra("URL", suspectedUrl);
            wlIntent.putExtra("UUID", uuid);
            wlIntent.putExtra("THREATID", id);
            // Request code 2876 here and 2875 for the OK action keep the two PendingIntents apart.
            PendingIntent wlPendingIntent = PendingIntent.getBroadcast(context, 2876, wlIntent, pendingFlags);
            notificationBuilder.addAction(ThreatPageResources.getDrawableId(context, "ic_running_notification"), context.getString(R.string.allowlistAction), wlPendingIntent)
                    .setSmallIcon(ThreatPageResources.getDrawableId(context, "ic_running_notification"));
        }

        // Every threat that gets this far gets the OK action, blocking or not; its receiver
        // mitigates the threat by URL.
        Intent okIntent = new Intent("com.prinevia.threat_alert.ok");
        okIntent.setPackage(context.getPackageName());
        okIntent.putExtra("URL", suspectedUrl);
        okIntent.putExtra("UUID", uuid);
        okIntent.putExtra("THREATID", id);
        PendingIntent okPendingIntent = PendingIntent.getBroadcast(context, 2875, okIntent, pendingFlags);
        notificationBuilder.addAction(ThreatPageResources.getDrawableId(context, "ic_running_notification"), context.getString(R.string.okAction), okPendingIntent)
                .setSmallIcon(ThreatPageResources.getDrawableId(context, "ic_running_notification"));

        return id;
    }

    /**
     * Each tracked id is cancelled. The list is cleared only when the manager is available, so
     * otherwise the ids stay tracked.
     */
    private static void cancelAllPendingNotifications(Context context) {
        log("cancelAllPendingNotifications: -->");
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            for (Integer id : pendingNotificationIds) {
                notificationManager.cancel(id);
            }
            pendingNotificationIds.clear();
        }
    }

    /**
     * Returns null when no channel is available; callers must check. The main group falls into the
     * default-importance category. The content intent uses request code 0 and no extra flags below
     * S.
     */
    public static Notification buildRunningNotification(Context context) {

        final NotificationCompat.Builder notificationBuilder = getNotificationBuilder(context, "main");
        if (notificationBuilder == null) {
            return null;
        }
        notificationBuilder.setOngoing(false);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setSmallIcon(ThreatPageResources.getDrawableId(context, "ic_running_notification"));
        notificationBuilder.setContentTitle(ThreatPageResources.translate(context, "app_is_protecting_your_device"));
        notificationBuilder.setContentText("");
        notificationBuilder.setContentIntent(createActivityIntent(context, 0, getLaunchIntent(context), 0));
        return notificationBuilder.build();
    }

    /**
     * params must contain channel, title, body and userdata, or a JSONException reaches the
     * caller. The method returns without posting when notifications are disabled for the app or no
     * builder could be made.
     */
    private static void showNotification(final Context context, JSONObject params) throws JSONException {

        // Check if notifications are enabled for the app
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return;
        }

        String channelName = params.getString("channel");
        String title = params.getString("title");
        String body = params.getString("body");
        final JSONObject userData = params.getJSONObject("userdata");

        log("createNotification: " + channelName + " " + title + " " + userData);

        final NotificationCompat.Builder notificationBuilder = getNotificationBuilder(context, channelName);
        if (notificationBuilder == null) {
            return;
        }
        notificationBuilder.setColor(context.getResources().getColor(R.color.notificationAccent));
        notificationBuilder.setSmallIcon(ThreatPageResources.getDrawableId(context, "ic_running_notification"));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        notificationBuilder.setTicker(title);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        notificationBuilder.setAllowSystemGeneratedContextualActions(false);
        notificationBuilder.setAutoCancel(true);

        // Threat channel: the id comes from addThreatActions. Other channels: channel_id if
        // present. Otherwise 2877. Example: two non-threat notifications without channel_id both
        // get 2877, so the second replaces the first.
        int notificationId = -1;
        if ("com.prinevia.threat".equals(channelName)) {
            try {
                notificationId = addThreatActions(context, notificationBuilder, userData);
            } catch (JSONException e) {
                // A failed threat lookup is only logged; the notification is still posted under
                // the default id.
                log("addThreatActions exception: " + e.getLocalizedMessage());
            }
        }
        else if (params.has("channel_id")) {
            notificationId = params.getInt("channel_id");
        }

        if (notificationId == -1) {
            notificationId = 2877;
        }

        Intent launchIntent = new Intent(getLaunchIntent(context));
        // CLEAR_TOP with SINGLE_TOP brings an existing activity instance forward instead of
        // stacking a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The notification id doubles as the request code, so each id keeps its own content
        // PendingIntent.
        notificationBuilder.setContentIntent(createActivityIntent(context, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = notificationBuilder.build();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            log("createNotification: sending notification, id:" + notificationId);
            notificationManager.notify(notificationId, notification);
            // notify with a known id replaces the shown notification, so the id is not added
            // again.
            if (!pendingNotificationIds.contains(notificationId)) {
                pendingNotificationIds.add(notificationId);
            }
        }
    }

    /**
     * Counts entries whose mitigated flag is false or absent. Example:
     * [{"mitigated":true},{},{"mitigated":false}] gives 2. An empty result gives 0, and a parse
     * error keeps the count reached before it. Like addThreatActions, it reads the result right
     * after submit returns.
     */
    private static int getApplicationBadgeCount() {
        int badgeCount = 0;

        try {
            AtomicReference<String> result = new AtomicReference<>();
            ZDeviceEvents.getInstance().submit("com.prinevia.zdefendx.threats.meta.get", "{}", result::set);

            String resultStr = result.get();
            if (!TextUtils.isEmpty(resultStr)) {
                JSONArray jsonArray = new JSONArray(result.get());
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    boolean isMitigated = JsonObjectBuilder.getOrDefault(jsonObject, "mitigated", Boolean.FALSE);

                    if (!isMitigated) {
                        badgeCount++;
                    }
                }
            }
        } catch (JSONException e) {
            log("getApplicationBadgeCount: exception: " + e);
        }

        log("getApplicationBadgeCount: " + badgeCount);
        return badgeCount;
    }

    /**
     * Returns null when the context or package manager is null; getLaunchIntentForPackage also
     * returns null when the package has no launcher activity.
     */
    private static Intent getLaunchIntent(final Context context) {

        if (context != null) {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            if (pm != null) {
                return pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
            }
        }
        return null;
    }

    @SuppressLint("ObsoleteSdkInt")
    public static NotificationCompat.Builder getNotificationBuilder(final Context context, final String groupId) {

        // Before O there are no channels, so the builder needs no channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context);
        }

        final NotificationChannel channel = getOrCreateChannel(context, groupId);
        if (channel != null) {
            return new NotificationCompat.Builder(context, channel.getId());
        }
        // From O on, null means the channel's id or name could not be resolved.
        return null;
    }

    private static NotificationChannel getOrCreateChannel(final Context context, final String groupId) {

        // This method creates the channel if doesn't exists, and returns it. Returns null if the SDK version
        // is not compatible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        int channelImportance;
        String channelCategory;
        boolean showBadge;

        // The threat group gets high importance, the zvpn group none with no badge, and every
        // other group shares the default main channel.
        if ("com.prinevia.threat".equals(groupId)) {
            channelImportance = NotificationManager.IMPORTANCE_HIGH;
            channelCategory = "threats";
            showBadge = true;
        } else if ("com.prinevia.zvpn".equals(groupId)) {
            channelImportance = NotificationManager.IMPORTANCE_NONE;
            channelCategory = "zvpn";
            showBadge = false;
        } else {
            channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            channelCategory = "main";
            showBadge = true;
        }

        String id_notification_channel = "notification_channel." + channelCategory + ".id";
        final String channelId = ThreatPageResources.translate(context, id_notification_channel);
        // translate returns the key unchanged when it finds no resource; that case counts as
        // missing. Example: an unresolved notification_channel.main.id yields null.
        if ( id_notification_channel.equals(channelId) ) {
            log("getNotificationChannel missing channel id: " + id_notification_channel);
            return null;
        }

        // The cache is checked before the name is resolved, so a cached channel skips the name
        // lookup and the system call.
        final NotificationChannel existingChannel = notificationChannels.get(channelId);
        if (existingChannel != null) {
            return existingChannel;
        }

        String name_notification_channel = "notification_channel." + channelCategory + ".name";
        final String notificationChannelName = ThreatPageResources.translate(context, name_notification_channel);
        if ( name_notification_channel.equals(notificationChannelName) ) {
            log("getNotificationChannel missing channel name: " + name_notification_channel);
            return null;
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationChannel notificationChannel = new NotificationChannel(channelId, notificationChannelName, channelImportance);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setShowBadge(showBadge);
        notificationManager.createNotificationChannel(notificationChannel);
        // The channel is cached only after createNotificationChannel has returned.
        notificationChannels.put(channelId, notificationChannel);

        log("getNotificationChannel created channel " + channelId + " for " + notificationChannelName + " priority: " + channelImportance);
        return notificationChannel;
    }

    /**
     * On S and later the given flags are dropped and FLAG_MUTABLE is used alone; below S the given
     * flags are used as passed.
     */
    private static PendingIntent createActivityIntent(Context context, int id, Intent intent, int flags) {
        return PendingIntent.getActivity(context, id, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : flags);
    }

    private static void log(String msg) {
        ZLog.logDebug("ZUserNotification: " + msg);
    }

    /**
     * Handles the allowlist button. It sends the threat uuid asynchronously to the bus, then
     * cancels the notification whose id is THREATID (0 if the extra is missing) and stops tracking
     * it. Any exception is logged.
     */
    private static final BroadcastReceiver allowlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String uuid = intent.getStringExtra("UUID");
                int id = intent.getIntExtra("THREATID", 0);
                String url = intent.getStringExtra("URL");

                log("phishingAlertWhitelistReceiver onReceive:" + uuid +" id:" + id + " url:" + url);

                JSONObject json = new JSONObject();
                json.put("uuid", uuid);

                ZDeviceEvents.getInstance().submitAsync("com.prinevia.zvpn.threat_url_visited", json.toString());

                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(id);
                    pendingNotificationIds.remove(Integer.valueOf(id));
                }
            } catch (Exception e) {
                log("phishingAlertWhitelistReceiver exception: " + e.getLocalizedMessage());
            }
        }
    };

    /**
     * Handles the OK button: asks the bus asynchronously to mitigate threats by URL, then cancels
     * and untracks the notification the same way.
     */
    private static final BroadcastReceiver threatAlertOkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String url = intent.getStringExtra("URL");
                int id = intent.getIntExtra("THREATID", 0);

                log("onReceive: threatAlertOKReceiver: " + intent.getStringExtra("UUID") + " id:" + id + " url:" + url);

                JSONObject json = new JSONObject();
                json.put("url", url);

                ZDeviceEvents.getInstance().submitAsync("com.prinevia.threat.mitigate_by_url", json.toString());

                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(id);
                    pendingNotificationIds.remove(Integer.valueOf(id));
                }
            } catch (Exception e) {
                log("threatAlertOKReceiver exception: " + e.getLocalizedMessage());
            }
        }
    };


    /**
     * The listeners keep the context passed here; the receivers are registered on the application
     * context as not exported, so only in-app broadcasts reach them.
     */
    public static void init(Context context) {
        appContext = context;

        DeviceEvents zdevents = ZDeviceEvents.getInstance();
        zdevents.registerListener("com.prinevia.user_notification.show", (eventName, eventPayload, resultCallback) -> {
            try {
                final JSONObject params = new JSONObject(eventPayload);
                showNotification(context, params);
            } catch (Exception e) {
                log("show_user_notification exception: " + e.getLocalizedMessage());
            }
        });

        // Bringing the app to the foreground clears every tracked notification at once.
        zdevents.registerListener("com.prinevia.zdetection.app_moved_to_foreground", (eventName, eventPayload, resultCallback) -> cancelAllPendingNotifications(context));

        zdevents.registerListener("com.prinevia.threat.mitigated", (eventName, eventPayload, resultCallback) -> {
            onMitigatedThreat(eventPayload);
        });

        ContextCompat.registerReceiver(context.getApplicationContext(), allowlistReceiver,
                new IntentFilter("com.prinevia.phishing_alert.allowlist"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context.getApplicationContext(), threatAlertOkReceiver,
                new IntentFilter("com.prinevia.threat_alert.ok"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Relies on request delivering its result synchronously. A missing result or legacyThreatId
     * raises a JSONException, which is logged.
     */
    static void onMitigatedThreat(String eventPayload) {
        log("onMitigatedThreat: -->");
        try {
            AtomicReference<String> threatResult = new AtomicReference<>("");
            ZDeviceEvents.getInstance().submit("com.prinevia.threat.get", eventPayload, threatResult::set);

            // The lookup result has the same shape addThreatActions reads, so legacyThreatId
            // matches the id the notification was posted under.
            final JSONObject jsonPayload = new JSONObject(threatResult.get());
            final int threatId = jsonPayload.getInt("legacyThreatId");

            // Only notifications still tracked here are cancelled. Example: a mitigated threat
            // with id 72 that is in the list is removed and its notification cancelled; an
            // untracked id does nothing.
            if (pendingNotificationIds.remove(Integer.valueOf(threatId))) {
                log("onMitigatedThreat: cancel notification for threat id: " + threatId);
                final NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(threatId);
            }
        } catch (JSONException e) {
            log("mitigatedThreat: exception: " + e);
        }
    }
}
