package net.dalrovia.game.millebornes.model;

/**
  A game event listener that ignores every event
*/
public abstract class NullGameEventListener
implements GameEventListener
{
  /** Called when a card is moved from one place to another */
  public void onCardMoved   (Card card, Hand.PLAY_AREA fromPlayArea, Player fromPlayer, Integer fromArg, Hand.PLAY_AREA toPlayArea, Player toPlayer, Integer toArg) {}
  /** Called when the current hand changes */
  public void onHandChanged (Hand hand) {}
  /** Called when a new hand starts */
  public void onNewHand     (Hand hand) {}
  /** Called when the current player changes */
  public void onPlayerChanged(Player player) {}
  /** Called when the turn changes */
  public void onTurnChanged (Player player) {}
  /** Called when the game completes */
  public void onGameComplete() {}
  /** Called when the current hand completes */
  public void onHandComplete() {}
  /** Called when a player's score changes */
  public void onScoreChanged(Player player, PlayerScore score) {}
}
