package net.dalrovia.game.millebornes.web.service;

import java.util.Collections;
import java.util.Map;

import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;

import org.apache.log4j.Logger;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;

/**
 * Sends prompts by e-mail, through the application's mail sender, to the address of the user's
 * EMAIL preference. E-mail has no roster and no presence: every address counts as on the roster
 * and available, and the provider counts as connected while it is enabled. Replies by mail are
 * not read.
 */
public class EmailPromptingServiceProvider extends AbstractInstantMessageProvider {

	private static final Logger log = Logger.getLogger(EmailPromptingServiceProvider.class);

	private MailSender m_mailSender;
	private SimpleMailMessage m_promptMessage;

	@Override
	public CommunicationPreference.Provider getProvider() {
		return CommunicationPreference.Provider.EMAIL;
	}

	@Override
	public boolean checkRoster(CommunicationPreference preference) {
		return true;
	}

	@Override
	public boolean isAvailable(String address) {
		return true;
	}

	/**
	 * The prompt template gives the sender and subject; the message is the text. A mail that
	 * can't be handed to the mail server is logged and reported as not sent.
	 */
	@Override
	public boolean sendMessage(CommunicationPreference pref, String message) {
		SimpleMailMessage mail = new SimpleMailMessage(m_promptMessage);
		mail.setTo(pref.getAddress());
		mail.setText(message);
		try {
			m_mailSender.send(mail);
			log.info("Sent prompt mail to " + pref.getAddress());
			return true;
		} catch (MailException e) {
			log.error("Unable to send prompt mail to " + pref.getAddress(), e);
			return false;
		}
	}

	@Override
	public boolean isConnected() {
		return isEnabled();
	}

	@Override
	public void connect(UserPromptingService service) {
		m_userPromptingService = service;
	}

	@Override
	public void setStatus(String status) {
	}

	@Override
	public Map<String, UserPresenceService.OnlineStatus> getRoster() {
		return Collections.emptyMap();
	}

	@Override
	public void removeFromRoster(String address) {
	}

	public void setMailSender(MailSender mailSender) {
		m_mailSender = mailSender;
	}

	public void setPromptMessage(SimpleMailMessage promptMessage) {
		m_promptMessage = promptMessage;
	}
}
