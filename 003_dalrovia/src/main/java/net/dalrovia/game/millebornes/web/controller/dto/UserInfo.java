/*
 * Pairs a user with an online status from the presence service; both are set only through the
 * constructor.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;

public class UserInfo {
	private User m_user;
	private UserPresenceService.OnlineStatus m_status;
	
	public UserInfo(User user, UserPresenceService.OnlineStatus online) {
		this.m_user = user;
		this.m_status = online;
	}
	
	/**
	 * Both accessors are final and return the stored references as given, including null.
	 */
	public final User getUser() {
		return this.m_user;
	}
	
	public final UserPresenceService.OnlineStatus getStatus() {
		return this.m_status;
	}
}
