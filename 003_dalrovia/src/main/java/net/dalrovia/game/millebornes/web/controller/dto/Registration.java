/*
 * Carries a registration form's email, password, first name, last name and nick name as getter and
 * setter pairs. Values are stored and returned exactly as given, with no checks, trimming or
 * defaults, so any field not set reads as null.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

public class Registration {
	private String m_email;
	private String m_password;
	private String m_firstName;
	private String m_lastName;
	private String m_nickName;

	public String getEmail() {
		return m_email;
	}

	public void setEmail(String email) {
		this.m_email = email;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		this.m_password = password;
	}

	public String getFirstName() {
		return m_firstName;
	}

	public void setFirstName(String firstName) {
		this.m_firstName = firstName;
	}

	public String getLastName() {
		return m_lastName;
	}

	public void setLastName(String lastName) {
		this.m_lastName = lastName;
	}

	public String getNickName() {
		return m_nickName;
	}

	public void setNickName(String nickName) {
		this.m_nickName = nickName;
	}
}
