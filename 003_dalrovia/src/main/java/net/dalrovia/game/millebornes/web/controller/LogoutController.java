/*
 * Ends a user's session: the presence service logs out the current session, the session is
 * invalidated and the browser is redirected to /login.htm.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.service.UserPresenceService;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class LogoutController extends AbstractController {

	private UserPresenceService m_userPresenceService;
		
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Log out the existing session without creating a new one
		m_userPresenceService.logout(request.getSession(false));
		// Destroy session
		request.getSession().invalidate();
		// The "redirect:" prefix makes Spring send an HTTP redirect instead of rendering a view.
		return new ModelAndView("redirect:/login.htm");
	}

	@Required
	public final void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}	
}
