package com.dorrelia.api.model;

/**
 * Optimization Mode. Numeric codes: {0: None, 1: UDPOptimization, 2: Reordering,
 * 3: UDPOptimization+Reordering, 4: FEC, 5: UDPOptimization+FEC}
 */
public enum OptimizationMode {
    /**
     * Codes come from the switch in GlobalSettings, so reordering the constants keeps them.
     */
    DISABLE, UDPOPTIMIZATION, REORDERING, UDPOPTIMIZATION_REORDERING, FEC, UDPOPTIMIZATION_FEC
}
