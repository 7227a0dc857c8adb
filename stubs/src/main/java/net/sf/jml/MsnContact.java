package net.sf.jml;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the MSN library's contact (net.sf.jml, which can't be had): the lists one
 * messenger has put it on, and its status as the other side gave it (MsnMessenger.setStatus).
 */
public class MsnContact {

	private final Email m_email;
	private final Set<MsnList> m_lists = Collections.synchronizedSet(EnumSet.noneOf(MsnList.class));

	MsnContact(Email email) {
		m_email = email;
	}

	public boolean isInList(MsnList list) {
		return m_lists.contains(list);
	}

	public MsnUserStatus getStatus() {
		return MsnMessenger.getStatus(m_email);
	}

	public Email getEmail() {
		return m_email;
	}

	public String toString() {
		return m_email.toString();
	}

	Set<MsnList> getLists() {
		return m_lists;
	}
}
