package net.dalrovia.game.millebornes.model;

import java.io.IOException;

import net.dalrovia.game.millebornes.persistance.Serialisable;
import net.dalrovia.game.millebornes.persistance.Serialiser;

/**
  Represents a game event 
*/
public class Notice
implements Serialisable
{
  /**
   * readFromStream reads a verb only when the stream version is at least 1. Bump this when the
   * written fields change, and branch on it when reading.
   */
  public static final int SERIALISER_VERSION = 1;

  private Player m_player;
  private String m_message;
  private Action m_action;
  private Card   m_card;
  private Verb   m_verb;

  /** Obtains the verb associated with this notice */
  public Verb 
  getVerb ()
  {
    // An explicit verb wins, then the action's verb. Message-only notices have neither, so this
    // returns null.
    return m_verb != null ? m_verb : m_action != null ? m_action.VERB : null;
  }

  /** Constructs an uninitialised instance, for serialisation */
  public Notice () {}


  /** Constructs a notice indicating the specified message */
  public
  Notice (Player player, String message)
  {
    m_player = player;
    m_message = message;
    m_action = null;
    m_card = null;
  }

  /** Constructs a notice indicating the specified player has performed the
      specified action on the specified card, using the action's verb */
  public
  Notice (Player player, Action action, Card card)
  {
    // The action is dereferenced here, so this constructor needs a non-null action.
    this (player, action, action.VERB, card);
  }

  /** Constructs a notice indicating the specified player has performed the
      specified action on the specified card, with the specified verb */
  public
  Notice (Player player, Action action, Verb verb, Card card)
  {
    m_player = player;
    m_action = action;
    m_verb   = verb;
    m_card   = card;
    m_message = null;
  }

  /** Obtains the player associated with this event */
  public Player
  getPlayer () { return m_player; }

  /** Obtains the message of this event, if any */
  public String
  getMessage () { return m_message; }

  /** Obtains a message describing this event, from the specified perspective */
  public String
  formatNotice (Player player)
  { return formatNotice (player, false); }

  /** Obtains a message describing this event, from the specified perspective */
  public String
  formatNotice (Player player, boolean past)
  {
    // Message notices read the same from every perspective, for example "<player> <message>.".
    if (m_message != null)
      return m_player + " " + m_message + ".";

    // The notice's own verb, e.g. COUPFOURRE for a coup fourre played with Action.PLAY.
    Verb verb = getVerb ();
    if (player.equals (getPlayer ()))
      return "You " + (past ? verb.PAST : verb.SECOND_PERSON) + " " + getNoun (player) + ".";
    return   m_player   + " " + (past ? verb.PAST : verb.THIRD_PERSON )+ " " + getNoun (player) + ".";
  }

  /** Obtains description of noun associated with this event from the specified
      player's perspective */
  public String
  getNoun (Player player)
  {
    String description = "a card";

    // Another player's pickup is hidden as "a card". In every other case m_card must be non-null.
    if (player.equals (getPlayer ()) || ! Action.PICKUP.equals (m_action))
      description = m_card.toString ();

    return description;
  }

  /** Obtains the action associated with this notice, if any */
  public Action 
  getAction () 
  { return m_action; }

  /** Obtains the card associated with this notice, if any, from the specified
      player's perspective */
  public Card   
  getCard   (Player player) 
  { 
    // Same hiding rule as getNoun: another player's pickup gives null rather than the card.
    if (!player.equals (getPlayer ()) && Action.PICKUP.equals (m_action))
      return null;
    return m_card;
  }


  //---------------------------------------------------------------------------
  /** Reads this instance from the specified stream */
  public void   
  readFromStream (Serialiser input, int from, int to)
  throws IOException
  {
    m_player = (Player) input.readObject ();
    m_message = (String) input.readObject ();
    m_action  = (Action) input.readObject ();
    // Version 0 streams hold no verb. m_verb then stays null and getVerb() falls back to the
    // action's verb.
    if (from >= 1)
      m_verb    = (Verb) input.readObject ();
    m_card    = (Card) input.readObject ();
  }

  /** Writes this instance to the specified stream */
  public void   
  writeToStream  (Serialiser output)
  throws IOException
  {
    // This write order must match the read order in readFromStream. The verb is always written,
    // matching SERIALISER_VERSION 1.
    output.write (m_player);
    output.write (m_message);
    output.write (m_action);
    output.write (m_verb);
    output.write (m_card);
  }
}
