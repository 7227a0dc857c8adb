/*
 * Connects to an XMPP server through Smack and keeps the account's roster in step with users'
 * communication preferences. It sends prompts as chat messages and passes incoming chat text to
 * the UserPromptingService given to connect, replying with whatever that service returns. connect
 * must run first: it builds the single shared connection, logs in and registers this object as a
 * chat listener, and checkRoster, isAvailable, sendMessage, getRoster and removeFromRoster all
 * read that connection. Every chat, local or remote, gets this object as its message listener, so
 * replies to sent prompts also arrive in processMessage. After a failure the connection is set to
 * null, and the next connect starts over.
 */
package net.dalrovia.game.millebornes.web.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class JabberPromptingServiceProvider extends
		AbstractInstantMessageProvider implements RosterListener,
		ChatManagerListener, MessageListener {

	private static final Logger log = Logger
			.getLogger(JabberPromptingServiceProvider.class);
	/**
	 * Null until connect runs, and set back to null by disconnect, which isConnected also calls
	 * when the link or login has been lost.
	 */
	private XMPPConnection m_connection;
	private ConnectionConfiguration m_connectionConfiguration;

	/**
	 * Returns true only when the preference is enabled and its address is already on the roster.
	 * Adding a new entry, removing one, or doing nothing all return false, so a first call for a
	 * new address returns false even when the add succeeds.
	 */
	@Override
	public boolean checkRoster(CommunicationPreference commsPref) {

		Roster roster = m_connection.getRoster();

		// do we need to add them to the roster?
		if (commsPref.isEnabled()) {
			if (roster.contains(commsPref.getAddress())) {
				return true;
			}
			// then we need to add them to the roster
			log.info("Adding " + commsPref.getAddress() + " to roster");
			try {
				// The address doubles as the entry's display name, and null means the entry joins
				// no roster groups.
				roster.createEntry(commsPref.getAddress(), commsPref
						.getAddress(), null);
			} catch (XMPPException e) {
				log.error("Unable to add roster entry for "
						+ commsPref.getAddress(), e);
			}
		} else {
			if (roster.contains(commsPref.getAddress())) {
				log.info("Removing " + commsPref.getAddress() + " from roster");
				try {
					// A disabled preference loses its roster entry, and an address that is not on
					// the roster is left alone.
					roster.removeEntry(roster.getEntry(commsPref.getAddress()));
				} catch (XMPPException e) {
					log.error("Unable to remove roster entry for "
							+ commsPref.getAddress(), e);
				}
			}
		}
		return false;
	}

	@Override
	public void removeFromRoster(String address) {
		Roster roster = m_connection.getRoster();
		log.info("Removing " + address + " from roster");
		try {
			roster.removeEntry(roster.getEntry(address));
		} catch (XMPPException e) {
			log.error("Unable to remove roster entry for " + address, e);
		}

	}

	/**
	 * Each step (create, connect, login, listener registration) runs only if it has not already
	 * been done, so repeated calls reuse a live session. m_login and m_password are not declared
	 * here and come from the superclass.
	 */
	@Override
	public void connect(UserPromptingService userPromptingService) {
		m_userPromptingService = userPromptingService;
		try {
			if (m_connection == null) {
				m_connection = new XMPPConnection(m_connectionConfiguration);
			}
			if (!m_connection.isConnected()) {
				log.info("Trying to connect...");
				m_connection.connect();
				log.info("Connected");
			}
			if (!m_connection.isAuthenticated()) {
				log.info("Trying to authenticate...");
				m_connection.login(m_login, m_password);
				log.info("Authenticated");
			}
			// isConnected has a side effect: if the steps above did not leave the connection both
			// open and authenticated, it disconnects and sets the connection to null.
			if (isConnected()) {
				// The contains check keeps this object registered at most once across repeated
				// connect calls.
				if (!m_connection.getChatManager().getChatListeners().contains(
						this)) {
					log.info("Registering for chat creation events");
					m_connection.getChatManager().addChatListener(this);
				}
				// With accept_all, the roster automatically accepts every incoming subscription
				// request.
				m_connection.getRoster().setSubscriptionMode(
						Roster.SubscriptionMode.accept_all);
			}
		} catch (XMPPException e) {
			log.error("Something went wrong", e);
			// Dropping the connection means the next connect builds a new one from the
			// configuration rather than reusing a half-open session.
			disconnect();
		}
	}

	/**
	 * Each teardown step has its own try, so m_connection is still set to null when listener
	 * removal or the disconnect throws.
	 */
	private void disconnect() {
		if (m_connection != null) {
			try {
				m_connection.getChatManager().removeChatListener(this);
			} catch (Exception e) {
				log.error("Unable to remove chat listener on disconnect");
			}
			try {
				m_connection.disconnect();
			} catch (RuntimeException e) {
				log.error("Unable to disconnect");
			}
			m_connection = null;
		}
	}

	@Override
	public CommunicationPreference.Provider getProvider() {
		return CommunicationPreference.Provider.JABBER;
	}

	/**
	 * True only for presence type available with no mode or with mode available. Away,
	 * do-not-disturb and any other mode count as unavailable.
	 */
	@Override
	public boolean isAvailable(String address) {
		Presence presence = m_connection.getRoster().getPresence(address);
		log.debug("Presence of " + address + " is " + presence + " "
				+ presence.getType() + " " + presence.getMode());
		if (presence.getType() == Presence.Type.available
				&& (presence.getMode() == null || presence.getMode() == Presence.Mode.available)) {
			return true;
		}
			return false;
	}

	@Override
	public boolean isConnected() {
		// Connected here means the socket is open and the account is logged in. A connection that
		// exists but fails either test is torn down as a side effect.
		boolean isConnected = m_connection != null && m_connection.isConnected()
				&& m_connection.isAuthenticated();
		if (!isConnected && m_connection!=null) {
			disconnect();
		}
		return isConnected;
	}

	@Override
	public boolean sendMessage(CommunicationPreference pref,
			String message) {

		// Each call opens a new chat to the address, and chatCreated attaches this object to it,
		// so the recipient's replies flow to processMessage.
		ChatManager chatmanager = m_connection.getChatManager();
		Chat newChat = chatmanager.createChat(pref.getAddress(), this);
		try {
			newChat.sendMessage(message);
			return true;
		} catch (XMPPException e) {
			log.error("Error Delivering block", e);
		}
		return false;

	}

	@Override
	public void setStatus(String status) {

		if (m_connection != null && isConnected()) {
			// The status text becomes the presence message, sent with priority 0 and mode
			// available.
			Presence presence = new Presence(Presence.Type.available,
					status, 0, Presence.Mode.available);

			log.info("Set presence to " + presence);
			m_connection.sendPacket(presence);

		} else {
			// Callers must connect first, because setStatus never connects on its own.
			throw new IllegalStateException("Not connected");
		}

	}

	public void setConnectionConfiguration(
			ConnectionConfiguration connectionConfiguration) {
		m_connectionConfiguration = connectionConfiguration;
	}

	@Override
	public Map<String, UserPresenceService.OnlineStatus> getRoster() {
		Roster rosterEntries = m_connection.getRoster();
		Map<String, UserPresenceService.OnlineStatus> roster = new HashMap<String, UserPresenceService.OnlineStatus>();
		// Each entry maps as follows: unavailable gives OFFLINE, available with no mode or with
		// mode available gives ACTIVE, and away or any other mode gives AWAY. For example,
		// available with mode chat maps to AWAY because chat is not the available mode.
		for (RosterEntry entry : rosterEntries.getEntries()) {
			Presence presence = rosterEntries.getPresence(entry.getUser());
			UserPresenceService.OnlineStatus status = UserPresenceService.OnlineStatus.OFFLINE;
			if (presence.isAvailable()) {
				status = UserPresenceService.OnlineStatus.ACTIVE; 
			}
			if (presence.isAway() || (presence.isAvailable() && presence.getMode() != null && !Presence.Mode.available.equals(presence.getMode()))) {
				status = UserPresenceService.OnlineStatus.AWAY;
			}
			roster.put(entry.getUser(),status);
		}
		return roster;
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		chat.addMessageListener(this);
	}

	@Override
	public void processMessage(Chat chat, Message message) {
		log.info("Received message: " + message.getBody() + " from "
				+ message.getFrom() + " (to " + message.getTo() + ")");
		// Taking the bare address drops the resource, so a participant "name@host/phone" is passed
		// as "name@host".
		String response = m_userPromptingService.getResponseToMessage(this,
				StringUtils.parseBareAddress(chat.getParticipant()), message.getBody());
		// A null response means no reply is sent.
		if (response != null) {
			try {
				chat.sendMessage(response);
			} catch (XMPPException e) {
				log.error("Unable to reply to incoming message", e);
			}
		}
	}

	// Roster listener

	@Override
	public void entriesAdded(Collection<String> entries) {
		// The roster callbacks only log, and roster state is read on demand through getRoster and
		// isAvailable.
		log.info("Added: " + entries);
	}

	@Override
	public void entriesDeleted(Collection<String> entries) {
		log.info("Deleted: " + entries);
	}

	@Override
	public void entriesUpdated(Collection<String> entries) {
		log.info("Updated: " + entries);
	}

	@Override
	public void presenceChanged(Presence presence) {
		log.info(presence.getFrom() + " is " + presence);
	}

}
