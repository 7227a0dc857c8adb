/*
 * A plain bean holding the current and the new password, with no checks on either value; each
 * stays null until set.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

public class ChangePassword {
	private String m_password;
	private String m_newPassword;

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		this.m_password = password;
	}

	public String getNewPassword() {
		return m_newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.m_newPassword = newPassword;
	}
}
