/*
 * Writes and reads object graphs as a token stream. Each token is a length-prefixed UTF-8 string
 * or a length-prefixed little-endian int, and a full object is a class token, its reference
 * number, then its body; Strings, Vectors and Hashtables are handled here, and any other type goes
 * through Serialisable. Objects and classes draw on one shared numbering, so the reader can keep
 * both in a single lookup table without collisions. An instance either writes or reads, depending
 * on which constructor built it.
 */
package net.dalrovia.game.millebornes.persistance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.dalrovia.tools.NotSerialisableException;

public class SerialiserStream extends AbstractSerialiserStream {

    private static final boolean ENABLE_PERSISTENCE_LOGGING = false;

    /**
     * Markers sent in place of a class token: null, a back-reference to an earlier object, and a
     * back-reference to an earlier class.
     */
    private static final String  NUL                        = "%";
    private static final String  REF                        = "#";
    private static final String  CLS_REF                    = "&";

    private final InputStream    m_inputStream;
    private final OutputStream   m_outputStream;
    /**
     * Reader-side table from reference-number string to the object read under it, or to the class
     * name for class entries.
     */
    private final Hashtable      m_refToObj                 = new Hashtable();

    // Write optimisation data
    private Hashtable            m_rationalised             = new Hashtable();
    /**
     * Writer-side list of everything written, objects and classes alike; an entry's index is its
     * reference number.
     */
    private Vector               m_refLookup                = new Vector();

    // Register IDs for the built-in types
    static {
        // Registered when this class initialises, before any stream is used; the IDs map back to
        // the full class names that readObject compares against.
        registerSerialisable(Vector.class, "_V");
        registerSerialisable(String.class, "_S");
        registerSerialisable(Hashtable.class, "_H");
    }

    // Constructors
    public SerialiserStream(OutputStream stream) {
        m_outputStream = stream;
        m_inputStream = null;
    }

    public SerialiserStream(InputStream stream) {
        m_inputStream = stream;
        m_outputStream = null;
    }

    /**
     * Every class written must be registered, because writeClass throws IllegalStateException
     * otherwise. Example, a Vector holding two equal but distinct Strings "x": the Vector takes
     * ref 0 and its class ref 1, giving "_V","1","0", then count 2; the first "x" takes ref 2 and
     * the String class ref 3, giving "_S","3","2","x"; the second "x" is rationalised to the first
     * and becomes "#","2".
     */
    public void write(Object object) throws IOException {

        // NULL OPERATION
        if (object == null) {
            writeString(NUL);
            return;
        }

        // SUBSTITUTE RATIONALISED STRING
        if (object instanceof java.lang.String) {
            // Equal strings are swapped for the first instance seen, so the identity lookup below
            // finds them and each distinct text is written only once.
            object = rationalise(object);
        }

        // REFERENCE LOGIC
        String ref = getRef(object);
        if (ref != null) {
            writeString(REF);
            writeString(ref);
            return;
        }

        // FULL WRITE
        ref = setRef(object);
        writeClass(object.getClass());
        writeString(ref);

        // FURTHER LOGIC DEPENDS ON TYPE
        if (object instanceof java.lang.String) {
            writeString((String) object);
            return;
        }

        if (object instanceof java.util.Vector) {
            writeVector((Vector) object);
            return;
        }

        if (object instanceof java.util.Hashtable) {
            writeHashtable((Hashtable) object);
            return;
        }

        if (object instanceof Serialisable) {
            Serialisable serialisable = (Serialisable) object;
            serialisable.writeToStream(this);
            return;
        }

        // If none of the above applies, then it's unserialisable
        throw new NotSerialisableException(object.getClass().getName());
    }

    private Object rationalise(Object object) {

        if (object == null) {
            return null;
        }
        
        Object rationalised = m_rationalised.get(object);
        if (rationalised == null) {
            m_rationalised.put(object, object);
            return object;
        }
        
        return rationalised;
    }

    /**
     * Mirrors write: NUL returns null with no ref after it, REF resolves an earlier object and
     * throws if that ref was never read, and anything else is built from its class name.
     */
    public Object readObject() throws IOException {

        // READ CLASS
        String className = readClass();
        if (className.equals(NUL)) {
            return null;
        }

        // GET REF FOR NEW INSTANCES
        String ref = readString();

        // ATTEMPT TO RESOLVE REFERENCE
        if (className.equals(REF)) {
            Object object = m_refToObj.get(ref);
            if (object == null) {
                throw new NotSerialisableException("Unresolved reference " + ref);
            }
            return object;
        }

        // FULL READ....
        Object object;

        // SPECIAL CASE VECTOR - SO YOU CAN DO NEW VECTOR() IN SERIALISABLE READ
        // CODE (IT GETS ADDED TO REFTABLE BEFORE INITIALLISTION VECTOR IS READ)
        if (className.equals("java.util.Vector")) {

            Vector vector = new Vector();
            m_refToObj.put(ref, vector);
            object = readVector(vector);
        }

        // SAME CODE FOR HASHTABLE
        else if (className.equals("java.util.Hashtable")) {

            Hashtable hashtable = new Hashtable();
            m_refToObj.put(ref, hashtable);
            object = readHashtable(hashtable);
        }

        // READ STRING
        else if (className.equals("java.lang.String")) {
            object = readString();
            // Registered after reading, which is enough because a string body holds no references.
            m_refToObj.put(ref, object);
        }

        // READ SERIALISABLE 
        else {

            // RESOLVE CLASS
            Class clazz;
            try {
                clazz = Class.forName(className);
            } catch (Throwable e1) {
                throw new NotSerialisableException(className);
            }

            // INSTANTIATE
            Serialisable serialisable;
            try {
                // Needs an accessible no-argument constructor; any failure, including the cast to
                // Serialisable, becomes a NotSerialisableException.
                serialisable = (Serialisable) clazz.newInstance();
            } catch (Exception e) {
                throw new NotSerialisableException(className + " : " + e);
            }

            // READ FIELDS
            m_refToObj.put(ref, serialisable);
            serialisable.readFromStream(this, 0, 0);

            object = serialisable;
        }

        return object;
    }

    public void close() throws IOException {
        if (m_inputStream != null) {
            m_inputStream.close();
        } else {
            m_outputStream.close();
        }
    }

    public void writeVector(Vector vector) throws IOException {
        // Element count first, then each element; readVector appends to the Vector it is given, so
        // a non-empty one keeps its old elements ahead of the new ones.
        write(vector.size());
        Enumeration e = vector.elements();
        while (e.hasMoreElements()) {
            Object object = e.nextElement();
            write(object);
        }
    }

    public Vector readVector(Vector vector) throws IOException {
        int i = readInt();

        for (int j = 0; j < i; j++) {
            Object object = readObject();
            vector.addElement(object);
        }

        return vector;
    }

    private void writeHashtable(Hashtable hashtable) throws IOException {
        // Each entry is written as key then value, in enumeration order, and readHashtable reads
        // the pairs back the same way.
        write(hashtable.size());
        Enumeration e = hashtable.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            write(key);
            write(hashtable.get(key));
        }
    }

    private Object readHashtable(Hashtable hashtable) throws IOException {
        int size = readInt();
        for (int i = 0; i < size; i++) {
            Object key = readObject();
            hashtable.put(key, readObject());
        }
        return hashtable;
    }

    private void writeString(String string) throws IOException {
        byte[] bytes = string.getBytes("UTF-8");
        write(bytes.length);
        writeBytes(bytes);
    }

    private String readString() throws IOException {
        int length = readInt();
        if (length < 0) {
            throw new IOException("Invalid string length " + length);
        }
        // The buffer is capped at 4096 bytes, so a large declared length is only allocated as data
        // actually arrives; the loop also copes with reads that return fewer bytes than asked, and
        // a zero length reads nothing.
        ByteArrayOutputStream stringBytes = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] buffer = new byte[Math.min(length, 4096)];
        int remaining = length;
        while (remaining > 0) {
            int read = m_inputStream.read(buffer, 0, Math.min(remaining, buffer.length));
            if (read < 0) {
                // END OF STREAM
                throw new IOException();
            }
            stringBytes.write(buffer, 0, read);
            remaining -= read;
        }
        return new String(stringBytes.toByteArray(), "UTF-8");
    }

    /**
     * A class already written is sent as CLS_REF plus its number; otherwise its registered ID and
     * a new number are sent, so each class ID appears at most once per stream.
     */
    private void writeClass(Class clazz) throws IOException {
        String ref = getRef(clazz);
        if (ref != null) {
            writeString(CLS_REF);
            writeString(ref);
            return;
        }
        ref = setRef(clazz);
        writeString(getIdOfClass(clazz));
        writeString(ref);
    }

    private String getIdOfClass(Class clazz) {
        String id = (String) g_classToId.get(clazz);
        if (id != null) {
            return id;
        }
        throw new IllegalStateException("Class " + clazz.getName() + " has no ID");
    }

    private String getClassWithId(String id) {
        String className = (String) g_idToClassName.get(id);
        if (className != null) {
            return className;
        }
        throw new IllegalStateException("ID " + id + " not registered.");
    }

    private String readClass() throws IOException {
        String className = readString();
        if (className.equals(NUL) || className.equals(REF)) {
            // DOESN'T REQUIRE A REF
            return className;
        }
        // A class ID is turned back into its full name and stored under the class's number, so
        // later CLS_REF tokens resolve to that name.
        String ref = readString();
        if (className.equals(CLS_REF)) {
            className = (String) m_refToObj.get(ref);
            if (className == null) {
                throw new NotSerialisableException("Unresolved reference.");
            }
        } else {
            className = getClassWithId(className);
            m_refToObj.put(ref, className);
        }
        return className;
    }

    /**
     * Example: 300 becomes count 2, then bytes 0x2C and 0x01, and 0 is the single byte 0. For a
     * negative value the arithmetic shift never reaches zero, so the count stops at 4; readInt's
     * fourth byte, shifted by 24, restores the sign bit.
     */
    public void write(int value) throws IOException {

        // Length byte, then up to 4 bytes, least significant first
        byte[] bytes = new byte[4];
        int count = 0;
        for (int ii = value; count < 4 && ii != 0; ii >>= 8, count++) {
            bytes[count] = (byte) (ii & 0xFF);
        }
        m_outputStream.write(count);
        m_outputStream.write(bytes, 0, count);
    }

    public int readInt() throws IOException {

        int bytes = readByte();
        int i = 0;
        int shift = 0;
        for (int count = 0; count < bytes; count++) {
            i |= readByte() << shift;
            shift += 8;
        }
        return i;
    }

    public void write(boolean b) throws IOException {
        m_outputStream.write(b ? 1 : 0);
    }

    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    /**
     * End of stream throws rather than returning -1, so a truncated stream fails instead of
     * yielding made-up values.
     */
    private int readByte() throws IOException {

        int bite = m_inputStream.read();
        if (bite < 0) {
            // END OF STREAM
            throw new IOException();
        }
        return bite;
    }

    private void writeBytes(byte[] bytes) throws IOException {
        m_outputStream.write(bytes);
    }

    // IDENTITY LOOKUP, SO CLASSES NEEDN'T IMPLEMENT EQUALS() or hashcode()
    private String getRef(Object object) {

        // Compares by ==, checking every object and class written so far.
        int size = m_refLookup.size();
        for (int i = 0; i < size; i++) {
            if (m_refLookup.elementAt(i) == object) {
                return "" + i;
            }
        }

        return null;
    }

    private String setRef(Object object) {
        m_refLookup.addElement(object);
        return "" + (m_refLookup.size() - 1);
    }

}
