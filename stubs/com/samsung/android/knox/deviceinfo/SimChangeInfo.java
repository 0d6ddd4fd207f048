// Stand-in for the Samsung Knox SDK's SimChangeInfo.
package com.samsung.android.knox.deviceinfo;

public class SimChangeInfo {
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
    }
}
