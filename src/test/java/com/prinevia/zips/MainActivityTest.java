package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import support.AppStart;
import support.Dart;

/** The Dart side reaches permissions, feature status and sign-in through the security plug-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void dartCallsReachThePartsAndComeBack() throws Exception {
        AppStart.start();
        Dart dart = new Dart("com.prinevia.plugin/security");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();

        // A permission check answers at once with a status code.
        assertEquals(0, dart.call("checkPermissionStatus", Map.of("type", 4)));

        // The request returns null right away, and the outcome comes later as a separate
        // permissionsResult call.
        assertNull(dart.call("requestPermissions", Map.of("types", List.of(0), "explanation", "why")));
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(dart.received.isEmpty());
        // With a null prepare result, the VPN consent counts as granted when the activity result
        // arrives.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("permissionsResult", dart.received.get(0).method);
        assertEquals(Map.of(0, 1), dart.received.get(0).arguments);

        // Feature status, sign-in and unknown methods are answered through the same channel.
        assertEquals(2, dart.call("checkFeatureStatus", Map.of("type", 2)));
        assertTrue(new JSONObject((String) dart.call("acquireToken", null)).has("token"));
        assertEquals("notImplemented", dart.call("unknownMethod", null));

        // After the activity is destroyed, every method answers notImplemented.
        controller.destroy();
        assertEquals("notImplemented", dart.call("checkFeatureStatus", Map.of("type", 2)));
    }
}
