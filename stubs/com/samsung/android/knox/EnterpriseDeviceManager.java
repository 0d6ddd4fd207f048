// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager, on a device without Knox firmware
// unless a test gives it a Knox API level. The API level needs no licence; the policies it hands
// out refuse their calls, as the Knox licence is never active.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.keystore.CertificateProvisioning;

public class EnterpriseDeviceManager {

    /**
     * The Knox API level of the device's firmware; 0 where there is no Knox.
     */
    public static int apiLevel = 0;

    private EnterpriseDeviceManager() {
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager();
    }

    public static int getAPILevel() {
        return apiLevel;
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory();
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return new CertificateProvisioning();
    }
}
