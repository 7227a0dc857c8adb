/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls (see BeboMethod).
 */
package com.rendano.platform.lib.api.users;

import org.w3c.dom.Element;

import com.rendano.platform.lib.api.BeboMethod;

/** Asks who owns the session */
public class GetLoggedInUser extends BeboMethod {
	private long m_uid;

	public GetLoggedInUser(String sessionKey) {
		super("users.getLoggedInUser", sessionKey);
	}

	@Override
	protected void read(Element response) {
		m_uid = Long.parseLong(response.getTextContent().trim());
	}

	public long getUid() {
		return m_uid;
	}
}
