package com.aol.acc;

/** Stand-in for the AIM SDK's IM session kinds (com.aol.acc, which can't be had). */
public enum AccImSessionType {
	Im
}
