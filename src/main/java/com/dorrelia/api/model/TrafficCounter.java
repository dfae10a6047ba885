package com.dorrelia.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Values in entries must be ConnectionHistory objects, or both sums throw ClassCastException.
 */
public final class TrafficCounter implements Comparable {
    public int index;
    public long primaryBytes;
    public long secondaryBytes;
    public HashMap entries;

    public TrafficCounter(int id) {
        index = id;
        entries = new HashMap();
    }

    /**
     * Restarts from zero on each call, so repeated calls never double count; an empty map gives 0.
     */
    public final void sumSecondaryBytes() {
        secondaryBytes = 0;
        if (!entries.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                secondaryBytes += ((ConnectionHistory) entry.getValue()).receivedBytes;
            }
        }
    }

    public final void sumPrimaryBytes() {
        primaryBytes = 0;
        if (!entries.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                primaryBytes += ((ConnectionHistory) entry.getValue()).sentBytes;
            }
        }
    }

    public final int compareTo(Object obj) {
        return Integer.compare(index, ((TrafficCounter) obj).index);
    }
}
