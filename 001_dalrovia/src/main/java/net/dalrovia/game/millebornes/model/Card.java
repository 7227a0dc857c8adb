/*
 * Models Mille Bornes cards as a Card holding one CardType, with four nested card kinds that each
 * define their own Type constants. Distance types are kept in a table keyed by mileage, so an int
 * can be mapped back to its type. Remedy and Safety compare their own type with a hazard type to
 * decide which hazards they cure or block. A static block registers every card class and type
 * class with the serialiser under a short tag, and a second table maps the image identifiers in
 * IDS to their positions.
 */
package net.dalrovia.game.millebornes.model;

import java.io.IOException;
import java.util.Hashtable;

import net.dalrovia.game.millebornes.persistance.AbstractSerialiserStream;
import net.dalrovia.game.millebornes.persistance.Serialisable;
import net.dalrovia.game.millebornes.persistance.Serialiser;
import net.dalrovia.tools.Java14Enum;

/** Base class for a card.
 */
public abstract class Card implements Serialisable
{
    /**
     * Common base for the nested Type classes; each card kind's Type holds its constants as static
     * fields.
     */
    public static abstract class CardType extends Java14Enum
    {
        public CardType()
        {
        }
        
        public CardType(String identifier)
        {
            super(identifier);
        }
    }

    public static class Distance extends Card
    {
        public static class Type extends CardType
        {
            /**
             * Each constant's constructor adds itself to g_distanceToType, so getType(25) returns
             * _25 once the class is initialised.
             */
            public final static Type _25        = new Type(25);
            public final static Type _50       = new Type(50);
            public final static Type _75       = new Type(75);
            public final static Type _100       = new Type(100);
            public final static Type _200       = new Type(200);
            
            public final static int SERIALISER_VERSION = 1;

            /**
             * Created by the first constructor call rather than by an initializer. The constants
             * above are built first, in textual order, and an initializer here would run after
             * them and replace the filled table.
             */
            private static Hashtable g_distanceToType;

            private int m_distance;

            public Type()
            {
            }

            /**
             * The identifier is the decimal mileage, for example "25" for _25, which matches the
             * first entries of IDS.
             */
            private Type(int distance)
            {
                super(""+distance);
                if(g_distanceToType==null) g_distanceToType = new Hashtable();
                g_distanceToType.put(new Integer(distance),this);
                m_distance = distance;
            }

            /**
             * Returns null for a mileage with no constant, for example getType(30).
             */
            public static Type getType(int distance)
            {
                return (Type)g_distanceToType.get(new Integer(distance));
            }

            public int getDistance()
            {
                return m_distance;
            }

            /**
             * Writes the superclass state before the distance int, and readFromStream reads them
             * back in the same order.
             */
            public void writeToStream(Serialiser serialiser) throws IOException
            {
                super.writeToStream(serialiser);
                serialiser.write(m_distance);
            }

            public void readFromStream(Serialiser serialiser, int from, int to) throws IOException
            {
                super.readFromStream(serialiser, from, to);
                m_distance = serialiser.readInt();
            }
        }

        public Distance()
        {
        }

        /**
         * The mileage must be one of 25, 50, 75, 100 or 200. Any other value leaves the type null,
         * so a later getDistance, getIdentifier or toString call throws NullPointerException.
         */
        public Distance(int distance)
        {
            super(Type.getType(distance));
        }

        /**
         * Reads the mileage from the shared type instance rather than from a field on the card.
         */
        public int getDistance()
        {
            return ((Type)m_cardType).getDistance();
        }
    }

    public static class Hazard extends Card
    {
        public static class Type extends CardType
        {
            public final static Type PUNCTURE   = new Type("PUNCTURE");
            public final static Type NO_FUEL    = new Type("NO_FUEL");
            public final static Type ACCIDENT   = new Type("ACCIDENT");
            public final static Type STOP       = new Type("STOP");
            public final static Type RESTRICT   = new Type("RESTRICT");
            public final static int SERIALISER_VERSION = 1;

            public Type()
            {
            }

            public Type(String identifier)
            {
                super(identifier);
            }
        }

        public Hazard()
        {
        }

        public Hazard(Type type)
        {
            super(type);
        }
    }

    public static class Remedy extends Card
    {
        public static class Type extends CardType
        {
            public final static Type TYRE       = new Type("TYRE");
            public final static Type FUEL       = new Type("FUEL");
            public final static Type GARAGE     = new Type("GARAGE");
            public final static Type GO         = new Type("GO");
            public final static Type DERESTRICT = new Type("DERESTRICT");
            public final static int SERIALISER_VERSION = 1;

            public Type()
            {
            }

            public Type(String identifier)
            {
                super(identifier);
            }
        }

        public Remedy()
        {
        }

        public Remedy(Type type)
        {
            super(type);
        }
        
        /**
         * Pairs each remedy with exactly one hazard: DERESTRICT-RESTRICT, GO-STOP, TYRE-PUNCTURE,
         * FUEL-NO_FUEL, GARAGE-ACCIDENT. For example, GO against a STOP hazard gives true, and GO
         * against RESTRICT gives false. Any other remedy type throws IllegalArgumentException.
         */
        public boolean isRemedyFor(Hazard hazard)
        {
            if(m_cardType.equals(Type.DERESTRICT))
                return hazard.getType().equals(Hazard.Type.RESTRICT);
            else if(m_cardType.equals(Type.GO))
                return hazard.getType().equals(Hazard.Type.STOP);
            else if(m_cardType.equals(Type.TYRE))
                return hazard.getType().equals(Hazard.Type.PUNCTURE);
            else if(m_cardType.equals(Type.FUEL))
                return hazard.getType().equals(Hazard.Type.NO_FUEL);
            else if(m_cardType.equals(Type.GARAGE))
                return hazard.getType().equals(Hazard.Type.ACCIDENT);
            else
                throw new IllegalArgumentException();
        }

        /**
         * Uses the same five pairs as isRemedyFor but returns the hazard type instead of testing
         * one, so the two methods must be changed together.
         */
        public Hazard.Type getRespectiveHazardType()
        {
            if(m_cardType.equals(Type.DERESTRICT))
                return Hazard.Type.RESTRICT;
            else if(m_cardType.equals(Type.GO))
                return Hazard.Type.STOP;
            else if(m_cardType.equals(Type.TYRE))
                return Hazard.Type.PUNCTURE;
            else if(m_cardType.equals(Type.FUEL))
                return Hazard.Type.NO_FUEL;
            else if(m_cardType.equals(Type.GARAGE))
                return Hazard.Type.ACCIDENT;
            else
                throw new IllegalArgumentException();
        }
    }

    public static class Safety extends Card
    {
        public static class Type extends CardType
        {
            public final static Type PUNCTURE_PROOF     = new Type("PUNCTURE_PROOF");
            public final static Type EMERGENCY          = new Type("EMERGENCY");
            public final static Type ACE_DRIVER         = new Type("ACE_DRIVER");
            public final static Type TANKER             = new Type("TANKER");
            public final static int SERIALISER_VERSION  = 1;

            public Type()
            {
            }

            public Type(String identifier)
            {
                super(identifier);
            }
        }

        /**
         * One shared card per safety type. The typed constructor is private, so code outside this
         * class gets typed safeties only from these four fields.
         */
        public static final Safety PUNCTURE_PROOF_CARD  = new Safety(Type.PUNCTURE_PROOF);
        public static final Safety EMERGENCY_CARD       = new Safety(Type.EMERGENCY);
        public static final Safety ACE_DRIVER_CARD      = new Safety(Type.ACE_DRIVER);
        public static final Safety TANKER_CARD          = new Safety(Type.TANKER);

        public Safety()
        {
        }

        private Safety(Type type)
        {
            super(type);
        }

        public boolean protectsFrom(Hazard hazard)
        {
            return protectsFrom(hazard.getType());
        }
        
        /**
         * EMERGENCY is the only safety that covers two hazards, STOP and RESTRICT; each of the
         * others covers one. Passing a non-hazard type returns false, but a safety whose own type
         * is none of the four throws IllegalArgumentException.
         */
        public boolean protectsFrom(CardType hazard)
        {
            if(m_cardType.equals(Type.ACE_DRIVER))
                return hazard.equals(Hazard.Type.ACCIDENT);
            else if(m_cardType.equals(Type.EMERGENCY))
                return hazard.equals(Hazard.Type.STOP) || hazard.equals(Hazard.Type.RESTRICT);
            else if(m_cardType.equals(Type.PUNCTURE_PROOF))
                return hazard.equals(Hazard.Type.PUNCTURE);
            else if(m_cardType.equals(Type.TANKER))
                return hazard.equals(Hazard.Type.NO_FUEL);
            else
                throw new IllegalArgumentException();
        }
        
        /**
         * Equality goes by type alone, so a Safety read from a stream equals TANKER_CARD when both
         * carry TANKER. Among the kinds in this file, only Safety overrides equals and hashCode.
         */
        public boolean equals(Object obj)
        {
            if(obj instanceof Safety)
            {
                Safety otherSafety = (Safety)obj;
                return otherSafety.getType().equals(getType());
            }
            return false;
        }
        
        /**
         * Kept consistent with equals, so equal safeties land in the same hash bucket.
         */
        public int hashCode()
        {
            return getType().hashCode();
        }
    }
    /**
     * Null after the no-arg constructor until readFromStream sets it.
     */
    protected CardType m_cardType;

    public Card()
    {
    }

    public Card(CardType cardType)
    {
        m_cardType = cardType;
    }

    public CardType getType()
    {
        return m_cardType;
    }

    /**
     * The identifier is the type's string form, for example "25" for a 25-mile distance card.
     */
    public String getIdentifier()
    {
        return m_cardType.toString();
    }

    /** {@inheritDoc} 
     * @see net.dalrovia.game.millebornes.persistance.Serialisable#writeToStream 
     */
    public void writeToStream(Serialiser serialiser) throws IOException
    {
        // Only the type is written; readFromStream restores it with readObject and a cast, so both
        // sides must stay symmetric.
        serialiser.write(m_cardType);
    }

    /** {@inheritDoc} 
     * @see net.dalrovia.game.millebornes.persistance.Serialisable#readFromStream 
     */
    public void readFromStream(Serialiser serialiser, int from, int to) throws IOException
    {
        m_cardType = (CardType)serialiser.readObject();
    }
    
    public String toString()
    {
        return m_cardType.toString();
    }

    /**
     * Runs when Card is initialised and gives each card class and each type class its own short
     * tag, for example "r" for Remedy and "rt" for Remedy.Type.
     */
    static
    {
        AbstractSerialiserStream.registerSerialisable(Remedy.class, "r");
        AbstractSerialiserStream.registerSerialisable(Remedy.Type.class, "rt");
        AbstractSerialiserStream.registerSerialisable(Distance.class, "d");
        AbstractSerialiserStream.registerSerialisable(Distance.Type.class, "dt");
        AbstractSerialiserStream.registerSerialisable(Hazard.class, "h");
        AbstractSerialiserStream.registerSerialisable(Hazard.Type.class, "ht");
        AbstractSerialiserStream.registerSerialisable(Safety.class, "s");
        AbstractSerialiserStream.registerSerialisable(Safety.Type.class, "st");
    }
    
    /**
     * The position in this array is the image index returned by indexOfId: "25" is 0, "STOP" is 5
     * and "PUNCTURE_PROOF" is 18.
     */
    public static final String[] IDS =
    {
        "25", 
        "50",
        "75", 
        "100", 
        "200", 
        "STOP", 
        "GO",
        "RESTRICT", 
        "DERESTRICT", 
        "NO_FUEL", 
        "FUEL", 
        "ACCIDENT", 
        "GARAGE", 
        "PUNCTURE", 
        "TYRE", 
        "EMERGENCY", 
        "TANKER", 
        "ACE_DRIVER", 
        "PUNCTURE_PROOF"
    };
    
    /**
     * Declared before the static block that fills it, so it already holds an empty table when that
     * block runs.
     */
    private static final Hashtable g_idToIndexMap = new Hashtable();
    
    /** Returns the index of the specified image id for this card type,
     * where the card images are listed using the identifiers in the order 
     * specified by IDS. Returns -1 if not found.
     * 
     * @param   imageId The identifier of the image to look for
     * @return  The index of the specified identifier, or -1 if not found
     */
    public static int indexOfId(String imageId)
    {
        // For example, "GO" gives 6, while an unlisted id such as "X" finds no entry and gives -1.
        Integer index = (Integer)g_idToIndexMap.get(imageId);
        if(index==null) return -1;
        return index.intValue();
    }
    
    static
    {
        // If an id appeared twice, the later index would replace the earlier one in the map.
        for(int i=0; i<IDS.length; i++)
        {
            g_idToIndexMap.put(IDS[i], new Integer(i));
        }
    }
}
