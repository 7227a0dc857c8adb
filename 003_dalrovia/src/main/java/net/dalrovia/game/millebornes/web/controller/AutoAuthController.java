/*
 * Signs a user in from a link that carries a token in the "t" parameter, then redirects to the URL
 * stored with the token. If the session is already logged in as a different user, the token is
 * refused and the user is sent to the home page. The same happens when the token service finds no
 * token.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.dalrovia.game.millebornes.web.domain.AutoAuthToken;
import net.dalrovia.game.millebornes.web.service.AutoAuthService;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Controller to support automatic authentication via emails
 * 
 */
public class AutoAuthController extends AbstractController {
	private static final Logger log = Logger.getLogger(AutoAuthController.class);
	private AutoAuthService m_autoAuthService;
	private UserPresenceService m_userPresenceService;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String tokenValue = request.getParameter("t");
		AutoAuthToken token = m_autoAuthService.getToken(tokenValue);
		if (token != null) {
			boolean validToken = true;
			HttpSession session = request.getSession();
			// An existing login is kept. For the same user, the token only supplies the redirect
			// target and no new login is made.
			if (m_userPresenceService.isLoggedIn(session)) {
				Long userId = m_userPresenceService.getLoggedInUser(session).getId();
				if (userId.longValue() != token.getUser().getId()) {
					validToken = false;
					log.warn("Token is for a different user");
				}
			} else {
				log.info("User authenticated by token.");
				m_userPresenceService.login(session, token.getUser());
			}
			if (validToken) {
				return new ModelAndView("redirect:" + token.getUrl());
			}
		} else {
			log.warn("Token not found, or expired");
		}
		// Reached for unknown tokens and for tokens that belong to a user other than the one
		// logged in.
		return new ModelAndView("redirect:/home.htm");
	}
	
	
	public void setAutoAuthService(AutoAuthService autoAuthService) {
		m_autoAuthService = autoAuthService;
	}
	public void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}


}
