package net.dalrovia.game.millebornes.model;

/**
 A listener that can receieve notification of events that occur in the Model.
 They come from the Game instance the listener is registered with.
 */
public interface GameEventListener
{
    void onHandChanged(Hand hand);

    /**
     * Play area precedes player here, the reverse of the order Game.fireCardMoved takes them in.
     */
    void onCardMoved(Card card,
                     Hand.PLAY_AREA fromPlayArea, Player fromPlayer, Integer fromArg,
                     Hand.PLAY_AREA toPlayArea, Player toPlayer, Integer toArg);

    void onPlayerChanged(Player player);

    void onTurnChanged(Player player);

    void onNewHand(Hand hand);

    void onGameComplete();

    void onHandComplete();

    void onScoreChanged(Player player, PlayerScore score);
}
