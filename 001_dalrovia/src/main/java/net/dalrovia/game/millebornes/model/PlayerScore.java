package net.dalrovia.game.millebornes.model;

import java.io.IOException;
import java.util.Enumeration;

import net.dalrovia.game.millebornes.persistance.Serialisable;
import net.dalrovia.game.millebornes.persistance.Serialiser;

/**
 * Player score in a Game
 */
public class PlayerScore implements Serialisable {

  /**
   * Bonus points per hand, added on top of the miles travelled.
   */
  public static final int SHUT_OUT = 500;

  public static final int EXTEND_RACE = 200;

  public static final int DELAYED_ACTION = 300;

  public static final int SAFE_TRIP = 300;

  public static final int TRIP_COMPLETE = 400;

  public static final int PER_COUP_FOURRE = 300;

  public static final int ALL_4_SAFETIES = 300;

  public static final int PER_SAFETY = 100;

  private Player m_player;

  private Game m_game;

  private int m_previousHandsTotal;

  private int m_gamesWon;

  /**
   * -1 ensures the first fireScoreChanged notifies even when the total is 0. It is not persisted,
   * so a loaded score notifies again.
   */
  private int m_lastAlertedGameTotal = -1;

  /**
   * Default No-arg constructor - for Serialisable
   */
  public PlayerScore() { }

  public PlayerScore(Game game, Player player) {
    setGame(game);
    m_player = player;
  }

  /**
   * Called at end of a hand
   */
  void endOfHand() {
    // Must run before the player is reset, because the hand total is read from the player's live
    // state. Until that reset, getGameTotal counts this hand twice.
    m_previousHandsTotal += getHandTotal();
  }

  /**
   * Called at end of a game
   */
  void endOfGame() {
    getGame().increasePlayerStat(getPlayer(), Game.PLAYER_STAT_PREVIOUS_POINTS_SCORED,
      m_previousHandsTotal);

    m_previousHandsTotal = 0;
  }

  void incrementGamesWon() {
    m_gamesWon++;
  }

  /**
   * How many times has this player won the game, ever?
   * @return games won
   */
  public int getGamesWon() {
    return m_gamesWon;
  }

  public int getGameTotal() {
    return m_previousHandsTotal + getHandTotal();
  }

  /**
   * Sets only the previous-hands part; the current hand total is still added by getGameTotal.
   */
  public void setGameTotal(int total) {
    m_previousHandsTotal = total;
  }

  /**
   * How many points so far this hand, for having miles
   *
   * @return the value
   */
  public int getMileStones() {
    if (m_player == null) {
      return 0;
    }
    return m_player.getDistance();
  }

  /**
   * How many points this hand for having safeties
   *
   * @return the value
   */
  public int getSafeties() {
    if (m_player == null) {
      return 0;
    }
    return m_player.getSafeties().size() * PER_SAFETY;
  }

  /**
   * How many points this hand for having all four different safeties
   *
   * @return the value
   */
  public int getAll4Safeties() {
    if (m_player == null) {
      return 0;
    }
    // Tests the count of safety cards, not which ones, so four cards are assumed to be four
    // different safeties.
    return m_player.getSafeties().size() == 4 ? ALL_4_SAFETIES : 0;
  }

  /**
   * How many points this hand for having played a coup fourré
   *
   * @return the value
   */
  public int getCoupFourre() {
    if (m_player == null) {
      return 0;
    }
    return m_player.getCoupFourres().size() * PER_COUP_FOURRE;
  }

  /**
   * How many points this hand for winning the hand after the stock has run out?
   *
   * @return the value
   */
  public int getDelayedAction() {
    if (m_game == null || m_player == null) {
      return 0;
    }

    if (!m_game.isHandComplete()) {
      return 0;
    }

    if (!m_player.equals(m_game.getHand().getWinner())) {
      return 0;
    }

    if (m_player.getDistance() != m_game.getHand().getFinishLine()) {
      return 0;
    }

    final Hand hand = m_game.getHand();

    if (hand == null) {
      return 0;
    }

    // points only if the stock was exhausted when the trip was completed
    return hand.getStock().isEmpty() ? DELAYED_ACTION : 0;
  }

  /**
   * How many points this hand for having run to the finish line and then
   * extending the race?
   *
   * @return the number of points scored
   */
  public int getExtension() {
    if (m_game == null || m_player == null) {
      return 0;
    }

    final Hand hand = m_game.getHand();
    if (hand == null) {
      return 0;
    }

    return m_player.equals(hand.getRaceExtender()) ? EXTEND_RACE : 0;
  }

  /**
   * How many points this hand for reaching the finish line exactly?
   *
   * @return the value
   */
  public int getTripComplete() {
    if (m_game == null || m_player == null) {
      return 0;
    }
    // Requires only an exact finish on a complete hand, not being the winner.
    return m_game.isHandComplete() ?
      m_player.getDistance() == m_game.getHand().getFinishLine() ?
        TRIP_COMPLETE : 0 : 0;
  }

  /**
   * How many points this hand for reaching the finish line without any
   * 200-mile cards?
   *
   * @return the number of points scored
   */
  public int getSafeTrip() {
    if (m_game == null || m_player == null) {
      return 0;
    }

    if (!m_game.isHandComplete()) {
      return 0;
    }

    if (!m_player.equals(m_game.getHand().getWinner())) {
      return 0;
    }

    if (m_player.getDistance() != m_game.getHand().getFinishLine()) {
      return 0;
    }

    for (Enumeration i = m_player.getDistances().elements(); i.hasMoreElements();) {
      Card card = (Card) i.nextElement();
      if (card instanceof Card.Distance) {
        final Card.Distance distance = (Card.Distance) card;
        if (distance.getDistance() == 200) {
          return 0;
        }
      }
    }

    // Example: a winner with no 200s who finishes exactly, with the stock empty and the opponent
    // at 0, scores miles + 400 + 300 + 300 + 500.
    return SAFE_TRIP;
  }

  /**
   * How many points this hand for finishing while the opponent has travelled
   * no distance?
   *
   * @return the number of points scored
   */
  public int getShutOut() {
    if (m_game == null || m_player == null) {
      return 0;
    }

    final Hand hand = m_game.getHand();
    if (hand == null) {
      return 0;
    }

    if (!m_player.equals(hand.getWinner())) {
      return 0;
    }

    if (m_player.getDistance() != hand.getFinishLine()) {
      return 0;
    }

    // Assumes a two-player game.
    final Player otherPlayer = m_game.getOtherPlayer(m_player);
    return otherPlayer.getDistance() == 0 ? SHUT_OUT : 0;
  }

  /**
   * The Game I'm scoring
   */
  public Game getGame() {
    return m_game;
  }

  /**
   * The Player I'm scoring
   */
  public Player getPlayer() {
    return m_player;
  }

  public int getHandTotal() {
    return getMileStones() + getSafeties() + getAll4Safeties() +
      getCoupFourre() + getTripComplete() + getSafeTrip() +
      getDelayedAction() + getExtension() + getShutOut();
  }

  /**
   * Adds a new listener on every call, including from readFromStream and the two-argument
   * constructor.
   */
  private void setGame(Game game) {
    m_game = game;
    m_game.addGameEventListener(new NullGameEventListener() {
      public void onCardMoved(Card card, Hand.PLAY_AREA fromPlayArea,
                              Player fromPlayer, Integer fromArg, Hand.PLAY_AREA toPlayArea, Player toPlayer,
                              Integer toArg) {
        PlayerScore.this.fireScoreChanged();
      }

      public void onHandChanged(Hand hand) {
        PlayerScore.this.fireScoreChanged();
      }

      public void onGameComplete() {
        PlayerScore.this.fireScoreChanged();
      }
    });
  }

  private void fireScoreChanged() {
    final int gameTotal = getGameTotal();
    if (gameTotal != m_lastAlertedGameTotal) {
      getGame().fireScoreChanged(getPlayer(), this);
      m_lastAlertedGameTotal = gameTotal;
    }
  }

  int getPreviousHandsTotal() {
    return m_previousHandsTotal;
  }

  /**
   * The field order must match readFromStream.
   */
  public void writeToStream(Serialiser ss) throws IOException {
    ss.write(m_gamesWon);
    ss.write(m_previousHandsTotal);
    ss.write(m_game);
    ss.write(m_player);
  }

  public void readFromStream(Serialiser ss, int from, int to) throws IOException {
    m_gamesWon = ss.readInt();
    m_previousHandsTotal = ss.readInt();
    setGame((Game) ss.readObject());
    m_player = (Player) ss.readObject();
  }

  /**
   * Clone this PlayerScore
   * @return a new PlayerScore that is a facsimile of this PlayerScore
   */
  public Object clone() {
    // The copy listens to nothing, so it adds no listener to the shared game
    final PlayerScore copy = new PlayerScore();
    copy.m_game = m_game;
    copy.m_player = m_player;
    copy.m_previousHandsTotal = m_previousHandsTotal;
    copy.m_gamesWon = m_gamesWon;
    copy.m_lastAlertedGameTotal = m_lastAlertedGameTotal;
    return copy;
  }
}
