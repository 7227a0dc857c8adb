package net.sf.jml.impl;

import net.sf.jml.MsnMessenger;

/** Stand-in for the MSN library's messenger factory (net.sf.jml, which can't be had). */
public class MsnMessengerFactory {

	public static MsnMessenger createMsnMessenger(String email, String password) {
		return new MsnMessenger(email, password);
	}
}
