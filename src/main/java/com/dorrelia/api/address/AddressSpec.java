package com.dorrelia.api.address;

import java.util.Locale;

/**
 * An IPv4 address with its prefix length. A netmask given in dotted form that is not
 * contiguous gives a prefix length of 32.
 */
public final class AddressSpec {

    public String ip;
    public int len;

    public AddressSpec(String ip, String mask) {
        this.ip = ip;
        long netmask = ipToLong(mask);
        // A contiguous mask is a run of ones followed by a run of zeros: its inverse plus one is a
        // power of two.
        long inverted = ~netmask & 0xffffffffL;
        this.len = (inverted & (inverted + 1)) == 0 ? 32 - Long.bitCount(inverted) : 32;
    }

    public AddressSpec(String ip, int len) {
        this.ip = ip;
        this.len = len;
    }

    public static long ipToLong(String ip) {
        String[] octets = ip.split("\\.");
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) + Integer.parseInt(octets[i]);
        }
        return value;
    }

    public static String longToIp(long ip) {
        return String.format(Locale.US, "%d.%d.%d.%d", (ip >> 24) & 255, (ip >> 16) & 255, (ip >> 8) & 255, ip & 255);
    }

    /** The netmask of a prefix length, as a number. */
    public static long prefixToMask(int len) {
        return len == 0 ? 0 : (0xffffffffL << (32 - len)) & 0xffffffffL;
    }

    /**
     * Clears the host bits of the address. True when any were set.
     */
    public boolean normalize() {
        long address = ipToLong(this.ip);
        long network = address & prefixToMask(this.len);
        if (network == address) {
            return false;
        }
        this.ip = longToIp(network);
        return true;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s/%d", this.ip, this.len);
    }
}
