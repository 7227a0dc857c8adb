package com.aol.acc;

/** Stand-in for the AIM SDK's result codes (com.aol.acc, which can't be had): events report Success. */
public enum AccResult {
	Success
}
