/*
 * Adds a four-way orientation to the card view operations. Orientation is a Java14Enum, so its
 * constants compare by identifier, and rotate steps through the compass in a fixed cycle.
 */
package net.dalrovia.game.millebornes.view;

import net.dalrovia.tools.Java14Enum;

/**
 * Interface to handle rotatable cards
 *
 */
public interface RotatableCardComponent extends CardComponent {
        public static class Orientation extends Java14Enum {
                public static final Orientation NORTH = new Orientation("NORTH");
                public static final Orientation EAST = new Orientation("EAST");
                public static final Orientation SOUTH = new Orientation("SOUTH");
                public static final Orientation WEST = new Orientation("WEST");

                private Orientation(String identifier) {
                        super(identifier);
                }

                /**
                 * Returns the next value in the cycle NORTH, EAST, SOUTH, WEST, then back to
                 * NORTH, so four calls from any start give an equal value again.
                 */
                public Orientation rotate() {
                        if (NORTH.equals(this)) {
                                return EAST;
                        }
                        else if (EAST.equals(this)) {
                                return SOUTH;
                        }
                        else if (SOUTH.equals(this)) {
                                return WEST;
                        }
                        else if (WEST.equals(this)) {
                                return NORTH;
                        }
                        // Reached only when the identifier matches none of the four names, for
                        // instance one read from a stream by readFromStream.
                        throw new IllegalStateException();
                }
        }
        void setOrientation(Orientation orientation);
        Orientation getOrientation();
}
