/*
 * Lets the game ask a user interface for decisions, on top of the notifications it receives: a
 * play for this turn and a yes, no or later answer on extending the race.
 */
package net.dalrovia.game.millebornes.view;

import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.NotificationReceiver;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.YesNoLater;

/**
 * @stereotype interface
 */
public interface GameUI extends NotificationReceiver {
        Play takeTurn(Hand myHand, Player myPlayer);
        YesNoLater extendRace(Hand myHand, Player appliedPlayer);
}
