// Stand-in for the Samsung Knox SDK's certificate provisioning: reading a keystore needs the Knox
// licence, which is never active, so the call is refused.
package com.samsung.android.knox.keystore;

import java.util.List;

import knox.KnoxLicenseManager;

public class CertificateProvisioning {

    public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        throw KnoxLicenseManager.refusal();
    }
}
