/*
 * Checks the address rules used for profile input. InputValidator accepts or refuses gateways,
 * remote subnets and DNS servers, and a refusal's message is the matching string resource.
 * AddressSpec and SubnetAddress turn masks into prefixes and clear host bits. RouteTable cuts
 * excluded subnets out of the included ones, and IpSubnet prints IPv6 subnets in short form.
 */
package com.dorrelia.api.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dorrelia.api.VpnConfigException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddressRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();


    interface Check {
        void run() throws VpnConfigException;
    }

    /**
     * Runs a check and returns null if it passes, or the message of the VpnConfigException it
     * throws, so one assertEquals covers both cases.
     */
    private String refused(Check check) {
        try {
            check.run();
            return null;
        } catch (VpnConfigException e) {
            return e.getMessage();
        }
    }

    @Test
    public void gatewayAcceptsPublicAddressOrHostAndRefusesOthers() {
        assertEquals(null, refused(() -> InputValidator.validateGateway(context, "vpn.example.com")));
        assertEquals(null, refused(() -> InputValidator.validateGateway(context, "8.8.4.4")));
        // A host name whose last label contains a digit is refused with the gateway-type message;
        // a name with a space is refused with the general gateway message.
        assertEquals(context.getString(com.dorrelia.xnmvpntrial.R.string.error_gateway_type), refused(() -> InputValidator.validateGateway(context, "vpn.example.c0m")));
        assertEquals(context.getString(com.dorrelia.xnmvpntrial.R.string.error_gateway), refused(() -> InputValidator.validateGateway(context, "vpn example.com")));
    }

    @Test
    public void remoteSubnetIsNormalisedAndMustMatchItsMask() throws Exception {
        assertEquals("10.1.0.0/16", InputValidator.validateRemoteAddress(context, "10.1.000.0/16"));
        assertEquals(context.getString(com.dorrelia.xnmvpntrial.R.string.error_remoteip_netmask_not_match), refused(() -> InputValidator.validateRemoteAddress(context, "10.1.2.3/16")));
        assertEquals(context.getString(com.dorrelia.xnmvpntrial.R.string.error_remoteip_netmask), refused(() -> InputValidator.validateRemoteAddress(context, "10.1.0.0/33")));
    }

    @Test
    public void hostnamesAndDnsServers() {
        assertTrue(InputValidator.isValidHostname("gw-1.example.org"));
        assertFalse(InputValidator.isValidHostname("192.168.1.1"));
        assertEquals(null, refused(() -> InputValidator.validateDnsServer(context, "8.8.8.8")));
        assertEquals(context.getString(com.dorrelia.xnmvpntrial.R.string.error_dns), refused(() -> InputValidator.validateDnsServer(context, "0.1.2.3")));
    }

    @Test
    public void maskGivesPrefixAndNormaliseClearsHostBits() {
        assertEquals(24, new AddressSpec("10.0.0.5", "255.255.255.0").len);
        // A mask whose ones are not contiguous gives 32, not a count of its set bits.
        assertEquals(32, new AddressSpec("10.0.0.5", "255.0.255.0").len);
        AddressSpec spec = new AddressSpec("10.0.0.5", 24);
        assertTrue(spec.normalize());
        assertEquals("10.0.0.0", spec.ip);
        assertFalse(spec.normalize());
        SubnetAddress subnet = new SubnetAddress("172.16.0.0/12");
        // A 12-bit prefix sets 8 bits in the first octet and 4 in the second, 11110000, which
        // gives 255.240.0.0.
        assertEquals("255.240.0.0", subnet.getNetmask());
        assertEquals(12, subnet.getPrefixLength());
    }

    private static List<String> names(Collection<IpSubnet> routes) {
        List<String> out = new ArrayList<>();
        for (IpSubnet route : routes) {
            out.add(route.toString());
        }
        return out;
    }

    @Test
    public void routeTableSplitsIncludedRoutesAroundExcludedOnes() {
        RouteTable table = new RouteTable();
        table.addRoute(new AddressSpec("10.0.0.0", 8), true);
        table.addRoute(new AddressSpec("192.168.1.0", 24), true);
        table.addRoute(new AddressSpec("10.0.0.0", 9), false);
        table.addRoute(new AddressSpec("192.168.1.128", 25), false);
        List<String> routes = names(table.getRouteList());
        assertEquals(2, routes.size());
        assertTrue(routes.contains("10.128.0.0/9"));
        assertTrue(routes.contains("192.168.1.0/25"));

        IpSubnet wide = new IpSubnet(new AddressSpec("10.0.0.0", 8), true);
        // covers works one way only: the /8 covers the /16 inside it, but the /16 does not cover
        // the /8.
        assertTrue(wide.covers(new IpSubnet(new AddressSpec("10.2.0.0", 16), true)));
        assertFalse(new IpSubnet(new AddressSpec("10.2.0.0", 16), true).covers(wide));
    }

    @Test
    public void ipv6SubnetTextNamesTheSameAddress() throws Exception {
        assertEquals("::1:2:3/128", new IpSubnet((Inet6Address) InetAddress.getByName("::1:2:3"), 128, true).toString());
        // Of two equal runs of zeros, only the first is shortened to "::".
        assertEquals("2001:db8::1:0:0:1/128", new IpSubnet((Inet6Address) InetAddress.getByName("2001:db8:0:0:1:0:0:1"), 128, true).toString());
    }
}
