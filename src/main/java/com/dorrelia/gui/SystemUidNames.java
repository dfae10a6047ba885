/*
 * Maps well-known Android system UIDs to display labels in a raw SparseArray filled once by the
 * static initializer. It also reports whether the app runs under a package other than one fixed
 * package name. Lookups for UIDs not in the table, such as 1022 or 1025, return null from
 * SparseArray.get, and callers must cast hits to String because the array is raw.
 */
package com.dorrelia.gui;

import android.content.Context;
import android.util.SparseArray;

public final class SystemUidNames {
    // Display names of Android system UIDs
    public final static SparseArray uidNames;

    static {
        // 32 is only the starting capacity; the 43 entries below make the array grow.
        uidNames = new SparseArray(32);
        uidNames.put(0, "Android Root Process");
        uidNames.put(1000, "Android System Process");
        uidNames.put(1001, "Android Telephony Subsystem");
        uidNames.put(1002, "Android Bluetooth Subsystem");
        uidNames.put(1003, "Android Graphics Devices");
        uidNames.put(1004, "Android Input Devices");
        uidNames.put(1005, "Android Audio Devices");
        uidNames.put(1006, "Android Camera Devices");
        uidNames.put(1007, "Android Log Devices");
        uidNames.put(1008, "Android Compass Device");
        uidNames.put(1009, "Android Mountd Socket");
        uidNames.put(1010, "Android Wifi Subsystem");
        uidNames.put(1011, "Android Debug Bridge");
        uidNames.put(1012, "Android Install Process");
        uidNames.put(1013, "Android Mediaserver Process");
        uidNames.put(1014, "Android Dhcp Client");
        uidNames.put(1015, "External Storage W.Access");
        uidNames.put(1016, "Android Vpn System");
        uidNames.put(1017, "Android Keystore Subsystem");
        uidNames.put(1018, "Android Usb Device");
        uidNames.put(1019, "Android DRM Server");
        uidNames.put(1020, "Android MulticastDNSResponder");
        uidNames.put(1021, "Android GPS Daemon");
        uidNames.put(1023, "Internal Storage W.Access");
        uidNames.put(1024, "MTP USB Driver Access");
        uidNames.put(1026, "Group For DRM RPC");
        uidNames.put(1027, "Android NFC Subsystem");
        uidNames.put(1028, "External Storage R.Access");
        uidNames.put(1029, "Clat Part Of nat464");
        uidNames.put(1030, "Loop Radio Devices");
        uidNames.put(2000, "Android Shell System");
        uidNames.put(2001, "Android Cache");
        uidNames.put(2002, "Android Diag");
        // Several UIDs share a label, as 3001, 3002 and 3008 do, so a label does not identify a
        // single UID.
        uidNames.put(3001, "Android Bluetooth System");
        uidNames.put(3002, "Android Bluetooth System");
        uidNames.put(3003, "Android Inet");
        uidNames.put(3004, "Android Net Raw");
        uidNames.put(3005, "Android Net Admin");
        uidNames.put(3006, "Android Bandwidth Stats");
        uidNames.put(3007, "Android Bandwidth Stats");
        uidNames.put(3008, "Android Bluetooth System");
        uidNames.put(9998, "Android Misc");
        uidNames.put(9999, "Android Nobody");
    }

    /**
     * Compares the context's package name with the literal exactly; any other package name,
     * including one with a suffix, returns true.
     */
    public static boolean isNotMainPackage(Context context) {
        return !context.getPackageName().equals("com.dorrelia.xnmvpn");
    }
}
