// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager, on a device without Knox firmware
// unless a test gives it a Knox API level.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.keystore.CertificateProvisioning;

public class EnterpriseDeviceManager {

    /**
     * The Knox API level of the device's firmware; 0 where there is no Knox.
     */
    public static int apiLevel = 0;

    private final Context context;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(context);
    }

    public static int getAPILevel() {
        return apiLevel;
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory(context);
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return new CertificateProvisioning();
    }
}
