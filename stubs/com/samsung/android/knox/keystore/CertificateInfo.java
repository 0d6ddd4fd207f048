// Stand-in for the Samsung Knox SDK's CertificateInfo: a certificate of the system store.
package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

public class CertificateInfo {

    private final Certificate certificate;

    public CertificateInfo(Certificate certificate) {
        this.certificate = certificate;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public boolean getSystemPreloaded() {
        return true;
    }

    public boolean getEnabled() {
        return true;
    }
}
