/*
 * Computer opponent that plays a random card among those the hand accepts, holding safety cards
 * back while any other playable card remains, and discards a random card the hand would not
 * accept. Both selection methods return a position in the player's hand vector, with -1 meaning no
 * card was chosen.
 */
package net.dalrovia.game.millebornes.model.ai;

import java.util.Enumeration;
import java.util.Vector;

import net.dalrovia.game.millebornes.Constants;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.YesNoLater;
import net.dalrovia.tools.Tools;

public class RandomOptimistic extends AiPlayer implements Constants {

   protected int selectCard(Hand hand, Player player) {
      Vector playableCards = new Vector();

      Vector handCards = player.getHand();
      Enumeration e = handCards.elements();
      while (e.hasMoreElements()) {
         Card card = (Card)e.nextElement();
         // A null result from canPlayCard counts as playable; selectDiscard uses the opposite
         // test.
         if (hand.canPlayCard(player, card) == null) {
            playableCards.addElement(card);
         }
      }

      if (playableCards.isEmpty()) {
         return -1;
      }

      Card.Safety playableSafety = null;

      while (!playableCards.isEmpty()) {
         // Cards are drawn without replacement: a drawn safety is removed and the draw repeats,
         // while the first non-safety drawn is returned at once.
         int numCard = Tools.random(playableCards.size());
         Card playable = (Card)playableCards.elementAt(numCard);

         if (playable instanceof Card.Safety) {

            // Keeps only the first safety drawn; that one is played if no other candidate turns
            // up.
            if (playableSafety == null) {
               playableSafety = (Card.Safety) playable;
            }

            playableCards.removeElementAt(numCard);

         } else {
            // The index comes from the full hand, because callers receive hand positions, not
            // positions in playableCards.
            return handCards.indexOf(playable);
         }
      }

      // Reached only when every playable card was a safety: if this player is not the current one
      // the method throws, if they have already picked up this turn it returns -1, and otherwise
      // the remembered safety is played.
      if (!hand.getGame().getCurrentPlayer().equals(player)) {

         throw new RuntimeException();

      } else if (player.isPickedUpThisTurn()) {

         return -1;

      } else {

         return handCards.indexOf(playableSafety);
      }
   }

   protected int selectDiscard(Hand hand, Player player) {
      
      Vector unplayableCards = new Vector();
      Vector handCards = player.getHand();
      
      if (handCards.isEmpty()) {
         System.err.println("Hand empty on RandomOptimistic.selectDiscard()");
         return -1;
      }

         Enumeration e = handCards.elements();
         while (e.hasMoreElements()) {
            Card card = (Card)e.nextElement();
            if (hand.canPlayCard(player, card) != null) {
               unplayableCards.addElement(card);
            }
         }

         if (unplayableCards.isEmpty()) {
            return Tools.random(handCards.size());
         }

         int numCard = Tools.random(unplayableCards.size());
         return handCards.indexOf(unplayableCards.elementAt(numCard));
   }

   public YesNoLater extendRace(Hand hand, Player player) {
      // Ignores the game state and never answers LATER.
      return (Tools.random(10) > 7)? YesNoLater.YES : YesNoLater.NO;
   }

   public String getName() {
      return "easy";
   }

}
