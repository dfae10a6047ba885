package com.dorrelia.api.address;

import android.text.TextUtils;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.util.Locale;
import java.util.Vector;

public final class IpSubnet implements Comparable {

    /**
     * May keep host bits set; only the bounds are masked.
     */
    private BigInteger address;
    public int prefixLength;
    /**
     * Copied into both split halves; ignored by equals, hashCode and compareTo.
     */
    boolean included;

    private boolean ipv4;
    /**
     * Cached by the bound getters and never recomputed, so prefixLength must not change after a
     * bound has been read.
     */
    private BigInteger upperBound;
    private BigInteger lowerBound;

    private IpSubnet(BigInteger address, int prefixLength, boolean included, boolean ipv4) {
        this.address = address;
        this.prefixLength = prefixLength;
        this.included = included;
        this.ipv4 = ipv4;
    }

    /**
     * Packs the 16 bytes big-endian, the first shifted left 120 bits; ipv4 stays false, so bounds
     * use 128 minus the prefix as host bits.
     */
    public IpSubnet(Inet6Address inet6Address, int prefixLength, boolean included) {
        this.prefixLength = prefixLength;
        this.included = included;
        BigInteger value = BigInteger.ZERO;
        int shift = 128;
        for (byte b : inet6Address.getAddress()) {
            shift -= 8;
            value = value.add(BigInteger.valueOf(b & 255).shiftLeft(shift));
        }
        this.address = value;
    }

    /**
     * Takes the numeric IPv4 value and prefix from the AddressSpec and marks the subnet IPv4.
     */
    public IpSubnet(AddressSpec addressSpec, boolean included) {
        this.included = included;
        this.address = BigInteger.valueOf(AddressSpec.ipToLong(addressSpec.ip));
        this.prefixLength = addressSpec.len;
        this.ipv4 = true;
    }

    public final BigInteger getLowerBound() {
        if (this.lowerBound == null) {
            this.lowerBound = applyHostBits(false);
        }
        return this.lowerBound;
    }

    public final BigInteger getUpperBound() {
        if (this.upperBound == null) {
            this.upperBound = applyHostBits(true);
        }
        return this.upperBound;
    }

    private BigInteger applyHostBits(boolean setBits) {
        int hostBits;
        BigInteger bound = this.address;
        if (this.ipv4) {
            hostBits = 32 - this.prefixLength;
        } else {
            hostBits = 128 - this.prefixLength;
        }
        for (int bit = 0; bit < hostBits; bit++) {
            if (setBits) {
                bound = bound.setBit(bit);
            } else {
                bound = bound.clearBit(bit);
            }
        }
        return bound;
    }

    /**
     * True when this subnet covers the whole range of the given one.
     */
    public final boolean covers(IpSubnet ipSubnet) {
        boolean startsBefore = true;
        BigInteger lowerBound = getLowerBound();
        BigInteger upperBound = getUpperBound();
        BigInteger otherLowerBound = ipSubnet.getLowerBound();
        BigInteger otherUpperBound = ipSubnet.getUpperBound();
        // BigInteger.compareTo returns -1, 0 or 1, so these test lower above the other's lower and
        // upper below the other's upper; equal bounds count as covering, so a subnet covers
        // itself.
        if (lowerBound.compareTo(otherLowerBound) == 1) {
            startsBefore = false;
        }
        if (upperBound.compareTo(otherUpperBound) == -1) {
            return false;
        }
        if (startsBefore) {
            return true;
        }
        return false;
    }

    public final IpSubnet[] split() {
        IpSubnet ipSubnet = new IpSubnet(getLowerBound(), this.prefixLength + 1, this.included, this.ipv4);
        return new IpSubnet[]{ipSubnet, new IpSubnet(ipSubnet.getUpperBound().add(BigInteger.ONE), this.prefixLength + 1, this.included, this.ipv4)};
    }

    @Override
    public final int compareTo(Object obj) {
        IpSubnet ipSubnet = (IpSubnet) obj;
        int order = getLowerBound().compareTo(ipSubnet.getLowerBound());
        // Same start: the longer prefix, the smaller block, sorts first.
        if (order == 0) {
            if (this.prefixLength > ipSubnet.prefixLength) {
                return -1;
            }
            if (ipSubnet.prefixLength == this.prefixLength) {
                return 0;
            }
            return 1;
        }
        return order;
    }

    public final String formatIpv4() {
        // Shifts and % 256 pick each octet from the stored address, so any host bits set in it are
        // printed.
        long value = this.address.longValue();
        return String.format(Locale.US, "%d.%d.%d.%d", Long.valueOf((value >> 24) % 256), Long.valueOf((value >> 16) % 256), Long.valueOf((value >> 8) % 256), Long.valueOf(value % 256));
    }

    /**
     * Takes 16-bit groups from the low end and prepends each as hex, with zero groups as empty
     * strings. The loop stops once all 8 groups exist. Only the first longest run of two or more
     * zero groups stays empty; every other zero group is written as "0". For the value 1 this
     * gives seven empty groups and "1", joined as "::1".
     */
    public final String formatIpv6() {
        String str;
        BigInteger rest = this.address;
        Vector groups = new Vector();
        while (true) {
            // Keeps pulling groups while value remains or fewer than 8 exist, so leading zero
            // groups are filled in.
            if (rest.compareTo(BigInteger.ZERO) != 1 && groups.size() >= 8) {
                int runStart = -1;
                int runLength = 1;
                for (int i = 0, zeros = 0; i < 8; i++) {
                    zeros = "".equals(groups.get(i)) ? zeros + 1 : 0;
                    if (zeros > runLength) {
                        runLength = zeros;
                        runStart = i - zeros + 1;
                    }
                }
                for (int i = 0; i < 8; i++) {
                    if ("".equals(groups.get(i)) && (i < runStart || i >= runStart + runLength)) {
                        groups.set(i, "0");
                    }
                }
                // For the all-zero address all eight groups stay empty, the join gives seven
                // colons and the loop below reduces them to "::".
                str = TextUtils.join(":", groups);
                // The run of empty groups joins into a long colon run. Repeated replacing shrinks
                // it to "::", e.g. 2001:db8:0:0:0:0:0:1 becomes "2001:db8::1".
                while (str.contains(":::")) {
                    str = str.replace(":::", "::");
                }
                return str;
            }
            // Low 16 bits become the next group on the left; zero is stored as "" so the run
            // search can find it.
            long group = rest.mod(BigInteger.valueOf(65536)).longValue();
            if (group == 0) {
                groups.add(0, "");
            } else {
                groups.add(0, String.format(Locale.US, "%x", new Object[]{Long.valueOf(group)}));
            }
            rest = rest.shiftRight(16);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = true;
        if (!(obj instanceof IpSubnet)) {
            // Object.equals is identity, so any non-IpSubnet argument gives false.
            return super.equals(obj);
        }
        IpSubnet ipSubnet = (IpSubnet) obj;
        if (this.prefixLength != ipSubnet.prefixLength || !ipSubnet.getLowerBound().equals(getLowerBound())) {
            equal = false;
        }
        if (equal) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Built from the same two values equals compares, keeping hash and equality consistent.
        return getLowerBound().hashCode() * 31 + this.prefixLength;
    }

    @Override
    public final String toString() {
        return this.ipv4 ? String.format(Locale.US, "%s/%d", new Object[]{formatIpv4(), Integer.valueOf(this.prefixLength)}) : String.format(Locale.US, "%s/%d", new Object[]{formatIpv6(), Integer.valueOf(this.prefixLength)});
    }
}
