package com.dorrelia.api.address;

import java.util.Locale;

/**
 * An IPv4 subnet written as "address/prefix".
 */
public final class SubnetAddress {

    private final String address;
    private final int prefixLength;

    public SubnetAddress(String cidr) {
        String[] parts = cidr.trim().split("/");
        if (parts.length != 2 || InputValidator.normalizeIpv4(parts[0]).isEmpty()) {
            throw new IllegalArgumentException(cidr);
        }
        this.prefixLength = Integer.parseInt(parts[1]);
        if (this.prefixLength < 0 || this.prefixLength > 32) {
            throw new IllegalArgumentException(cidr);
        }
        this.address = parts[0];
    }

    public String getAddress() {
        return this.address;
    }

    public String getNetmask() {
        long mask = this.prefixLength == 0 ? 0 : (0xffffffffL << (32 - this.prefixLength)) & 0xffffffffL;
        return String.format(Locale.US, "%d.%d.%d.%d", (mask >> 24) & 255, (mask >> 16) & 255, (mask >> 8) & 255, mask & 255);
    }

    public int getPrefixLength() {
        return this.prefixLength;
    }
}
