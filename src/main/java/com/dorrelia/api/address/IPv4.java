package com.dorrelia.api.address;

import java.util.Locale;

/**
 * An IPv4 range written as "address/prefix": the first and the last address of its subnet.
 */
public final class IPv4 {

    private final long first;
    private final long last;

    public IPv4(String cidr) {
        SubnetAddress subnet = new SubnetAddress(cidr);
        long mask = AddressSpec.ipToLong(subnet.getNetmask());
        this.first = AddressSpec.ipToLong(subnet.getAddress()) & mask;
        this.last = this.first | (~mask & 0xffffffffL);
    }

    public String getFirstIP() {
        return format(this.first);
    }

    public String getLastIP() {
        return format(this.last);
    }

    private static String format(long ip) {
        return String.format(Locale.US, "%d.%d.%d.%d", (ip >> 24) & 255, (ip >> 16) & 255, (ip >> 8) & 255, ip & 255);
    }
}
