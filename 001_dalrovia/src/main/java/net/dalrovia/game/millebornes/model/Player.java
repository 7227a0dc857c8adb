/*
 * Holds one player's side of the card race: a hand of up to seven cards, the battle and
 * restriction piles, safeties, coup fourrés, played distance cards and the running distance. Game
 * calls runTurn, which asks the PlayLogic for a Play, checks it with canExecuteTurn and has
 * executeTurn carry it out through pickup, Game.requestPlayCard or next-hand readiness. canAdvance
 * and canMove apply the movement rules using the top battle and restriction cards and the safeties
 * held. Most state changes are reported through m_game, so setGame must be called before any
 * method that draws, plays or fires events. writeToStream and readFromStream must keep the same
 * field order.
 */
package net.dalrovia.game.millebornes.model;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import net.dalrovia.game.millebornes.Constants;
import net.dalrovia.game.millebornes.model.ai.PlayLogic;
import net.dalrovia.game.millebornes.persistance.Serialisable;
import net.dalrovia.game.millebornes.persistance.Serialiser;
import net.dalrovia.tools.Tools;

/**
 * A Player
 */
public class Player implements Constants, Serialisable {

  /**
   * When false, compactHand returns at once and null gaps left by removeFromHand stay in the hand.
   */
  private static final boolean COMPACT_HAND = true;

  /**
   * runTurn compares the retry count with > before incrementing it, so a retryable logic gets up
   * to 102 calls to takeTurn (counts 0 to 101) before the default play is used.
   */
  private static final int MAX_PLAYLOGIC_RETRIES = 100;

  private static final String HMI_CLASS_NAME = "net.dalrovia.game.millebornes.model.HMI";

  /**
   * Class name found in older saved files; readFromStream swaps it for HMI_CLASS_NAME.
   */
  private static final String OLD_HMI_CLASS_NAME = "net.dalrovia.game.millebornes.swing.HMI";

  private String m_name;
  private String m_id;
  private int m_distance;
  private Game m_game;
  /**
   * Not saved as an object: writeToStream stores its class name, and readFromStream rebuilds it
   * with the no-arg constructor.
   */
  private transient PlayLogic m_playLogic;
  /**
   * The last element is the current battle card, read by getCurrentBattle and canAdvance.
   */
  private Vector m_battles = new Vector();
  private boolean m_pickedUpThisTurn;
  /**
   * Slots can hold null after removeFromHand, so the other cards keep their indices until
   * compactHand closes the gap.
   */
  private Vector m_hand = new Vector();
  private Vector m_safeties = new Vector();
  /**
   * Each safety played as a coup fourré is stored here as well as in m_safeties; PlayerScore adds
   * points for both lists.
   */
  private Vector m_coupFourres = new Vector();

  /**
   * Distance cards played this hand; canMove counts the 200s in it and PlayerScore checks it for a
   * safe trip.
   */
  private Vector m_distances = new Vector();

  private Vector m_restrictions = new Vector();
  private int m_played;
  private int m_won;
  private boolean m_readyForNextHand;

  /**
   * Default no-arg constructor for Serialisable
   */
  public Player() { }

  public Player(String name, String id, PlayLogic playLogic) {
    m_name = name;
    m_id = id;
    m_playLogic = playLogic;
    // reset only clears collections and flags and fires nothing, so it is safe to call here before
    // a game is set.
    reset();
  }

  public Player(String name, PlayLogic playLogic) {
    this(name, null, playLogic);
  }

  public Player(String name) {
    this(name, null, null);
  }

  public Player(String name, String id) {
    this(name, id, null);
  }

  public String toString() {
    return m_name;
  }

  public void add(Card card) {
    m_hand.addElement(card);
  }

  public void pickup() {

    if (isPickedUpThisTurn()) {
      throw new RuntimeException();
    }
    // A full hand is seven slots with no null gap; a hand with a gap left by play or discard may
    // still pick up.
    if (m_hand.size() >= 7 && m_hand.indexOf(null) == -1) {
      throw new RuntimeException();
    }

    // Returning here leaves the picked-up flag false; with the stock empty, canExecuteTurn and
    // discard still let the player discard without picking up.
    if (m_game.getHand().getStock().isEmpty()) {
      return;
    }

    while (m_hand.size() < 7 && !m_game.getHand().getStock().isEmpty()) {
      Card card = m_game.getHand().pickup();
      getGame().handleNotification(this, Action.PICKUP, Verb.PICKUP, card);
      m_hand.addElement(card);

      // The new card's hand index is size - 1 because it was just appended.
      m_game.fireCardMoved(card, null, Hand.PLAY_AREA.STOCK, null,
        this, Hand.PLAY_AREA.HAND, new Integer(m_hand.size() - 1));
    }

    setPickedUpThisTurn(true);
  }

  public boolean isPlayable(Card card) {
    return m_hand.contains(card);
  }

  public void beforePlay() {
    setPickedUpThisTurn(false);
  }

  /**
   * @return boolean true if play completed, false if play was deferred
   */
  boolean runTurn() {
    Play play = null;
    NO_PLAY_REASON noPlayReason = null;

    // allow retries
    int retryCount = 0;
    // A null PlayLogic turns into DEFER and ends the turn unplayed. A null reply, an exception, or
    // a DEFER from a non-retryable logic becomes a null play, which canExecuteTurn rejects as
    // ILLEGAL.
    while (true) {
      try {
        if (m_playLogic != null) {
          play = m_playLogic.takeTurn(m_game.getHand(), this);
          if (play == null) {
            Game.log("WARNING: PlayLogic responded with null.");
          } else if (play.m_action == Action.DEFER && !m_playLogic.canRetry()) {
            Game.log("Non-retryable PlayLogics should never return DEFER");
            play = null;
          }
        } else {
          play = Play.DEFER;
        }
      }
      catch (Exception problem) {
        Game.log("PlayLogic " + m_playLogic.getClass() + " threw " +
          problem.getMessage());
        problem.printStackTrace();
        play = null;
      }

      // quit waiting
      if (play != null && play.m_action == Action.DEFER) {
        return false;
      }

      noPlayReason = canExecuteTurn(play);

      if (noPlayReason == null) {
        executeTurn(play);

        break;
      }

      // A non-retryable logic gets a single attempt; a failed move then goes straight to the
      // default play below.
      if (!m_playLogic.canRetry() ||
        retryCount > MAX_PLAYLOGIC_RETRIES) {
        break;
      }

      // stop retrying once the game is over
      if (m_game.isGameComplete()) {
        return true;
      }

      retryCount++;
    }

    // Reached with a reason set only when the retries ran out; the default play is checked again
    // and must succeed.
    if (noPlayReason != null) {
      Play defaultPlay = getDefaultPlay(play);
      Game.log("PlayLogic returned invalid move : " + noPlayReason +
        " doing " + defaultPlay + " instead");

      noPlayReason = canExecuteTurn(defaultPlay);
      if (noPlayReason == null) {
        executeTurn(defaultPlay);
      }

      if (noPlayReason != null) {
        throw new IllegalStateException("Default play should NEVER fail! : " +
          noPlayReason);
      }
    }

    return true;
  }

  /**
   * Tried in order: NEXT_HAND once the hand or game is over, then PICKUP if not yet done and the
   * stock has cards, otherwise discard a card chosen through Tools.random over the hand size.
   */
  private Play getDefaultPlay(Play play) {
    if (getGame().isGameComplete() || getGame().isHandComplete()) {
      return Play.NEXT_HAND;
    } else if (!isPickedUpThisTurn() && !m_game.getHand().getStock().isEmpty()) {
      return Play.PICKUP;
    } else if (getHand().size() > 0) {
      return new Play((Card) getHand().elementAt(Tools.random(getHand().size())), Action.DISCARD);
    }
    throw new IllegalStateException("No reasonable default play available");
  }

  /**
   * A null result means the play is allowed. NEXT_HAND at the end of a hand is accepted before the
   * turn check, so either player can signal readiness. Otherwise a player who isn't current gets
   * WAIT_TURN. DEFER is always allowed. Only NEXT_HAND is allowed at the end of a hand and it is
   * refused before then. PICKUP is allowed once per turn, PLAY is judged by Hand.canPlayCard, and
   * DISCARD needs a pickup first unless the stock is empty.
   */
  public NO_PLAY_REASON canExecuteTurn(Play play) {
    if (play == null) {
      return NO_PLAY_REASON.ILLEGAL;
    }
    if ((getGame().isHandComplete() || getGame().isGameComplete()) && play.m_action == Action.NEXT_HAND) {
      return null;
    }

    if (!equals(m_game.getCurrentPlayer())) {
      return NO_PLAY_REASON.WAIT_TURN;
    }

    if (play.m_action == Action.DEFER) {
      return null;
    }

    if (getGame().isHandComplete() || getGame().isGameComplete()) {
      if (play.m_action != Action.NEXT_HAND) {
        return NO_PLAY_REASON.END_OF_HAND;
      }
    } else {
      if (play.m_action == Action.NEXT_HAND) {
        return NO_PLAY_REASON.NOT_END_OF_HAND;
      }
    }

    if (play.m_action == Action.PICKUP) {
      if (isPickedUpThisTurn()) {
        return NO_PLAY_REASON.ALREADY_PICKED_UP;
      }
    } else if (play.m_action == Action.PLAY) {
      NO_PLAY_REASON canPlayCard = m_game.getHand().canPlayCard(this, play.m_card);
      if (canPlayCard != null) {
        return canPlayCard;
      }
    } else if (play.m_action == Action.DISCARD) {
      if (!isPickedUpThisTurn()) {
        if (!m_game.getHand().getStock().isEmpty()) {
          return NO_PLAY_REASON.PICKUP_FIRST;
        }
      }
    }
    return null;
  }

  /**
   * Playing and discarding both go through Game.requestPlayCard, with the flag true for a discard.
   * A DEFER passes the check but does nothing here.
   */
  public void executeTurn(Play turn) {
    if (canExecuteTurn(turn) != null) {
      throw new IllegalStateException("Illegal Play!");
    }

    if (turn.m_action == Action.PICKUP) {
      pickup();
    } else if (turn.m_action == Action.PLAY) {
      m_game.requestPlayCard(this, turn.m_card, false);
    } else if (turn.m_action == Action.DISCARD) {
      m_game.requestPlayCard(this, turn.m_card, true);
    } else if (turn.m_action == Action.NEXT_HAND) {
      setReadyForNextHand();
      m_game.readyForNextHand(this);
    }
  }

  private void setReadyForNextHand() {
    m_readyForNextHand = true;
    m_game.firePlayerChanged(this);
  }

  public boolean isReadyForNextHand() {
    return m_readyForNextHand;
  }

  /**
   * Example: [A, null, B, C] gives to=1. B moves from 2 to 1, then C from 3 to 2, giving [A, B, C,
   * null]. The trailing null at size-1 is then removed, leaving [A, B, C]. Each move fires a
   * card-moved event.
   */
  void compactHand() {
    if (!COMPACT_HAND) {
      return;
    }

    int to = m_hand.indexOf(null);
    if (to != -1) {
      for (int gap = to; gap < m_hand.size() - 1; gap++) {
        Card card = (Card) m_hand.elementAt(gap + 1);
        m_hand.setElementAt(null, gap + 1);
        // A second null stops the shift; the check below then throws unless that null is the last
        // slot.
        if (card == null) {
          break;
        }

        m_game.fireCardMoved(card, this, Hand.PLAY_AREA.HAND, new Integer(gap + 1),
          this, Hand.PLAY_AREA.HAND, new Integer(gap));

        if (m_hand.elementAt(gap) != null) {
          throw new RuntimeException();
        }

        m_hand.setElementAt(card, gap);
      }

      to = m_hand.indexOf(null);
      if (to != -1) {
        if (to != m_hand.size() - 1) {
          throw new RuntimeException();
        }

        m_hand.removeElementAt(to);
      }
    }
    if (m_hand.size() > 7) {
      throw new RuntimeException();
    }
  }

  /**
   * Repeats the pickup-first rule from canExecuteTurn. Hand.discard gets the slot index, then the
   * slot is set to null; the hand is not compacted here.
   */
  public void discard(Card card) {
    if (!isPlayable(card)) {
      throw new RuntimeException();
    }

    if (!isPickedUpThisTurn()) {
      if (!m_game.getHand().getStock().isEmpty()) {
        throw new RuntimeException();
      }
    }

    int numCard = getHandIndexOf(card);
    if (numCard < 0) {
      throw new RuntimeException();
    }

    m_game.getHand().discard(this, numCard);

    Card removed = removeFromHand(numCard);
    if (removed != card) {
      throw new RuntimeException();
    }
  }

  /**
   * Hand.discardBattle is called before the top card is removed here, so it can still read the
   * current battle.
   */
  public void discardBattle() {
    if (m_battles.isEmpty()) {
      throw new RuntimeException();
    }

    m_game.getHand().discardBattle(this);
    m_battles.removeElementAt(m_battles.size() - 1);
  }

  public void discardRestriction() {
    if (m_restrictions.isEmpty()) {
      throw new RuntimeException();
    }

    m_game.getHand().discardRestriction(this);
    m_restrictions.removeElementAt(m_restrictions.size() - 1);
  }

  public int getDistance() {
    return m_distance;
  }

  /**
   * A GO remedy on top lets the player move. Any other remedy, or an empty pile, allows moving
   * only with the emergency safety. A hazard on top needs both the emergency safety and protection
   * from that hazard: a STOP qualifies, but NO_FUEL without the tanker gives CANT_MOVE.
   */
  public NO_PLAY_REASON canAdvance() {
    Card currentBattle = getCurrentBattle();

    if (currentBattle instanceof Card.Remedy) {
      Card.Remedy remedy = (Card.Remedy) currentBattle;
      if (remedy.getType().equals(Card.Remedy.Type.GO)) {
        return null;
      } else if (m_safeties.contains(Card.Safety.EMERGENCY_CARD)) {
        return null;
      }
    } else if (currentBattle instanceof Card.Hazard) {
      if (m_safeties.contains(Card.Safety.EMERGENCY_CARD)) {
        if (isProtectedFrom((Card.Hazard) currentBattle)) {
          return null;
        }
      }
      return NO_PLAY_REASON.CANT_MOVE;
    }

    if (m_safeties.contains(Card.Safety.EMERGENCY_CARD)) {
      return null;
    }

    return NO_PLAY_REASON.CANT_MOVE;
  }

  public NO_PLAY_REASON canMove(int distance) {
    NO_PLAY_REASON reasonCantAdvance = canAdvance();
    if (reasonCantAdvance != null) {
      return reasonCantAdvance;
    }

    // With a hazard on top of the restriction pile and no emergency safety, one card may move at
    // most 50.
    if (!m_safeties.contains(Card.Safety.EMERGENCY_CARD)) {
      if (getCurrentRestriction() instanceof Card.Hazard) {
        if (distance > 50) {
          return NO_PLAY_REASON.RESTRICTED;
        }
      }
    }

    // Example: at 650 with a finish line of 700, a 75 card would reach 725 and is refused as
    // TOO_FAR.
    if (m_distance + distance > m_game.getHand().getFinishLine()) {
      return NO_PLAY_REASON.TOO_FAR;
    }

    // A third 200 is refused once two 200 cards are already in m_distances.
    if (distance == 200) {
      int twoHundreds = 0;
      Enumeration distances = m_distances.elements();
      while (distances.hasMoreElements()) {
        Card.Distance distanceCard = (Card.Distance) distances.nextElement();
        if (distanceCard.getDistance() == 200) {
          twoHundreds++;
        }
      }
      if (twoHundreds == 2) {
        return NO_PLAY_REASON.TOO_MANY_200;
      }
    }

    return null;
  }

  public void addDistance(Card.Distance distance) {
    m_distance += distance.getDistance();
    m_distances.addElement(distance);

    getGame().increasePlayerStat(this, Game.PLAYER_STAT_DISTANCE_TRAVELLED, distance.getDistance());

    m_game.firePlayerChanged(this);
  }

  public void addBattle(Card card) {
    m_battles.addElement(card);

    m_game.firePlayerChanged(this);
  }

  public void addSafety(Card.Safety safety, boolean coupFourre) {
    m_safeties.addElement(safety);
    if (coupFourre) {
      m_coupFourres.addElement(safety);
      System.out.println("Coup fourré played with " + safety);
    }

    m_game.firePlayerChanged(this);
  }

  public void addRestrictions(Card card) {
    m_restrictions.addElement(card);
    m_game.firePlayerChanged(this);
  }

  public boolean isProtectedFrom(Card.Hazard hazard) {
    return isProtectedFrom(hazard.getType());
  }

  /**
   * The emergency safety covers both STOP and RESTRICT. A type not listed here throws.
   */
  public boolean isProtectedFrom(Card.CardType hazardType) {
    if (hazardType.equals(Card.Hazard.Type.ACCIDENT)) {
      return m_safeties.contains(Card.Safety.ACE_DRIVER_CARD);
    } else if (hazardType.equals(Card.Hazard.Type.RESTRICT) ||
      hazardType.equals(Card.Hazard.Type.STOP)) {
      return m_safeties.contains(Card.Safety.EMERGENCY_CARD);
    } else if (hazardType.equals(Card.Hazard.Type.NO_FUEL)) {
      return m_safeties.contains(Card.Safety.TANKER_CARD);
    } else if (hazardType.equals(Card.Hazard.Type.PUNCTURE)) {
      return m_safeties.contains(Card.Safety.PUNCTURE_PROOF_CARD);
    }
    throw new IllegalStateException("Hazard " + hazardType + " is of unknown type");
  }

  public Vector getDistances() {
    return m_distances;
  }

  public Vector getHand() {
    return m_hand;
  }

  public String getName() {
    return m_name;
  }

  public final String getId() {
    return m_id;
  }

  public Vector getRestrictions() {
    return m_restrictions;
  }

  public Card getCurrentRestriction() {
    if (m_restrictions.isEmpty()) {
      return null;
    }

    return (Card) m_restrictions.elementAt(m_restrictions.size() - 1);
  }

  public Card getCurrentBattle() {
    if (m_battles.isEmpty()) {
      return null;
    }

    return (Card) m_battles.elementAt(m_battles.size() - 1);
  }

  public Vector getSafeties() {
    return m_safeties;
  }

  public Vector getBattles() {
    return m_battles;
  }

  public boolean isPickedUpThisTurn() {
    return m_pickedUpThisTurn;
  }

  /**
   * Fires only when the value actually changes, so repeated calls send no extra events.
   */
  private void setPickedUpThisTurn(boolean status) {
    if (m_pickedUpThisTurn != status) {
      m_pickedUpThisTurn = status;
      m_game.firePlayerChanged(this);
    }
  }

  /**
   * A null slot means the card was already taken and throws. The slot is emptied, not removed, so
   * the indices passed to Hand stay valid.
   */
  public Card removeFromHand(int numCard) {
    Card card = (Card) m_hand.elementAt(numCard);
    if (card == null) {
      throw new RuntimeException();
    }
    m_hand.setElementAt(null, numCard);
    return card;
  }

  public int getHandIndexOf(Card card) {
    return m_hand.indexOf(card);
  }

  Game getGame() {
    return m_game;
  }

  public PlayLogic getPlayLogic() {
    return m_playLogic;
  }

  void setGame(Game game) {
    m_game = game;
  }

  int getPlayed() {
    return m_played;
  }

  void setPlayed(int played) {
    m_played = played;
  }

  int getWon() {
    return m_won;
  }

  void setWon(int won) {
    m_won = won;
  }

  /**
   * Clears per-hand state only; the name, id, logic, game and played/won counts are kept.
   */
  public void reset() {
    m_battles.removeAllElements();
    m_distance = 0;
    m_distances.removeAllElements();
    m_hand.removeAllElements();
    m_pickedUpThisTurn = false;
    m_restrictions.removeAllElements();
    m_safeties.removeAllElements();
    m_coupFourres.removeAllElements();
    m_readyForNextHand = false;
  }

  public Vector<Card> getCoupFourres() {
    return m_coupFourres;
  }

  public final void setName(String name) {
    m_name = name;
  }

  public final void setId(String id) {
    m_id = id;
  }

  public final void setPlayLogic(PlayLogic ai) {
    m_playLogic = ai;
  }

  /**
   * Delegates without a null check, so it needs a PlayLogic to be set.
   */
  public YesNoLater extendRace(Hand hand) {
    return m_playLogic.extendRace(hand, this);
  }


  public void writeToStream(Serialiser ss) throws IOException {
    ss.write(m_game);
    ss.write(m_hand);
    ss.write(m_name);
    ss.write(m_id);

    // if you add new fields, you can add new fields here,
    // but even after improving the software,
    // load the file using the previous (current) version
    // of the software and see whether it "degrades" nicely

    if (m_playLogic != null) {
      ss.write(m_playLogic.getClass().getName());
    } else {
      ss.write((String) null);
    }

    ss.write(m_distance);
    ss.write(m_pickedUpThisTurn);
    ss.write(m_readyForNextHand);
    ss.write(m_played);
    ss.write(m_won);
    ss.write(m_battles);
    ss.write(m_coupFourres);
    ss.write(m_distances);
    ss.write(m_restrictions);
    ss.write(m_safeties);
  }

  /**
   * Reads the fields in exactly the order writeToStream wrote them; from and to are not used here.
   */
  public void readFromStream(Serialiser ss, int from, int to) throws IOException {
    m_game = (Game) ss.readObject();
    m_hand = (Vector) ss.readObject();
    m_name = (String) ss.readObject();
    m_id = (String) ss.readObject();

    // if you add new fields, you can add new fields here,
    // but even after improving the software,
    // load the file using the older version of the software
    // and see whether it "degrades" nicely
    String className = (String) ss.readObject();
    if (OLD_HMI_CLASS_NAME.equals(className)) {
      // allows older serialised files to continue to run
      className = HMI_CLASS_NAME;
    }
    // If the class can't be loaded or created, the error is logged and the logic is left null, so
    // runTurn then defers for this player.
    if (className != null) {
      try {
        m_playLogic = (PlayLogic) Class.forName(className).newInstance();
      } catch (Exception e) {
        Game.log("Can't instantiate a " + className);
        m_playLogic = null;
      }
    }

    m_distance = ss.readInt();
    m_pickedUpThisTurn = ss.readBoolean();
    m_readyForNextHand = ss.readBoolean();
    m_played = ss.readInt();
    m_won = ss.readInt();
    m_battles = (Vector) ss.readObject();
    m_coupFourres = (Vector) ss.readObject();
    m_distances = (Vector) ss.readObject();
    m_restrictions = (Vector) ss.readObject();
    m_safeties = (Vector) ss.readObject();
  }

  /**
   * A note is passed on only if the logic implements NotificationReceiver; otherwise it is
   * dropped.
   */
  public void handleNotification(Player player, String note) {
    if (m_playLogic instanceof NotificationReceiver) {
      ((NotificationReceiver) m_playLogic).handleNotification(player, note);
    }
  }

  public void handleNotification(Player player, Action action, Verb verb, Card card) {
    if (m_playLogic instanceof NotificationReceiver) {
      ((NotificationReceiver) m_playLogic).handleNotification(player, action, verb, card);
    }
  }
}
