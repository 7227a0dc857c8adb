/*
 * Base controller for game-turn requests, which are answered as JSON. It finds the client's game
 * from the cid parameter and holds that game's lock while a move from the subclass hooks getExtend
 * or getPlay is passed to GameHelper.gameCrank. The queued events, notices and UI hints are then
 * written as JSON, together with the GameController status. Events are sent in batches, with at
 * most one visible card move per response and a new hand only at the start of one. moreEvents
 * tells the client to ask again. A client not connected to a game gets an invalidGame object
 * instead.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.model.Action;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.NO_PLAY_REASON;
import net.dalrovia.game.millebornes.model.Notice;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.YesNoLater;
import net.dalrovia.game.millebornes.model.ai.CoachPlay;
import net.dalrovia.game.millebornes.web.GameHelper;
import net.dalrovia.game.millebornes.web.GameWrapper;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.service.GameLockManager;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Base class for controllers interacting with a game 
 */
public class TurnController extends AbstractController {
  private final static Logger log = Logger.getLogger(TurnController.class);

  protected GameHelper m_gameHelper;
  protected UserPresenceService m_userPresenceService;
  private GameController m_gameController;
  private GameLockManager m_gameLockManager;
    
  public void setGameController(GameController gameController) {
    m_gameController = gameController;
  }
  
  public TurnController() {
    // A cache time of zero makes every turn response uncacheable, since each one differs.
    setCacheSeconds(0);
  }
  
  public final void setGameHelper(GameHelper gameHelper) {
    m_gameHelper = gameHelper;
  }

  public final void setUserPresenceService(UserPresenceService userPresenceService) {
    m_userPresenceService = userPresenceService;
  }
  
  protected Card getCard(String clientId, String cardId) {
    return m_gameHelper.getCard(clientId, cardId);
  }
  
  @Override
  protected ModelAndView handleRequestInternal(HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    String clientId = ServletRequestUtils.getStringParameter(request, "cid", null);
    PersistedGame game = m_gameHelper.getGame(clientId);
    if (!m_gameHelper.isConnected(clientId)) {
      log.info(String.format("Client %s not connected to a game.", 
        clientId));
      respondWithInvalidGame(request, response, "client not connected on turn");
    }
    else {
      // The lock is released in finally, so an exception while cranking or writing never leaves
      // the game locked.
      m_gameLockManager.acquire(game);
      try {
        GameWrapper.GameResponse gameResponse = null;
        // A non-null extend answer wins, and getPlay is then not consulted.
        YesNoLater extend = getExtend(request);
        if (extend != null) {
          // A DEFER answer does not refresh presence; only a real choice marks the user as
          // PLAYING.
          if (extend != YesNoLater.DEFER) {
            m_userPresenceService.heartBeat(request.getSession(), UserPresenceService.OnlineStatus.PLAYING);
          }
          gameResponse = m_gameHelper.gameCrank(clientId, extend);
        }
        else {
          Play play = getPlay(request);
          // A null play is still passed to gameCrank, but like DEFER it does not count as
          // presence.
          if (play != null && play.m_action != Action.DEFER) {
            m_userPresenceService.heartBeat(request.getSession(), UserPresenceService.OnlineStatus.PLAYING);
          }
          gameResponse = m_gameHelper.gameCrank(clientId, play);  
        }
        respondWithEvents(clientId, request, response, gameResponse);
      }
      finally {
        m_gameLockManager.release(game);
      }
    }
    return null;
  }
  
  /**
   * Hook for subclasses that answer an extension question; the default null makes the request go
   * through getPlay.
   */
  protected YesNoLater getExtend(HttpServletRequest request) {
    return null;
  }

  /**
   * Hook for subclasses that read a move from the request; the default null means no move.
   */
  protected Play getPlay(HttpServletRequest request) {
    return null;
  }

  private void respondWithEvents(String clientId, HttpServletRequest request, HttpServletResponse response, GameWrapper.GameResponse gameResponse) throws IOException, JSONException {
    response.setContentType("application/json");
    Map<String, Object> responseObject = getResponse(clientId, gameResponse);
    // The status is added after the event map is built, so it is present in every non-error
    // response.
    responseObject.put("status", m_gameController.getStatus(request));
    response.getWriter().print(new JSONObject(responseObject));
  }

  private void addScoreChanged(String clientId, Map<String, Object> e, GameWrapper.GameEvent event) throws JSONException {
    // The delta is worked out against the last score this client was told of.
    Map<String, Integer> scoreDelta = event.getScoreDelta(m_gameHelper.getLastNotifiedScore(clientId, event.getScore())); 
    log.debug("Score delta: " + scoreDelta);
    e.put("score", scoreDelta);
    addPlayerChanged(clientId, e, event);
  }
  
  private void addPlayerChanged(String clientId, Map<String, Object> e, GameWrapper.GameEvent event) throws JSONException {
    e.put("player", event.getPlayer());
    e.put("this", m_gameHelper.isThisPlayer(clientId, event.getPlayer()));         
    e.put("distance", event.getPlayer().getDistance());
    e.put("proceedNext", event.isReadyForNextHand());
  }
  
  /**
   * Format the game response that is included in a non-error HTTP response
   */
  protected Map<String, Object> getResponse(String clientId, GameWrapper.GameResponse gameResponse) throws JSONException {
    Player player = m_gameHelper.getPlayer(clientId);
    Map<String, Object> resp = new HashMap<String, Object>();
    Game game = m_gameHelper.getGame(clientId).getGame();
    // A non-null reason means the requested action was refused. In that case only the denial and
    // its message are sent and no events are drained, though notices and the UI flags below still
    // follow.
    NO_PLAY_REASON noPlayReason = gameResponse.clearNoPlayReason();
    if (noPlayReason == null) {
      ArrayList<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
      resp.put("events", events);
      boolean alreadySeenCardMove = false;
      int count = 0;
      // peekEvent is used before removeEvent so that an event stopped by a break stays queued for
      // the next response.
      while (!gameResponse.isEventsEmpty()) {
        GameWrapper.GameEvent event = gameResponse.peekEvent();
        GameWrapper.GameEvent.GameEventType eventType = event.getType();
        if (eventType == GameWrapper.GameEvent.GameEventType.CARD_MOVED) {
          // Moves inside a hand are dropped without counting toward the batch.
          if (event.getFromPlayArea() == Hand.PLAY_AREA.HAND && event.getToPlayArea() == Hand.PLAY_AREA.HAND) {
            // moves within a hand are not sent to the client
            gameResponse.removeEvent(event);
            continue;
          }
          // A second visible card move ends the batch and stays queued. For a queue of
          // [CARD_MOVED, SCORE_CHANGED, CARD_MOVED], the first two are sent and moreEvents is set.
          if (alreadySeenCardMove) {
            // only one card movement per response
            break;
          }
          alreadySeenCardMove = true;
        }
        else if (eventType == GameWrapper.GameEvent.GameEventType.NEW_HAND && count > 0) {
          // a new hand starts in a later response
          break;
        }
        Map<String, Object> e = new HashMap<String, Object>();
        events.add(e);
        e.put("type", eventType);
        switch (eventType) {
          case CARD_MOVED: {
            e.put("card", m_gameHelper.getCardId(clientId, event.getCard()));
            // The card's type is revealed only if it lands outside a hand or in this client's own
            // hand, so cards drawn by others are sent as ids only.
            if (event.getToPlayArea() != Hand.PLAY_AREA.HAND || player.equals(event.getToPlayer())) {
            	e.put("cardType", m_gameHelper.getCardType(clientId, event.getCard().getType()));
            }
            e.put("from_area", m_gameHelper.getZoneName(clientId, event.getFromPlayer(), event.getFromPlayArea()));
            e.put("to_area", m_gameHelper.getZoneName(clientId, event.getToPlayer(), event.getToPlayArea()));
            // The coup flag is set when the safety card is one of the receiving player's coup
            // fourrés.
            if (event.getToPlayArea() == Hand.PLAY_AREA.SAFETY && event.getToPlayer().getCoupFourres().contains(event.getCard())) {
              e.put("coup", true);
            }
            break;
          }
          case SCORE_CHANGED: {
            addScoreChanged(clientId, e, event);
            break;
          }
          case PLAYER_CHANGED:
            addPlayerChanged(clientId, e, event);
            break;
          case TURN_CHANGED: {
            e.put("player", event.getPlayer().getId());
            break;
          }
          case HAND_CHANGED: {
            e.put("distance", event.getDistance());
            break;
          }
          default:
            break;
        }
        gameResponse.removeEvent(event);
        count++;
        if (eventType == GameWrapper.GameEvent.GameEventType.NEW_HAND) {
          break;
        }
      }
    }
    else {
      log.warn("Unable to execute action " + gameResponse.getMostRecentAction() + " : " + noPlayReason);
      resp.put("denied", noPlayReason);
      resp.put("desc", m_gameHelper.getMessage(noPlayReason));
    }
    // Notices are always drained in full, whatever the event batching did.
    if (!gameResponse.isNoticesEmpty()) {
      List<Map<String, Object>> notices = new ArrayList<Map<String, Object>>();
      resp.put("notices", notices);
      Notice notice = null;
      while ((notice = gameResponse.pollGameNotices()) != null) {
        Map<String, Object> n = new HashMap<String, Object>();
        notices.add(n);
        boolean thisPlayer = m_gameHelper.isThisPlayer(clientId, notice.getPlayer());
        // The first player of the game maps to index 0 and any other player to index 1.
        boolean isNoticePlayer1 = game.getPlayer(0).equals(notice.getPlayer());
        m_gameHelper.setLastPlayerMessage(clientId, isNoticePlayer1 ? 0 : 1, notice);
        n.put("this", thisPlayer);
        n.put("notice", notice.formatNotice(player));
        if (notice.getMessage() != null) {
          n.put("message", notice.getMessage());
        }
        if (notice.getAction() != null) {
        	n.put("verb", notice.getVerb().getIdentifier());
        	Card card = notice.getCard(player);
        	if (card != null) {
        		n.put("card", m_gameHelper.getCardType(clientId, card.getType()));
        	}
        }
        
      }
    }
    // While events remain, enableUI and the hint are left out; they come with the response that
    // empties the queue.
    if (!gameResponse.isEventsEmpty()) {
      resp.put("moreEvents", true);      
    }
    else {
      /*
       * If it's my turn, and I need to make a play, or I need to discard,
       * set the flag to enable the UI; 
       */
      boolean enableUi = m_gameHelper.isThisPlayersTurn(clientId);
      resp.put("enableUI",  enableUi);
      if (enableUi) {
        // info at the user's discretion
        Play play = m_gameHelper.getCoachPlay(clientId);
        if (play != null) {
          Map<String, Object> hint = new HashMap<String, Object>();
          resp.put("hint", hint);
          hint.put("action", play.m_action);
          // Only PLAY and DISCARD carry a card.
          if (play.m_action == Action.PLAY || play.m_action == Action.DISCARD) {
            hint.put("card", m_gameHelper.getCardType(clientId, play.m_card.getType()));
          }
          if (play instanceof CoachPlay) {
            CoachPlay coachPlay = (CoachPlay) play;
            hint.put("logic", new JSONArray(coachPlay.getCoachLogic().getSteps()));
          }
          log.debug("Hint:" + play + " Current player:" + game.getCurrentPlayer());
        }
        // The id of the top stock card is sent only when the stock is not empty.
        Card topStockCard = game.getHand().getTopStockCard(); 
        if (topStockCard != null) {
          resp.put("topStock", m_gameHelper.getCardId(clientId, topStockCard));
        }
      }
    }
    return resp;    
  }
  
  protected void respondWithInvalidGame(HttpServletRequest request,
    HttpServletResponse response, String reason) throws IOException,
    JSONException {
    response.setContentType("application/json");
    // An invalid game still refreshes the user's presence, as ACTIVE rather than PLAYING.
    m_userPresenceService.heartBeat(request.getSession(),
        UserPresenceService.OnlineStatus.ACTIVE);
    JSONWriter json = new JSONWriter(response.getWriter());
    json.object();
    json.key("invalidGame");
    json.value(reason);
    json.endObject();
  }

  public final GameHelper getGameHelper() {
    return m_gameHelper;
  }

  public void setGameLockManager(GameLockManager gameLockManager) {
    m_gameLockManager = gameLockManager;
  }

  protected Card getCard(HttpServletRequest request, String cardId) {
    // The client id is read from the same cid parameter that handleRequestInternal uses.
    String clientId = ServletRequestUtils.getStringParameter(request, "cid", null);
    return getCard(clientId, cardId);
  }
}
