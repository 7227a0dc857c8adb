package com.aol.acc;

/** Stand-in for the AIM SDK's session states (com.aol.acc, which can't be had). */
public enum AccSessionState {
	Offline, Online, Shutdown
}
