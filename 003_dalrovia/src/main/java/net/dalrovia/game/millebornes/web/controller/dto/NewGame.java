/*
 * Holds a chosen opponent as a string and, separately, the name of an AI opponent.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

public class NewGame {
	private String m_opponent;
	private String m_aiOpponent;
	
	/**
	 * The opponent accessors are final, so subclasses cannot override them, unlike the AI opponent
	 * pair.
	 */
	public final String getOpponent() {
		return m_opponent;
	}
	public final void setOpponent(String opponent) {
		this.m_opponent = opponent;
	}
    public String getAiOpponent() {
        return m_aiOpponent;
    }

    public void setAiOpponent(String opponent) {
        m_aiOpponent = opponent;
    }
	
}
