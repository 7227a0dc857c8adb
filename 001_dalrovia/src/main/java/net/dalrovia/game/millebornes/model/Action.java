package net.dalrovia.game.millebornes.model;

import net.dalrovia.tools.Java14Enum;

/** Specifies the type of action to be performed by the player.
 */
public class Action extends Java14Enum
{
    /** Indicates that the player is playing a card */
    public final static Action PLAY         = new Action("PLAY", Verb.PLAY);
    
    /** Indicates that the player is discarding a card */
    public final static Action DISCARD      = new Action("DISCARD", Verb.DISCARD);
     
    /** Indicates that the player is picking up a card */
    public final static Action PICKUP       = new Action("PICKUP", Verb.PICKUP);
    
    /** Indicates that something has been selected */
    public final static Action SELECTED     = new Action("SELECTED", Verb.SELECT);
    
    /** Indicates that the player wishes to decide later */
    public final static Action DEFER        = new Action("DEFER", Verb.DEFER);
    
    /** Indicates continuing with the next hand */
    public final static Action NEXT_HAND    = new Action("NEXT_HAND", Verb.PROCEED);
   
    /**
     * This is the version number of this class's serialised form.
     */
    public final static int SERIALISER_VERSION = 1;
    
    /**
     * Several actions can share nothing but their verb; for example, SELECTED carries Verb.SELECT.
     */
    public final Verb VERB;
    
    /**
     * Private, so the six constants above are the only Action instances.
     */
    private Action(String identifier, Verb verb)
    {
        super(identifier);
        VERB = verb;
    }
}
