/*
 * Pairs an action with the card it applies to, describing one move a player asks to make; the
 * three card-less moves exist as shared constants.
 */
package net.dalrovia.game.millebornes.model;

import net.dalrovia.game.millebornes.Constants;

public class Play 
implements Constants
{
  public static final Play DEFER     = new Play (Action.DEFER);
  public static final Play PICKUP    = new Play (Action.PICKUP);
  public static final Play NEXT_HAND = new Play (Action.NEXT_HAND);
  public final Card m_card;
  public final Action m_action;

  public
  Play (Card card, Action action)
  {
    m_card = card;
    m_action = action;
  }

  /** Constructs a card-less play; only PICKUP, DEFER and NEXT_HAND are allowed */
  public 
  Play (Action action)
  {
    // Any other action throws, so a card-less Play built here is one of these three; toString
    // prints just the action when the card is null.
    if (action == Action.PICKUP ||
        action == Action.DEFER  || 
        action == Action.NEXT_HAND)
    {
      m_card = null;
      m_action = action;
    }
    else
      throw new RuntimeException ();
  }

  @Override
  public String
  toString ()
  {
    return m_action.toString () + (m_card == null ? "" : " " + m_card.toString ());
  }
}
