/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls (see BeboMethod).
 */
package com.rendano.platform.lib.api.friends;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.rendano.platform.lib.api.BeboMethod;

/** Asks whether the users of uids1 are friends with those of uids2, pair by pair */
public class AreFriends extends BeboMethod {
	private final List<FriendInfo> m_friendInfo = new ArrayList<FriendInfo>();

	public AreFriends(String sessionKey, String uids1, String uids2) {
		super("friends.areFriends", sessionKey);
		param("uids1", uids1);
		param("uids2", uids2);
	}

	@Override
	protected void read(Element response) {
		for (Element pair : children(response, "friend_info")) {
			m_friendInfo.add(new FriendInfo("1".equals(text(pair, "are_friends"))));
		}
	}

	public List<FriendInfo> getFriendInfo() {
		return m_friendInfo;
	}
}
