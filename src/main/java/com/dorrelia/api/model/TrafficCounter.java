/*
 * Groups ConnectionHistory values under an integer index and totals their byte counts. The two sum
 * methods recompute from scratch over entries, so they must be run again after entries changes.
 * compareTo sorts counters by ascending index.
 */
package com.dorrelia.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class TrafficCounter implements Comparable {
    public int index;
    public long sentBytes;
    public long receivedBytes;
    public HashMap entries;

    public TrafficCounter(int id) {
        index = id;
        entries = new HashMap();
    }

    public final void sumReceivedBytes() {
        receivedBytes = 0;
        if (!entries.isEmpty()) {
            // Every value in entries must be a ConnectionHistory, or the cast throws
            // ClassCastException.
            for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                receivedBytes += ((ConnectionHistory) entry.getValue()).receivedBytes;
            }
        }
    }

    public final void sumSentBytes() {
        sentBytes = 0;
        if (!entries.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                sentBytes += ((ConnectionHistory) entry.getValue()).sentBytes;
            }
        }
    }

    public final int compareTo(Object obj) {
        return Integer.compare(index, ((TrafficCounter) obj).index);
    }
}
