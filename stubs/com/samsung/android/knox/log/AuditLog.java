// Stand-in for the Samsung Knox SDK's audit log policy: each of its calls needs the Knox licence,
// which is never active, so each is refused.
package com.samsung.android.knox.log;

import android.os.ParcelFileDescriptor;

import knox.KnoxLicenseManager;

public class AuditLog {

    public boolean isAuditLogEnabled() {
        throw KnoxLicenseManager.refusal();
    }

    public boolean setAuditLogRules(AuditLogRulesInfo rules) {
        throw KnoxLicenseManager.refusal();
    }

    public boolean enableAuditLog() {
        throw KnoxLicenseManager.refusal();
    }

    public boolean dumpLogFile(long begin, long end, String filter, ParcelFileDescriptor descriptor) {
        throw KnoxLicenseManager.refusal();
    }
}
