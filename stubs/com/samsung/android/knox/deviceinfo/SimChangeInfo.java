// Stand-in for the Samsung Knox SDK's SimChangeInfo.
package com.samsung.android.knox.deviceinfo;

import java.util.Objects;

public class SimChangeInfo {
    public static final int SIM_INSERTED = 1;
    public static final int SIM_CHANGED = 2;

    public int changeOperation;
    public long changeTime;
    public SimInfo currentSimInfo;
    public SimInfo previousSimInfo;

    public static class SimInfo {
        public String operatorName;
        public String operator;
        public String countryIso;
        public String phoneNumber;
        public String serialNumber;

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof SimInfo)) {
                return false;
            }
            SimInfo that = (SimInfo) other;
            return Objects.equals(operator, that.operator) && Objects.equals(serialNumber, that.serialNumber)
                    && Objects.equals(phoneNumber, that.phoneNumber);
        }

        @Override
        public int hashCode() {
            return Objects.hash(operator, serialNumber, phoneNumber);
        }
    }
}
