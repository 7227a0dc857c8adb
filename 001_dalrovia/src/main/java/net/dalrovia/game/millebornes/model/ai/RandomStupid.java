/*
 * Computer opponent with no strategy: it tries a single random card from the hand and plays it
 * only if the hand accepts it, discards a random card, and answers race extension from
 * Tools.random(2).
 */
package net.dalrovia.game.millebornes.model.ai;

import java.util.Vector;

import net.dalrovia.game.millebornes.Constants;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.YesNoLater;
import net.dalrovia.tools.Tools;

public class RandomStupid extends AiPlayer implements Constants {
   
   protected int selectCard(Hand hand, Player player) {
      
      Vector handCards = player.getHand();
      if (handCards.isEmpty()) {
         System.err.println("Hand empty on RandomStupid.selectCard()");
         return -1;
      }
      
      // Only one card is tried; if it is unplayable the result is -1, even when other cards in the
      // hand could be played.
      int numCard = Tools.random(handCards.size());
      if (hand.canPlayCard(player, (Card)handCards.elementAt(numCard)) == null) {
         return numCard;
      }

      return -1;
      
   }
   
   protected int selectDiscard(Hand hand, Player player) {

      Vector handCards = player.getHand();
      if (handCards.isEmpty()) {
         System.err.println("Hand empty on RandomStupid.selectDicard()");
         return -1;
      }

      return Tools.random(handCards.size());
   }
   
   public YesNoLater extendRace(Hand hand, Player player) {
      // Never answers LATER.
      return (Tools.random(2) == 0)? YesNoLater.YES : YesNoLater.NO;
   }
   
   public String getName() {
      return "stupid";
   }
}
