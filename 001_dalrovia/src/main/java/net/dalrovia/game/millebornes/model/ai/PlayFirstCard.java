/*
 * The simplest AiPlayer: only the first hand card is tried. If it can't be played, the first card
 * is discarded once the base class has handled any pick-up.
 */
package net.dalrovia.game.millebornes.model.ai;

import java.util.Vector;

import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.YesNoLater;

public class PlayFirstCard extends AiPlayer {

    @Override
    protected int selectCard(Hand hand, Player player) {
        Vector handCards = player.getHand();
        final int numCard = 0;

        // A null result counts as playable here; an empty hand makes elementAt throw.
        if (hand.canPlayCard(player, (Card) handCards.elementAt(numCard)) == null)
            return numCard;

        return -1;
    }


    @Override
    protected int selectDiscard(Hand hand, Player player) {
        return 0;
    }


    public YesNoLater extendRace(Hand hand, Player player) {
        return YesNoLater.NO;
    }


    public String getName() {
        return "stupid";
    }
}
