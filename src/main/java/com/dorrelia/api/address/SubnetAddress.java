/*
 * Parses "address/prefix" in the constructor, rejecting bad input with IllegalArgumentException,
 * and keeps the address text and a prefix of 0 to 32; getNetmask derives the dotted mask from that
 * prefix.
 */
package com.dorrelia.api.address;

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
        // Stored as typed, not normalized.
        this.address = parts[0];
    }

    public String getAddress() {
        return this.address;
    }

    /**
     * Prefix 24 gives 255.255.255.0.
     */
    public String getNetmask() {
        return AddressSpec.longToIp(AddressSpec.prefixToMask(this.prefixLength));
    }

    public int getPrefixLength() {
        return this.prefixLength;
    }
}
