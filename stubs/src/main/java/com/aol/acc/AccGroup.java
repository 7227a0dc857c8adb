package com.aol.acc;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a group of the AIM SDK's buddy list (com.aol.acc, which can't be had), kept in memory. */
public class AccGroup {

	private final String m_name;
	private final AccBuddyList m_buddyList;
	private final List<AccUser> m_buddies = new ArrayList<AccUser>();

	AccGroup(String name, AccBuddyList buddyList) {
		m_name = name;
		m_buddyList = buddyList;
	}

	public String getName() {
		return m_name;
	}

	/** A position out of range (such as -1) appends. A buddy already in the group stays where it is. */
	public void insertBuddy(String name, int position) {
		AccUser buddy = m_buddyList.findBuddy(name);
		if (buddy == null) {
			buddy = new AccUser(name, m_buddyList);
		}
		if (m_buddies.contains(buddy)) {
			return;
		}
		if (position < 0 || position > m_buddies.size()) {
			m_buddies.add(buddy);
		} else {
			m_buddies.add(position, buddy);
		}
	}

	public int getBuddyPosition(AccUser buddy) {
		return m_buddies.indexOf(buddy);
	}

	public void removeBuddy(int position) {
		m_buddies.remove(position);
	}

	public int getBuddyCount() {
		return m_buddies.size();
	}

	public AccUser getBuddyByIndex(int index) {
		return m_buddies.get(index);
	}
}
