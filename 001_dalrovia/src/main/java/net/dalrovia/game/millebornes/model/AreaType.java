package net.dalrovia.game.millebornes.model;

import net.dalrovia.tools.Java14Enum;

/** Represents a type of area within the game.
 */
public class AreaType extends Java14Enum
{
    /** The unused pile */
    public static final AreaType STOCK = new AreaType("STOCK", "Stock");

    /** The main area where the player holds his hand */
    public static final AreaType HAND = new AreaType("HAND", "Hand");
    
    /** The score board area */
    public static final AreaType SCORE_BOARD = new AreaType("SCORE_BOARD");

    /** The pile of discarded cards */
    public static final AreaType DISCARD = new AreaType("DISCARD", "Discard");

    /** The area where the player's safeties are played */
    public static final AreaType SAFETY = new AreaType("SAFETY", "Safeties");

    /** The area where the player's hazards and remedies are played */
    public static final AreaType BATTLE = new AreaType("BATTLE", "Battle");

    /** The area where the player's speed restrictions/derestrictions are played */
    public static final AreaType LIMIT = new AreaType("LIMIT", "Limit");

    /** The area where the player's distance cards are played */
    public static final AreaType DISTANCE = new AreaType("DISTANCE", "Mile Stones");

    /** The track area */
    public static final AreaType TRACK = new AreaType("TRACK");

    /** The card pool area */
    public static final AreaType CARD_POOL = new AreaType("CARD_POOL");
    
    /**
     * Holds null for SCORE_BOARD, TRACK and CARD_POOL, which are built with the one-argument
     * constructor.
     */
    private final String m_name;

    /** Creates an area type without a name */
    private AreaType(String identifier)
    {
        super(identifier);
        m_name = null;
    }

    /**
     * Both constructors are private, so the constants above are the only AreaType instances. The
     * identifier and the display name may differ; for example, DISTANCE displays as "Mile Stones".
     */
    private AreaType(String identifier, String name)
    {
        super(identifier);
        m_name = name;
    }

    /** Returns the name of this area, or null if it has none. */
    public String getName()
    {
        return m_name;
    }
}
