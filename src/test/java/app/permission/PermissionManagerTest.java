package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.prinevia.deviceadmin.ZipsDeviceAdminReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

/** Permission status, requests and results, feature status. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private Application app;
    private Activity activity;
    private final PermissionManager manager = new PermissionManager();
    private final List<Object> delivered = new ArrayList<>();

    @Before
    public void start() throws Exception {
        app = AppStart.start();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        manager.setActivity(activity);
    }

    private int status(int type) {
        int[] result = {-1};
        manager.checkPermissionStatus(type, app, permission -> {
            result[0] = permission;
            return kotlin.Unit.INSTANCE;
        });
        return result[0];
    }

    private void request(Integer... types) {
        manager.requestPermissions(Arrays.asList(types), app, result -> {
            delivered.add(new HashMap<>((Map<?, ?>) result));
            return kotlin.Unit.INSTANCE;
        }, "why");
    }

    private void activateAdmin() {
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policy).setActiveAdmin(new ComponentName(app, ZipsDeviceAdminReceiver.class));
    }

    @Test
    public void statusOfVpnDeviceAdminAndRuntimePermissions() {
        assertEquals(0, status(0));
        ShadowVpnService.setPrepareResult(null);
        assertEquals(1, status(0));
        assertEquals(0, status(1));
        activateAdmin();
        assertEquals(1, status(1));
        assertEquals(0, status(4));
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        assertEquals(1, status(4));
        assertEquals(0, status(9));
    }

    @Test
    public void requestsGrantVpnPromptAdminAndSkipKnox() {
        ShadowVpnService.setPrepareResult(null);
        request(0, 1, 2);
        assertEquals(Arrays.asList(Map.of(0, 1)), delivered);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.intent.getAction());
        assertEquals(PermissionManager.PERMISSION_CODE_DEVICE_ADMIN_REQUEST, prompt.requestCode);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        activateAdmin();
        assertTrue(manager.onActivityResult(PermissionManager.PERMISSION_CODE_DEVICE_ADMIN_REQUEST, Activity.RESULT_OK, null));
        assertEquals(Map.of(1, 1), delivered.get(1));
        assertEquals(false, manager.onActivityResult(PermissionManager.PERMISSION_CODE_VPN_REQUEST, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void vpnConsentActivityResult() {
        request(0);
        assertEquals(PermissionManager.PERMISSION_CODE_VPN_REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(delivered.isEmpty());
        ShadowVpnService.setPrepareResult(null);
        manager.onActivityResult(PermissionManager.PERMISSION_CODE_VPN_REQUEST, Activity.RESULT_OK, null);
        assertEquals(Map.of(0, 1), delivered.get(0));
    }

    @Test
    public void settingsActions() {
        manager.openPermissionSettings(100, app);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        manager.openPermissionSettings(103, app);
        assertEquals("com.android.settings.DeviceAdminSettings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void featureStatus() {
        FeatureChecker checker = new FeatureChecker();
        int[] status = new int[3];
        checker.checkFeatureStatus(0, result -> { status[0] = result; return kotlin.Unit.INSTANCE; });
        assertEquals(0, status[0]);
        Core.answer("com.prinevia.zvpn.is_feature_enabled", "true");
        checker.checkFeatureStatus(0, result -> { status[0] = result; return kotlin.Unit.INSTANCE; });
        checker.checkFeatureStatus(2, result -> { status[1] = result; return kotlin.Unit.INSTANCE; });
        checker.checkFeatureStatus(7, result -> { status[2] = result; return kotlin.Unit.INSTANCE; });
        assertEquals("[1, 2, 0]", Arrays.toString(status));
    }
}
