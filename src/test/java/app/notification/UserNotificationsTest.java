package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.os.Looper;

import com.prinevia.zdetection.service.BackgroundDetectionService;
import com.prinevia.zips.MainActivity;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import support.AppStart;
import support.Core;

/** Threat and other notifications, their actions, and the running notification. */
@RunWith(RobolectricTestRunner.class)
public class UserNotificationsTest {

    /**
     * The id filled in becomes the notification id, so tests read notifications 5 and 72.
     * forensicJson is itself a JSON string, hence the double escaping.
     */
    private static final String WEB_THREAT = "{\"legacyThreatId\":%d,\"severity\":\"CRITICAL\","
            + "\"lang_description\":{\"vector\":\"WEB\"},"
            + "\"forensicJson\":\"{\\\"SuspectedUrl\\\":\\\"http://bad.example\\\",\\\"action\\\":\\\"WARN\\\"}\"}";

    private Application app;
    private NotificationManager manager;

    @Before
    public void start() throws Exception {
        app = AppStart.start();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * extra is pasted raw after userdata, so it must be empty or start with a comma.
     */
    private static void show(String channel, String userdata, String extra) {
        Core.ask("com.prinevia.user_notification.show", "{\"channel\":\"" + channel + "\",\"title\":\"Threat\","
                + "\"body\":\"Found\",\"userdata\":" + userdata + extra + "}");
    }

    @Test
    public void webThreatNotificationWithActions() throws Exception {
        // Two of the three entries are not marked mitigated, and the badge is expected to show 2.
        Core.answer("com.prinevia.zdefendx.threats.meta.get", "[{\"mitigated\":true},{},{\"mitigated\":false}]");
        Core.answer("com.prinevia.threat.get", String.format(WEB_THREAT, 5));
        show("com.prinevia.threat", "{\"uuid\":\"u1\"}", "");
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("zips_threat", notification.getChannelId());
        assertEquals("Threats", manager.getNotificationChannel("zips_threat").getName());
        assertEquals(2, notification.number);
        // Threat notifications are ongoing, so the user cannot swipe them away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(2, notification.actions.length);
        assertEquals("Allow site", notification.actions[0].title.toString());
        assertEquals("OK", notification.actions[1].title.toString());

        BlockingQueue<String> visited = Core.receive("com.prinevia.zvpn.threat_url_visited");
        // Firing the saved intent and idling the main looper runs the action's receiver, which
        // also cancels the notification.
        app.sendBroadcast(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("u1", new JSONObject(Core.next(visited)).getString("uuid"));
        assertNull(shadowOf(manager).getNotification(5));
    }

    @Test
    public void blockingThreatGetsOnlyOkWhichMitigatesByUrl() throws Exception {
        // Only the id differs from the first test's threat, yet a single OK action is expected.
        Core.answer("com.prinevia.threat.get", String.format(WEB_THREAT, 72));
        show("com.prinevia.threat", "{\"uuid\":\"u2\"}", "");
        Notification notification = shadowOf(manager).getNotification(72);
        assertEquals("no threat meta answered, so no badge count", 0, notification.number);
        assertEquals(1, notification.actions.length);

        BlockingQueue<String> mitigate = Core.receive("com.prinevia.threat.mitigate_by_url");
        PendingIntent ok = notification.actions[0].actionIntent;
        app.sendBroadcast(shadowOf(ok).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://bad.example", new JSONObject(Core.next(mitigate)).getString("url"));
        assertNull(shadowOf(manager).getNotification(72));
    }

    @Test
    public void otherChannelsUseChannelIdOrDefaultAndBadPayloadPostsNothing() {
        // channel_id 9 becomes the notification id, and channel "main" maps to "zips_main".
        show("main", "{}", ",\"channel_id\":9");
        assertEquals("zips_main", shadowOf(manager).getNotification(9).getChannelId());
        // With no channel_id the notification is posted under id 2877.
        show("main", "{}", "");
        assertNotNull(shadowOf(manager).getNotification(2877));
        // This payload has no body, so nothing is posted and the count stays at 2.
        Core.ask("com.prinevia.user_notification.show", "{\"channel\":\"main\",\"title\":\"t\",\"userdata\":{}}");
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void foregroundCancelsAllAndMitigatedCancelsThatThreat() {
        Core.answer("com.prinevia.threat.get", String.format(WEB_THREAT, 5));
        show("com.prinevia.threat", "{\"uuid\":\"u1\"}", "");
        show("main", "{}", ",\"channel_id\":9");
        // A mitigated event cancels only the notification for that uuid; the one on id 9 stays.
        Core.ask("com.prinevia.threat.mitigated", "{\"uuid\":\"u1\"}");
        assertNull(shadowOf(manager).getNotification(5));
        assertNotNull(shadowOf(manager).getNotification(9));

        // Moving to the foreground cancels every notification.
        Core.ask("com.prinevia.zdetection.app_moved_to_foreground", "{}");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void backgroundDetectionRunsInForegroundWithRunningNotification() {
        ServiceController<BackgroundDetectionService> controller = Robolectric.buildService(BackgroundDetectionService.class).create();
        // A null intent, as after a sticky restart, must still answer START_STICKY and put the
        // service in the foreground.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("zips_main", notification.getChannelId());
        assertEquals("Security is protecting your device", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
