/*
 * Holds a user's current email together with a replacement email entered in a form.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

public class ChangeEmail {
	private String m_email;
	private String m_newEmail;
	
	public ChangeEmail(String email) {
		m_email = email;
	}

	public String getEmail() {
		return m_email;
	}

	public void setEmail(String email) {
		this.m_email = email;
	}

	public String getNewEmail() {
		return m_newEmail;
	}

	/**
	 * Trims surrounding whitespace, so " x " is stored as "x"; a null argument throws
	 * NullPointerException.
	 */
	public void setNewEmail(String newEmail) {
		this.m_newEmail = newEmail.trim();
	}
}
