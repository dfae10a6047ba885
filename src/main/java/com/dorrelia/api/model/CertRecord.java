package com.dorrelia.api.model;

import android.util.Log;

import java.io.Serializable;

/**
 * Text form is seven ';'-separated fields, so no field may contain ';' or later fields shift.
 */
public final class CertRecord implements Serializable {
    public long createdTime;
    public String subject;
    public String issuer;
    public String serial;
    public String notBefore;
    public String notAfter;
    public String fingerprint;

    public final String toString() {
        return new String(createdTime + ";" + subject + ";" + issuer + ";" + serial + ";" + notBefore + ";" + notAfter + ";" + fingerprint);
    }

    /**
     * Gives null for null or empty input, fewer than seven fields, or a non-numeric time; extra
     * fields are ignored.
     */
    public static CertRecord parse(String str) {
        CertRecord cert = null;
        if (str != null && !str.isEmpty()) {
            cert = new CertRecord();
            String[] cmdItems = str.split(";");
            if (cmdItems.length >= 7) {
                try {
                    cert.createdTime = Long.valueOf(cmdItems[0]);
                    cert.subject = cmdItems[1];
                    cert.issuer = cmdItems[2];
                    cert.serial = cmdItems[3];
                    cert.notBefore = cmdItems[4];
                    cert.notAfter = cmdItems[5];
                    cert.fingerprint = cmdItems[6];
                } catch (Exception e) {
                    cert = null;
                    Log.e("xnvpn", "Fail to parse X509Cert object from string " + str + " because " + e);
                }
            } else {
                cert = null;
            }
        }
        return cert;
    }
}
