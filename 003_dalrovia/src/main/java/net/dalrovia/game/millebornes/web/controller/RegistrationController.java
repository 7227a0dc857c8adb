/*
 * Registers a new member from a form and logs them into the session. It refuses credentials that
 * already match a user, then builds a public User with a login authenticator for the email and
 * password and persists it. It then tries an email confirmation and an admin alert. Confirmation
 * failures are only logged. A runtime failure while persisting or alerting becomes a
 * nickname-taken error when that nickname exists. Any other runtime failure becomes a generic
 * registration error on the form.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.dto.Registration;
import net.dalrovia.game.millebornes.web.domain.LoginAuthenticator;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.domain.UserVisibility;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class RegistrationController extends SimpleFormController {

	private static final Logger log = Logger
			.getLogger(RegistrationController.class);

	private UserService m_userService;

	private UserPresenceService m_userPresenceService;

	private MailSender m_mailSender;

	private SimpleMailMessage m_adminAlertMessage;

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {

		try {
			Registration registration = (Registration) command;

			// Only an exact email and password match is refused here; the same email with another
			// password passes this check.
			User exists = m_userService.getUser(registration.getEmail(),
					registration.getPassword());
			if (exists != null) {
				// The outer catch turns this into the generic "Registration failed" error, not a
				// message about existing credentials.
				throw new IllegalStateException(
						"User exists with supplied credentials.");
			}

			User user = new User(registration.getFirstName(), registration
					.getLastName(), registration.getNickName(), registration
					.getEmail());
			LoginAuthenticator authenticator = new LoginAuthenticator(user,
					registration.getEmail(), registration.getPassword());
			user.addAuthenticator(authenticator);
			user.setVisibility(UserVisibility.PUBLIC);

			try {
				m_userService.persist(user);
				try {
					// A failure here is logged and does not undo the persisted user or stop
					// registration.
					m_userService.checkAndConfirmEmail(user);
				} catch (RuntimeException e) {
					log.error("Failed to send email address confirmation email",
							e);
				}
				// A MailException is handled inside the alert, but any other runtime failure lands
				// in the catch below as if persisting had failed.
				sendNewUserAlert(user);
			} catch (RuntimeException e) {
				/* check for nickname exists */
				User byNickName = m_userService.getByNickName(registration
						.getNickName());
				// The failure is blamed on the nickname only when a user with that nickname is
				// found; otherwise it is rethrown to the outer catch.
				if (byNickName != null) {
					errors.reject("registration.nickname_taken",
							"That nick name is already taken");
					return new ModelAndView(getFormView(), errors.getModel());
				} else {
					/* not sure what went wrong */
					throw e;
				}
			}

			/* an email in the admin domain is elevated once confirmed: EmailConfirmationController */

			m_userPresenceService.login(request.getSession(), user);

			// The new user is in the session before the success view renders.
			return new ModelAndView(getSuccessView(), errors.getModel());

		} catch (RuntimeException e) {

			// The trace goes to standard error rather than the class logger.
			e.printStackTrace();

			errors.reject("registration.failed", "Registration failed");
			return new ModelAndView(getFormView(), errors.getModel());
		}

	}

	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		return new Registration();
	}

	public final void setUserService(UserService userService) {
		this.m_userService = userService;
	}

	public final void setUserPresenceService(
			UserPresenceService userPresenceService) {
		this.m_userPresenceService = userPresenceService;
	}

	/**
	 * Optional; leaving it null turns the admin alert off.
	 */
	public void setAdminAlertMessage(SimpleMailMessage adminAlertMessage) {
		m_adminAlertMessage = adminAlertMessage;
	}

	@Required
	public void setMailSender(MailSender mailSender) {
		m_mailSender = mailSender;
	}

	/**
	 * Does nothing unless both the template message and the mail sender are set. The body lists
	 * the nickname and email on tab-indented lines, for example "\tNick:\tbob".
	 */
	private void sendNewUserAlert(User user) {
		if (m_adminAlertMessage == null || m_mailSender == null)
			return;

		try {
			// Copies the template so the shared message keeps its text between registrations.
			SimpleMailMessage message = new SimpleMailMessage(
					m_adminAlertMessage);
			StringBuffer text = new StringBuffer();
			text.append("The following user has registered:\n\n");
			text.append(String.format("\tNick:\t%s\n", user.getNickName()));
			text.append(String.format("\tEmail:\t%s\n", user.getEmail()));
			text.append("\n\n");
			message.setText(text.toString());
			m_mailSender.send(message);
		} catch (MailException e) {
			// Only mail failures are swallowed here; other runtime exceptions reach the caller.
			log.error("Unable to send new user alert for " + user.getEmail(), e);
		}
	}

}
