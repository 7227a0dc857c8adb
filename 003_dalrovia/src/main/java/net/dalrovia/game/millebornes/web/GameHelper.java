/*
 * Declares the game operations the web layer calls, most of them keyed by a client ID that names
 * one caller's game wrapper rather than by a game or user. In the implementation shown, loadGame
 * and getQuickGame find the user's seat in a game and register the wrapper that the client-ID
 * calls then look up. getGamePlayer and getMessage work without any registered wrapper.
 */
package net.dalrovia.game.millebornes.web;

import javax.servlet.http.HttpSession;

import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.Notice;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.YesNoLater;
import net.dalrovia.game.millebornes.web.controller.dto.PlayerScoreDto;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;

/**
 * Helper class for wrapping game model with persistence
 * 
 */
public interface GameHelper {
	String getCardId(String clientId, Card card);

	PersistedGame getGame(String clientId);

	String getZoneName(String clientId, Player player, Hand.PLAY_AREA playArea);

	Player getPlayer(String clientId);

	boolean isThisPlayersTurn(String clientId);

	boolean isThisPlayer(String clientId, Player player);

	GameWrapper.GameResponse gameCrank(String clientId, Play play);

	GameWrapper.GameResponse gameCrank(String clientId, YesNoLater yesNoLater);

	/**
	 * Returns null in the implementation shown when the game ID is unknown or the user holds
	 * neither seat.
	 */
	GameWrapper loadGame(User user, long gameId, HttpSession httpSession);
	
	void leaveGame(String clientId, User user, long gameId);

	long getGameId(String clientId);

	User getOpponent(String clientId);

	boolean isConnected(String clientId);

	boolean nextHand(String clientId);

	boolean nextGame(String clientId);

	/**
	 * Picks whichever of the game's two players carries the user's ID, and throws
	 * InvalidGameException when neither does.
	 */
	Player getGamePlayer(Game game, User user);

	Play getCoachPlay(String clientId);

	String getCardType(String clientId, Card.CardType type);

	Card getCard(String clientId, String cardId);

	String getMessage(Object code);

	PlayerScoreDto getLastNotifiedScore(String clientId, PlayerScoreDto score);

	GameWrapper getQuickGame(User user, HttpSession session);

	void initTableLayout(String clientId);

	void setLastPlayerMessage(String clientId, int playerNumber, Notice notice);


}
