/*
 * Builds and sends a turn prompt over an instant-messaging channel. sendPromptForGame formats a
 * message from the user's nickname, the game name from the game manager and a short-lived
 * auto-login link. It then passes that message and the communication preference to sendMessage for
 * delivery, and returns its result. Credentials, the enabled flag and the collaborating services
 * are injected through setters. The auto-auth service and game manager must be set before any
 * prompt is sent.
 */
package net.dalrovia.game.millebornes.web.service;

import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;

public abstract class AbstractInstantMessageProvider implements PromptingServiceProvider {

	/**
	 * Protected, so concrete providers can read the credentials directly.
	 */
	protected String m_login;
	protected String m_password;
	protected UserPromptingService m_userPromptingService;
	private boolean m_enabled;
	private AutoAuthService m_autoAuthService;
	private GameManager m_gameManager;
	
	
	@Override
	public boolean isEnabled() {
		return m_enabled;
	}

	public void setLogin(String login) {
		m_login = login;
	}

	public void setPassword(String password) {
		m_password = password;
	}
	
	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	public void setUserPromptingService(UserPromptingService promptingService) {
		this.m_userPromptingService = promptingService;
	}

	@Override
	public boolean sendPromptForGame(User user, CommunicationPreference pref,
			PersistedGame gameInfo, int promptedCount) {
		String message = String.format("Hi %s. It is now your turn in the game '%s'.\n"
				+ "Click here to go to the game %s.", 
				user.getNickName(), 
				m_gameManager.getGameName(gameInfo),
				getGameUrl(user, gameInfo));
		return sendMessage(pref, message);
	}

	private String getGameUrl(User user, PersistedGame gameInfo) {
		// Auto-auth link valid for one minute
		return m_autoAuthService.getAutoAuthUrl("/play.htm?id="+gameInfo.getId(), user, 60000);
	}

	public void setAutoAuthService(AutoAuthService autoAuthService) {
		this.m_autoAuthService = autoAuthService;
	}

	public void setGameManager(GameManager gameManager) {
		this.m_gameManager = gameManager;
	}
}
