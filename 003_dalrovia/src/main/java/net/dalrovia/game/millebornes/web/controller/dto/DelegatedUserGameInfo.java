package net.dalrovia.game.millebornes.web.controller.dto;

import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.web.controller.NotFacebookUserException;
import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;

public class DelegatedUserGameInfo {

	private final PersistedGame m_persistedGame;
	private final DelegatedUser m_player1;
	private final DelegatedUser m_player2;
	private final DelegatedUser m_viewingUser;
	private final Authenticator.System m_system;
	
	/**
	 * @param user the viewing user
	 * @param game
	 * @param system
	 */
	public DelegatedUserGameInfo(DelegatedUser user, PersistedGame game, Authenticator.System system) {
		m_persistedGame = game;
		m_system = system;
		// Player 1 always needs a numeric foreign ID; player 2 counts as AI when it has an AI
		// class, and is then known only by nickname.
		m_player1 = new DelegatedUser(game.getPlayer1(), m_system);
		// Ai game?
        m_player2 = (game.getPlayer2().getAiClass() == null) ? new DelegatedUser(game.getPlayer2(), m_system) : new DelegatedUser(game.getPlayer2().getNickName());
		m_viewingUser = user;
	}
	
	/**
	 * Get the opponent of the viewing user
	 */
	public DelegatedUser getOpponent() {
		// Matches by foreign ID, where an AI player has -1. Throws IllegalStateException when the
		// viewing user is neither player.
		if (m_viewingUser.getId() == m_player1.getId()) {
			return m_player2;
		} else if (m_viewingUser.getId() == m_player2.getId()) {
			return m_player1;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Get the player whose turn it is
	 */
	public DelegatedUser getCurrentPlayer() {
		if (m_persistedGame.isLive()) {
			final Game game = m_persistedGame.getGame();
			// Live game: the model's current player ID is a string, compared with player 2's user
			// ID in decimal; any mismatch means player 1.
			return Long.toString(m_persistedGame.getPlayer2().getId()).equals(game.getCurrentPlayer().getId()) ? m_player2 : m_player1;
		} else {
			// Stored game: no current game player means player 1.
			return (m_persistedGame.getCurrentGamePlayer() == null) ? m_player1 : new DelegatedUser(m_persistedGame.getCurrentGamePlayer().getPlayer(), m_system);
		}
	}

	public long getId() {
		return m_persistedGame.getId();
	}

	/**
	 * Get the first player
	 */
	public DelegatedUser getPlayer1() {
		return m_player1;
	}

	/**
	 * Get the second player
	 */
	public DelegatedUser getPlayer2() {
		return m_player2;
	}

	/**
	 * Get the number of games won by the first player
	 */
	public int getPlayer1Games() {
		// Live games read by model player index, 0 for player 1 and 1 for player 2; otherwise from
		// the persisted per-player records.
		if (m_persistedGame.isLive()) {
			final Game game = m_persistedGame.getGame();
			return game.getScore(game.getPlayer(0)).getGamesWon();
		} else {
			return m_persistedGame.getGamePlayer1().getGamesWon();
		}
	}

	/**
	 * Get the number of games won by the second player
	 */
	public int getPlayer2Games() {
		if (m_persistedGame.isLive()) {
			final Game game = m_persistedGame.getGame();
			return game.getScore(game.getPlayer(1)).getGamesWon();
		} else {
			return m_persistedGame.getGamePlayer2().getGamesWon();
		}
	}

	/**
	 * Get the first player's game score
	 */
	public int getPlayer1Score() {
		// Live games use the score model's game total; stored games use the persisted game score.
		if (m_persistedGame.isLive()) {
			final Game game = m_persistedGame.getGame();
			return game.getScore(game.getPlayer(0)).getGameTotal();
		} else {
			return m_persistedGame.getGamePlayer1().getGameScore();
		}
	}

	/**
	 * Get the second player's game score
	 */
	public int getPlayer2Score() {
		if (m_persistedGame.isLive()) {
			final Game game = m_persistedGame.getGame();
			return game.getScore(game.getPlayer(1)).getGameTotal();
		} else {
			return m_persistedGame.getGamePlayer2().getGameScore();
		}
	}

	/**
	 * Does the viewing user have play next?
	 */
	public boolean isOwnTurn() {
		// getCurrentPlayer may throw NotFacebookUserException for a player without a numeric
		// foreign ID; then currentPlayer stays null and equals returns false.
		DelegatedUser currentPlayer = null;
		try {
			currentPlayer = getCurrentPlayer();
		} catch (NotFacebookUserException e) { }
		return this.m_viewingUser.equals(currentPlayer);
	}
}
