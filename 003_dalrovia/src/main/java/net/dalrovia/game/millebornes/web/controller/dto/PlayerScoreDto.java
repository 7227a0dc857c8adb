/*
 * Takes a snapshot of a player's score. The constructor copies eleven values from the score once,
 * and the getters return those copies, so later changes to the score object are not reflected
 * here.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

import net.dalrovia.game.millebornes.model.PlayerScore;

public class PlayerScoreDto {
	
	private final int m_mileStones;
	private final int m_safeties;
	private final int m_all4Safeties;
	private final int m_coupFourre;
	private final int m_extension;
	private final int m_tripComplete;
	private final int m_safeTrip;
	private final int m_delayed;
	private final int m_shutOut;
	private final int m_handTotal;
	private final int m_gameTotal;

	
	/**
	 * Reads every value at construction; a null score throws NullPointerException at the first
	 * getter call.
	 */
	public PlayerScoreDto(PlayerScore score) {
		m_mileStones = score.getMileStones();
		m_safeties = score.getSafeties();
		m_all4Safeties = score.getAll4Safeties();
		m_coupFourre = score.getCoupFourre();
		m_extension = score.getExtension();
		m_tripComplete = score.getTripComplete();
		m_safeTrip = score.getSafeTrip();
		// The field is named delayed but holds getDelayedAction, and it is read back through
		// getDelayedAction.
		m_delayed = score.getDelayedAction();
		m_shutOut = score.getShutOut();
		// Both totals are copied as the score computes them; they are not summed from the other
		// fields here.
		m_handTotal = score.getHandTotal();
		m_gameTotal = score.getGameTotal();
	}

	public int getMileStones() {
		return m_mileStones;
	}

	public int getSafeties() {
		return m_safeties;
	}

	public int getAll4Safeties() {
		return m_all4Safeties;
	}

	public int getCoupFourre() {
		return m_coupFourre;
	}

	public int getExtension() {
		return m_extension;
	}

	public int getTripComplete() {
		return m_tripComplete;
	}

	public int getSafeTrip() {
		return m_safeTrip;
	}

	public int getDelayedAction() {
		return m_delayed;
	}

	public int getShutOut() {
		return m_shutOut;
	}

	public int getHandTotal() {
		return m_handTotal;
	}

	public int getGameTotal() {
		return m_gameTotal;
	}
}
