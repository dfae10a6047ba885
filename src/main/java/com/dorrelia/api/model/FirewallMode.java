package com.dorrelia.api.model;

/**
 * The mode of Firewall.
 */
public enum FirewallMode {
    /**
     * Numeric codes come from the switch in GlobalSettings, not from constant order.
     */
    ALLOW_ALL_EXCEPT_BLACK, BLOCK_ALL_EXCEPT_WHITE, ALWAY_ASK
}
