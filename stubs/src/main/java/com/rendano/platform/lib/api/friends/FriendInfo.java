/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls (see BeboMethod).
 */
package com.rendano.platform.lib.api.friends;

/** One pair of users asked about in AreFriends */
public class FriendInfo {
	private final boolean m_areFriends;

	public FriendInfo(boolean areFriends) {
		m_areFriends = areFriends;
	}

	public boolean isAreFriends() {
		return m_areFriends;
	}
}
