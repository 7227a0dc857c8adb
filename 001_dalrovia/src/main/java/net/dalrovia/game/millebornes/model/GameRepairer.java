package net.dalrovia.game.millebornes.model;

import java.util.Vector;

import net.dalrovia.game.millebornes.Constants;

/**
 * Utility class to repair games in cases where the pack is broken.
 */
public abstract class GameRepairer implements Constants {

    /**
     * Repair any permitted repairs on a given game.
     * <p>
     * Repairs are made based on the situation as seen in the pack.
     * If there are too many cards in the pack, the surplus cards are removed
     * and oversized hands are corrected.
     */
    public static void repair(Game pGame) {
        // Only a pack of exactly 106 cards counts as broken. A null game, or a pack of any other
        // size, is left untouched.
        if (pGame != null && pGame.getPack().size() == 106) {
            Game.log("Game has too many cards, checking for oversized hands");
            repair8CardHand106CardPack(pGame);
        }
    }

    /**
     * Handle pack sized 106.
     * <p>
     * One card of each of the five hazard types is removed from the pack,
     * then each player's hand is checked for 8 cards, or for 7 cards
     * when that player has not picked up this turn.
     */
    private static void repair8CardHand106CardPack(Game pGame) {
        int repairs = 0;
        int checked = 0;

        Hand hand = pGame.getHand();
        Vector stock = hand.getStock();
        Pack pack = pGame.getPack();

        // One card of each hazard type is removed. A type leaves this list at its first match, so
        // no type is removed twice and 106 - 5 = 101 cards should remain.
        Vector uniques = new Vector();
        uniques.addElement(Card.Hazard.Type.ACCIDENT);
        uniques.addElement(Card.Hazard.Type.NO_FUEL);
        uniques.addElement(Card.Hazard.Type.STOP);
        uniques.addElement(Card.Hazard.Type.RESTRICT);
        uniques.addElement(Card.Hazard.Type.PUNCTURE);

        // remove any unique cards from stock
        for (int index = stock.size() - 1; index >= 0; index--) {
            // Walks backwards so that a removal does not shift entries still to be visited. Stock
            // is searched first, so cards outside hands and tableaux are preferred.
            Card found = (Card) stock.elementAt(index);
            if (uniques.contains(found.getType())) {
                stock.removeElementAt(index);
                uniques.removeElement(found.getType());
                pGame.getPack().removeElement(found);
                Game.log("Removed a " + found.getType() + " from stock at " + index);
            }
        }

        // remove any from discard
        Vector discard = hand.getDiscard();
        // Walks forwards, so after a removal the next card slides into index i; the i-- below
        // makes the loop revisit it.
        for (int i = 0; i < discard.size(); i++) {
            Card found = (Card) discard.elementAt(i);
            if (uniques.contains(found.getType())) {
                discard.removeElementAt(i);
                uniques.removeElement(found.getType());
                pGame.getPack().removeElement(found);
                Game.log("Removed a " + found.getType() + " from discard at " + i);
                i--;
            }
        }

        // remove any from p1's battles
        Vector battles = pGame.getCurrentPlayer().getBattles();
        for (int i = battles.size() - 1; i >= 0; i--) {
            Card found = (Card) battles.elementAt(i);
            if (uniques.contains(found.getType())) {
                battles.removeElementAt(i);
                uniques.removeElement(found.getType());
                pGame.getPack().removeElement(found);
                Game.log("Removed a " + found.getType() + " from p1 battles at " + i);
            }
        }

        // remove any from p1's restrictions
        Vector restrictions = pGame.getCurrentPlayer().getRestrictions();
        for (int i = restrictions.size() - 1; i >= 0; i--) {
            Card found = (Card) restrictions.elementAt(i);
            if (uniques.contains(found.getType())) {
                restrictions.removeElementAt(i);
                uniques.removeElement(found.getType());
                pGame.getPack().removeElement(found);
                Game.log("Removed a " + found.getType() + " from p1 restrictions at " + i);
            }
        }
        // remove any from p2's battles
        battles = pGame.getOtherPlayer(pGame.getCurrentPlayer()).getBattles();
        for (int i = battles.size() - 1; i >= 0; i--) {
            Card found = (Card) battles.elementAt(i);
            if (uniques.contains(found.getType())) {
                battles.removeElementAt(i);
                uniques.removeElement(found.getType());
                pGame.getPack().removeElement(found);
                Game.log("Removed a " + found.getType() + " from p2 battles at " + i);
            }
        }
        // remove any from p2's restrictions
        restrictions = pGame.getOtherPlayer(pGame.getCurrentPlayer()).getRestrictions();
        for (int i = restrictions.size() - 1; i >= 0; i--) {
            Card found = (Card) restrictions.elementAt(i);
            if (uniques.contains(found.getType())) {
                restrictions.removeElementAt(i);
                uniques.removeElement(found.getType());
                pGame.getPack().removeElement(found);
                Game.log("Removed a " + found.getType() + " from p2 restrictions at " + i);
            }
        }

        // remove any from p1's hand
        Vector pHand = pGame.getCurrentPlayer().getHand();
        // Hands are searched last, so a hazard is taken from a hand only if no card of that type
        // turned up anywhere else.
        for (int i = pHand.size() - 1; i >= 0; i--) {
            Card found = (Card) pHand.elementAt(i);
            if (uniques.contains(found.getType())) {
                pHand.removeElementAt(i);
                uniques.removeElement(found.getType());
                pGame.getPack().removeElement(found);
                Game.log("Removed a " + found.getType() + " from p1 hand at " + i);
            }
        }
        // remove any from p2's hand
        pHand = pGame.getOtherPlayer(pGame.getCurrentPlayer()).getHand();
        for (int i = pHand.size() - 1; i >= 0; i--) {
            Card found = (Card) pHand.elementAt(i);
            if (uniques.contains(found.getType())) {
                pHand.removeElementAt(i);
                uniques.removeElement(found.getType());
                pGame.getPack().removeElement(found);
                Game.log("Removed a " + found.getType() + " from p2 hand at " + i);
            }
        }

        // now fix hands, starting with the player who has picked up
        Player earliest = pGame.getCurrentPlayer();
        // Starts with the current player if they have picked up, otherwise with the other player.
        // Both players are checked either way.
        if (!earliest.isPickedUpThisTurn()) {
            earliest = pGame.getOtherPlayer(earliest);
        }
        while (checked < 2) {
            pHand = earliest.getHand();
            // This reads as (not picked up and 7 cards) or 8 cards. Only the current player can
            // count as picked up, so the other player is oversized at 7. At most one card is moved
            // per player.
            if (!hasPickedUp(pGame, earliest) && pHand.size() == 7
                    || (pHand.size() == 8)) {
                Game.log("Player " + earliest + " has too many cards in hand");
                Card lastCard = (Card) pHand.elementAt(pHand.size() - 1);

                if (!pHand.removeElement(lastCard)) {
                    throw new RuntimeException(
                            "Unable to remove card from hand");
                }
                // Index 0 must be the top of stock; the check below throws if the inserted card is
                // not what getTopStockCard returns.
                stock.insertElementAt(lastCard, 0);
                if (hand.getTopStockCard() != lastCard) {
                    throw new RuntimeException(
                            "Unable to push card to top of stock");
                }
                Game.log("Player " + earliest + " moved " + lastCard + " back to stock");
                repairs++;
            }
            checked++;
            earliest = pGame.getOtherPlayer(earliest);
        }
        Game.log(checked + " players checked, " + repairs + " hands repaired");

        // Each of the five types must have been found somewhere, or the game cannot be repaired.
        if (!uniques.isEmpty()) {
            throw new RuntimeException("Unable to remove all types: " + uniques);
        }
        if (pack.size() != Pack.TOTAL_CARDS) {
            throw new RuntimeException("Unable to fix pack");
        }
        // check p1 hand
        Player p1 = pGame.getCurrentPlayer();
        // The current player needs at least 7 cards after picking up, otherwise 6. A short hand is
        // accepted only when stock is empty.
        if (p1.getHand().size() < (hasPickedUp(pGame, p1) ? 7 : 6) && !stock.isEmpty()) {
            throw new RuntimeException("Player has short hand");
        }
    }

    private static boolean hasPickedUp(Game pGame, Player pPlayer) {
        // A player counts as having picked up only while it is the current player.
        return pPlayer.equals(pGame.getCurrentPlayer()) && pPlayer.isPickedUpThisTurn();
    }
}
