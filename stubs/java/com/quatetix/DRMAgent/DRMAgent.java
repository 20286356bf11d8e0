/*
 * Stand-in for the maker's DRM engine, which can't be had here. It reads the device certificate and
 * key files as the engine would, but it holds no content keys: decrypting always fails, so the
 * content rights (a licence check) stay in force.
 */
package com.quatetix.DRMAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class DRMAgent {
    /** the device key file can't be read */
    public static final int ERR_NO_KEY = -1;
    /** no rights to decrypt this content */
    public static final int ERR_NO_RIGHTS = -2;

    private final String certPath;
    private final String keyPath;

    public DRMAgent(String certPath, String keyPath) {
        this.certPath = certPath;
        this.keyPath = keyPath;
    }

    public int DRM_VerifyPIN(byte[] pin) {
        return new File(keyPath).canRead() ? 0 : ERR_NO_KEY;
    }

    /** The serial number (hex) of the X.509 certificate in the device certificate file. */
    public String DRM_GetCertID() throws Exception {
        InputStream in = new FileInputStream(certPath);
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(in);
            return cert.getSerialNumber().toString(16);
        } finally {
            in.close();
        }
    }

    public int DRM_DecryptWholeFile(String coFile, String roFile, String outFile) {
        return ERR_NO_RIGHTS;
    }
}
