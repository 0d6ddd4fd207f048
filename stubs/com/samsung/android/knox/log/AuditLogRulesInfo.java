// Stand-in for the Samsung Knox SDK's AuditLogRulesInfo.
package com.samsung.android.knox.log;

public class AuditLogRulesInfo {

    boolean kernelLogsEnabled;
    int severityRule;

    public void setKernelLogsEnabled(boolean enabled) {
        kernelLogsEnabled = enabled;
    }

    public void setSeverityRule(int severity) {
        severityRule = severity;
    }
}
