/*
 * Holds a fixed target for placing one card in the UI: the card, its layout area and an optional
 * index within that area.
 */
package net.dalrovia.game.millebornes.view;

import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.LayoutArea;

/**
 * Where a card should go in the UI
 */
public class LayoutLocation {
        private final LayoutArea m_layoutArea;
        /**
         * Null means no index was given; only the constructors taking an Integer or no index can
         * leave it null.
         */
        private final Integer m_index;
        private final Card m_card;

        public LayoutArea getLayoutArea() {
                return m_layoutArea;
        }

        /**
         * Index within the layout area (null if no index was given)
         */
        public Integer getIndex() {
                return m_index;
        }

        public LayoutLocation(Card card, LayoutArea layoutArea, int index) {
                m_card = card;
                m_layoutArea = layoutArea;
                // Boxing the primitive means locations made by this constructor always report a
                // non-null index.
                m_index = new Integer(index);
        }
        public LayoutLocation(Card card, LayoutArea layoutArea, Integer index) {
                m_card = card;
                m_layoutArea = layoutArea;
                m_index = index;
        }
        public LayoutLocation(Card card, LayoutArea layoutArea) {
                m_card = card;
                m_layoutArea = layoutArea;
                m_index = null;
        }

        /**
         * Keeps the card and area of an existing location but puts in a new index, for example
         * moving the same card to slot 3 of the same area.
         */
        public LayoutLocation(LayoutLocation layoutLocation, int index) {
                m_card = layoutLocation.getCard();
                m_layoutArea = layoutLocation.getLayoutArea();
                m_index = new Integer(index);
        }

        public Card getCard() {
                return m_card;
        }

}
