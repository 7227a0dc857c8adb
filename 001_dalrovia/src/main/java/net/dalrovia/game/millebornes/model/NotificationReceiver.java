package net.dalrovia.game.millebornes.model;

/**
  A mechanism for notifying the client of events in the game.
*/
public interface NotificationReceiver
{
  /** Notify of an occurrence with a simple message */
  public void
  handleNotification (Player player, String message);

  /** Notify of an occurrence involving a specified action, verb, and card */
  public void
  handleNotification (Player player, Action action, Verb verb, Card card);
}
