package com.prinevia.deviceadmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import x6.KnoxConfig;

@RunWith(RobolectricTestRunner.class)
public class ZipsDeviceAdminReceiverTest {

    @Test
    public void enablingAsksTheRefusingKnoxLicenceAndDisablingClears() {
        ZipsDeviceAdminReceiver receiver = new ZipsDeviceAdminReceiver();
        receiver.onEnabled(RuntimeEnvironment.getApplication(), new Intent());
        assertTrue(ZipsDeviceAdminReceiver.Companion.isEnabled());
        // The admin flag is set even though the Knox licence is refused, so the two states are
        // checked separately.
        assertFalse(KnoxConfig.Settings.instance.isEnabled());

        receiver.onDisabled(RuntimeEnvironment.getApplication(), new Intent());
        assertFalse(ZipsDeviceAdminReceiver.Companion.isEnabled());
    }
}
