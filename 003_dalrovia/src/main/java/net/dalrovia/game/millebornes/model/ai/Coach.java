package net.dalrovia.game.millebornes.model.ai;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.dalrovia.game.millebornes.model.Action;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.YesNoLater;
import net.dalrovia.tools.Tools;

/**
 * Picks one play per call by walking a fixed priority list: coup fourre, pickup, defensive safety,
 * finishing move, attack, remedy, advance, safety dump, discard. Each check that fires records its
 * reason in the CoachLogic returned with the play.
 */
public class Coach implements PlayLogic {

    @Override
    public YesNoLater extendRace(Hand hand, Player player) {
        // The coach never extends the race
        return YesNoLater.NO;
    }

    @Override
    public Play takeTurn(Hand hand, Player player) {
        Game game = hand.getGame();
        Player opponent = game.getOtherPlayer(player);
        // Created fresh on each call, so the recorded steps describe only this decision.
        CoachLogic coachLogic = new CoachLogic();

        // IF YOU ARE HOLDING A COUP FOURRE, PLAY IT 
        if (!player.isPickedUpThisTurn()) {
            // Checked before pickup because a coup fourre must be played before picking up.
            Card coupFourre = getCoupFourre(hand, player, coachLogic);
            if (coupFourre != null) {
                coachLogic.add(CoachLogic.PLAY_COUP_FOURRE);
                return new CoachPlay(coupFourre, Action.PLAY, coachLogic);
            }
        }

        // If you can't play a coup fourre, then pickup if you can  
        if (!player.isPickedUpThisTurn() && !game.getHand().getStock()
                .isEmpty()) {
            // While stock remains, picking up comes before every later step, so the code below
            // runs only after a pickup or once stock is empty.
            coachLogic.add(CoachLogic.PICKUP);
            return new CoachPlay(Action.PICKUP, coachLogic);
        }
        
        // IF YOUR OPPONENT CAN FINISH THE RACE, USE SAFETY 
        Card.Safety safety = getSafety(player, opponent, hand, coachLogic);
        // Non-null only when the opponent is one card from the finish line and we hold a safety.
        if (safety != null) {
            return new CoachPlay(safety, Action.PLAY, coachLogic);
        }

        // Find a playable distance card and check whether it finishes the race
        Card.Distance advance = null;
        // canAdvance() returns null when the car may move; any non-null value means it is blocked.
        // So advance stays null for a blocked player.
        if (player.canAdvance() == null) {
            advance = getAdvance(player, coachLogic);
            if (advance != null) {
                // Only an exact landing finishes. For example, at 925 a 75 reaches a finish line
                // of 1000.
                if (player.getDistance() + advance
                        .getDistance() == game.getHand().getFinishLine()) {
                    coachLogic.add(CoachLogic.CAN_FINISH_RACE);

                    // Play any safeties before the final distance card
                    Vector safeties = getSafeties(player);
                    if (!safeties.isEmpty()) {
                        // Play safety first and then use distance card to win
                        coachLogic.add(CoachLogic.PLAY_SAFETY_BEFORE_FINISH);
                        // The safety goes down first; the finishing distance is looked up again on
                        // a later call.
                        return new CoachPlay((Card)safeties.elementAt(0), 
                                Action.PLAY, coachLogic);
                    } else {
                        // Winner!
                        coachLogic.add(CoachLogic.FINISH_RACE);
                        return new CoachPlay(advance, Action.PLAY, coachLogic);
                    }
                }
            }
        }

        if (opponent.canAdvance() == null) {
            // If your opponent can move, you probably want to stop him... 
            coachLogic.add(CoachLogic.OPPONENT_CAN_MOVE);
        }

        // getAttack may return a speed limit even when the opponent cannot move. The test below
        // holds it back in that case unless we hold the matching safety.
        Card attack = getAttack(player, opponent, coachLogic);      
        if (attack != null) {
            // An attack card is played straight away only if 
            // * The card is not speed limit, OR
            // * The opponent can move, OR
            // * We hold the safety against the speed limit
            // TODO Add check for final position (need 25, 50, 75 or 100 left?
            // TODO Add check for final 200 (must not trigger coup fourre prematurely)
            // TODO Train coach to build up a six card defence - double 200's etc.
            if (!attack.getType().equals(Card.Hazard.Type.RESTRICT)
                    || opponent.canAdvance() == null
                    || isHolding(player, Card.Safety.Type.EMERGENCY)) {
                coachLogic.add(CoachLogic.ATTACK);
                return new CoachPlay(attack, Action.PLAY, coachLogic);
            } else {
                // Couldn't place speed limit due to coup fourre issues
                // Try to discard another card and wait until opponent is
                // unable to mount a coup fourre
                coachLogic.add(CoachLogic.CAN_RESTRICT_BUT_OPPONENT_CANT_GO);
            }
        }

        // TODO In case of advance card, make sure won't get limited right 
        // after playing it  
        // TODO If you are on red double light, play green light instead of 75
        // when opponent on 800 or above
        if ((player.getCurrentBattle() instanceof Card.Hazard)
                || (player
                        .getCurrentRestriction() instanceof Card.Hazard) 
                || !canAdvance(player)) {

            // IF YOU ARE HAZARDED, PLAY REMEDY CARD 
            // TODO Could retreat and park, if you hold the two remedies
            Card remedy = getRemedy(player);
            // Also reached when not hazarded but unable to move, so the remedy may be a green
            // light.
            if (remedy != null) {
                if (remedy.getType().equals(Card.Remedy.Type.GO)) {
                    coachLogic.add(CoachLogic.PLAY_GO);
                } else {
                    coachLogic.add(CoachLogic.REMEDY_HAZARD);
                }
                return new CoachPlay(remedy, Action.PLAY, coachLogic);
            }
        }

        // IF UNRESTRICTED ADVANCE, ADVANCE! 
        if (canAdvance(player)) {
            if (player.getCurrentRestriction() instanceof Card.Hazard) {
                coachLogic.add(CoachLogic.CAN_MOVE_BUT_LIMITED);
            } else {
                coachLogic.add(CoachLogic.CAN_MOVE);
            }
            // Non-null only if canAdvance() was null when it was computed above.
            if (advance != null) {
                coachLogic.add(CoachLogic.ADVANCE);
                return new CoachPlay(advance, Action.PLAY, coachLogic);
            }
        } else {
            if (player.getCurrentBattle() instanceof Card.Hazard) {
                coachLogic.add(CoachLogic.CANT_MOVE_BECAUSE_HAZARD);
            } else {
                coachLogic.add(CoachLogic.CANT_MOVE_BECAUSE_NO_GO);
            }
        }

        // With no stock left, discarding a safety would waste it, so safeties are played first.
        if (hand.getStock().isEmpty()) {
            // If that stock is empty, then try to boot out the safety cards 
            // before throwing the rest away 
            Vector allSafeties = getSafeties(player);
            if (!allSafeties.isEmpty()) {
                coachLogic.add(CoachLogic.PLAY_SAFETY_BEFORE_STOCK);
                return new CoachPlay((Card)allSafeties.elementAt(0), 
                        Action.PLAY, coachLogic);
            }
        }

        Card discard = getDiscard(game, player, opponent, coachLogic);
        if (discard == null) {
            // Here attack can only be a speed limit held back above, because any other attack has
            // already been returned.
            if (attack != null) {
            	// Nothing worth discarding, so play the held-back speed limit
            	coachLogic.add(CoachLogic.NOTHING_GOOD_TO_DISCARD_RISK_CF);
            	return new CoachPlay(attack, Action.PLAY, coachLogic);
            } else {  
            	// Attempt to discard duplicates, or if not available,
            	// short-distance cards
            	discard = getLeastValuableDiscard(player, coachLogic);
            }
        }
        if (discard == null) {
            // Reached only if the fallback finds nothing, which needs an empty hand.
            return null;
        } else {
            // A safety picked as the card to lose is played rather than discarded.
            return new CoachPlay(discard, (discard instanceof 
                    Card.Safety) ? Action.PLAY : Action.DISCARD, coachLogic);
        }
    }

    /**
     * Returns the first held safety when the opponent can move and a single distance card could
     * finish the race; otherwise null.
     */
    private Card.Safety getSafety(Player player, Player opponent, Hand hand,
            CoachLogic coachLogic) {
        Vector allSafeties = getSafeties(player);
        if (allSafeties.isEmpty()) {
            return null;
        }
        // For example, a finish line of 1000 with the opponent at 925 gives 75 to go.
        int opponentToGo = hand.getFinishLine() - opponent.getDistance();
        if ((opponentToGo == 200 
                || opponentToGo == 100 
                || opponentToGo == 75
                || opponentToGo == 50
                || opponentToGo == 25) 
                && opponentToGo <= 200
                && opponent.canAdvance() == null) {
            // Opponent can move and is one card away from finishing the race
            // TODO What if we are on hazard and they are at 750?
            // TODO Take limited speed into effect?
            
            // A 200 can't finish the race if the opponent has already
            // played two 200-km cards
            int opponentTwoHundreds = count200s(opponent);
            // Exactly 200 to go cannot be covered in one card once two 200s have been played.
            if (opponentToGo <= 100 || opponentTwoHundreds < 2) {
                // A restricted opponent can only finish with 50km or less
                boolean opponentRestricted = opponent.getCurrentRestriction() instanceof
                        Card.Hazard;
                // A restricted opponent can finish in one card only with 25 or 50 left.
                if (opponentToGo <= 50 || !opponentRestricted) {
                    coachLogic.add(CoachLogic.OPPONENT_CAN_FINISH);
                    return (Card.Safety)allSafeties.elementAt(0);
                }
            }
        }
        return null;
    }

    /**
     * Returns the held safeties in hand order; the result is empty, never null.
     */
    private Vector getSafeties(Player player) {
        final Vector allSafeties = new Vector();
        visitCards(player, new CardVisitor() {
            @Override
            public Card found(Card card) {
                if (card instanceof Card.Safety) {
                    allSafeties.addElement(card);
                }
                // Returning null keeps the visit going over the whole hand.
                return null;
            }
        });
        return allSafeties;
    }

    /**
     * Returns a held safety against the hazard played on the last turn, but only if that hazard
     * landed on this player.
     */
    private Card getCoupFourre(Hand hand, Player player, CoachLogic coachLogic) {
        if (hand.getLastTurnCard() instanceof Card.Hazard) {
            final Card.Hazard hazard = (Card.Hazard)hand.getLastTurnCard();
            // Compared by identity: the last card played must be the very card now on our battle
            // or restriction pile.
            if (hazard == player.getCurrentBattle()
                    || hazard == player.getCurrentRestriction()) {
                coachLogic.add(CoachLogic.JUST_ATTACKED);
                // You were just attacked
                // TODO case of restriction: also can coup fourre if the end 
                // of restriction card is played by the opponent
                Card card = visitCards(player, new CardVisitor() {
                    @Override
                    public Card found(Card card) {
                        if (card instanceof Card.Safety) {
                            Card.Safety safety = (Card.Safety)card;
                            if (safety.protectsFrom(hazard)) {
                                return safety;
                            }
                        }
                        return null;
                    }
                });
                if (card != null) {
                    coachLogic.add(CoachLogic.HOLDING_COUP_FOURRE);
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * True if any card in hand has exactly the given type.
     */
    private boolean isHolding(Player player, final Card.CardType type) {
        return visitCards(player, new CardVisitor() {
            @Override
            public Card found(Card card) {
                if (card.getType().equals(type)) {
                    return card;
                }
                return null;
            }
        }) != null;
    }


    /**
     * Tries, in hand order, for a useless hazard, a remedy made redundant by a safety, a distance
     * that overshoots, or a surplus 200. It then looks for distance cards outside a route to the
     * finish. Returns null if none applies.
     */
    private Card getDiscard(Game game, Player player, Player opponent, 
            CoachLogic coachLogic) {
        // Starts from the 200s already played and counts up through those in hand. With one played
        // and two held, the first held 200 raises the count to 2 and the second is discarded.
        int twoHundreds = count200s(player);
        for (final Enumeration e = player.getHand().elements(); e
                .hasMoreElements();) {
            final Card card = (Card)e.nextElement();
            if (card instanceof Card.Hazard) {
                final Card.Hazard hazard = (Card.Hazard)card;
                if (opponent.isProtectedFrom(hazard)) {
                    // If this hazard is useless, just discard it
                    // TODO When can car be protected if restricted?
                    coachLogic.add(CoachLogic.DISCARD_HAZARD_PROTECTED);
                    return hazard;
                }
            } else if (card instanceof Card.Remedy) {
                final Card.Remedy remedy = (Card.Remedy)card;
                if (player.isProtectedFrom(remedy.getRespectiveHazardType())) {
                    // If the car can never be hazarded, discard remedy
                    coachLogic.add(CoachLogic.DISCARD_REMEDY_PROTECTED);
                    return remedy;
                }
                Card safety = visitCards(player, new CardVisitor() {
                    @Override
                    public Card found(Card card) {
                        if (card instanceof Card.Safety) {
                            Card.Safety safety = (Card.Safety)card;
                            if (safety.protectsFrom(remedy
                                    .getRespectiveHazardType())) {
                                return card;
                            }
                        }
                        return null;
                    }
                });
                if (safety != null) {
                    coachLogic.add(CoachLogic.DISCARD_REMEDY_HOLDING_SAFETY);
                    return remedy;
                }
            } else if (card instanceof Card.Distance) {
                final Card.Distance distance = (Card.Distance)card;
                // Exceeding the finish line makes the card unplayable here, e.g. 900 + 200 against
                // 1000.
                if (player.getDistance() + distance.getDistance() > game.getHand()
                        .getFinishLine()) {
                    // Distance card will drive us past the finish line 
                    coachLogic.add(CoachLogic.DISCARD_DISTANCE_TOO_FAR);
                    return distance;
                }
                
                if (distance.getDistance() == 200) {
                    if (twoHundreds == 2) {
                        // Discard extra 200-km
                        coachLogic.add(CoachLogic.DISCARD_200_TOO_MANY);
                        return distance;
                    } else {
                        twoHundreds++;
                    }
                }
            }
            
            // TODO Discard other hazards based on some criteria (e.g. lowest 
            // value duplicate... or is limit more important than 50?
        }

        int distanceToGo = game.getHand().getFinishLine() - player.getDistance();
        // Sorted longest first, which getRoute relies on to skip repeated values.
        Vector distances = sortDistances(player);
        Vector route = new Vector();
        // getRoute removes entries from the list it is given, so it gets a copy; it fills route
        // with the cards it chose.
        int leftToGo = getRoute(new Vector(distances), distanceToGo, 
                player.getCurrentRestriction() instanceof Card.Hazard, route);
        if (leftToGo == 0) {
            // We have a route to the finish line, so check if any distance
            // cards are not in the route. Discard the first of them.
            for (Enumeration e = route.elements(); e.hasMoreElements();) {
                Card.Distance distance = (Card.Distance)e.nextElement();
                distances.removeElement(distance);
            }
            if (!distances.isEmpty()) {
                coachLogic.add(CoachLogic.DISCARD_DISTANCE_SURPLUS);
                return (Card)distances.elementAt(0);
            }
        }
        return null;
    }


    /**
     * Fallback discard. It prefers a hazard or remedy type held more than once; a green light
     * needs at least three copies. After that it takes the shortest distance, then the first card
     * in hand.
     */
    private Card getLeastValuableDiscard(Player player, CoachLogic coachLogic) {
        // Maps each card type to how many of it are in hand.
        Hashtable typeToCount = sortHand(player);
        // The inverse view: a count maps to all types held that many times.
        Hashtable countToType = new Hashtable();
        int highestCount = 0;
        for (Enumeration e = typeToCount.keys(); e.hasMoreElements();) {
            Card.CardType type = (Card.CardType)e.nextElement();
            Integer count = (Integer)typeToCount.get(type);
            Vector types = (Vector)countToType.get(count);
            if (types == null) {
                types = new Vector();
                countToType.put(count, types);
            }
            types.addElement(type);
            if (highestCount < count.intValue()) {
                highestCount = count.intValue();
            }
        }
        Card.CardType throwType = null;
        // Counts of 1 are skipped, so only duplicated types are considered.
        for (int c = highestCount; c > 1 && throwType == null; c--) {
            // A new Integer works as a lookup key because Hashtable compares keys with equals.
            Vector types = (Vector)countToType.get(new Integer(c));
            if (types != null) {
                for (Enumeration e = types.elements(); e.hasMoreElements();) {
                    Card.CardType type = (Card.CardType)e.nextElement();
                    if ((type instanceof Card.Hazard.Type) 
                            || type instanceof Card.Remedy.Type) {
                        if (type.equals(Card.Remedy.Type.GO)) {
                            // Keeps two green lights in hand; a third or further copy may be
                            // thrown.
                            if (c > 2) {
                                throwType = type;
                                break;
                            }
                        } else {
                            throwType = type;
                            break;
                        }
                    }
                }
            }
        }
        if (throwType != null) {
            for (Enumeration e = player.getHand().elements(); e
                    .hasMoreElements();) {
                Card card = (Card)e.nextElement();
                if (card.getType().equals(throwType)) {
                    coachLogic.add(CoachLogic.DISCARD_DUPLICATE);
                    return card;
                }
            }
        }
        Vector distances = sortDistances(player);
        if (distances.size() > 0) {
            coachLogic.add(CoachLogic.DISCARD_DISTANCE_SMALLEST);
            // The list is sorted longest first, so the last element is the shortest.
            return (Card)distances.elementAt(distances.size() - 1);
        } else if (player.getHand().size() > 0) {
            // Non-distance hand with no duplicates: fall back to the first card.
            return (Card)player.getHand().elementAt(0);
        }
        return null;
    }

    /**
     * Try to use each distance card only once. This does a depth-first search to
     * look for a perfect route to victory, and returns 0 if it finds one.
     * Otherwise, it returns the distance still left to go.
     */
    static int getRoute(Vector distances, int distanceToGo, boolean limited,
            Vector route) {
        // Distances must be sorted so equal values sit next to each other; a value equal to the
        // last one tried is dropped instead of searched again. Example: 150 to go with 100, 75, 50
        // takes 100, skips 75 as too long, then takes 50 and returns 0 with route [100, 50].
        int lastDistanceTried = 0;
        for (int i = 0; i < distances.size(); i++) {
            Card.Distance distance = (Card.Distance)distances.elementAt(i);
            if (distance.getDistance() == lastDistanceTried) {
                // Don't try this distance card if it is the same as the last
                // one
                distances.removeElementAt(i);
                // Steps back so the element shifted into slot i is not skipped.
                i--;
            } else if (limited && distance.getDistance() > 50) {
                // Don't try this distance card if it is more than 50
                distances.removeElementAt(i);
                // Under a speed limit only 25 and 50 cards can be used.
                i--;
            } else if (distance.getDistance() <= distanceToGo) {
                distances.removeElementAt(i);
                route.addElement(distance);
                distanceToGo -= distance.getDistance();
                lastDistanceTried = distance.getDistance();
                // Done: either an exact route was found or no cards remain to try.
                if ((distanceToGo == 0) || (distances.size() == 0)) {
                    distances.removeAllElements();
                    return distanceToGo;
                }
                // There are two choices at each step. 
                Vector remaining = new Vector();
                Tools.addAll(remaining, distances);
                // Searches the rest with this card taken; remaining is a copy, so this level's
                // list is unchanged by the recursion.
                int leftToGo = getRoute(remaining, distanceToGo, limited, route);
                // The deeper call empties remaining only when it found a route or ran out of
                // cards.
                if (remaining.isEmpty()) {
                    // The deeper search finished, so take its result
                    // TODO If previous hypothesis fails, make this one the 
                    // new winner. Note that remaining[] and route[] are same
                    // in both failures with the object still in the vector
                    distances.removeAllElements();
                    return leftToGo;
                }
                // Try again (next iteration) without the distance card in hand
                distances.insertElementAt(distance, i);
                route.removeElementAt(route.size() - 1);
                distanceToGo += distance.getDistance();
            }
        }
        return distanceToGo;
    }
    
    /**
     * Counts 200-km cards already played, not those held in hand.
     */
    private int count200s(Player player) {
        int twoHundreds = 0;
        for (final Enumeration e = player.getDistances().elements(); e
                .hasMoreElements();) {
            Card.Distance distanceCard = (Card.Distance)e
                    .nextElement();
            if (distanceCard.getDistance() == 200) {
                twoHundreds++;
            }
        }
        return twoHundreds;
    }

    /**
     * Insertion sort, longest first. Equal values keep hand order because a new card goes only
     * before a strictly shorter one. For example, hand 50, 100, 50 gives 100, 50, 50.
     */
    private Vector sortDistances(Player player) {
        final Vector distances = new Vector();
        visitCards(player, new CardVisitor() {
            @Override
            public Card found(Card card) {
                if (card instanceof Card.Distance) {
                    Card.Distance newDistance = (Card.Distance)card;
                    boolean added = false;
                    for (int i = 0; i < distances.size(); i++) {
                        Card.Distance distance = (Card.Distance)distances
                                .elementAt(i);
                        if (distance.getDistance() < newDistance.getDistance()) {
                            distances.insertElementAt(newDistance, i);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        distances.addElement(newDistance);
                    }
                    return null;
                }
                return null;
            }
        });
        return distances;
    }


    /**
     * Returns each card type in hand with its count; an empty hand gives an empty table.
     */
    private Hashtable sortHand(Player player) {
        final Hashtable map = new Hashtable();
        visitCards(player, new CardVisitor() {
            @Override
            public Card found(Card card) {
                Card.CardType key = card.getType();
                Integer value = (Integer)map.get(key);
                value = new Integer((value != null) ? value.intValue() + 1 : 1);
                map.put(key, value);
                return null;
            }
        });
        return map;
    }

    /**
     * Visits the hand in order and returns the first non-null visitor result, or null if none.
     */
    private Card visitCards(Player player, CardVisitor visitor) {
        for (Enumeration e = player.getHand().elements(); e.hasMoreElements();) {
            Card card = (Card)e.nextElement();
            Card found = visitor.found(card);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Priority: a remedy for the current battle hazard, then one for the current restriction.
     * Failing both, a green light, which is offered only when the battle pile is empty or holds
     * neither a hazard nor a green light.
     */
    private Card getRemedy(Player player) {
        Card battle = player.getCurrentBattle();
        if (battle instanceof Card.Hazard) {
            for (Enumeration e = player.getHand().elements(); e
                    .hasMoreElements();) {
                Card card = (Card)e.nextElement();
                if (card instanceof Card.Remedy) {
                    Card.Remedy remedy = (Card.Remedy)card;
                    if (remedy.isRemedyFor((Card.Hazard)battle)) {
                        return remedy;
                    }
                }
            }
        }
        battle = player.getCurrentRestriction();
        if (battle instanceof Card.Hazard) {
            for (Enumeration e = player.getHand().elements(); e
                    .hasMoreElements();) {
                Card card = (Card)e.nextElement();
                if (card instanceof Card.Remedy) {
                    Card.Remedy remedy = (Card.Remedy)card;
                    if (remedy.isRemedyFor((Card.Hazard)battle)) {
                        return remedy;
                    }
                }
            }
        }
        // A green light is only useful when not hazarded and not already
        // on a green light
        if ((player.getCurrentBattle() instanceof Card.Hazard)
                || ((player.getCurrentBattle() != null) 
                        && player.getCurrentBattle().getType().equals(
                                Card.Remedy.Type.GO))) {
            // These two conditions prevent you from playing a green light
        } else {
            // Look for a green light in hand
            Card go = visitCards(player, new CardVisitor() {
                @Override
                public Card found(Card card) {
                    if (card instanceof Card.Remedy) {
                        Card.Remedy remedy = (Card.Remedy)card;
                        if (remedy.getType().equals(Card.Remedy.Type.GO)) {
                            return card;
                        }
                    }
                    return null;
                }
            });
            if (go != null) {
                return go;
            }
        }
        return null;
    }

    /**
     * The list is sorted longest first, so the longest distance the player may play is chosen.
     */
    private Card.Distance getAdvance(Player player, CoachLogic coachLogic) {
        Vector distances = sortDistances(player);
        int availableDistances = 0;
        for (Enumeration e = distances.elements(); e.hasMoreElements();) {
            Card.Distance distance = (Card.Distance)e.nextElement();
            availableDistances++;
            // canMove() returns null when that distance may be played.
            if (player.canMove(distance.getDistance()) == null) {
                return distance;
            }
        }
        // Logged only when distances were held but none could be played.
        if (availableDistances > 0) {
            coachLogic.add(CoachLogic.NO_PLAYABLE_DISTANCES);
        }
        return null;
    }

    /**
     * @return null if there are no attacks in his hand or if attacks were found
     * but none of them can be played against the opponent now.
     */
    private Card getAttack(Player player, Player opponent, CoachLogic coachLogic) {
        // Holds the last unprotected speed limit found in hand.
        Card restrict = null;
        int attackCount = 0;
        for (Enumeration e = player.getHand().elements(); e.hasMoreElements();) {
            Card card = (Card)e.nextElement();
            if (card instanceof Card.Hazard) {
                attackCount++;
                Card.Hazard hazard = (Card.Hazard)card;
                if (!opponent.isProtectedFrom(hazard)) {
                    // Save speed limit until am sure that the opponent's
                    // move cannot be thwarted by a coup fourre 
                    if (hazard.getType().equals(Card.Hazard.Type.RESTRICT)) {
                        restrict = hazard;
                    } else if (opponent.canAdvance() == null) {
                        // Hazards other than speed limit are returned only while the opponent can
                        // move.
                        return card;
                    }
                }
            }
        }
        // A speed limit is returned only if the opponent is not already restricted.
        if (restrict != null 
                && ! (opponent.getCurrentRestriction() instanceof Card.Hazard)) {
            return restrict;
        }
        if (attackCount > 0) {
            if (opponent.canAdvance() == null) {
                if (restrict != null 
                        && (opponent.getCurrentRestriction() instanceof Card.Hazard)) {
                } else {
                    // If he can move then your opponent IS protected
                    coachLogic.add(CoachLogic.OPPONENT_PROTECTED_FROM_AVAILABLE_ATTACKS);
                }
            }
        } else {
            coachLogic.add(CoachLogic.NO_ATTACKS);
        }
        return null;
    }

    private boolean canAdvance(Player player) {
        return player.canAdvance() == null;
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public String getName() {
        // The name reported for this play logic.
        return "hard";
    }

    @Override
    public boolean leaveGame() {
        return true;
    }

}
