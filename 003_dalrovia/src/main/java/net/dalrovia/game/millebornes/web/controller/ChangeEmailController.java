/*
 * Changes the logged-in user's email address. The form backing object starts with the current
 * address. On submit, the user must type that current address, and the new one must match the
 * pattern in isValid and differ from it. The new address is trimmed, marked unconfirmed, copied
 * onto the login credentials if there are any, and saved, after which a confirmation check starts.
 * Any unmet condition or runtime error shows the form again with a global edit_email.failed error.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.dto.ChangeEmail;
import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.LoginAuthenticator;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * This controller is invoked when the user changes their email and updates the details
 * in the database.
 * <ul>
 * <li>/changeemail - validate and set the user's new email</li>
 * </ul>
 */
public class ChangeEmailController extends SimpleFormController {
	private static final Logger log = Logger.getLogger(ChangeEmailController.class);
	private UserService m_userService;
	private UserPresenceService m_userPresenceService;

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {

		try {
			
			ChangeEmail email = (ChangeEmail) command;

			User user = m_userPresenceService.getLoggedInUser(request.getSession());
			if ((user.getEmail().equals(email.getEmail())) &&
					isValid(email.getNewEmail()) &&
					(!user.getEmail().equals(email.getNewEmail()))) {
				String newEmail = email.getNewEmail().trim();
				user.setEmail(newEmail);
				user.setEmailConfirmed(false);
				// Clears any pending confirmation token issued for the old address.
				user.setEmailValidationToken(null);
				// Login credentials keep their own copy of the email, which is kept in step here
				// when the user has them.
				LoginAuthenticator credentials = (LoginAuthenticator) user.getAuthenticator(Authenticator.System.LOGIN);
				if (credentials != null) {
					credentials.setEmail(newEmail);
				}

				// The saved user returned by the service replaces the session's copy.
				m_userPresenceService.updateUser(request.getSession(), m_userService.save(user));
				try {
					m_userService.checkAndConfirmEmail(user);
				} catch (RuntimeException e) {
					log.error("Failed to send email address confirmation", e);
				}
				
				return new ModelAndView(getSuccessView());
			}

		} catch (RuntimeException re) {
			log.error("Failed to update your email", re);
		}

		errors.reject("edit_email.failed", "Failed to update your email");
		return new ModelAndView(getFormView(), errors.getModel());
	}

	private boolean isValid(String newEmail) {
		// Requires letters, digits, underscores, dots or hyphens before the @, then one or more
		// labels each ending in a dot, then a final alphanumeric part.
		return newEmail.matches("^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$");
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request)
	throws Exception {
		User user = m_userPresenceService.getLoggedInUser(request.getSession());
		// Pre-fills the form with the user's current address.
		return new ChangeEmail(user.getEmail());
	}

	@Required
	public final void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}

	public final void setUserService(UserService userService) {
		m_userService = userService;
	}


}
