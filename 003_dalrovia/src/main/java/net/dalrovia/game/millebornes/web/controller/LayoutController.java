/*
 * Builds a JSON snapshot of a game table for one client, identified by the "cid" parameter.
 * handleRequestInternal checks that the client is connected, then holds the game lock while
 * writeLayoutResponse reads the hand, both players' card zones, scores, last notices and game
 * counters, so the picture is consistent. Card lists become arrays of per-client card ids through
 * getJsonCardIds, which also records id-to-type pairs in a shared reveal object for cards the
 * client may see. The stock and the opponent's hand are passed without reveal, so only their ids
 * are sent. The game helper and presence service are inherited from TurnController.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.Notice;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.PlayerScore;
import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.GameManagerImpl;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameLockManager;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class LayoutController extends TurnController {

	private static final Logger log = Logger.getLogger(LayoutController.class);

	private GameManager m_gameManager;
	
	private GameLockManager m_gameLockManager;
	
	/**
	 * Initializes caching to 0.
	 */
	public LayoutController() {
		// A cache time of 0 stops browsers from reusing an old layout between polls.
		setCacheSeconds(0);
	}

	/**
	 * @param gameManger The GameManger to set.
	 */
	public void setGameManager(GameManager gameManger) {
		m_gameManager = gameManger;
	}
	
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// The client id is null when "cid" is absent.
		String clientId = ServletRequestUtils.getStringParameter(request, "cid", null);
		// The game is fetched before the connection check because it is the key for the lock taken
		// below.
		PersistedGame game = m_gameHelper.getGame(clientId);

		if (! m_gameHelper.isConnected(clientId)) {
			log.info(String.format("Client %s not connected on layout", clientId));
			respondWithInvalidGame(request, response, "client not connected");
			// Returning null tells Spring the response has already been written and no view is
			// rendered.
			return null;
		}
		
		/*
		 * We must lock the game here to ensure we get a fully
		 * self-consistent picture.
		 */
		m_gameLockManager.acquire(game);
		// The release sits in finally, so the game is unlocked even if building the layout throws.
		try {
			writeLayoutResponse(clientId, request, response);
		} finally {
			m_gameLockManager.release(game);
		}

		return null;
	}

	private void writeLayoutResponse(String clientId, HttpServletRequest request, HttpServletResponse response) {
		
		response.setContentType("application/json");
		
		try {
			JSONObject zone = new JSONObject ();
			JSONArray coupFourre = new JSONArray();
			JSONObject reveal = new JSONObject();
			
			// The game is read again here, inside the lock.
			PersistedGame game = m_gameHelper.getGame(clientId);
			
			Hand hand = game.getGame().getHand();

			// This runs before any card id or type lookup for this client below.
			m_gameHelper.initTableLayout(clientId);
			
			// Reversing a copy flips the stock order for the client and leaves the hand's own list
			// unchanged.
			List<Card> stockCards = new ArrayList<Card>(hand.getStock());
			Collections.reverse(stockCards);
			// The stock gets a null reveal, so its card types are never sent; the discard pile is
			// revealed.
			zone.put("stock", getJsonCardIds(clientId, stockCards, null));
			zone.put("discard", getJsonCardIds(clientId, hand.getDiscard(), reveal));
			
			Player player = m_gameHelper.getPlayer(clientId);
			// Battle cards go first and restrictions are appended to the same array, so "battle"
			// holds both piles in that order.
			JSONArray battle = getJsonCardIds(clientId, player.getBattles(), reveal);
			getJsonCardIds(clientId, battle, player.getRestrictions(), reveal);
			zone.put("battle", battle);
			zone.put("hand", getJsonCardIds(clientId, player.getHand(), reveal));
			zone.put("distance", getJsonCardIds(clientId, player.getDistances(), reveal));
			zone.put("safety", getJsonCardIds(clientId, player.getSafeties(), reveal));
			
			
			// Coup fourré cards go into the "coup" array and their types are always revealed.
			for (Card card : player.getCoupFourres()) {
				coupFourre.put(m_gameHelper.getCardId(clientId, card));
				reveal.put(m_gameHelper.getCardId(clientId, card), m_gameHelper.getCardType(clientId, card.getType()));
			}
			
			JSONArray score = new JSONArray();
			// The score array holds this player at index 0 and the opponent at index 1.
			score.put(getScoreObject(game.getGame(), player));
			
			Player opponent = game.getGame().getOtherPlayer(player);
			JSONArray battleOp = getJsonCardIds(clientId, opponent.getBattles(), reveal);
			getJsonCardIds(clientId, battleOp, opponent.getRestrictions(), reveal);
			zone.put("battle_op", battleOp);
			// The opponent's hand is sent as ids only, with no reveal, so its card types stay
			// hidden.
			zone.put("hand_op", getJsonCardIds(clientId, opponent.getHand(), null));
			zone.put("distance_op", getJsonCardIds(clientId, opponent.getDistances(), reveal));
			zone.put("safety_op", getJsonCardIds(clientId, opponent.getSafeties(), reveal));
			
			for (Card card : opponent.getCoupFourres()) {
				coupFourre.put(m_gameHelper.getCardId(clientId, card));
				reveal.put(m_gameHelper.getCardId(clientId, card), m_gameHelper.getCardType(clientId, card.getType()));
			}
			
			score.put(getScoreObject(game.getGame(), opponent));
			
			JSONObject layout = new JSONObject();

			layout.put("zone", zone);
			layout.put("coup", coupFourre);
			layout.put("score", score);
			layout.put("reveal", reveal);
			// "extended" is true whenever the hand's finish line differs from Hand.SHORT_RACE.
			layout.put("extended", game.getGame().getHand().getFinishLine() != Hand.SHORT_RACE);
			
			JSONArray notices = new JSONArray();

			JSONObject jsonNotice = new JSONObject();
			JSONObject jsonNotice_op = new JSONObject();
			
			// Decides which option key holds this client's notice. For the player at index 0, its
			// own notice is LAST_PLAYER1_MESSAGE and the opponent's is LAST_PLAYER2_MESSAGE; for
			// the other player the keys swap.
			boolean isPlayer1 = game.getGame().getPlayer(0).equals(player);
			
			Notice notice = null;
			Notice notice_op = null;
			// If the option holds something other than a Notice, the cast fails, the notice stays
			// null and an empty notice string is sent.
			try {
				notice = (Notice)game.getGame().getOption(isPlayer1 ? GameManagerImpl.LAST_PLAYER1_MESSAGE : GameManagerImpl.LAST_PLAYER2_MESSAGE);
			} catch (ClassCastException e) {
				// If whatever is in the option is not a Notice.
				log.info("Ignored ClassCastException");
			}
			try {
				notice_op = (Notice)game.getGame().getOption(isPlayer1 ? GameManagerImpl.LAST_PLAYER2_MESSAGE : GameManagerImpl.LAST_PLAYER1_MESSAGE);
			} catch (ClassCastException e) {
				// If whatever is in the option is not a Notice.
				log.info("Ignored ClassCastException");
			}
			
			// "this" marks which entry belongs to the requesting player; the notices array holds
			// the player's own notice first and the opponent's second.
			jsonNotice.put("this", true);
			
			if (notice != null) {
				// The notice text is formatted from the requesting player's point of view.
				jsonNotice.put("notice", notice.formatNotice(player, true));
				if (notice.getMessage() != null) {
					jsonNotice.put("message", notice.getMessage());
				}
				// Verb and card are added only when the notice carries an action; the card type is
				// added only if getCard returns a card for this player.
				if (notice.getAction() != null) {
					jsonNotice.put("verb", notice.getVerb().getIdentifier());
					Card card = notice.getCard(player);
					if (card != null) {
						jsonNotice.put("card", m_gameHelper.getCardType(clientId, card.getType()));
					}
				}
			} else {
				jsonNotice.put("notice", "");
			}
			
			notices.put(jsonNotice);
			jsonNotice_op.put("this", false);
			
			if (notice_op != null) {
				// The opponent's notice is also formatted relative to the requesting player, not
				// the opponent.
				jsonNotice_op.put("notice", notice_op.formatNotice(player, true));
				if (notice_op.getMessage() != null) {
					jsonNotice_op.put("message", notice_op.getMessage());
				}
				if (notice_op.getAction() != null) {
					jsonNotice_op.put("verb", notice_op.getVerb().getIdentifier());
					Card card = notice_op.getCard(player);
					if (card != null) {
						jsonNotice_op.put("card", m_gameHelper.getCardType(clientId, card.getType()));
					}
				}
			} else {
				jsonNotice_op.put("notice", "");
			}

			notices.put(jsonNotice_op);
			layout.put("notices", notices);
			
			// Games won by each side feed game_num below; for example, 2 and 1 wins give game_num
			// 4.
			int playerWon = game.getGame().getScore(player).getGamesWon();
			int opponentWon = game.getGame().getScore(opponent).getGamesWon();
			layout.put("current_player", game.getCurrentPlayer().getId());
			layout.put("proceedNext", player.isReadyForNextHand());
			
			// Novice defaults to true when no user is logged in. The key is written only when
			// true, so an absent key means not a novice.
			boolean novice = true;
			User user = m_userPresenceService.getLoggedInUser(request.getSession());
			if (user != null) {
				novice = m_gameManager.isNovice(user);
			}

			if (novice) {
			    layout.put("novice", novice);
			}

			// hand_num is 1-based: 0 hands played this game gives 1.
			layout.put("hand_num", game.getGame().getHandsPlayedThisGame() + 1);
			layout.put("game_num", playerWon + opponentWon + 1);
			layout.put("games_won", playerWon);
			layout.put("games_won_op", opponentWon);
			
			// Writing is the last step, so an exception while building the JSON sends no body,
			// only the 500 status set below.
			layout.write(response.getWriter());
		} catch (Exception e) {
			log.error("Unable to construct JSON layout response", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Copies each PlayerScore component under a fixed key; "hand" and "game" carry the hand and
	 * game totals.
	 */
	private JSONObject getScoreObject(Game game, Player player) throws JSONException {
		JSONObject p = new JSONObject();
		PlayerScore score = game.getScore(player);
		
		p.put("distance", score.getMileStones());
		p.put("safeties", score.getSafeties());
		p.put("all4safeties", score.getAll4Safeties());
		p.put("coupfourre", score.getCoupFourre());
		p.put("extension", score.getExtension());
		p.put("complete", score.getTripComplete());
		p.put("safetrip", score.getSafeTrip());
		p.put("delayed", score.getDelayedAction());
		p.put("shutout", score.getShutOut());
		p.put("hand", score.getHandTotal());
		p.put("game", score.getGameTotal());
		
		return p;
	}

	/**
	 * Returns a new array of the card ids, adding each card's type to
	 * reveal if it is not null.
	 */
	private JSONArray getJsonCardIds(String clientId, List<Card> cards, JSONObject reveal) throws JSONException {

		JSONArray array = new JSONArray();

		// Ids keep the list's order; for each card, its type is added to reveal only when reveal
		// is given.
		for (Card card : cards) {
			addCardInfo(clientId, array, card);
			if (reveal != null) {
				reveal.put(m_gameHelper.getCardId(clientId, card), m_gameHelper.getCardType(clientId, card.getType()));
			}
		}

		return array;
	}

	/**
	 * Appends the card ids to the given array, adding each card's type to
	 * reveal if it is not null.
	 */
	private JSONArray getJsonCardIds(String clientId, JSONArray array, List<Card> cards, JSONObject reveal) throws JSONException {

		for (Card card : cards) {
			addCardInfo(clientId, array, card);
			if (reveal != null) {
				reveal.put(m_gameHelper.getCardId(clientId, card), m_gameHelper.getCardType(clientId, card.getType()));
			}
		}

		return array;
	}

	/**
	 * Only the card id goes into the array; types travel separately through reveal.
	 */
	private JSONArray addCardInfo(String clientId, JSONArray array, Card card) {
		array.put(m_gameHelper.getCardId(clientId, card));
		return array;
	}

	/**
	 * Sets the game lock manager.
	 * 
	 * @param gameLockManager
	 */
	@Override
	public void setGameLockManager(GameLockManager gameLockManager) {
		// Keeps the lock manager in this class's own field, which handleRequestInternal uses to
		// lock around building the layout.
		m_gameLockManager = gameLockManager;
	}

}
