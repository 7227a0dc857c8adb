/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls (see BeboMethod).
 */
package com.rendano.platform.lib.api.users;

/** A user's names, as answered by GetInfo */
public class UserInfo {
	private final String m_firstName;
	private final String m_lastName;

	public UserInfo(String firstName, String lastName) {
		m_firstName = firstName;
		m_lastName = lastName;
	}

	public String getFirstName() {
		return m_firstName;
	}

	public String getLastName() {
		return m_lastName;
	}
}
