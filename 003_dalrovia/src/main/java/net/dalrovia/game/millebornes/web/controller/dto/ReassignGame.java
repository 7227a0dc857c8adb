/*
 * Carries a game id, the user it moves from, the user it moves to, and a confirmation flag. The
 * ids start at 0 and the flag at false until bound.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

public class ReassignGame {
	private long m_gameId;
	private long m_fromUserId;
	private long m_toUserId;
	private boolean m_confirmed;
	
	public boolean isConfirmed() {
		return m_confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.m_confirmed = confirmed;
	}

	public long getGameId() {
		return m_gameId;
	}

	public void setGameId(long gameId) {
		this.m_gameId = gameId;
	}

	public long getFromUserId() {
		return m_fromUserId;
	}

	/**
	 * The parameter is named userId but it sets the from-user id.
	 */
	public void setFromUserId(long userId) {
		this.m_fromUserId = userId;
	}
	
	public long getToUserId() {
		return m_toUserId;
	}

	public void setToUserId(long toUserId) {
		this.m_toUserId = toUserId;
	}
}
