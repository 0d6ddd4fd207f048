// Stand-in for the Samsung Knox SDK's device inventory: the SIM change is read from the
// telephony service; the SIM last seen is kept in memory.
package com.samsung.android.knox.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;


public class DeviceInventory {

    private static SimChangeInfo lastChange = new SimChangeInfo();

    private final Context context;

    public DeviceInventory(Context context) {
        this.context = context;
    }

    /**
     * Compares the current SIM with the one last seen; a different one is recorded as a change.
     */
    public SimChangeInfo getLastSimChangeInfo() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SimChangeInfo.SimInfo current = new SimChangeInfo.SimInfo();
        current.operatorName = telephony.getSimOperatorName();
        current.operator = telephony.getSimOperator();
        current.countryIso = telephony.getSimCountryIso();
        current.serialNumber = telephony.getSimSerialNumber();
        current.phoneNumber = telephony.getLine1Number();
        synchronized (DeviceInventory.class) {
            if (lastChange.currentSimInfo == null || !lastChange.currentSimInfo.equals(current)) {
                SimChangeInfo change = new SimChangeInfo();
                change.changeOperation = lastChange.currentSimInfo == null ? SimChangeInfo.SIM_INSERTED : SimChangeInfo.SIM_CHANGED;
                change.changeTime = System.currentTimeMillis();
                change.previousSimInfo = lastChange.currentSimInfo;
                change.currentSimInfo = current;
                lastChange = change;
            }
            return lastChange;
        }
    }
}
