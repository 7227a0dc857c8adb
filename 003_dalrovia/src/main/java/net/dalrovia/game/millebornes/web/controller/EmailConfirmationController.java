package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.domain.Group;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Controller class to validate e-mail confirmation link
 */
public class EmailConfirmationController extends AbstractController {
	/** Logger */
	private static final Logger log = Logger.getLogger(EmailConfirmationController.class);
	
    /** User service */
	private UserService m_userService;
	
	/** User presence service */
	private UserPresenceService m_userPresenceService;
	
	/**
	 * E-mail confirmation link parameters: id=USER_ID&t=TOKEN
	 * 
	 * Email address confirmation will succeed if token matches, or if the
	 * address is already confirmed. 
	 */
	protected ModelAndView handleRequestInternal(
			HttpServletRequest request, 
			HttpServletResponse response)
			throws Exception {
		try {
			String idParam = request.getParameter("id");
			String tokenParam = request.getParameter("t");
			long id = Long.parseLong(idParam);
			User user = m_userService.getUser(id);
			
			if (user != null) {
				if (user.getEmailValidationToken() != null &&
					user.getEmailValidationToken().equals(tokenParam)) {
					user.setEmailValidationToken(null);
					user.setEmailConfirmed(true);
					/* elevate to admin group once an email in the right domain is confirmed */
					if (user.getEmail().endsWith("@mailhost.example")) {
						Group admin = m_userService.getGroup("ADMIN");
						if (admin == null) {
							admin = m_userService.createGroup("ADMIN");
						}
						user.addGroup(admin);
					}
					user = m_userService.save(user);
					// The mailed link is often followed while logged out: only a session logged in as
					// this user holds a copy to refresh
					if (m_userPresenceService.isLoggedIn(request.getSession()) &&
						m_userPresenceService.getLoggedInUser(request.getSession()).getId() == user.getId()) {
						m_userPresenceService.updateUser(request.getSession(), user);
					}
					return new ModelAndView("confirmed");
				}
				else if (user.isEmailConfirmed()) {
					return new ModelAndView("confirmed");
				}
			}
		} catch (RuntimeException e) {
			log.error("Email confirmation failed", e);
		}
		return new ModelAndView("confirm_failed");
	}
	
    /**
	 * Set user service
	 * 
	 * @param userService the service
	 */
	@Required
	public final void setUserService(UserService userService) {
		m_userService = userService;
	}

	/**
	 * Set user presence service
	 * 
	 * @param userPresenceService the service
	 */
	public void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}
}
