package com.aol.acc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AIM SDK's buddy list (com.aol.acc, which can't be had): kept in memory, it
 * starts with one group, "Buddies".
 */
public class AccBuddyList {

	private final List<AccGroup> m_groups = new ArrayList<AccGroup>();

	AccBuddyList() {
		m_groups.add(new AccGroup("Buddies", this));
	}

	/** Screen names match without regard to case or spaces; a name not on the list throws. */
	public AccUser getBuddyByName(String name) throws AccException {
		AccUser buddy = findBuddy(name);
		if (buddy == null) {
			throw new AccException("'" + name + "' is not a buddy");
		}
		return buddy;
	}

	public int getGroupCount() {
		return m_groups.size();
	}

	public AccGroup getGroupByIndex(int index) {
		return m_groups.get(index);
	}

	AccUser findBuddy(String name) {
		for (AccGroup group : m_groups) {
			for (int b = 0; b < group.getBuddyCount(); b++) {
				if (AccSession.key(group.getBuddyByIndex(b).getScreenName()).equals(AccSession.key(name))) {
					return group.getBuddyByIndex(b);
				}
			}
		}
		return null;
	}

	List<AccGroup> getGroups() {
		return m_groups;
	}
}
