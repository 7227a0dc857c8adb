/*
 * Play logic named "test invalid" that never extends a race, never retries and may always leave
 * the game.
 */
package net.dalrovia.game.millebornes.model.ai;

import net.dalrovia.game.millebornes.model.Action;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.YesNoLater;

public class Invalid implements PlayLogic {

    public boolean canRetry() {
        return false;
    }


    public YesNoLater extendRace(Hand hand, Player player) {
        return YesNoLater.NO;
    }


    /**
     * Returns PICKUP only when the player has already picked up this turn. Otherwise it plays the
     * hand's first card without checking that it can be played, and throws on an empty hand.
     */
    public Play takeTurn(Hand hand, Player player) {
        if (player.isPickedUpThisTurn())
            return Play.PICKUP;

        return new Play((Card) player.getHand().elementAt(0), Action.PLAY);
    }


    public String getName() {
        return "test invalid";
    }


    public boolean leaveGame() {
        return true;
    }
}
