package net.dalrovia.game.millebornes.web;

import net.dalrovia.game.millebornes.web.service.UserPresenceService;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Base class which gives access to the user presence service
 *
 */
public abstract class AuthenticationInterceptor extends HandlerInterceptorAdapter {
	protected UserPresenceService m_userPresenceService;

	/**
	 * Set the user presence service for this class
	 */
	@Required
	public final void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}
}
