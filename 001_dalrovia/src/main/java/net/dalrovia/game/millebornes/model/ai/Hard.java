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
 * Chooses each turn by a fixed priority in takeTurn; it never extends the race and never retries.
 */
public class Hard implements PlayLogic {

    public YesNoLater extendRace(Hand hand, Player player) {
        return YesNoLater.NO;
    }


    /**
     * Steps are tried in order and the first that yields a card wins, so reordering them changes
     * play. A coup fourré is only considered before picking up.
     */
    public Play takeTurn(Hand hand, Player player) {
        Game game = hand.getGame();
        Player opponent = game.getOtherPlayer(player);

        // If I can and want to Coup Foure - do
        if (!player.isPickedUpThisTurn()) {
            Card coupFourre = getCoupFourre(hand, player);
            if (coupFourre != null) {
                return new Play(coupFourre, Action.PLAY);
            }
        }

        // Then pick up
        if (!player.isPickedUpThisTurn() && !game.getHand().getStock().isEmpty())
            return Play.PICKUP;

        // Then play safeties
        Card.Safety safety = getSafety(player, opponent, hand);
        if (safety != null) {
            return new Play(safety, Action.PLAY);
        }

        // If can reach exactly, play safeties first, then finish
        Card.Distance advance = getAdvance(player);
        // While the finishing distance waits, one safety from hand is played per turn, so the
        // finish comes only after every hand safety is out.
        if (advance != null && player.getDistance() + advance.getDistance() == game.getHand().getFinishLine()) {
            Vector handSafeties = getHandSafeties(player);
            if (!handSafeties.isEmpty()) {
                return new Play((Card) handSafeties.elementAt(0), Action.PLAY);
            } else
                return new Play(advance, Action.PLAY);
        }

        // If can inflict hazard on opponent, do.
        // If restrict - do only if opponent can advance
        Card attack = getAttack(player, opponent);
        // A null from canAdvance() means the opponent can move, so a restriction is played here
        // only against a moving opponent; other hazards pass straight through.
        if (attack != null && (!attack.getType().equals(Card.Hazard.Type.RESTRICT) || opponent.canAdvance() == null)) {
            return new Play(attack, Action.PLAY);
        }

        // play any remedies
        if (player.getCurrentBattle() instanceof Card.Hazard || player.getCurrentRestriction() instanceof Card.Hazard || !canAdvance(player)) {
            Card remedy = getRemedy(player);
            if (remedy != null) {
                return new Play(remedy, Action.PLAY);
            }
        }

        // any distance movements
        if (canAdvance(player) && advance != null) {
            if (player.getDistance() + advance.getDistance() == hand.getFinishLine()) {
                Vector handSafeties = getHandSafeties(player);
                if (!handSafeties.isEmpty()) {
                    return new Play((Card) handSafeties.elementAt(0), Action.PLAY);
                }
            }

            return new Play(advance, Action.PLAY);
        }

        // inflict hazard - even if opponent can advance
        if (attack != null) {
            return new Play(attack, Action.PLAY);
        }

        // If stock is empty, always play safeties
        if (hand.getStock().isEmpty()) {
            Vector handSafeties = getHandSafeties(player);
            if (!handSafeties.isEmpty()) {
                return new Play((Card) handSafeties.elementAt(0), Action.PLAY);
            }
        }

        // discard something
        Card discard = getDiscard(game, player, opponent);
        // getDiscard can fall back to a safety; a safety is played rather than discarded.
        return new Play(discard, (discard instanceof Card.Safety ? Action.PLAY : Action.DISCARD));
    }


    /**
     * Returns a safety from hand to play now, while the opponent can advance
     * and is close to the finish line, or null to keep the safeties.
     */
    private Card.Safety getSafety(Player player, Player opponent, Hand hand) {
        // Safeties leave the hand only when the opponent could finish with one distance card;
        // otherwise they stay held.
        Vector handSafeties = getHandSafeties(player);
        if (handSafeties.isEmpty())
            return null;

        final int opponentToGo = hand.getFinishLine() - opponent.getDistance();
        // The distance left must match a single distance value, or the safety is kept.
        if (opponentToGo != 200 && opponentToGo != 100 && opponentToGo != 75 && opponentToGo != 50
                && opponentToGo != 25) {
            return null;
        }

        if (opponentToGo > 200) {
            return null;
        }
        if (opponent.canAdvance() != null) // Opponent cannot advance
        {
            return null;
        }

        // Opponent needing 200 who has already played two 200s cannot finish
        // with one card
        final int opponentTwoHundreds = count200s(opponent);
        // count200s counts distances already played, not cards in hand.
        if (opponentToGo > 100 && opponentTwoHundreds >= 2) {
            return null;
        }

        // A restricted opponent can only finish with 50 or less
        final boolean opponentRestricted = opponent.getCurrentRestriction() instanceof Card.Hazard;
        if (opponentToGo > 50 && opponentRestricted) {
            return null;
        }

        // (else)
        return (Card.Safety) handSafeties.elementAt(0);
    }


    /** Returns a vector of all safeties in hand. */
    private Vector getHandSafeties(Player player) {
        // Order follows the hand, so element 0 is the earliest safety held.
        final Vector handSafeties = new Vector();
        visitHandCards(player, new CardVisitor() {

            public Card found(Card card) {
                if (card instanceof Card.Safety)
                    handSafeties.addElement(card);
                return null;
            }
        });
        return handSafeties;
    }


    /** Returns the safety in hand that makes a coup fourr&eacute; against the last hazard played on player, or null. */
    private Card getCoupFourre(Hand hand, Player player) {
        // Reacts only when the last card played is a hazard and is the very same object (compared
        // with ==) now on the player's battle or restriction. Returns the first matching safety in
        // hand order.
        if (hand.getLastTurnCard() instanceof Card.Hazard) {
            final Card.Hazard hazard = (Card.Hazard) hand.getLastTurnCard();

            // check if hazard has been played
            if (hazard == player.getCurrentBattle() || hazard == player.getCurrentRestriction()) {
                // and if a safety available
                Card card = visitHandCards(player, new CardVisitor() {

                    public Card found(Card visitedCard) {
                        if (visitedCard instanceof Card.Safety) {
                            Card.Safety safety = (Card.Safety) visitedCard;
                            if (safety.protectsFrom(hazard)) {
                                return safety;
                            }
                        }
                        return null;
                    }
                });

                if (card != null) {
                    return card;
                }
            }
        }

        return null;
    }


    /** Select a card to discard.
     * 1 - hazard but opponent is protected
     * 2 - remedy but player is protected or holds the safety
     * 3 - distance but overshoot
     * 4 - worth 200 but player has enough 200's
     * 5 - distance not needed to reach the finish exactly
     * 6 - hazard or remedy held in multiples
     * 7 - hazard and > 2 in hand
     * Else the smallest distance, or whichever card.
     */
    private Card getDiscard(Game game, Player player, final Player opponent) {
        // Useless cards
        int twoHundreds = count200s(player);

        // The first pass returns the first card in hand order that fits rules 1 to 4. twoHundreds
        // starts at the 200s already played and grows with each 200 met in hand. Example: with one
        // played and two held, the second one held is discarded.
        Enumeration e = player.getHand().elements();
        while (e.hasMoreElements()) {
            Card card = (Card) e.nextElement();
            if (card instanceof Card.Hazard) {
                final Card.Hazard hazard = (Card.Hazard) card;
                if (opponent.isProtectedFrom(hazard)) {
                    return hazard;
                }
            } else if (card instanceof Card.Remedy) {
                final Card.Remedy remedy = (Card.Remedy) card;
                if (player.isProtectedFrom(remedy.getRespectiveHazardType())) {
                    return remedy;
                }

                // Do we have the means of protection???
                Card safety = visitHandCards(player, new CardVisitor() {

                    public Card found(Card visitedCard) {
                        if (visitedCard instanceof Card.Safety) {
                            final Card.Safety visitedSafety = (Card.Safety) visitedCard;
                            if (visitedSafety.protectsFrom(remedy.getRespectiveHazardType()))
                                return visitedCard;
                        }
                        return null;
                    }
                });
                if (safety != null) {
                    return remedy;
                }
            } else if (card instanceof Card.Distance) {
                final Card.Distance distance = (Card.Distance) card;

                // If you will overshoot the score, then get rid of it
                if (player.getDistance() + distance.getDistance() > game.getHand().getFinishLine()) {
                    return distance;
                }

                // Keep at most two 200s in play and hand
                if (distance.getDistance() == 200) {
                    // Overshooting 200s were already returned above, so only 200s that fit count
                    // toward the limit.
                    if (twoHundreds == 2) {
                        return distance;
                    }
                    twoHundreds++;
                }
            }
        }

        // If the finish can be reached exactly, discard a distance not needed for it
        int distanceToGo = game.getHand().getFinishLine() - player.getDistance();
        // getRoute empties and reorders the list it is given, so a fresh sorted list is built
        // again below. Example: with 150 to go and 100, 50, 25 held, the route is 100 and 50, and
        // the 25 is discarded.
        Vector route = new Vector();
        int left = getRoute(sortDistances(player), distanceToGo,
                player.getCurrentRestriction() instanceof Card.Hazard, route);
        if (left == 0) {
            Vector distances = sortDistances(player);
            Enumeration e1 = route.elements();
            while (e1.hasMoreElements()) {
                Card.Distance distance = (Card.Distance) e1.nextElement();
                distances.removeElement(distance);
            }
            if (!distances.isEmpty()) {
                // Lists run largest first, so the last element is the smallest distance off the
                // route. When the route uses every distance card, nothing is returned here.
                return (Card) distances.elementAt(distances.size() - 1);
            }
        }

        // Do we have a hand that we should throw out?
        // highest count, hazard/remedy (not GO cards)
        Hashtable typeToCount = sortHand(player);
        // countToType groups the types by how many of each are held, and highestCount is the
        // largest group. Hashtable enumeration order is not defined, so among types with equal
        // counts the pick is not fixed.
        Hashtable countToType = new Hashtable();
        int highestCount = 0;
        e = typeToCount.keys();
        while (e.hasMoreElements()) {
            Card.CardType type = (Card.CardType) e.nextElement();
            Integer count = (Integer) typeToCount.get(type);
            Vector types = (Vector) countToType.get(count);
            if (types == null) {
                types = new Vector();
                countToType.put(count, types);
            }
            types.addElement(type);

            if (highestCount < count.intValue())
                highestCount = count.intValue();
        }

        // Throw out hazards or remedies held in the highest multiple
        Card.CardType throwType = null;
        int count = highestCount;
        // Counts run from highest down to 2, so a single card is never thrown here. GO goes only
        // when three or more are held. A hazard is kept while the player holds or has played a
        // safety against it.
        while (count > 1 && throwType == null) {
            // new Integer(count) finds the bucket because Integer keys compare by value.
            Vector types = (Vector) countToType.get(new Integer(count));
            if (types != null) {
                e = types.elements();
                while (e.hasMoreElements()) {
                    Card.CardType type = (Card.CardType) e.nextElement();
                    if (!(type instanceof Card.Hazard.Type) && !(type instanceof Card.Remedy.Type)) {
                        continue;
                    }

                    // Keep up to two GO cards
                    if (type.equals(Card.Remedy.Type.GO) && count <= 2) {
                        continue;
                    }

                    // Don't throw out protected hazards
                    if ((type instanceof Card.Hazard.Type) && hasProtectionFrom(player, type)) {
                        continue;
                    }

                    throwType = type;
                    break;
                }
            }
            count--;
        }

        // With more than two hazards in hand, throw out the least held hazard type
        if ((throwType == null) && countHazards(player) > 2) {
            // This scan runs upward from 1 and takes the least-held hazard type; protection is not
            // checked here.
            count = 1;
            while (count <= highestCount && throwType == null) {
                Vector types = (Vector) countToType.get(new Integer(count));
                if (types != null) {
                    e = types.elements();
                    while (e.hasMoreElements()) {
                        Card.CardType type = (Card.CardType) e.nextElement();
                        if (!(type instanceof Card.Hazard.Type)) {
                            continue;
                        }

                        throwType = type;
                        break;
                    }
                }
                count++;
            }
        }

        if (throwType != null) {
            // Throws the first card of the chosen type in hand order.
            e = player.getHand().elements();
            while (e.hasMoreElements()) {
                Card card = (Card) e.nextElement();
                if (card.getType().equals(throwType)) {
                    return card;
                }
            }
        }

        // If we get here, throw out the smallest distance card
        Vector distances = sortDistances(player);
        if (distances.size() > 0)
            return (Card) distances.elementAt(distances.size() - 1);

        // Or else pick anything
        return (Card) player.getHand().elementAt(0);
    }


    /** Returns 0 if player can reach exactly the distance */
    static int getRoute(Vector distances, int distanceToGo, boolean limited, Vector route) {
        // For each card in the distances
        // - if card is more than distanceToGo
        // - skip it
        // - if card is less than (or equal to) distanceToGo
        // - remove it set aside found set
        // - subtract that from distanceToGo
        // - try and recursively calculate a route
        // - if none found - replace card
        //
        // Return 0 if found in which case the set aside set is discarded
        // Else return left over distance

        int lastDistanceTried = 0;
        // Expects distances largest first, and mutates the list: cards moved to route are removed.
        // An empty list on return tells the caller the search has ended. The return value is the
        // distance left, 0 when exact, and route is only meaningful then. Example: 125 to go with
        // 100, 75, 50, 25 gives a route of 100 and 25.
        for (int i = 0; i < distances.size(); i++) {
            Card.Distance distance = (Card.Distance) distances.elementAt(i);

            // If we've tried this amount before then we've already tried every
            // other card
            if (distance.getDistance() == lastDistanceTried) {
                // With largest-first input, equal values sit together, so each value is tried once
                // per level.
                distances.removeElementAt(i);
                i--;
                continue;
            }

            // Disregard over 50 if player is limited
            if (limited && distance.getDistance() > 50) {
                // Removed rather than skipped, so the copies made for deeper levels no longer
                // carry them.
                distances.removeElementAt(i);
                i--;
                continue;
            }

            // Skip cards larger than the distance left
            if (distance.getDistance() > distanceToGo) {
                continue;
            }

            // else move card
            distances.removeElementAt(i);
            route.addElement(distance);
            distanceToGo -= distance.getDistance();
            lastDistanceTried = distance.getDistance();

            // If solved - quit
            if (distanceToGo == 0 || distances.size() == 0) {
                // Also taken when cards run out short of the target; then distanceToGo is non-zero
                // while route still holds the cards.
                distances.removeAllElements();
                return distanceToGo;
            }

            // else try again
            Vector remaining = new Vector();
            // Recurses on a copy so this level's list keeps its order for backtracking.
            Tools.addAll(remaining, distances);
            int leftToGo = getRoute(remaining, distanceToGo, limited, route);

            // if fully (recursively) solved, return
            if (remaining.isEmpty()) {
                distances.removeAllElements();
                return leftToGo;
            }

            // else put it back and try a different tack
            distances.insertElementAt(distance, i);
            route.removeElementAt(route.size() - 1);
            distanceToGo += distance.getDistance();
        }

        return distanceToGo;
    }


    /**
     * Counts 200s the player has already played, not those in hand.
     */
    private int count200s(Player player) {
        int twoHundreds = 0;
        Enumeration e = player.getDistances().elements();
        while (e.hasMoreElements()) {
            Card.Distance distance = (Card.Distance) e.nextElement();
            if (distance.getDistance() == 200) {
                twoHundreds++;
            }
        }
        return twoHundreds;
    }


    private int countHazards(Player player) {
        int hazards = 0;
        Enumeration e = player.getHand().elements();
        while (e.hasMoreElements()) {
            Card card = (Card) e.nextElement();
            if (card instanceof Card.Hazard) {
                hazards++;
            }
        }
        return hazards;
    }


    /** Return a list of distance cards in hand, largest distance first.*/
    private Vector sortDistances(Player player) {
        final Vector distances = new Vector();
        visitHandCards(player, new CardVisitor() {

            public Card found(Card card) {
                if (card instanceof Card.Distance) {
                    Card.Distance newDistance = (Card.Distance) card;
                    boolean added = false;
                    for (int i = 0; i < distances.size(); i++) {
                        Card.Distance distance = (Card.Distance) distances.elementAt(i);
                        // Inserting before the first strictly smaller value keeps equal distances
                        // in hand order.
                        if (distance.getDistance() < newDistance.getDistance()) {
                            distances.insertElementAt(newDistance, i);
                            added = true;
                            break;
                        }
                    }
                    if (!added)
                        distances.addElement(newDistance);
                    return null;
                }
                return null;
            }
        });
        return distances;
    }


    /** Return a map of cards in hand, keyed by card type, valued by quantity.*/
    private Hashtable sortHand(Player player) {
        final Hashtable map = new Hashtable();
        visitHandCards(player, new CardVisitor() {

            public Card found(Card card) {
                Card.CardType key = card.getType();
                Integer value = (Integer) map.get(key);
                value = new Integer(value != null ? value.intValue() + 1 : 1);
                map.put(key, value);
                return null;
            }
        });
        return map;
    }


    /**
     * Walks the hand in order and returns the first non-null result from the visitor, or null.
     */
    private Card visitHandCards(Player player, CardVisitor visitor) {
        Card found;
        Enumeration e = player.getHand().elements();
        while (e.hasMoreElements()) {
            Card card = (Card) e.nextElement();
            found = visitor.found(card);
            if (found != null)
                return found;
        }

        return null;
    }


    // If player has remedies, then play
    private Card getRemedy(Player player) {
        // Look for a remedy for the current battle
        Card battle = player.getCurrentBattle();
        // The battle hazard is remedied before the restriction, each by the first fitting remedy
        // in hand order.
        if (battle instanceof Card.Hazard) {
            Enumeration e = player.getHand().elements();
            while (e.hasMoreElements()) {
                Card card = (Card) e.nextElement();
                if (card instanceof Card.Remedy) {
                    Card.Remedy remedy = (Card.Remedy) card;
                    if (remedy.isRemedyFor((Card.Hazard) battle)) {
                        return remedy;
                    }
                }
            }
        }

        battle = player.getCurrentRestriction();
        if (battle instanceof Card.Hazard) {
            Enumeration e = player.getHand().elements();
            while (e.hasMoreElements()) {
                Card card = (Card) e.nextElement();
                if (card instanceof Card.Remedy) {
                    Card.Remedy remedy = (Card.Remedy) card;
                    if (remedy.isRemedyFor((Card.Hazard) battle)) {
                        return remedy;
                    }
                }
            }
        }

        // A GO is offered only when the battle pile is empty or shows neither a hazard nor GO.
        if (player.getCurrentBattle() instanceof Card.Hazard
                || (player.getCurrentBattle() != null && player.getCurrentBattle().getType().equals(
                        Card.Remedy.Type.GO)))
            return null;

        // Player should play GO if has it
        Card go = visitHandCards(player, new CardVisitor() {

            public Card found(Card card) {
                if (card instanceof Card.Remedy) {
                    Card.Remedy remedy = (Card.Remedy) card;
                    if (remedy.getType().equals(Card.Remedy.Type.GO)) {
                        return card;
                    }
                }
                return null;
            }
        });
        return go;
    }


    /** Returns an advance card that can be played, or null if none. */
    private Card.Distance getAdvance(Player player) {
        // Largest first, so the biggest distance canMove accepts (null meaning allowed) is chosen.
        Vector distances = sortDistances(player);

        Enumeration e = distances.elements();
        while (e.hasMoreElements()) {
            Card.Distance distance = (Card.Distance) e.nextElement();
            if (player.canMove(distance.getDistance()) == null) {
                return distance;
            }
        }
        return null;
    }


    /**
     * Returns a card calculated to cause the most damage.
     *
     * Takes no account of timing - has no understanding of the code of battle.
     */
    private Card getAttack(Player player, Player opponent) {
        // A restriction is returned only when no other attack applies and the opponent is not
        // already restricted. Other hazards are taken only while the opponent can move: the first
        // one the player is also protected from wins, else the first one found.
        Card restrict = null;
        Card.Hazard attack = null;
        boolean playerHasProtection = false;

        // Pick a hazard the opponent is not protected against, preferring one
        // the player is protected from too
        Enumeration e = player.getHand().elements();
        while (e.hasMoreElements()) {
            Card card = (Card) e.nextElement();
            if (card instanceof Card.Hazard) {
                Card.Hazard hazard = (Card.Hazard) card;

                // Can't play if protected against
                if (opponent.isProtectedFrom(hazard))
                    continue;

                // Keep restrict aside, used only when there is no other attack
                if (hazard.getType().equals(Card.Hazard.Type.RESTRICT)) {
                    restrict = hazard;
                    continue;
                }

                if (opponent.canAdvance() == null
                        && (attack == null || (!playerHasProtection && hasProtectionFrom(player, hazard.getType())))) {
                    attack = hazard;
                    playerHasProtection = hasProtectionFrom(player, hazard.getType());
                }
            }
        }

        if (attack != null)
            return attack;

        if (restrict != null && !(opponent.getCurrentRestriction() instanceof Card.Hazard))
            return restrict;

        return null;
    }


    /**
     * Covers safeties held in hand and safeties already played.
     */
    private boolean hasProtectionFrom(Player player, Card.CardType hazard) {
        // In hand
        Vector handSafeties = getHandSafeties(player);
        Enumeration e = handSafeties.elements();
        while (e.hasMoreElements()) {
            Card.Safety safety = (Card.Safety) e.nextElement();
            if (safety.protectsFrom(hazard))
                return true;
        }

        // In use
        Enumeration e1 = player.getSafeties().elements();
        while (e1.hasMoreElements()) {
            Card.Safety safety = (Card.Safety) e1.nextElement();
            if (safety.protectsFrom(hazard))
                return true;
        }

        return false;
    }


    private boolean canAdvance(Player player) {
        return player.canAdvance() == null;
    }


    public boolean canRetry() {
        return false;
    }


    public String getName() {
        return "hard";
    }


    @Override
    public boolean leaveGame() {
        return true;
    }
}
