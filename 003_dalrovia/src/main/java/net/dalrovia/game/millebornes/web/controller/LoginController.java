/*
 * Handles the sign-in form. The bound LoginAuthenticator's email and password go to
 * UserService.getUser. A match registers the user on the session through the presence service and
 * goes to the success view; otherwise the form view is shown again with a global "login.failed"
 * error.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.domain.LoginAuthenticator;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class LoginController extends SimpleFormController {
	
	private static final Logger log = Logger.getLogger(LoginController.class);

	private UserPresenceService m_userPresenceService;
	
	private UserService m_userService;

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		
		// Any RuntimeException, including a wrong command type or a service failure, is logged and
		// handled as a failed login.
		try {
			LoginAuthenticator credentials = (LoginAuthenticator)command;
			User user = m_userService.getUser(credentials.getEmail(), credentials.getPassword());
			// A null user means the credentials did not match, and it takes the same error path as
			// an exception.
			if (user != null) {
				// Authenticated
				m_userPresenceService.login(request.getSession(), user);
				return new ModelAndView(getSuccessView());
			}
		} catch (RuntimeException e) {
			log.error("Login failed", e);
		}

		// The default text is used when no message is found for the "login.failed" code.
		errors.reject("login.failed", "Login failed, check your credentials");
		return new ModelAndView(getFormView(), errors.getModel());
	}

	@Required
	public final void setUserService(UserService userService) {
		m_userService = userService;
	}

	@Required
	public final void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}

}
