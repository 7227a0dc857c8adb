package net.dalrovia.game.millebornes.web;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dalrovia.game.millebornes.model.Action;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Hand.PLAY_AREA;
import net.dalrovia.game.millebornes.model.NO_PLAY_REASON;
import net.dalrovia.game.millebornes.model.Notice;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.PlayerScore;
import net.dalrovia.game.millebornes.model.Verb;
import net.dalrovia.game.millebornes.model.YesNoLater;
import net.dalrovia.game.millebornes.model.ai.PlayLogic;
import net.dalrovia.game.millebornes.web.controller.dto.PlayerScoreDto;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;

/**
 * Extension of {@link PlayLogic} that combines application references (user and game) with the
 * business logic. This abstraction is based on a recurrent model: ping the
 * implementation and receive a set of notifications. This allows 'play' methods
 * to pause at key points and wait for the user to specify the next play.
 * 
 */
public interface GameWrapper extends PlayLogic
{
  /**
   * The type of game notification we're returning
   * 
   */
  public static class GameEvent
  {
    /**
     * The wire type of an event. Each factory sets only the fields its type uses, and the others
     * stay null or zero.
     */
    public enum GameEventType
    {
      GAME_COMPLETE,
      HAND_COMPLETE,
      NOTICE,
      HAND_CHANGED,
      NEW_HAND,
      PLAYER_CHANGED,
      SCORE_CHANGED,
      TURN_CHANGED,
      CARD_MOVED,
      COUP_FOURRE,
      ASK_EXTEND
    }

    /**
     * Shared instances with no payload. GameEvent has no equals override, so removeEvent matches
     * them by identity.
     */
    public final static GameEvent GAME_COMPLETE_EVENT = new GameEvent(GameEventType.GAME_COMPLETE);
    public final static GameEvent HAND_CHANGED_EVENT = new GameEvent(GameEventType.HAND_CHANGED);
    public final static GameEvent HAND_COMPLETE_EVENT = new GameEvent(GameEventType.HAND_COMPLETE);
    public final static GameEvent TURN_CHANGED_EVENT = new GameEvent(GameEventType.TURN_CHANGED);
    public final static GameEvent NEW_HAND_EVENT = new GameEvent(GameEventType.NEW_HAND);
    public final static GameEvent COUP_FOURRE_EVENT = new GameEvent(GameEventType.COUP_FOURRE);
    public final static GameEvent ASK_EXTEND_EVENT = new GameEvent(GameEventType.ASK_EXTEND);

    private final GameEventType m_type;
    private Card m_card;
    private PLAY_AREA m_toPlayArea;
    private PLAY_AREA m_fromPlayArea;
    private Player m_player;

    private PlayerScoreDto m_score;
    private Player m_fromPlayer;
    private Player m_toPlayer;
    private boolean m_readyForNextHand;
    private int m_distance;

    /**
     * Create an event that relates to a single card being moved from one place
     * to another.
     * 
     * @param card
     * @param fromPlayArea
     * @param fromPlayer
     * @param fromArg
     * @param toPlayArea
     * @param toPlayer
     * @param toArg
     * @return
     */
    public static GameEvent cardMoved(final Card card, final PLAY_AREA fromPlayArea, final Player fromPlayer,
        Integer fromArg, final PLAY_AREA toPlayArea, final Player toPlayer, final Integer toArg)
    {
      // Only the card and the from/to areas and players are stored. fromArg and toArg are not kept
      // on the event.
      return new GameEvent(card, fromPlayArea, fromPlayer, fromArg, toPlayArea, toPlayer, toArg);
    }

    public static GameEvent playerChanged(final Player player)
    {
      final GameEvent event = new GameEvent(GameEventType.PLAYER_CHANGED);
      event.m_player = player;
      // Readiness is captured when the event is created and does not follow later changes to the
      // player.
      event.m_readyForNextHand = player.isReadyForNextHand();
      return event;
    }

    public static GameEvent handChanged(int distance)
    {
      GameEvent event = new GameEvent(GameEventType.HAND_CHANGED);
      event.m_distance = distance;
      return event;
    }

    public static GameEvent turnChanged(Player player)
    {
      GameEvent event = new GameEvent(GameEventType.TURN_CHANGED);
      event.m_player = player;
      return event;
    }

    private GameEvent(final GameEventType type)
    {
      super();
      m_type = type;
    }

    private GameEvent(final Card card, final PLAY_AREA fromPlayArea, final Player fromPlayer, final Integer fromArg,
        final PLAY_AREA toPlayArea, final Player toPlayer, final Integer toArg)
    {
      this(GameEventType.CARD_MOVED);
      m_card = card;
      m_fromPlayArea = fromPlayArea;
      m_fromPlayer = fromPlayer;
      m_toPlayArea = toPlayArea;
      m_toPlayer = toPlayer;
    }

    public final GameEventType getType()
    {
      return m_type;
    }

    @Override
    public String toString()
    {
      return m_type.toString();
    }
    
    public final Card getCard()
    {
      return m_card;
    }

    public final PLAY_AREA getToPlayArea()
    {
      return m_toPlayArea;
    }

    public final PLAY_AREA getFromPlayArea()
    {
      return m_fromPlayArea;
    }

    public final Player getPlayer()
    {
      return m_player;
    }

    /**
     * Valid only for SCORE_CHANGED events; for any other type m_score is null. Values are the
     * current absolute figures, not differences. A component appears only when it is positive and
     * differs from previousScore, or when there is no previous score. For example, distance 200
     * then 300 gives "distance" = 300. A component that falls to 0 is left out.
     */
    public final Map<String, Integer> getScoreDelta(final PlayerScoreDto previousScore)
    {
      final HashMap<String, Integer> score = new HashMap<String, Integer>();
      if (m_score.getMileStones() > 0)
      {
        if (previousScore == null || m_score.getMileStones() != previousScore.getMileStones())
        {
          score.put("distance", m_score.getMileStones());
        }
      }
      if (m_score.getSafeties() > 0)
      {
        if (previousScore == null || m_score.getSafeties() != previousScore.getSafeties())
        {
          score.put("safeties", m_score.getSafeties());
        }
      }
      if (m_score.getAll4Safeties() > 0)
      {
        if (previousScore == null || m_score.getAll4Safeties() != previousScore.getAll4Safeties())
        {
          score.put("all4safeties", m_score.getAll4Safeties());
        }
      }
      if (m_score.getCoupFourre() > 0)
      {
        if (previousScore == null || m_score.getCoupFourre() != previousScore.getCoupFourre())
        {
          score.put("coupfourre", m_score.getCoupFourre());
        }
      }
      if (m_score.getExtension() > 0)
      {
        if (previousScore == null || m_score.getExtension() != previousScore.getExtension())
        {
          score.put("extension", m_score.getExtension());
        }
      }
      if (m_score.getTripComplete() > 0)
      {
        if (previousScore == null || m_score.getTripComplete() != previousScore.getTripComplete())
        {
          score.put("complete", m_score.getTripComplete());
        }
      }
      if (m_score.getSafeTrip() > 0)
      {
        if (previousScore == null || m_score.getSafeTrip() != previousScore.getSafeTrip())
        {
          score.put("safetrip", m_score.getSafeTrip());
        }
      }
      if (m_score.getDelayedAction() > 0)
      {
        if (previousScore == null || m_score.getDelayedAction() != previousScore.getDelayedAction())
        {
          score.put("delayed", m_score.getDelayedAction());
        }
      }

      if (m_score.getShutOut() > 0)
      {
        if (previousScore == null || m_score.getShutOut() != previousScore.getShutOut())
        {
          score.put("shutout", m_score.getShutOut());
        }
      }
      if (m_score.getHandTotal() > 0)
      {
        if (previousScore == null || m_score.getHandTotal() != previousScore.getHandTotal())
        {
          score.put("hand", m_score.getHandTotal());
        }
      }
      if (m_score.getGameTotal() > 0)
      {
        if (previousScore == null || m_score.getGameTotal() != previousScore.getGameTotal())
        {
          score.put("game", m_score.getGameTotal());
        }
      }
      return score;
    }

    public final Player getFromPlayer()
    {
      return m_fromPlayer;
    }

    public final Player getToPlayer()
    {
      return m_toPlayer;
    }

    public boolean isReadyForNextHand()
    {
      return m_readyForNextHand;
    }

    public int getDistance()
    {
      return m_distance;
    }

    public PlayerScoreDto getScore()
    {
      return m_score;
    }
  }

  /**
   * Encapsulates the data returned from a call to the GameWrapper.
   * 
   */
  public class GameResponse
  {
    /**
     * Null means the turn can proceed. A non-null reason takes precedence in toString.
     */
    private NO_PLAY_REASON m_canExecuteTurn;

    private List<GameEvent> m_events = new LinkedList<GameEvent>();
    private List<Notice> m_gameNotices = new LinkedList<Notice>();
    private Object m_mostRecentAction;

    public GameResponse()
    {
      m_canExecuteTurn = null;
    }

    /**
     * Returns the pending reason and resets it to null, so each reason is reported once.
     */
    public final NO_PLAY_REASON clearNoPlayReason()
    {
      try
      {
        return m_canExecuteTurn;
      }
      finally
      {
        m_canExecuteTurn = null;
      }
    }

    @Override
    public String toString()
    {
      return m_canExecuteTurn != null ? m_canExecuteTurn.toString() : ("" + m_events.toString());
    }

    public void addEvent(GameEvent event)
    {
      m_events.add(event);
    }

    public NO_PLAY_REASON getCanExecuteTurn()
    {
      return m_canExecuteTurn;
    }

    public void setNoPlayReason(final NO_PLAY_REASON canExecuteTurn)
    {
      m_canExecuteTurn = canExecuteTurn;
    }

    public void addNotice(final Player player, final String notice)
    {
      m_gameNotices.add(new Notice(player, notice));
    }

    public void addNotice(final Player player, final Action action, final Card card)
    {
      m_gameNotices.add(new Notice(player, action, card));
    }

    public void addNotice(final Player player, final Action action, final Verb verb, final Card card)
    {
      m_gameNotices.add(new Notice(player, action, verb, card));
    }

    public void setMostRecentAction(final Object action)
    {
      m_mostRecentAction = action;
    }

    /**
     * Return the most recent action recorded by the game engine.
     * 
     * @return the most recent action.
     */
    public Object getMostRecentAction()
    {
      return m_mostRecentAction;
    }

    public void addScoreChanged(final Player player, final PlayerScore score)
    {
      final GameEvent event = new GameEvent(GameEvent.GameEventType.SCORE_CHANGED);
      event.m_player = player;
      // The score is converted to a PlayerScoreDto when the event is created.
      event.m_score = new PlayerScoreDto(score);
      addEvent(event);
    }

    public boolean isEventsEmpty()
    {
      return m_events.isEmpty();
    }

    public boolean isNoticesEmpty()
    {
      return m_gameNotices.isEmpty();
    }

    /**
     * Notices are handed out in the order they were added. Returns null once the list is empty.
     */
    public Notice pollGameNotices()
    {
      return m_gameNotices.isEmpty() ? null : m_gameNotices.remove(0);
    }

    public GameEvent peekEvent()
    {
      // Throws IndexOutOfBoundsException on an empty list, so check isEventsEmpty first.
      return m_events.get(0);
    }

    public boolean removeEvent(GameEvent event)
    {
      // Always removes the head event, whatever is passed in. The result says only whether that
      // head was the same instance.
      return event.equals(m_events.remove(0));
    }
  }

  /**
   * Advance the game without a new play.
   * 
   * @return
   */
  public GameResponse gameCrank();

  /**
   * Play a {@link Play} that has already been created.
   * 
   * @param play
   * @return
   */
  public GameResponse gameCrank(final Play play);

  /**
   * Answer a yes/no/later question put to the player.
   * 
   * @param response
   *          the player's answer.
   * @return
   */
  public GameResponse gameCrank(final YesNoLater response);

  /**
   * Release this wrapper.
   */
  public void destroy();

  /**
   * @return the connected
   */
  public abstract boolean isConnected();

  /**
   * @return the game
   */
  public abstract PersistedGame getGame();

  /**
   * @return the type string that identifies this Card as, for example,
   *         Distance, Safety etc...
   */
  public abstract String getCardType(final Card.CardType type);

  /**
   * @return
   *         the card for this identity
   * @param cardId
   *          the ID of the card from the perspective of this player
   */
  public abstract Card getCard(final String cardId);

  /**
   * @param score
   * @return the last notified score.
   */
  public PlayerScoreDto getLastNotifiedScore(final PlayerScoreDto score);

  /**
   * @param card
   * @return the ID of the specified card.
   */
  public abstract String getCardId(final Card card);

  /**
   * Initialise the table.
   */
  public abstract void initTableLayout();

  /**
   * @return the player with which this {@link GameWrapper} is associated
   */
  public Player getPlayer();

  /**
   * @return the m_localControl
   */
  public abstract boolean isLocalControl();

  /**
   * @param playerNumber
   * @param notice
   */
  public void setLastPlayerMessage(final int playerNumber, final Notice notice);

  /**
   * @return the ID of this wrapper
   */
  public String getId();
  
  int getId(Card card);
}
