package net.dalrovia.game.millebornes.model.ai;

import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.YesNoLater;

/** Makes decisions based on the state of the game as a whole. */
public interface PlayLogic {

    /**
     * Chooses a single play for player in the given hand.
     */
    Play takeTurn(Hand hand, Player player);


    /**
     * Answers with one of YES, NO or DEFER.
     */
    YesNoLater extendRace(Hand hand, Player player);


    boolean canRetry();


    String getName();
    
    
    /** Players that can always leave game return true. */
    boolean leaveGame();
}
