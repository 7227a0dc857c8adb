package com.aol.acc;

/** Stand-in for the AIM SDK's user states (com.aol.acc, which can't be had). */
public enum AccUserState {
	Offline, Online, Idle, Away
}
