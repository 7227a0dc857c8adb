package net.sf.jml;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dalrovia.stubs.LocalPeer;
import net.sf.jml.event.MsnMessageListener;
import net.sf.jml.event.MsnMessengerListener;
import net.sf.jml.message.MsnInstantMessage;

/**
 * Stand-in for the MSN library's messenger (net.sf.jml, which can't be had): plain, in-process,
 * with no network. It keeps what it is told (its contact list and the lists each contact is on,
 * the texts it sends) and lets the other side act: a test, or a person through the local peer on
 * the port the system property msn.peer.port gives, sets contacts' statuses (setStatus), sends
 * texts to the messenger (receiveText) and reads the texts it sent (getSentTexts). There are no
 * accounts to check: login completes at once.
 */
public class MsnMessenger {

	private static final String PEER_HELP = "MSN stand-in. Commands: 'status EMAIL ONLINE|AWAY|OFFLINE', "
			+ "'im EMAIL TEXT' (to the service). Texts the service sends show here.";

	private static final Map<Email, MsnUserStatus> s_statuses = new ConcurrentHashMap<Email, MsnUserStatus>();
	private static final List<MsnMessenger> s_loggedIn = new CopyOnWriteArrayList<MsnMessenger>();
	private static volatile LocalPeer s_peer;

	private final Email m_email;
	private final MsnContactList m_contactList = new MsnContactList();
	private final List<MsnMessengerListener> m_messengerListeners = new CopyOnWriteArrayList<MsnMessengerListener>();
	private final List<MsnMessageListener> m_messageListeners = new CopyOnWriteArrayList<MsnMessageListener>();
	private final List<String> m_sentTexts = new CopyOnWriteArrayList<String>();
	private boolean m_loggedIn;

	/** Made by MsnMessengerFactory. */
	public MsnMessenger(String email, String password) {
		m_email = Email.parseStr(email);
	}

	public MsnContactList getContactList() {
		return m_contactList;
	}

	public void addFriend(Email email, String friendlyName) {
		m_contactList.contact(email).getLists().add(MsnList.FL);
		m_contactList.contact(email).getLists().add(MsnList.AL);
	}

	public void unblockFriend(Email email) {
		m_contactList.contact(email).getLists().remove(MsnList.BL);
		m_contactList.contact(email).getLists().add(MsnList.AL);
	}

	public void removeFriend(Email email, boolean block) {
		m_contactList.contact(email).getLists().remove(MsnList.FL);
		if (block) {
			m_contactList.contact(email).getLists().remove(MsnList.AL);
			m_contactList.contact(email).getLists().add(MsnList.BL);
		}
	}

	public void addMessengerListener(MsnMessengerListener listener) {
		m_messengerListeners.add(listener);
	}

	public void addMessageListener(MsnMessageListener listener) {
		m_messageListeners.add(listener);
	}

	public void login() {
		m_loggedIn = true;
		s_loggedIn.add(this);
		openPeer();
		for (MsnMessengerListener listener : m_messengerListeners) {
			listener.loginCompleted(this);
		}
	}

	/** The stand-in has no connection of its own: while logged in the messenger stands for it. */
	public Object getConnection() {
		return m_loggedIn ? this : null;
	}

	public void sendText(Email email, String text) {
		m_sentTexts.add(email + ": " + text);
		if (s_peer != null) {
			s_peer.say(m_email + " -> " + email + ": " + text);
		}
	}

	// The other side

	/** The messenger logged in with this address, or null. */
	public static MsnMessenger find(String email) {
		for (MsnMessenger messenger : s_loggedIn) {
			if (messenger.m_email.equals(Email.parseStr(email))) {
				return messenger;
			}
		}
		return null;
	}

	/** Sets a contact's status as the network sees it. A contact never given one is OFFLINE. */
	public static void setStatus(String email, MsnUserStatus status) {
		s_statuses.put(Email.parseStr(email), status);
	}

	/** A text from the given address to this messenger, delivered to its message listeners. */
	public void receiveText(String from, String text) {
		MsnContact contact = m_contactList.contact(Email.parseStr(from));
		for (MsnMessageListener listener : m_messageListeners) {
			listener.instantMessageReceived(new MsnSwitchboard(this, contact.getEmail()), new MsnInstantMessage(text), contact);
		}
	}

	/** The texts this messenger sent, each as "address: text", oldest first. */
	public List<String> getSentTexts() {
		return m_sentTexts;
	}

	static MsnUserStatus getStatus(Email email) {
		MsnUserStatus status = s_statuses.get(email);
		return status == null ? MsnUserStatus.OFFLINE : status;
	}

	private static void openPeer() {
		s_peer = LocalPeer.open("msn.peer.port", new LocalPeer.Commands() {
			public String run(String command, String email, String text) {
				if (command.equals("status")) {
					setStatus(email, MsnUserStatus.valueOf(text));
					return email + " is " + text;
				}
				if (command.equals("im") && !s_loggedIn.isEmpty()) {
					MsnMessenger messenger = s_loggedIn.get(s_loggedIn.size() - 1);
					messenger.receiveText(email, text);
					return email + " -> " + messenger.m_email + ": " + text;
				}
				return null;
			}
		}, PEER_HELP);
	}
}
