/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls (see BeboMethod).
 */
package com.rendano.platform.lib.api.users;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.rendano.platform.lib.api.BeboMethod;

/** Fetches the given fields of the users listed (comma-separated); unknown users are left out */
public class GetInfo extends BeboMethod {
	private final List<UserInfo> m_userInfo = new ArrayList<UserInfo>();

	public GetInfo(String sessionKey, String uids, String fields) {
		super("users.getInfo", sessionKey);
		param("uids", uids);
		param("fields", fields);
	}

	@Override
	protected void read(Element response) {
		for (Element user : children(response, "user")) {
			m_userInfo.add(new UserInfo(text(user, "first_name"), text(user, "last_name")));
		}
	}

	public List<UserInfo> getUserInfo() {
		return m_userInfo;
	}
}
