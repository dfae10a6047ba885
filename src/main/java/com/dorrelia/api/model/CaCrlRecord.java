/*
 * Serializable record of a trusted-CA or CRL entry, converted to and from a semicolon-separated
 * line. toString writes eight fields in a fixed order and parse reads them back by position, so
 * the two must change together. decode passes its input to CryptoUtil and turns any failure into
 * an empty string.
 */
package com.dorrelia.api.model;

import com.dorrelia.api.address.CryptoUtil;

import android.util.Log;

import java.io.Serializable;

public final class CaCrlRecord implements Serializable {
    public CertListType type;
    public long timestamp;
    public String label;
    public String name;
    public String path;
    public String issuer;
    public String url;
    public String hash;

    public CaCrlRecord(String label) {
        this.label = label;
    }

    /**
     * type must be set first, because type.name() is called on it; null string fields print as the
     * text null.
     */
    public final String toString() {
        return new String(label + ";" + timestamp + ";" + type.name() + ";" + name + ";" + path + ";" + issuer + ";" + url + ";" + hash);
    }

    public static String decode(String base64) {
        String decodedStr = "";
        try {
            decodedStr = CryptoUtil.decode(base64);
        } catch (Exception e) {
            decodedStr = "";
        }
        return decodedStr;
    }

    /**
     * Null, empty or short input, a bad timestamp or an unknown type gives null; for example
     * 'a;5;CRL;n;p;i;u;h' gives timestamp 5 and type CRL.
     */
    public static CaCrlRecord parse(String str) {
        CaCrlRecord record = null;
        if (str != null && !str.isEmpty()) {
            String[] fields = str.split(";");
            if (fields.length >= 8) {
                try {
                    record = new CaCrlRecord(fields[0]);
                    record.timestamp = Long.valueOf(fields[1]);
                    record.type = CertListType.valueOf(fields[2]);
                    record.name = fields[3];
                    record.path = fields[4];
                    record.issuer = fields[5];
                    record.url = fields[6];
                    record.hash = fields[7];
                } catch (Exception e) {
                    record = null;
                    Log.e("xnvpn", "Fail to parse CaCRL object from string " + str + " because " + e);
                }
            }
        }
        return record;
    }
}
