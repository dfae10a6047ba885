/*
 * Per-profile traffic record with a last-used time, kept as a space-separated line of five values.
 * addTraffic adds to the byte counts and stamps lastUsed, while toString and parse round-trip
 * those fields by position. The static date helpers share the dotted year.month.day layout, so
 * formatDate output can be read back by parseDate.
 */
package com.dorrelia.api.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ConnectionHistory implements Serializable {

    public int profileId;
    public String profileName;
    public long lastUsed;                   // msec since 1970-01-01 00:00 UTC
    public long sentBytes;
    public long receivedBytes;

    /**
     * Parses in the default time zone; an unparsable string has its stack trace printed and
     * returns 0.
     */
    public static long parseDate(String dateStr) {
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy.MM.dd");
        long millis = 0;
        try {
            Date date = dateFmt.parse(dateStr);
            millis = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * lastUsed stays 0 until addTraffic or parse sets it.
     */
    public ConnectionHistory(int aId, String aName) {

        profileId = aId;
        profileName = aName;
        sentBytes = 0;
        receivedBytes = 0;
    }

    /**
     *
     * @param aTx outgoing bytes in this connection
     * @param aRx incoming bytes in this connection
     */
    public final void addTraffic(long aTx, long aRx) {
        sentBytes += aTx;
        receivedBytes += aRx;

        lastUsed = System.currentTimeMillis();
    }

    public static String formatDate(Calendar cal) {

        // Calendar.MONTH is zero-based, hence the +1: a MONTH of 0 with day 5 prints as .01.05.
        return String.format("%d.%02d.%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    public static String formatMonthDay(Calendar cal) {

        return String.format("%02d.%02d",
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    public final String toString() {
        return profileId + " " + profileName + " "
                + lastUsed + " "
                + sentBytes + " " + receivedBytes;
    }

    /**
     * profileName must not contain a space, since fields are found by splitting on spaces. For
     * example '3 home 100 20 30' gives id 3, lastUsed 100, sent 20 and received 30. Fewer than
     * five fields or a bad number gives null.
     */
    public static ConnectionHistory parse(String str) {
        ConnectionHistory trafficStat = null;
        if (str != null && !str.isEmpty()) {
            String[] fields = str.split(" ");
            if (fields.length >= 5) {
                try {
                    trafficStat = new ConnectionHistory(
                            Integer.valueOf(fields[0]), fields[1]);
                    trafficStat.lastUsed = Long.valueOf(fields[2]);
                    trafficStat.sentBytes = Long.valueOf(fields[3]);
                    trafficStat.receivedBytes = Long.valueOf(fields[4]);
                } catch (Exception e) {
                    trafficStat = null;
                    Log.e("xnvpn", "Fail to parse ConnectionHistory object from string " + str
                            + " because " + e);
                }
            }
        }
        return trafficStat;
    }
}
