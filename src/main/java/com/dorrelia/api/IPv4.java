package com.dorrelia.api;

import com.dorrelia.api.address.AddressSpec;
import com.dorrelia.api.address.SubnetAddress;

/**
 * An IPv4 range written as "address/prefix": the first and the last address of its subnet.
 */
public final class IPv4 {

    private final long first;
    private final long last;

    public IPv4(String cidr) {
        SubnetAddress subnet = new SubnetAddress(cidr);
        long mask = AddressSpec.prefixToMask(subnet.getPrefixLength());
        this.first = AddressSpec.ipToLong(subnet.getAddress()) & mask;
        this.last = this.first | (~mask & 0xffffffffL);
    }

    public String getFirstIP() {
        return AddressSpec.longToIp(this.first);
    }

    public String getLastIP() {
        return AddressSpec.longToIp(this.last);
    }
}
