// Stand-in for the Samsung Knox SDK's device inventory: its SIM change record needs the Knox
// licence, which is never active, so the call is refused.
package com.samsung.android.knox.deviceinfo;

import knox.KnoxLicenseManager;

public class DeviceInventory {

    public SimChangeInfo getLastSimChangeInfo() {
        throw KnoxLicenseManager.refusal();
    }
}
