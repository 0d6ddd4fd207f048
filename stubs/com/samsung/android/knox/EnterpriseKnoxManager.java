// Stand-in for the Samsung Knox SDK's EnterpriseKnoxManager: hands out the audit log policy.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.log.AuditLog;

public class EnterpriseKnoxManager {

    private EnterpriseKnoxManager() {
    }

    public static EnterpriseKnoxManager getInstance(Context context) {
        return new EnterpriseKnoxManager();
    }

    public AuditLog getAuditLogPolicy() {
        return new AuditLog();
    }
}
