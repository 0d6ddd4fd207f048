package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import ddsdk.ShadowZDD;
import ddsdk.ShadowZDeviceEvents;

import host.ShadowVpnBuilder;
import host.ShadowVpnHost;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android's part of the app's start under Robolectric: the Barbados provider is created through
 * its authority, and its start thread brings up the rest. Each test has a new Application, so the
 * app's static state from an earlier test in this sandbox is cleared first.
 */
public final class AppStart {

    public static final Uri AUTHORITY = Uri.parse("content://com.prinevia.zips.barbados");

    /** Starts the app and waits until its start thread has finished. */
    public static Application start() throws Exception {
        // Static state from an earlier test in this sandbox would otherwise carry into the new
        // Application.
        clearAppState();
        Application app = RuntimeEnvironment.getApplication();
        // The query creates the provider through its authority, and that creation starts the start
        // thread.
        app.getContentResolver().query(AUTHORITY, null, null, null, null);
        long deadline = System.currentTimeMillis() + 10_000;
        // The SMS receiver's registration marks the end of the start; the check polls every 10 ms
        // for up to 10 seconds.
        while (!smsReceiverRegistered(app)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app's start did not finish");
            }
            Thread.sleep(10);
        }
        // Work the start thread posted to the main looper runs before the app is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    private static boolean smsReceiverRegistered(Application app) {
        // The list is copied because the start thread may still register receivers while it is
        // read.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (wrapper.getIntentFilter().hasAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shadows are reset first, then the static fields by name. The last three collections are
     * emptied in place rather than replaced.
     */
    public static void clearAppState() throws Exception {
        ShadowZDD.reset();
        ShadowZDeviceEvents.reset();
        ShadowVpnHost.reset();
        ShadowVpnBuilder.reset();
        set("com.pelmerex.electricity.Barbados", "instance", null);
        set("app.vpn.ZVpnInternal", "initialized", false);
        set("app.vpn.ZVpnInternal", "appContext", null);
        set("app.vpn.ZVpnInternal", "notificationCallback", null);
        set("app.security.bridge.MtdHandler", "threatPolicy", null);
        set("app.security.bridge.MtdHandler", "rulesPackage", null);
        set("app.security.bridge.MtdHandler", "handlerRegistered", false);
        set("app.threat.resources.ThreatPageResources", "translations", new JSONObject());
        set("app.threat.resources.ThreatPageResources", "fallbackTranslations", new JSONObject());
        set("com.prinevia.zdetection.service.ZVpnService", "running", false);
        set("com.prinevia.zdetection.service.ZVpnService", "starting", false);
        set("com.prinevia.zdetection.service.ZVpnService", "api", null);
        set("com.prinevia.zdetection.service.ZVpnApi", "fdThread", null);
        set("com.prinevia.zdetection.service.ZVpnApi", "state", null);
        ((java.util.Map<?, ?>) get("app.notification.UserNotifications", "notificationChannels")).clear();
        ((java.util.List<?>) get("app.notification.UserNotifications", "pendingNotificationIds")).clear();
        ((java.util.List<?>) get("com.prinevia.zdetection.service.ZVpnService", "eventSubscriptions")).clear();
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        // Private fields need access turned on before they can be read or written.
        field.setAccessible(true);
        return field;
    }

    public static Object get(String className, String name) throws Exception {
        // A null receiver means these helpers only work on static fields.
        return field(className, name).get(null);
    }

    public static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }
}
