/*
 * Declares the view operations on a card that is never rotated: face-up state, a short
 * description, visibility, and an integer location and size.
 */
package net.dalrovia.game.millebornes.view;

/**
 * Interface to handle non-rotatable cards
 *
 */
public interface CardComponent {
        boolean isFaceUp();
        void setFaceUp(boolean faceUp);
        void setShortDescription(String shortDescription);
        void setVisible(boolean visible);
        void setLocation(int x, int y);
        int getX();
        int getY();
        int getWidth();
        int getHeight();
}
