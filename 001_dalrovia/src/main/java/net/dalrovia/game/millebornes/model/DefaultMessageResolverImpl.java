/*
 * Maps message keys, mostly the no-play reasons, to fixed English strings held in one table built
 * by the constructor. A single instance is created on the first request and reused afterwards.
 * Both lookups replace a null key with a private sentinel, because Hashtable does not accept null
 * keys.
 */
package net.dalrovia.game.millebornes.model;

import java.util.Hashtable;

/** Message resolver which hard codes the message.
 */
public class DefaultMessageResolverImpl implements MessageResolver 
{
    protected final Hashtable m_messages;

    /** Custom Singleton */
    protected DefaultMessageResolverImpl()
    {
        // Filled once here and never changed afterwards by the code in this class.
        m_messages = new Hashtable();
        
        // Under the sentinel key, a single space serves as the fallback text for null and unknown
        // keys in getMessage(Object).
        m_messages.put(NULL, " ");
        m_messages.put(NO_PLAY_REASON.WAIT_TURN, "Wait your turn.");
        m_messages.put(NO_PLAY_REASON.PICKUP_FIRST, "You must pickup first.");
        m_messages.put(NO_PLAY_REASON.CANT_MOVE, "You cannot move now. Play a green light.");
        m_messages.put(NO_PLAY_REASON.ALREADY_GO, "You can already go.");
        m_messages.put(NO_PLAY_REASON.DISALLOWED, "You cannot play that card."); 
        m_messages.put(NO_PLAY_REASON.ILLEGAL, "Illegal move.");
        m_messages.put(NO_PLAY_REASON.RESTRICTED, "Speel limit exceeded.");
        m_messages.put(NO_PLAY_REASON.TOO_FAR, "That distance would take you too far.");    
        m_messages.put(NO_PLAY_REASON.TOO_MANY_200, "Only two 200s may be played per hand.");   
        m_messages.put(NO_PLAY_REASON.WRONG_REMEDY, "That remedy cannot be played now.");  
        m_messages.put(NO_PLAY_REASON.NOT_RESTRICTED, "You are not speed restricted.");
        m_messages.put(NO_PLAY_REASON.ALREADY_PICKED_UP, "You have already picked up.");
        m_messages.put(NO_PLAY_REASON.OPPONENT_PROTECTED, "Your opponent is protected from that hazard.");
        m_messages.put(NO_PLAY_REASON.ALREADY_RESTRICTED, "Your opponent is already speed restriced.");
        m_messages.put(NO_PLAY_REASON.NOT_DAMAGED, "Your car is not damaged.");
        m_messages.put(NO_PLAY_REASON.NOT_OUT_OF_FUEL, "Your car is not out of fuel.");
        m_messages.put(NO_PLAY_REASON.NOT_PUNCTURED, "Your car does not have a puncture.");
        m_messages.put(NO_PLAY_REASON.CANT_ATTACK_ATTACKED, "You cannot attack if your opponent is immobilised.");
        m_messages.put(NO_PLAY_REASON.MUST_REMEDY, "You must remedy the hazard before you can go.");
    }
    
    private static MessageResolver g_messageResolver;
    /**
     * Creates the instance on the first call and then returns that same object on later calls.
     */
    public static MessageResolver getMessageResolver()
    {
        if(g_messageResolver==null) g_messageResolver = new DefaultMessageResolverImpl();
        return g_messageResolver;
    }

    /**
     * Stands in for a null key in both lookups. It is set during class initialisation, before
     * getMessageResolver can build the instance.
     */
    private static Object NULL = "__null__";
    
    /** {@inheritDoc} 
     * @see net.dalrovia.game.millebornes.model.MessageResolver#getMessage 
     */
    public String getMessage(Object key)
    {
        String value = (String)m_messages.get(key==null?NULL:key);
        // An unknown key falls back to the sentinel entry, so the caller gets " " rather than
        // null.
        if(value==null) return (String)m_messages.get(NULL);
        return value;
    }

    /** {@inheritDoc} 
     * @see net.dalrovia.game.millebornes.model.MessageResolver#getMessage 
     */
    public String getMessage(Object key, String defaultValue)
    {
        String value = (String)m_messages.get(key==null?NULL:key);
        // Only a key that is present and unknown returns defaultValue. A null key still returns "
        // ", because the sentinel has an entry.
        if(value==null) return defaultValue;
        return value;
    }

}
