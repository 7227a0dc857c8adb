/*
 * Attaches the coach's reasoning to a play, so whoever receives the Play can also read why it was
 * chosen.
 */
package net.dalrovia.game.millebornes.model.ai;

import net.dalrovia.game.millebornes.model.Action;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Play;

public class CoachPlay extends Play {

    private final CoachLogic m_coachLogic;
    
    /**
     * @return the coachLogic
     */
    public CoachLogic getCoachLogic() {
        return m_coachLogic;
    }

    public CoachPlay(Card card, Action action, CoachLogic coachLogic) {
        super(card, action);
        m_coachLogic = coachLogic;
    }

    /**
     * Used for actions that carry no card, such as the pickup step in Coach.takeTurn.
     */
    public CoachPlay(Action action, CoachLogic coachLogic) {
        super(action);
        m_coachLogic = coachLogic;
    }

}
