/*
 * Carries the id of a game to delete; it stays 0 until set.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

public class DeleteGame {
	private long m_gameId;

	public long getGameId() {
		return m_gameId;
	}

	public void setGameId(long gameId) {
		this.m_gameId = gameId;
	}
}
