/*
 * Callback for walking hand cards; returning a non-null card stops the walk with that card.
 */
package net.dalrovia.game.millebornes.model.ai;

import net.dalrovia.game.millebornes.model.Card;

public interface CardVisitor {

    Card found(Card card);

}
