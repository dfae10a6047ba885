/*
 * Serializable private-key entry stored as timestamp;path;data, where parse reverses toString by
 * position.
 */
package com.dorrelia.api.model;

import android.util.Log;

import java.io.Serializable;

public final class PrivateKeyRecord implements Serializable {
    public String path;
    public long timestamp;
    public String data;

    public final String toString() {
        return new String(this.timestamp + ";" + this.path + ";" + this.data);
    }

    /**
     * Returns null for null, empty or short input or a bad timestamp. Fields after the third are
     * ignored, so a semicolon inside data cuts it short on parse.
     */
    public static PrivateKeyRecord parse(String str) {

        PrivateKeyRecord key = null;

        if (str == null || str.isEmpty()) {
            return key;
        }

        key = new PrivateKeyRecord();

        String[] fields = str.split(";");
        if (fields.length >= 3) {
            try {
                key.timestamp = Long.valueOf(fields[0]);
                key.path = fields[1];
                key.data = fields[2];
            } catch (Exception e) {
                key = null;
                Log.e("xnvpn", "Fail to parse PrKey object because " + e);
            }
        } else {
            key = null;
        }

        return key;
    }
}
