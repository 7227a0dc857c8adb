/*
 * Connects the game to the Windows Live Messenger network through the JML library, keeps the bot's
 * contact list in step with users' communication preferences, reports presence, and passes
 * incoming messages to the prompting service for a reply. connect creates the messenger once,
 * registers this object as its message and messenger listener, and starts a login. The JML
 * callbacks then move m_state to completed, failed or logged out. Roster, presence and sending
 * calls use m_messenger directly, so connect must have run first.
 */
package net.dalrovia.game.millebornes.web.service;

import java.util.HashMap;
import java.util.Map;

import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.sf.jml.Email;
import net.sf.jml.MsnContact;
import net.sf.jml.MsnContactList;
import net.sf.jml.MsnList;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.MsnUserStatus;
import net.sf.jml.event.MsnMessageListener;
import net.sf.jml.event.MsnMessengerListener;
import net.sf.jml.impl.MsnMessengerFactory;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnDatacastMessage;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.jml.message.MsnSystemMessage;
import net.sf.jml.message.MsnUnknownMessage;

import org.apache.log4j.Logger;

/**
 * Class responsible for accepting Windows Live messages to users and soliciting a response.
 */
public class WindowsLivePromptingServiceProvider extends AbstractInstantMessageProvider implements MsnMessageListener, MsnMessengerListener {

    /**
     * INITIAL until the first connect, WAITING_LOGIN while a login runs, then LOGIN_COMPLETED,
     * LOGIN_FAILED or LOGGED_OUT as the callbacks set it.
     */
    private static enum State {WAITING_LOGIN, LOGIN_FAILED, LOGGED_OUT, LOGIN_COMPLETED, INITIAL};

    private static final Logger log = Logger.getLogger(WindowsLivePromptingServiceProvider.class);

    private MsnMessenger m_messenger;
    private State m_state = State.INITIAL;

    @Override
    public boolean checkRoster(CommunicationPreference commsPref) {
        MsnContactList contactList = m_messenger.getContactList();
        Email friend = Email.parseStr(commsPref.getAddress());
        MsnContact contact = contactList.getContactByEmail(friend);
        // A contact may exist without being on the forward list FL, which counts as not in the
        // roster.
        boolean isInRoster = contact != null && contact.isInList(MsnList.FL);
        if (commsPref.isEnabled()) {
            if (isInRoster)
                return true;
            // enabled, but user is not in our buddy list: add user
            log.info("Adding "+commsPref.getAddress()+" to roster");
            m_messenger.addFriend(friend, null);
            m_messenger.unblockFriend(friend);
        } else {
            // not enabled: remove user from buddy list if present
            if (isInRoster) {
                log.info("Removing "+commsPref.getAddress()+" from roster");
                m_messenger.removeFriend(friend, true);
            }
        }
        return false;
    }

    @Override
    public void removeFromRoster(String address) {
        Email friend = Email.parseStr(address);
        log.info("Removing "+friend+" from roster");
        m_messenger.removeFriend(friend, true);
    }

    @Override
    public void connect(UserPromptingService userPromptingService) {
        // The prompting service is stored on every call, even when a login is already running.
        m_userPromptingService = userPromptingService;
        if (m_messenger == null) {
            log.debug("Creating Messenger");
            m_messenger = MsnMessengerFactory.createMsnMessenger(m_login, m_password);
            m_messenger.addMessengerListener(this);
            m_messenger.addMessageListener(this);
        }
        // A login starts only from INITIAL, LOGIN_FAILED or LOGGED_OUT; a completed or pending
        // login is left alone, so repeated calls never start a second login.
        if (m_state == State.LOGIN_COMPLETED || m_state == State.WAITING_LOGIN) {
            if (m_state == State.WAITING_LOGIN)
                log.info("Login in progress");
        } else {
            m_state = State.WAITING_LOGIN;
            log.debug("Initiating login as "+m_login);
            m_messenger.login();
        }
    }

    @Override
    public CommunicationPreference.Provider getProvider() {
        return CommunicationPreference.Provider.WINDOWS_LIVE;
    }

    @Override
    public boolean isAvailable(String address) {
        Email friend = Email.parseStr(address);
        // an address not on the contact list has no contact, and is not available
        MsnContact contact = m_messenger.getContactList().getContactByEmail(friend);
        MsnUserStatus status = contact != null ? contact.getStatus() : null;
        if (status == MsnUserStatus.ONLINE)
            return true;
        return false;
    }

    @Override
    public boolean isConnected() {
        // All three must hold: a messenger, a live connection and a completed login.
        return m_messenger != null && m_messenger.getConnection() != null && m_state == State.LOGIN_COMPLETED;
    }

    @Override
    public boolean sendMessage(CommunicationPreference pref, String message) {
        Email friend = Email.parseStr(pref.getAddress());
        m_messenger.sendText(friend, message);
        return true;
    }

    @Override
    public Map<String, UserPresenceService.OnlineStatus> getRoster() {
        MsnContactList contactList = m_messenger.getContactList();
        HashMap<String, UserPresenceService.OnlineStatus> roster = new HashMap<String, UserPresenceService.OnlineStatus>();
        for (MsnContact contact : contactList.getContacts())
        {
            MsnUserStatus userStatus = contact.getStatus();
            UserPresenceService.OnlineStatus status = UserPresenceService.OnlineStatus.OFFLINE;
            if (userStatus == MsnUserStatus.ONLINE) status = UserPresenceService.OnlineStatus.ACTIVE;
            if (userStatus == MsnUserStatus.AWAY) status = UserPresenceService.OnlineStatus.AWAY;
            roster.put(contact.getEmail().getEmailAddress(), status);
        }
        return roster;
    }

    @Override
    public void setStatus(String status) {
    }

    public void controlMessageReceived(MsnSwitchboard switchboard, MsnControlMessage controlMessage, MsnContact fromContact) {
        log.info("controlMessageReceived('"+controlMessage+"' from "+fromContact+")");
    }

    public void datacastMessageReceived(MsnSwitchboard switchboard, MsnDatacastMessage datacastMessage, MsnContact fromContact) {
        log.info("datacastMessageReceived('"+datacastMessage+"' from "+fromContact+")");
    }

    public void instantMessageReceived(MsnSwitchboard switchboard, MsnInstantMessage instantMessage, MsnContact fromContact) {
        log.info("Received message: "+instantMessage.getContent()+ " from "+fromContact);
        // The sender's address and the text go to the prompting service; a null answer sends
        // nothing, and any other answer goes back over the same switchboard.
        String response = m_userPromptingService.getResponseToMessage(this, fromContact.getEmail().getEmailAddress(), instantMessage.getContent());
        if (response != null) {
            switchboard.sendText(response);
        }
    }

    public void systemMessageReceived(MsnMessenger messenger, MsnSystemMessage systemMessage) {
        log.info("systemMessageReceived('"+systemMessage+"')");
    }

    public void unknownMessageReceived(MsnSwitchboard switchboard, MsnUnknownMessage unknownMessage, MsnContact fromContact) {
        log.info("unknownMessageReceived('"+unknownMessage+"' from "+fromContact+")");
    }

    public void exceptionCaught(MsnMessenger messenger, Throwable throwable) {
        // An error during WAITING_LOGIN marks the login failed, so the next connect retries;
        // errors in other states are only logged.
        if (m_state == State.WAITING_LOGIN) {
            m_state = State.LOGIN_FAILED;
            log.error("Login failed", throwable);
        } else {
            log.error("exceptionCaught",throwable);
        }
    }

    public void loginCompleted(MsnMessenger messenger) {
        // JML calls this when login finishes, which is what lets isConnected return true.
        m_state = State.LOGIN_COMPLETED;
        log.info("Login completed");
    }

    public void logout(MsnMessenger messenger) {
        m_state = State.LOGGED_OUT;
        log.info("Logged out");
    }

}
