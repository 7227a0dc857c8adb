/*
 * Carries a user id and a confirmation flag for deleting a user. Until bound, the id is 0 and the
 * request is unconfirmed.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

public class DeleteUser {
	private long m_userId;
	private boolean m_confirmed;
	
	public boolean isConfirmed() {
		return m_confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.m_confirmed = confirmed;
	}

	public long getUserId() {
		return m_userId;
	}

	public void setUserId(long userId) {
		this.m_userId = userId;
	}
}
