package net.dalrovia.game.millebornes.web;

import java.util.Collection;

import net.dalrovia.game.millebornes.web.controller.dto.GameStats;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;

/**
 * Interface to the game manager service class
 * 
 */
public interface GameManager {
	/**
	 * Retrieves the game with the given ID
	 */
	PersistedGame getGame(long gameId, boolean load);

	/**
	 * Get a game name for a persisted game
	 * 
	 * @param game the game to get a display name for
	 * 
	 * @return the display name
	 */
	String getGameName(PersistedGame game);
	
	/**
	 * Get live games
	 */
	Collection<PersistedGame> getLiveGames();
	
	/**
	 * Get games for a user
	 */
	Collection<PersistedGame> getGames(User user);

	/**
	 * Get all games
	 */
	Collection<PersistedGame> getGames();
	
	/**
	 * See if a game is live
	 * 
	 * @param gameId the game ID
	 */
	boolean isLive(long gameId);
	
	/**
	 * Get game statistics for a user
	 */
	GameStats getGameStats(User user);

	/**
	 * Get a new quick game with the given user
	 * @param user
	 */
	PersistedGame getNewQuickGame(User user);

	boolean isNovice(User user);
	
}
