/*
 * Serializable certificate summary stored as one semicolon-separated line of seven fields.
 * toString and parse use the same field order, with createdTime first, so the two must change
 * together.
 */
package com.dorrelia.api.model;

import android.util.Log;

import java.io.Serializable;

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
     * Null or empty input, fewer than seven fields, or a non-numeric createdTime gives null.
     * String.split drops trailing empty fields, so an empty fingerprint also counts as too few
     * fields.
     */
    public static CertRecord parse(String str) {
        CertRecord cert = null;
        if (str != null && !str.isEmpty()) {
            cert = new CertRecord();
            String[] fields = str.split(";");
            if (fields.length >= 7) {
                try {
                    cert.createdTime = Long.valueOf(fields[0]);
                    cert.subject = fields[1];
                    cert.issuer = fields[2];
                    cert.serial = fields[3];
                    cert.notBefore = fields[4];
                    cert.notAfter = fields[5];
                    cert.fingerprint = fields[6];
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
