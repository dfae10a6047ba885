package com.dorrelia.api.model;

/**
 * Always-on switch state
 */
public enum AlwaysOn {
    Enable, Disable
}
