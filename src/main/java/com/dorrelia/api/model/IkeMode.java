/*
 * Selectable modes as plain constants, with ordinals in declaration order starting at IKEV2.
 */
package com.dorrelia.api.model;

/**
 * IKE mode
 */
public enum IkeMode {
    IKEV2, MAIN_MODE, AGGRESSIVE_MODE, SSL
}
