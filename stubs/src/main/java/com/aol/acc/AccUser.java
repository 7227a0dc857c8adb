package com.aol.acc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AIM SDK's user (com.aol.acc, which can't be had): a screen name seen from one
 * session. Its state is the one the other side gave (AccSession.setUserState).
 */
public class AccUser {

	private final String m_name;
	private final AccBuddyList m_buddyList;

	AccUser(String name, AccBuddyList buddyList) {
		m_name = name;
		m_buddyList = buddyList;
	}

	public String getName() throws AccException {
		return m_name;
	}

	public AccUserState getState() {
		return AccSession.getUserState(m_name);
	}

	/** The groups of the session's buddy list that hold this user. */
	public AccGroup[] getGroups() {
		List<AccGroup> groups = new ArrayList<AccGroup>();
		for (AccGroup group : m_buddyList.getGroups()) {
			if (group.getBuddyPosition(this) >= 0) {
				groups.add(group);
			}
		}
		return groups.toArray(new AccGroup[0]);
	}

	String getScreenName() {
		return m_name;
	}
}
