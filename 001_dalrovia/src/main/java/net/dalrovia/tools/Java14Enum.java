package net.dalrovia.tools;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.dalrovia.game.millebornes.persistance.Serialisable;
import net.dalrovia.game.millebornes.persistance.Serialiser;

/**
 * Enumerated types for code that cannot use language enums.
 * 
 * <p>Each constant created through the identifier constructor
 * registers itself per subclass, so all values of a subclass can be
 * listed and looked up by identifier. Constants should be declared
 * public static in the subclass.</p>
 * 
 */
public abstract class Java14Enum implements Serialisable {
        private String m_identifier;

        /**
         * Maps each subclass to a table from identifier to constant, filled as constants are
         * constructed.
         */
        private static Hashtable g_enumClasses = new Hashtable();

        /**
         * Instances made here are not registered and have a null identifier until readFromStream
         * sets it.
         */
        public Java14Enum() {
        }

        /**
         * Creates a new Java14Enum with identifier
         * @param identifier
         */
        protected Java14Enum(String identifier) {
                m_identifier = identifier;
                addToValues(this);
        }

        /**
         * Add this enumerated type to the "all instances" table
         */
        private void addToValues(Java14Enum e) {
                Hashtable enumMapping = (Hashtable) g_enumClasses.get(e.getClass());
                if (enumMapping == null) {
                        enumMapping = new Hashtable();
                        g_enumClasses.put(e.getClass(), enumMapping);
                }
                // A second constant with the same identifier in the same subclass replaces the
                // first in the table.
                enumMapping.put(e.getIdentifier(), e);
        }

        /**
         * Compare objects by identifier rather than reference
         */
        public boolean equals(Object obj) {
                // Compares identifiers only, so a deserialised copy equals the registered
                // constant.
                if (obj instanceof Java14Enum) {
                        final Java14Enum otherEnum = (Java14Enum) obj;
                        return m_identifier.equals(otherEnum.m_identifier);
                }
                return false;
        }

        public int hashCode() {
                return m_identifier.hashCode();
        }

        public String getIdentifier() {
                return m_identifier;
        }

        public String toString() {
                return m_identifier;
        }

        // SERIALISABLE
        public void readFromStream(Serialiser serialiser, int classRevision, int objectRevision) throws IOException {
                // Restores only the identifier; the result is a separate object, not the
                // registered constant.
                m_identifier = (String) serialiser.readObject();
        }

        public void writeToStream(Serialiser serialiser) throws IOException {
                serialiser.write(m_identifier);
        }

        /**
         * Return a vector of all values for a specified enum subclass
         * @param enumType
         * @return A Vector of enum instances, all of class enumType
         */
        public static Vector values(Class enumType) {
                // The subclass must already be initialised so its constants have registered, or
                // this throws.
                Hashtable enumMap = (Hashtable) g_enumClasses.get(enumType);
                if (enumMap == null) {
                        throw new RuntimeException("No enum map found for class " + enumType.getName());
                }
                // Order follows the Hashtable, not declaration order.
                Enumeration e = enumMap.elements();
                Vector values = new Vector();
                while (e.hasMoreElements()) {
                        values.addElement(e.nextElement());
                }
                return values;
        }

        /**
         * Return an enumerated type with a particular identifier
         */
        public static Java14Enum valueOf(Class enumType, String identifier) {
                Hashtable enumMap = (Hashtable) g_enumClasses.get(enumType);
                if (enumMap == null) {
                        throw new IllegalArgumentException();
                }
                // Returns null for an identifier not registered in this subclass.
                return (Java14Enum) enumMap.get(identifier);
        }
}
