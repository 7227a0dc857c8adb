/*
 * Turns a subclass's card choice into a Play. If selectCard returns a hand index, that card is
 * played. If it returns a negative value, the player picks up when not yet done this turn and
 * stock remains. Otherwise the card at selectDiscard's index is discarded.
 */
package net.dalrovia.game.millebornes.model.ai;

import java.util.Random;

import net.dalrovia.game.millebornes.model.Action;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.model.Player;

public abstract class AiPlayer implements PlayLogic {

    /**
     * One generator shared by every instance and subclass.
     */
    protected static Random g_random = new Random();

    @Override
    public Play takeTurn(Hand hand, Player player) {
        int i = selectCard(hand, player);
        // Both indexes point into player.getHand(), so subclasses must return a valid position
        // there.
        if (i < 0) {
            if (!player.isPickedUpThisTurn() && !hand.getStock().isEmpty())
                return Play.PICKUP;

            i = selectDiscard(hand, player);
            return new Play((Card) player.getHand().elementAt(i), Action.DISCARD);
        } else {
            return new Play((Card) player.getHand().elementAt(i), Action.PLAY);
        }
    }


    @Override
    public boolean canRetry() {
        return false;
    }


    protected abstract int selectDiscard(Hand hand, Player player);


    protected abstract int selectCard(Hand hand, Player player);


    @Override
    public boolean leaveGame() {
        return true;
    }
}
