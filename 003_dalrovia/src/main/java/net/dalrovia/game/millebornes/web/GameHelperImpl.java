/*
 * Implements GameHelper by handing work to three collaborators: the GameManager fetches or creates
 * persisted games, the GameWrapperRegistrar holds the GameWrapper found by client ID, and the
 * MessageResolver turns codes into text. loadGame and getQuickGame find the user's seat in a game,
 * name that player after the user and register a wrapper with the HTTP session. Most other methods
 * look the wrapper up again by client ID and forward to it or to the game model inside it. A
 * built-in Coach AI suggests plays, and one quick game is held in a field shared by all callers.
 */
package net.dalrovia.game.millebornes.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.MessageResolver;
import net.dalrovia.game.millebornes.model.Notice;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.YesNoLater;
import net.dalrovia.game.millebornes.model.ai.Coach;
import net.dalrovia.game.millebornes.model.ai.PlayLogic;
import net.dalrovia.game.millebornes.web.controller.dto.PlayerScoreDto;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;

/**
 * Helper class for wrapping game model with persistence
 * 
 */
public class GameHelperImpl implements GameHelper {
	private static final Logger log = Logger.getLogger(GameHelperImpl.class);
	private GameManager m_gameManager;
	
	/**
	 * Each play area maps to two zone names: index 0 for this client's player and index 1 for the
	 * opponent. LIMIT shares the battle zones, and DISCARD and STOCK give the same name for both
	 * sides; for example, DISTANCE for the opponent yields distance_op.
	 */
	private static final Map<Hand.PLAY_AREA, String[]> PLAY_AREA_TO_ZONE_NAME = new HashMap<Hand.PLAY_AREA,String[]>();
	static {
		PLAY_AREA_TO_ZONE_NAME.put(Hand.PLAY_AREA.BATTLE, new String[] {"battle", "battle_op"});
		PLAY_AREA_TO_ZONE_NAME.put(Hand.PLAY_AREA.DISCARD, new String[] {"discard", "discard"});
		PLAY_AREA_TO_ZONE_NAME.put(Hand.PLAY_AREA.DISTANCE, new String[] {"distance", "distance_op"});
		PLAY_AREA_TO_ZONE_NAME.put(Hand.PLAY_AREA.HAND, new String[] {"hand", "hand_op"});
		PLAY_AREA_TO_ZONE_NAME.put(Hand.PLAY_AREA.LIMIT, new String[] {"battle", "battle_op"});
		PLAY_AREA_TO_ZONE_NAME.put(Hand.PLAY_AREA.SAFETY, new String[] {"safety", "safety_op"});
		PLAY_AREA_TO_ZONE_NAME.put(Hand.PLAY_AREA.STOCK, new String[] {"stock", "stock"});
	}

	private GameWrapperRegistrar m_gameWrapperRegistrar;

	private MessageResolver m_messageResolver;

	private PlayLogic m_coachAi = new Coach();

	/**
	 * One quick game is shared by every caller of this helper instance, and it is reused until
	 * initialising a user into it throws.
	 */
	private PersistedGame m_quickGame;
	
	/** {@inheritDoc} */
	public GameWrapper loadGame(User user, long gameId, HttpSession session) {
		
		PersistedGame game = m_gameManager.getGame(gameId, true);
		// An unknown ID yields null rather than an exception.
		if( game == null ) {
			log.warn("No game found with ID " + gameId);
			return null;
		}
		
		// getGamePlayer throws InvalidGameException when the user holds neither seat; that
		// exception is logged and turned into null.
		try {
			return initForGame(user, game, session);
		} catch( InvalidGameException e ) {
			log.error("Invalid game", e);
			return null;
		}
	}
	
	/** {@inheritDoc} */
	public GameWrapper getQuickGame(User user, HttpSession session) {
		if( m_quickGame == null ) {
			m_quickGame = m_gameManager.getNewQuickGame(user);
		}
		// This covers the manager returning null above.
		if( m_quickGame == null ) {
			log.error("Unable to create quick game.");
			return null;
		}
		
		// Any failure to join the current quick game swaps in a fresh one from the manager and
		// retries once. The retry sits outside the try, so a second failure reaches the caller.
		try {
		return initForGame(user, m_quickGame, session);
		} catch( Exception e ) {
			// Replace the unusable quick game with a new one
			m_quickGame = m_gameManager.getNewQuickGame(user);
			return initForGame(user, m_quickGame, session);
		}
	}
	
	private GameWrapper initForGame(User user, PersistedGame game, HttpSession session) {
		// The seat is resolved first, so a non-participant throws before anything is registered;
		// the model player then takes the user's nickname.
		Player player = getGamePlayer(game.getGame(), user);
		player.setName(user.getNickName());
		return m_gameWrapperRegistrar.setGameWrapper(game, player, session);
	}
	
	/** {@inheritDoc} */
	public Player getGamePlayer(Game game, User user) {
		Player player = game.getPlayer(0);
		// Model player IDs are strings, so the user's numeric ID is compared in decimal form. User
		// 42 matches a player whose ID is "42", and seat 0 is tried before seat 1.
		if( !player.getId().equals(Long.toString(user.getId()))) {
			player = game.getPlayer(1);
			if( !player.getId().equals(Long.toString(user.getId()))) {
				throw new InvalidGameException(String.format("User %d is not a participant in game between %s and %s.", user.getId(), game.getPlayer(0).getId(), game.getPlayer(1).getId()));
			}
		}
		return player;
	}
	
	/** {@inheritDoc} */
	public void leaveGame(String clientId, User user, long gameId)  {
		m_gameWrapperRegistrar.destroyGameWrapper(clientId);
	}

	/** {@inheritDoc} */
	public String getCardId(String clientId, Card card) {
		GameWrapper wrapper = m_gameWrapperRegistrar.getGameWrapper(clientId);
		return wrapper.getCardId(card);
	}
	
	/** {@inheritDoc} */
	public Card getCard(String clientId, String cardId) {
		GameWrapper wrapper = m_gameWrapperRegistrar.getGameWrapper(clientId);
		return wrapper.getCard(cardId);
	}
	
	/** {@inheritDoc} */
	public final PersistedGame getGame(String clientId) {
		GameWrapper wrapper = m_gameWrapperRegistrar.getGameWrapper(clientId);
		// Returns null when no wrapper is found for the client ID; getGameId turns that into -1.
		return wrapper != null ? wrapper.getGame() : null;
	}
	
	/** {@inheritDoc} */
	public GameWrapper.GameResponse gameCrank(String clientId, Play play) {
		// This expects a wrapper to be registered for the client ID, as do the other methods here
		// that dereference it without a null check.
		return m_gameWrapperRegistrar.getGameWrapper(clientId).gameCrank(play);
	}

	/** {@inheritDoc} */
	public GameWrapper.GameResponse gameCrank(String clientId, YesNoLater yesNoLater) {
		return m_gameWrapperRegistrar.getGameWrapper(clientId).gameCrank(yesNoLater);
	}

	/** {@inheritDoc} */
	public boolean isConnected(String clientId) {
		GameWrapper wrapper = m_gameWrapperRegistrar.getGameWrapper(clientId);
		return wrapper != null && wrapper.isConnected();
	}

	/** {@inheritDoc} */
	public Player getPlayer(String clientId) {
		return m_gameWrapperRegistrar.getGameWrapper(clientId).getPlayer();
	}
	
	/** {@inheritDoc} */
	public String getZoneName(String clientId, Player player, Hand.PLAY_AREA playArea) {
		// The player is reduced to a this-player flag by comparing it with the wrapper's own
		// player, and that flag then selects a column of the zone table.
		return getZoneName(clientId, m_gameWrapperRegistrar.getGameWrapper(clientId).getPlayer().equals(player), playArea);
	}

	/**
	 * Get the zone name of a play area, for this player or the opponent
	 */
	public String getZoneName(String clientId, boolean thisPlayer, Hand.PLAY_AREA playArea) {
		return PLAY_AREA_TO_ZONE_NAME.get(playArea)[thisPlayer ? 0 : 1];
	}
	
	/** {@inheritDoc} */
	public boolean isThisPlayersTurn(String clientId) {
		PersistedGame game = getGame(clientId);
		GameWrapper gameWrapper = m_gameWrapperRegistrar.getGameWrapper(clientId);
		// True only while this client has local control, its player is the current player, and
		// neither the hand nor the whole game is complete.
		return gameWrapper.isLocalControl() && game.getGame().getCurrentPlayer().equals(gameWrapper.getPlayer()) && !game.getGame().isGameComplete() && !game.getGame().isHandComplete();
	}
	
	/** {@inheritDoc} */
	public boolean isThisPlayer(String clientId, Player player) {
		return m_gameWrapperRegistrar.getGameWrapper(clientId).getPlayer().equals(player);
	}

	/**
	 * Sets the message resolver instance this helper will use
	 */
	public final void setMessageResolver(MessageResolver messageResolver) {
		m_messageResolver = messageResolver;
	}
	
	/**
	 * Sets the game wrapper registrar instance this helper will use
	 */
	public void setGameWrapperRegistrar(GameWrapperRegistrar gameWrapperRegistrar) {
		m_gameWrapperRegistrar = gameWrapperRegistrar;
	}
	
	/**
	 * Retrieve a message using the current locale
	 * 
	 * @param code the code to resolve, its string form being the default text
	 * 
	 * @return The resolved message text
	 */
	public String getMessage(Object code) {
		// The code's string form is passed as the default text for a code the resolver cannot
		// find.
		return m_messageResolver.getMessage(code, code.toString());
	}
	
	/** {@inheritDoc} */
	public long getGameId(String clientId) {
		PersistedGame game = getGame(clientId);
		if( game == null ) {
			return -1L;
		} else {
			return game.getId();
		}
	}

	/** {@inheritDoc} */
	public User getOpponent(String clientId) {
		GameWrapper gameWrapper = m_gameWrapperRegistrar.getGameWrapper(clientId);
		// The persisted game's users carry numeric IDs, so each is turned into a string before it
		// is compared with the wrapper player's ID. The other user is returned, and a player
		// matching neither seat throws IllegalStateException.
		if( ("" + gameWrapper.getGame().getPlayer1().getId()).equals(gameWrapper.getPlayer().getId())) {
			return gameWrapper.getGame().getPlayer2();
		} else if( ("" + gameWrapper.getGame().getPlayer2().getId()).equals(gameWrapper.getPlayer().getId())) {
			return gameWrapper.getGame().getPlayer1();
		} else {
			throw new IllegalStateException();
		}
	}

	/** {@inheritDoc} */
	public boolean nextGame(String clientId) {
		PersistedGame game = getGame(clientId);
		// Only a completed game can advance; otherwise the method returns false and nothing
		// changes.
		if( !game.getGame().isGameComplete() ) {
			return false;
		}
		game.getGame().nextGame(true);
		return true;
	}

	/** {@inheritDoc} */
	public boolean nextHand(String clientId) {
		PersistedGame game = getGame(clientId);
		if( !game.getGame().isHandComplete() ) {
			return false;
		}
		game.getGame().nextHand(true);		
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void initTableLayout(String clientId) {
		m_gameWrapperRegistrar.getGameWrapper(clientId).initTableLayout();
	}

	/** {@inheritDoc} */
	public Play getCoachPlay(String clientId) {
		// Any failure, including a missing game, is logged and yields null, so the caller gets no
		// suggestion.
		try {
			PersistedGame game = getGame(clientId);
			// No suggestion is made once the hand is over or while the current player is not this
			// client's; otherwise the coach plays from the current hand for the current player.
			if( game.getGame().isHandComplete() || !isThisPlayer(clientId, game.getGame().getCurrentPlayer())) {
				return null;
			}
			return m_coachAi.takeTurn(game.getGame().getHand(), game.getGame().getCurrentPlayer());
		} catch( Exception e ) {
			log.error("Coach play unavailable", e);
			return null;
		}
	}

	/** {@inheritDoc} */
	public String getCardType(String clientId, Card.CardType type) {
		return m_gameWrapperRegistrar.getGameWrapper(clientId).getCardType(type);
	}

	/** {@inheritDoc} */
	public PlayerScoreDto getLastNotifiedScore(String clientId, PlayerScoreDto score) {
		return m_gameWrapperRegistrar.getGameWrapper(clientId).getLastNotifiedScore(score);
	}

	/** {@inheritDoc} */
	public void setLastPlayerMessage(String clientId, int playerNumber, Notice notice) {
		m_gameWrapperRegistrar.getGameWrapper(clientId).setLastPlayerMessage(playerNumber, notice);
	}
	
	/**
	 * Set game manager
	 */
	@Required
	public final void setGameManager(GameManager gameManager) {
		m_gameManager = gameManager;
	}
}
