package net.sf.jml;

/** Stand-in for the MSN library's user statuses (net.sf.jml, which can't be had). */
public enum MsnUserStatus {
	ONLINE, AWAY, OFFLINE
}
