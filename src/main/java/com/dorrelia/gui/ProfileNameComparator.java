/*
 * Orders VpnProperties by profileName using String.compareTo, which is case-sensitive: "Zeta"
 * sorts before "alpha" because 'Z' (90) is below 'a' (97). Arguments of any other type make the
 * casts throw ClassCastException.
 */
package com.dorrelia.gui;

import com.dorrelia.api.model.VpnProperties;

import java.util.Comparator;

/**
 * Class for sorting profile names
 *
 */
final class ProfileNameComparator implements Comparator {
    final VpnListScreen owner;

    /**
     * @param vpnListScreen
     */
    ProfileNameComparator(VpnListScreen vpnListScreen) {
        owner = vpnListScreen;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public final int compare(Object first, Object second) {
        return ((VpnProperties) first).profileName.compareTo(((VpnProperties) second).profileName);
    }

}
