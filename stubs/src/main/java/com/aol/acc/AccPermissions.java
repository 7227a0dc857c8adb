package com.aol.acc;

/** Stand-in for the AIM SDK's IM permission values (com.aol.acc, which can't be had). */
public enum AccPermissions {
	RejectAll, AcceptAll
}
