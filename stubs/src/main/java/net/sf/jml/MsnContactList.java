package net.sf.jml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the MSN library's contact list (net.sf.jml, which can't be had), in memory. It
 * knows every contact that was added or that sent a message; getContacts gives those on a list.
 */
public class MsnContactList {

	private final Map<Email, MsnContact> m_contacts = new ConcurrentHashMap<Email, MsnContact>();

	public MsnContact getContactByEmail(Email email) {
		return m_contacts.get(email);
	}

	public MsnContact[] getContacts() {
		List<MsnContact> listed = new ArrayList<MsnContact>();
		for (MsnContact contact : m_contacts.values()) {
			if (!contact.getLists().isEmpty()) {
				listed.add(contact);
			}
		}
		return listed.toArray(new MsnContact[0]);
	}

	synchronized MsnContact contact(Email email) {
		MsnContact contact = m_contacts.get(email);
		if (contact == null) {
			contact = new MsnContact(email);
			m_contacts.put(email, contact);
		}
		return contact;
	}
}
