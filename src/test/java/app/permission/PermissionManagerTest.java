package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.prinevia.deviceadmin.ZipsDeviceAdminReceiver;
import com.prinevia.zips.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import support.AppStart;
import support.Core;
import support.Dart;

/** Permission status, requests and results, feature status, as the Dart side asks for them. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private Application app;
    private MainActivity activity;
    private final Dart dart = new Dart("com.prinevia.plugin/security");

    @Before
    public void start() throws Exception {
        app = AppStart.start();
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
    }

    /**
     * Status and settings calls take a single type number under "type".
     */
    private Object call(String method, int type) throws Exception {
        return dart.call(method, Map.of("type", type));
    }

    private void activateAdmin() {
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policy).setActiveAdmin(new ComponentName(app, ZipsDeviceAdminReceiver.class));
    }

    @Test
    public void statusOfVpnDeviceAdminAndRuntimePermissions() throws Exception {
        // Type 0 is VPN consent: 0 while VpnService.prepare returns an intent, 1 once it returns
        // null.
        assertEquals(0, call("checkPermissionStatus", 0));
        ShadowVpnService.setPrepareResult(null);
        assertEquals(1, call("checkPermissionStatus", 0));
        // Type 1 is device admin, reported as 1 once the admin component is active.
        assertEquals(0, call("checkPermissionStatus", 1));
        activateAdmin();
        assertEquals(1, call("checkPermissionStatus", 1));
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        // Type 4 answers 1 once RECEIVE_SMS is granted; type 9 answers 0.
        assertEquals(1, call("checkPermissionStatus", 4));
        assertEquals(0, call("checkPermissionStatus", 9));
    }

    @Test
    public void requestsGrantVpnPromptAdminAndSkipKnox() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // With VPN consent given, only type 0 is answered at once, as {0:1}. Type 1 opens the
        // admin prompt, and type 2 starts nothing and sends nothing.
        dart.call("requestPermissions", Map.of("types", List.of(0, 1, 2), "explanation", "why"));
        assertEquals(1, dart.received.size());
        assertEquals(Map.of(0, 1), dart.received.get(0).arguments);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.intent.getAction());
        assertEquals(PermissionManager.PERMISSION_CODE_DEVICE_ADMIN_REQUEST, prompt.requestCode);
        // Exactly one activity was started for a result.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        // Each result for the admin request code sends {1: status}: 0 after a cancel, 1 once the
        // admin is active.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertEquals("a declined prompt answers 0", Map.of(1, 0), dart.received.get(1).arguments);
        activateAdmin();
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(Map.of(1, 1), dart.received.get(2).arguments);
        Intent other = new Intent("other");
        // Request code 7 belongs to no permission request, so its result must send nothing.
        activity.startActivityForResult(other, 7);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, null);
        assertEquals("another request's result is not a permission result", 3, dart.received.size());
    }

    @Test
    public void settingsActions() throws Exception {
        // 100 opens the battery optimisation list, 102 the app's notification settings with the
        // package as an extra, and 103 the device-admin settings screen.
        call("openPermissionSettings", 100);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, battery.getAction());
        assertNull("the battery list takes no package", battery.getData());
        call("openPermissionSettings", 102);
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(app.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertNull(notifications.getData());
        call("openPermissionSettings", 103);
        assertEquals("com.android.settings.DeviceAdminSettings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void featureStatus() throws Exception {
        // Feature type 0 follows the answer to is_feature_enabled and reads 0 when nothing
        // answers. Type 7 answers 0.
        assertEquals(0, call("checkFeatureStatus", 0));
        Core.answer("com.prinevia.zvpn.is_feature_enabled", "true");
        assertEquals(1, call("checkFeatureStatus", 0));
        assertEquals(0, call("checkFeatureStatus", 7));
    }
}
