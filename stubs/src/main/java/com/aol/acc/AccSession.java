package com.aol.acc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dalrovia.stubs.LocalPeer;

/**
 * Stand-in for the AIM SDK's session (com.aol.acc, AOL's native SDK, which can't be had): plain,
 * in-process, with no network. It keeps what it is told (identity, preferences through the hook,
 * buddy list, status text, the IMs it sends) and lets the other side act: a test, or a person
 * through the local peer on the port the system property aim.peer.port gives, sets users' states
 * (setUserState), sends IMs to the session (receiveIm) and reads the IMs it sent (getSentIms).
 * As in the SDK, events are queued and delivered by pump on the thread that made the session.
 */
public class AccSession {

	private static final String PEER_HELP = "AIM stand-in. Commands: 'state NAME Online|Idle|Away|Offline', "
			+ "'im NAME TEXT' (to the service). IMs the service sends show here.";

	private static final Map<String, AccUserState> s_userStates = new ConcurrentHashMap<String, AccUserState>();
	private static final List<AccSession> s_signedOn = new CopyOnWriteArrayList<AccSession>();
	private static final ThreadLocal<List<AccSession>> s_pumpedHere = new ThreadLocal<List<AccSession>>() {
		protected List<AccSession> initialValue() {
			return new ArrayList<AccSession>();
		}
	};
	private static volatile LocalPeer s_peer;

	private final Queue<Runnable> m_events = new ConcurrentLinkedQueue<Runnable>();
	private final AccClientInfo m_clientInfo = new AccClientInfo();
	private final AccBuddyList m_buddyList = new AccBuddyList();
	private final List<String> m_sentIms = new CopyOnWriteArrayList<String>();
	private AccEvents m_listener;
	private String m_identity;
	private AccPreferencesHook m_prefsHook;
	private String m_statusText = "";

	public AccSession() {
		s_pumpedHere.get().add(this);
	}

	/** Delivers the events queued for the sessions made on this thread; millis is not waited. */
	public static void pump(int millis) {
		for (AccSession session : s_pumpedHere.get()) {
			Runnable event;
			while ((event = session.m_events.poll()) != null) {
				try {
					event.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setEventListener(AccEvents listener) {
		m_listener = listener;
	}

	public AccClientInfo getClientInfo() {
		return m_clientInfo;
	}

	public void setIdentity(String screenName) {
		m_identity = screenName;
	}

	public void setPrefsHook(AccPreferencesHook hook) {
		m_prefsHook = hook;
	}

	public AccPreferences getPrefs() {
		return new AccPreferences(m_prefsHook);
	}

	/** There are no accounts to check: the session goes Online with the next pump. */
	public void signOn(String password) throws AccException {
		if (m_identity == null) {
			throw new AccException("No identity to sign on as");
		}
		s_signedOn.add(this);
		openPeer();
		changeState(AccSessionState.Online);
	}

	public void signOff() throws AccException {
		s_signedOn.remove(this);
		changeState(AccSessionState.Offline);
	}

	public AccBuddyList getBuddyList() {
		return m_buddyList;
	}

	public AccImSession createImSession(String name, AccImSessionType type) {
		return new AccImSession(this, name);
	}

	public AccIm createIm(String text, String mimeType) {
		return new AccIm(text);
	}

	public AccBartItem getStatusText() {
		return new AccBartItem(new AccVariant(m_statusText));
	}

	public void setStatusText(AccBartItem item) {
		m_statusText = item.getDataObject().getString();
		say(m_identity + " status: " + m_statusText);
	}

	// The other side

	/** The session signed on with this screen name, or null. */
	public static AccSession find(String identity) {
		for (AccSession session : s_signedOn) {
			if (key(session.m_identity).equals(key(identity))) {
				return session;
			}
		}
		return null;
	}

	/** Sets a user's state as the network sees it. A user never given one is Offline. */
	public static void setUserState(String name, AccUserState state) {
		s_userStates.put(key(name), state);
	}

	/** An IM from the named user to this session, delivered with the next pump. */
	public void receiveIm(final String from, final String text) {
		m_events.add(new Runnable() {
			public void run() {
				AccUser user = m_buddyList.findBuddy(from);
				if (user == null) {
					user = new AccUser(from, m_buddyList);
				}
				m_listener.OnImReceived(AccSession.this, createImSession(from, AccImSessionType.Im),
						new AccParticipant(user), new AccIm(text));
			}
		});
	}

	/** The IMs this session sent, each as "name: text", oldest first. */
	public List<String> getSentIms() {
		return m_sentIms;
	}

	static AccUserState getUserState(String name) {
		AccUserState state = s_userStates.get(key(name));
		return state == null ? AccUserState.Offline : state;
	}

	/** Screen names compare without regard to case or spaces. */
	static String key(String name) {
		return name.replace(" ", "").toLowerCase();
	}

	void sent(String to, String text) {
		m_sentIms.add(to + ": " + text);
		say(m_identity + " -> " + to + ": " + text);
	}

	private void changeState(final AccSessionState state) {
		m_events.add(new Runnable() {
			public void run() {
				m_listener.OnStateChange(AccSession.this, state, AccResult.Success);
			}
		});
	}

	private static void say(String line) {
		if (s_peer != null) {
			s_peer.say(line);
		}
	}

	private static void openPeer() {
		s_peer = LocalPeer.open("aim.peer.port", new LocalPeer.Commands() {
			public String run(String command, String name, String text) {
				if (command.equals("state")) {
					setUserState(name, AccUserState.valueOf(text));
					return name + " is " + text;
				}
				if (command.equals("im") && !s_signedOn.isEmpty()) {
					AccSession session = s_signedOn.get(s_signedOn.size() - 1);
					session.receiveIm(name, text);
					return name + " -> " + session.m_identity + ": " + text;
				}
				return null;
			}
		}, PEER_HELP);
	}
}
