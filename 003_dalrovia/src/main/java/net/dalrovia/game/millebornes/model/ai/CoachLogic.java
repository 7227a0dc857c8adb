/*
 * Records the reasoning behind one coached move as an ordered list of readable messages.
 * Coach.takeTurn creates a new instance for each turn and appends one of these constants at each
 * decision point it reaches. The list therefore reads as the chain of checks that led to the
 * chosen play. The returned CoachPlay then carries it to the caller.
 */
package net.dalrovia.game.millebornes.model.ai;

import java.util.ArrayList;
import java.util.List;

public class CoachLogic {

    /**
     * Each constant is a complete message, and the same String object is stored in steps, so
     * entries can be matched against these constants with equals.
     */
    public static final String JUST_ATTACKED = "You have just been attacked.";
    public static final String HOLDING_COUP_FOURRE 
            = "You are holding the safety for the attack just played.";
    public static final String PLAY_COUP_FOURRE
            = "Play safety as coup fourré for bonus (you must play it before you pickup).";
    public static final String PICKUP 
            = "You must pick up a card to start your turn.";
    public static final String OPPONENT_CAN_FINISH 
            = "Your opponent could finish the race on the next turn.";
    public static final String CAN_FINISH_RACE
            = "You can finish the race this turn";
    public static final String PLAY_SAFETY_BEFORE_FINISH
            = "Play your safety card before finishing the race.";
    public static final String FINISH_RACE
            = "Play distance card to finish the race.";
    public static final String OPPONENT_CAN_MOVE 
            = "Your opponent can move, you should attack if you can.";
    public static final String OPPONENT_PROTECTED_FROM_AVAILABLE_ATTACKS 
            = "Your opponent is protected from all available attacks.";
    public static final String NO_ATTACKS 
            = "You are holding no attack cards.";
    /**
     * Coach adds this when its chosen attack is a speed limit, the opponent cannot advance and the
     * player holds no EMERGENCY safety. The speed limit is then held back, and it can still be
     * played later in the same turn.
     */
    public static final String CAN_RESTRICT_BUT_OPPONENT_CANT_GO
            = "You could attack with speed limit, but your opponent "
                    + "can't move, so avoid risk of coup fourré";

    public static final String ATTACK
            = "Attack opponent.";
    public static final String REMEDY_HAZARD 
            = "You should remedy your current hazard.";
    public static final String ADVANCE
            = "Advance towards the finish line."; 
    public static final String PLAY_SAFETY_BEFORE_STOCK
            = "Play your safety now that the stock is empty.";
    public static final String DISCARD_HAZARD_PROTECTED 
            = "Your opponent is protected from this hazard so discard it.";
    public static final String DISCARD_REMEDY_PROTECTED 
            = "Discard this remedy because you are protected.";
    public static final String DISCARD_REMEDY_HOLDING_SAFETY 
            = "Discard this remedy because you hold the safety.";
    public static final String DISCARD_DISTANCE_TOO_FAR 
            = "Discard this distance because you don't have this far to go.";
    public static final String DISCARD_200_TOO_MANY
            = "You already have two 200's.";
    public static final String DISCARD_DISTANCE_SURPLUS
            = "Discard this distance because you don't need it.";
    public static final String DISCARD_DUPLICATE
            = "Discard because you hold more than one of this type.";
    public static final String DISCARD_DISTANCE_SMALLEST
            = "Discard shortest distance.";
    public static final String NO_PLAYABLE_DISTANCES
            = "None of your distances cards is playable.";
    public static final String CANNOT_ADVANCE 
            = "Your car is not able to move.";
    public static final String PLAY_GO 
            = "Play a green light to allow your car to move.";
    public static final String COULD_LIMIT_BUT_RISK_CF
            = "Could place limit but opponent might have safety.";
    /**
     * Coach adds this when getDiscard finds nothing to throw away and a held-back attack exists,
     * which is then played anyway.
     */
    public static final String NOTHING_GOOD_TO_DISCARD_RISK_CF = 
            "No unusable cards in hand so play speed limit.";
    public static final String CAN_MOVE
            = "You can move.";
    public static final String CAN_MOVE_BUT_LIMITED 
            = "You can move but at a limited speed.";
    public static final String CANT_MOVE_BECAUSE_HAZARD 
            = "You cannot move because of the hazard.";
    public static final String CANT_MOVE_BECAUSE_NO_GO 
            = "You cannot move because you need a green light.";

    /**
     * Starts empty and only grows, since nothing here removes or reorders entries, so the first
     * entry is the earliest check made in the turn.
     */
    private List<String> steps = new ArrayList<>();

    /**
     * Returns the live list rather than a copy. Messages appended later are visible to the caller,
     * and changes the caller makes alter this instance.
     */
    public List<String> getSteps() {
        return steps;
    }
    
    /**
     * Appends without any check, so null or repeated messages are stored exactly as given.
     */
    public void add(String step) {
        steps.add(step);
    }

}
