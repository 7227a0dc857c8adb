package net.dalrovia.game.millebornes.web.service.facebook;

import java.util.Collections;
import java.util.Map;

import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.AbstractInstantMessageProvider;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserPromptingService;

import org.apache.log4j.Logger;

/**
 * Simple facebook notification service. Sends a message telling a user that it
 * is now his turn in a game. Once the user has been prompted, there is no
 * further interaction.
 * 
 *
 */
public class FacebookPromptingService extends AbstractInstantMessageProvider {
   
	private static final Logger log = Logger.getLogger(FacebookPromptingService.class);

	// %s is the recipient's first name
	// %s is a link to the FB app
	/** Message templates - first one is for initial prompt, others for later */
	private static String[] PROMPT_TEMPLATE = {
		"Hi %s. It is now your turn in our game of %s.",
		"Hi %s. I'm still waiting for you to come and take your turn in our game of %s.",
		"Hey %s. When are you coming to take your turn in our game of %s?"
	};

	/** Component to use to send notification */
	private FacebookService m_facebookService;
	
	/** Identifies this provider */
	private CommunicationPreference.Provider m_provider;

	/**
	 * @see AbstractInstantMessageProvider#checkRoster(CommunicationPreference)
	 * 
	 * @return true - no check necessary - the 'can prompt' check will have
	 * determined if notification is possible
	 */
	public boolean checkRoster(final CommunicationPreference commsPref) {
		// There is no roster to consult, so every preference passes.
		return true;
	}

	/** dummy - does nothing */
	public void connect(final UserPromptingService userPromptingService) {}

	/** @return provider configured for this class */
	public CommunicationPreference.Provider getProvider() {
		// This stays null until setProvider is called, and it appears in the success log line.
		return m_provider;
	}

	/** @see AbstractInstantMessageProvider#getRoster() */
	public Map<String, UserPresenceService.OnlineStatus> getRoster() {
		// An empty roster matches the no-op connect and removeFromRoster.
		return Collections.emptyMap();
	}

	/** @see AbstractInstantMessageProvider#isAvailable(String) */
	public boolean isAvailable(final String address) {
		// Always treated as available; a missing session key is
		// detected when the prompt is sent
		return true;
	}

	/** @see AbstractInstantMessageProvider#isConnected() */
	public boolean isConnected() {
		// There is no connection to keep, so this always reports connected.
		return true;
	}

	/** dummy - does nothing */
	public void removeFromRoster(final String address) {}

	/**
	 * @param firstName recipient first name
	 * @param linkToApp link to apply to the name of the application
	 * @param promptedCount number of times prompted already
	 * @return correct text message for the number of times the user has been prompted
	 */
	protected String getMessageText(final String firstName, final String linkToApp, int promptedCount) {
		// The count is clamped to 0..2, one step per template: 0 gives the first prompt, 5 gives
		// the last, and -1 gives the first.
		promptedCount = Math.max(0, Math.min(promptedCount, PROMPT_TEMPLATE.length-1));
		// The first %s takes the recipient's name and the second takes the link to the app.
		return String.format(PROMPT_TEMPLATE[promptedCount], firstName, linkToApp);
	}

	/** @see AbstractInstantMessageProvider#sendPromptForGame(User, CommunicationPreference, PersistedGame, int) */
	public boolean sendPromptForGame(final User user, final CommunicationPreference pref, final PersistedGame gameInfo, final int promptedCount) {
		// The notification is sent on behalf of the opponent, using his session
		User opponent = gameInfo.getOtherPlayer(user);
		FacebookServiceImpl.SessionInfo opponentSessionInfo = m_facebookService.getSessionInfo(opponent);
		if ((opponentSessionInfo == null) || (opponentSessionInfo.getSessionKey() == null)) {
			// Without the opponent's session key no notification can be sent
			log.debug("No session key available for " + opponent);
			return false;
		}

		// The user to prompt is the recipient
		User recipient = user;

		Long recipientId = m_facebookService.getFacebookId(recipient);
		
		// The name is a platform tag rendering the recipient's first name. The link points to this
		// game's table.
		String message = getMessageText("<fb:name uid=\""+recipientId+"\" useyou=\"false\" linked=\"false\" firstnameonly=\"true\"/>", "<a href=\""+ m_facebookService.getAppRoot() + m_facebookService.getAppName() +"/table.htm?id=" + gameInfo.getId() + "\"><fb:application-name linked=\"false\"/></a>", promptedCount);

		// The notification is sent from the opponent to the recipient. In the Bebo implementation
		// a failure also clears the opponent's stored session info.
		boolean sent = m_facebookService.sendNotification(opponent, recipientId, message);
		
		if (sent) {
			// Logged only on success; failures are logged by sendNotification itself.
			log.info("Sent " + m_provider + " notification to " + m_facebookService.describe(user) + " for game against " + m_facebookService.describe(opponent));
		}
		return sent;
	}

	/** dummy - does nothing and returns false */
	public boolean sendMessage(final CommunicationPreference commsPref, final String message) {
		// Free-form messages are not supported by this provider.
		return false;
	}

	/** does nothing */
	public void setStatus(final String status) {}

	/**
	 * 
	 * @param facebookService the facebookService to set
	 */
	public void setFacebookService(final FacebookService facebookService) {
		m_facebookService = facebookService;
	}

	/**
	 * 
	 * @param provider the provider of the message notifications issued through this object
	 */
	public void setProvider(final CommunicationPreference.Provider provider) {
		m_provider = provider;
	}
}
