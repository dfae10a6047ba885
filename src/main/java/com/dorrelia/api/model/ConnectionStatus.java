/*
 * Snapshot of a connection's state, daemon pid, connect time and byte counters, carried as a
 * comma-separated key=value string. toString emits the pairs and parse reads them in any order, so
 * missing keys keep their constructor defaults. The log text is encoded with Base64Codec on the
 * way out and decoded on the way in.
 */
package com.dorrelia.api.model;

import com.dorrelia.api.address.Base64Codec;

import android.util.Log;

import java.io.Serializable;

public final class ConnectionStatus implements Serializable {
    public ConnectionState state = ConnectionState.IDLE;
    public String logContent = "";
    public int daemonPid = 0;
    public long connectTime;
    /**
     * statusCode is neither written by toString nor read by parse, so it returns to 0 after a
     * round trip.
     */
    public int statusCode = 0;
    public long txBytes = 0;
    public long rxBytes = 0;

    public ConnectionStatus() {
        state = ConnectionState.IDLE;
        logContent = "";
        daemonPid = 0;
        connectTime = 0;
        statusCode = 0;
        txBytes = 0;
        rxBytes = 0;
    }

    public final String toString() {
        StringBuilder stateSB = new StringBuilder();
        stateSB.append("currentState=" + state.name());
        // The log pair is left out when logContent is empty, and parse then keeps the default
        // empty string.
        if (!logContent.isEmpty()) {
            stateSB.append(",");
            stateSB.append("log_content=" + Base64Codec.encode(logContent.getBytes()));
        }
        stateSB.append(",").append("daemon_pid=" + daemonPid);
        stateSB.append(",").append("connectTime=" + connectTime);
        stateSB.append(",").append("txBytes=" + txBytes);
        stateSB.append(",").append("rxBytes=" + rxBytes);
        return stateSB.toString();
    }

    public static ConnectionStatus parse(String stateStr) {
        // stateStr must be non-null, because split runs before the try block.
        String[] propItems = stateStr.split(",");
        ConnectionStatus conStatus = null;
        if (propItems.length > 0) {
            try {
                conStatus = new ConnectionStatus();
                // Unknown keys are skipped; for example 'currentState=CONNECTED,daemon_pid=42'
                // gives state CONNECTED, pid 42 and zero counters. An unknown state name or a bad
                // number turns the whole result into null.
                for (int i = 0; i < propItems.length; i++) {
                    if (propItems[i].startsWith("currentState=")) {
                        conStatus.state = ConnectionState.valueOf(propItems[i].substring("currentState=".length()));
                    } else if (propItems[i].startsWith("daemon_pid=")) {
                        conStatus.daemonPid = Integer.valueOf(propItems[i].substring("daemon_pid=".length()));
                    } else if (propItems[i].startsWith("log_content=")) {
                        String logContent = propItems[i].substring("log_content=".length());
                        if (logContent.length() > 0) {
                            conStatus.logContent = new String(Base64Codec.decode(logContent));
                        }
                    } else if (propItems[i].startsWith("connectTime=")) {
                        conStatus.connectTime = Long.valueOf(propItems[i].substring("connectTime=".length()));
                    } else if (propItems[i].startsWith("txBytes=")) {
                        conStatus.txBytes = Long.valueOf(propItems[i].substring("txBytes=".length()));
                    } else if (propItems[i].startsWith("rxBytes=")) {
                        conStatus.rxBytes = Long.valueOf(propItems[i].substring("rxBytes=".length()));
                    }
                }
            } catch (Exception e) {
                conStatus = null;
                Log.e("xnvpn", "Fail to parse ConnectionStatus object from String " + stateStr + " because " + e);
            }
        }
        return conStatus;
    }
}
