package com.dorrelia.api.address;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Routes to include in and exclude from the tunnel. Each IpSubnet's included flag tells whether it
 * is included.
 */
public final class RouteTable {

    public final Collection<IpSubnet> routes = new ArrayList<>();

    public void addRoute(AddressSpec route, boolean include) {
        this.routes.add(new IpSubnet(route, include));
    }

    public void addNetwork(AddressSpec network) {
        this.routes.add(new IpSubnet(network, true));
    }

    /**
     * The included subnets less the excluded ones: an included subnet that holds an excluded one
     * is split until the pieces either lie inside an excluded subnet, and are dropped, or hold none.
     */
    public Collection<IpSubnet> getRouteList() {
        Collection<IpSubnet> result = new ArrayList<>();
        LinkedList<IpSubnet> pending = new LinkedList<>();
        for (IpSubnet route : this.routes) {
            if (route.included) {
                pending.add(route);
            }
        }
        while (!pending.isEmpty()) {
            IpSubnet route = pending.removeFirst();
            boolean dropped = false;
            boolean holdsExcluded = false;
            for (IpSubnet other : this.routes) {
                if (other.included) {
                    continue;
                }
                if (other.covers(route)) {
                    dropped = true;
                    break;
                }
                if (route.covers(other)) {
                    holdsExcluded = true;
                }
            }
            if (dropped) {
                continue;
            }
            if (holdsExcluded) {
                for (IpSubnet half : route.split()) {
                    half.included = true;
                    pending.add(half);
                }
            } else if (!result.contains(route)) {
                result.add(route);
            }
        }
        return result;
    }
}
