/*
 * License state, type, day counts and source, converted to and from a semicolon-separated line.
 * toString writes five fields in the order state, type, daysLeft, gracePeriod, source, and parse
 * reads them back by position. The constructors set source differently: UNDEFINED by default, as
 * given by the caller, or XN when day counts are passed.
 */
package com.dorrelia.api.model;

import android.util.Log;

/**
 * License Status
 */
public final class LicenseStatus {

    public LicenseState state;
    public LicenseType type;
    public int daysLeft;
    public int gracePeriod;
    public LicenseSource source;

    /**
     * Default constructor initializes state NONE, type UNDEFINED and source UNDEFINED.
     */
    public LicenseStatus() {
        this.state = LicenseState.NONE;
        this.type = LicenseType.UNDEFINED;
        this.daysLeft = 0;
        this.gracePeriod = 0;
        this.source = LicenseSource.UNDEFINED;
    }

    /**
     * Day counts start at 0, and source is taken as given.
     */
    public LicenseStatus(LicenseState state, LicenseType type, LicenseSource source) {
        this.state = state;
        this.type = type;
        this.daysLeft = 0;
        this.gracePeriod = 0;
        this.source = source;
    }

    public LicenseStatus(LicenseState state, LicenseType type,
                         int daysLeft, int gracePeriod) {
        this.state = state;
        this.type = type;
        this.daysLeft = daysLeft;
        this.gracePeriod = gracePeriod;
        this.source = LicenseSource.XN;
    }

    /**
     * All three enum fields must be non-null, since name() is called on each.
     */
    public final String toString() {
        return state.name() + ";" + type.name() + ";"
                + this.daysLeft + ";" + this.gracePeriod
                + ";" + this.source.name();
    }

    /**
     * Four fields are required and a fifth is optional, so 'VALID;PREMIUM;30;7' gives source XN.
     * An unknown enum name or a non-integer count returns null.
     */
    public static LicenseStatus parse(String str) {
        LicenseStatus St = null;
        if (str != null && !str.isEmpty()) {
            String[] cmdItems = str.split(";");
            if (cmdItems.length >= 4) {
                try {
                    St = new LicenseStatus();
                    St.state = LicenseState.valueOf(cmdItems[0]);
                    St.type = LicenseType.valueOf(cmdItems[1]);
                    St.daysLeft = Integer.valueOf(cmdItems[2]);
                    St.gracePeriod = Integer.valueOf(cmdItems[3]);
                    if (cmdItems.length >= 5) {
                        St.source = LicenseSource.valueOf(cmdItems[4]);
                    } else {
                        St.source = LicenseSource.XN;
                    }
                } catch (Exception e) {
                    St = null;
                    Log.e("xnvpn", "Fail to parse license statuc object from string '" + str + "' because " + e);
                }
            }
        }
        return St;
    }
}
