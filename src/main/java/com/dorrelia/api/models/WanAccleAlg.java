package com.dorrelia.api.models;

/**
 * Combined mechanisms are separate constants rather than flags, so a setting holds exactly one of
 * these values.
 */
public enum WanAccleAlg {
	DISABLE, // Do not use Wan Acceleration
	UDPOPTIMIZATION, // HTTP Optimization Mechanism
	REORDERING, // UDP Data Reordering Mechanism
	UDPOPTIMIZATION_REORDERING, // HTTP Optimization + UDP Reordering Mechanism
	FEC, // Forward Error Correction Mechanism
	UDPOPTIMIZATION_FEC, // HTTP Optimization + FEC Mechanism
};
