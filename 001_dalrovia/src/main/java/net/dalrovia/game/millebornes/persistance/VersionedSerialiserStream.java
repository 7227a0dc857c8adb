package net.dalrovia.game.millebornes.persistance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.dalrovia.game.millebornes.Constants;
import net.dalrovia.tools.Java14Enum;
import net.dalrovia.tools.NotSerialisableException;

/**
 * 
 * Class VersionedSerialiserStream can write/read a stream of Java Objects to and from a Stream with different versions of those objects classes.
 * 
 * A note about identifying objects within the stream:
 * <ol>
 * <li>The ID of the class of the object being marshalled is first written.  Then the VERSION of the class is persisted.
 * Classes without a SERIALISER_VERSION field, such as VECTOR or HASHTABLE, get VERSION zero (0).</li>
 * <li>The BYTE REFERENCE is now written.  This may be followed by byte data (depending on the type to be marshalled)</li>
 * <li>The BYTE REFERENCE is used to later <b>refer</b> to the object
 * in case the object is marshalled again (in which case, its reference is written, NOT its class name etc.)</li>
 * <li>The data for the object is written (this is only necessary for the first marshalling of any object.</li>
 * </ol>
 *
 */
public class VersionedSerialiserStream extends AbstractSerialiserStream implements Serialiser, Constants {
	private static final String CLASS_VERSION_NUMBER = "#V";
	private static final String NUL = "%";
	private static final String REF = "#";
	private static final String CLS_REF = "&";

	static {
		registerSerialisable(Vector.class, "_V");
		registerSerialisable(String.class, "_S");
		registerSerialisable(Hashtable.class, "_H");
	}

	private final InputStream m_inputStream;
	private final OutputStream m_outputStream;

	private final Hashtable m_refToObj = new Hashtable();
	
	private Hashtable m_rationalised = new Hashtable();
	private Vector m_refLookup = new Vector();

	private Hashtable m_persistedClassVersion = new Hashtable();

	/**
	 * Constructor for VersionedSerialiserStream for writing.
	 * @param itsOut
	 */
	public VersionedSerialiserStream(OutputStream itsOut) {
		m_outputStream = itsOut;
		m_inputStream = null;
	}

	/**
	 * Constructor for VersionedSerialiserStream for reading.
	 * @param itsIn
	 */
	public VersionedSerialiserStream(InputStream itsIn) {
		m_inputStream = itsIn;
		m_outputStream = null;
	}

	/*
	 * @see net.dalrovia.game.millebornes.persistance.Serialiser#write(java.lang.Object)
	 */
	public void write(Object sourceObject) throws IOException {
		if (sourceObject == null){
			// null is a reference in itself
			writeString(NUL);
			return;
		}
		if (sourceObject instanceof String){
			// rationalise strings
			sourceObject = rationalise(sourceObject);
	}
		
		String thisByteReference = getRef(sourceObject);
		if (thisByteReference != null){
			// this object has already been marshalled.
			writeString(REF);
			writeString(thisByteReference);
			return;
		}
		else {
			// create a reference for this object.
			thisByteReference = setRef(sourceObject);
		}
		writeClass(sourceObject.getClass());
		writeString(thisByteReference);

		if (sourceObject instanceof String){
			writeString((String)sourceObject);
			return;
		}

		if (sourceObject instanceof Vector){
			writeVector((Vector)sourceObject);
			return;
		}

		if (sourceObject instanceof Hashtable){
			writeHashtable((Hashtable)sourceObject);
			return;
		}

		if (sourceObject instanceof Java14Enum){
			writeEnum((Java14Enum)sourceObject);
			return;
		}

		if (sourceObject instanceof Serialisable){
			Serialisable serialisableObject = (Serialisable)sourceObject;
			serialisableObject.writeToStream(this);
			return;
		}			

		// can't serialise this object.
		throw new NotSerialisableException(sourceObject.getClass().getName());
	}

	/**
	 * Returns the first equal instance seen, so that equal strings share one reference.
	 * @param itsString
	 * @return the shared instance
	 */
	private Object rationalise(Object itsString) {
		if (itsString == null){
			return null;
		}
		Object aString = m_rationalised.get(itsString);
		if (aString == null){
			m_rationalised.put(itsString, itsString);
			aString = itsString;
		}
		return aString;
	}

	public Object readObject() throws IOException {
		// get the name of the class of the object.
		String className = readClass();
		if (className.equals(NUL)){
			// null means this was an attempt to serialise null.
			return null;
		}
		// now we read the reference element, which is used to get a later reference to any variable we may create.
		String byteReference = readString();
		
		if (className.equals(REF)){
			// this object has already been marshalled.  Look it up in the table.
			Object object = m_refToObj.get(byteReference);
			if (object == null){
				throw new NotSerialisableException("Unresolved reference " + byteReference);
			}
			return object;
		}
		
		// begin returning an instance of the class we've just lifted off the stream
		Object object;
		// special treatment for Vectors, Hashtables and Strings
		if (className.equals("java.util.Vector")){
			object = new Vector();
			m_refToObj.put(byteReference, object);
			object = readVector((Vector)object);
		}
		else if (className.equals("java.util.Hashtable")){
			object = new Hashtable();
			m_refToObj.put(byteReference, object);
			object = readHashtable((Hashtable)object);
		}
		else if (className.equals("java.lang.String")){
			object = readString();
			m_refToObj.put(byteReference, object);
		}
		else {
	    Class cls;
		// try to resolve the class.
	    try {
	      cls = Class.forName(className);
	    }
	    catch (Throwable e1) {
	      throw new NotSerialisableException(className);
	    }
	    
        // if this is an enum, then we can get it directly.  
	    // DANGEROUS cast is NOT made - check that this is really a enum by looking for the version
	    // on the stream; an enum class without a SERIALISER_VERSION field is written as version 0
	    if (Java14Enum.class.isAssignableFrom(cls) && getPersistedClassVersion(cls) >= 0){
		    object = Java14Enum.valueOf(cls, readString());			
			m_refToObj.put(byteReference, object);
	    }
	    
	    // process stream objects.
	    else {
	        // try to create a stem instance of the object for the persisted class.
		    // NOTE : if the class cannot be found, then we cannot persist this class!
		    Serialisable serialisable;
		    try {
		      serialisable = (Serialisable) cls.newInstance();
		    }
		    catch (Exception e) {
		      throw new NotSerialisableException("Unable to instatiate stem instance of " + className + " : " + e);
		    }

		    m_refToObj.put(byteReference, serialisable);
		    // we note the current class version, so that the serialiser can take this into 
		    // consideration as the persisted data is only applicable to the persisted version of the object.
		    serialisable.readFromStream(this, getPersistedClassVersion(cls), getClassVersion(cls));
		    object = serialisable;
	    }
		}
		return object;
	}

	/*
	 * @see net.dalrovia.game.millebornes.persistance.Serialiser#close()
	 */
	public void close() throws IOException {
		if (m_inputStream != null){
			m_inputStream.close();
		}
		else {
			m_outputStream.close();
		}
	}

	/*
	 * @see net.dalrovia.game.millebornes.persistance.Serialiser#write(java.util.Vector)
	 */
	public void writeVector(Vector itsVector) throws IOException {
		write(itsVector.size());
		Enumeration e = itsVector.elements();
		Object object;
		while (e.hasMoreElements()){
			object = e.nextElement();
			this.write(object);
		}
	}

	/*
	 * @see net.dalrovia.game.millebornes.persistance.Serialiser#readVector()
	 */
	public Vector readVector(Vector itsVector) throws IOException {
		int size = readInt();
		for (int i = 0; i < size; i++) {
			Object element = readObject();
			itsVector.addElement(element);
		}
		return itsVector;
	}

	private void writeHashtable(Hashtable itsHashtable) throws IOException {
		this.write(itsHashtable.size());
		Enumeration keys = itsHashtable.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			write(key);
			write(itsHashtable.get(key));
		}
	}

	private Object readHashtable(Hashtable itsHashtable) throws IOException {
		int size = readInt();
		for (int i = 0; i < size; i++) {
			Object key = readObject();
			Object value = readObject();
			itsHashtable.put(key, value);
		}
		return itsHashtable;
	}

	/**
	 * Writes the UTF-8 byte length followed by the bytes.
	 * @param itsString 
	 * @throws IOException
	 */
	private void writeString(String itsString) throws IOException {
		byte b[] = itsString.getBytes("UTF-8");
		this.write(b.length);
		writeBytes(b);
	}

	private String readString() throws IOException {
		int length = readInt();
		byte b[] = new byte[length];
		// a single read may return fewer bytes than requested
		int offset = 0;
		while (offset < length) {
			int count = m_inputStream.read(b, offset, length - offset);
			if (count < 0) {
				break;
			}
			offset += count;
		}
		return new String(b, "UTF-8");
	}

	private void writeEnum(Java14Enum itsEnum) throws IOException {
		writeString(itsEnum.getIdentifier());
	}

	/**
	 * @param itsClass
	 * @throws IOException
	 */
	private void writeClass(Class itsClass) throws IOException {
		// check to see if this is a class we have seen before.
		// if so, just write the reference (&)
		String thisByteReference = getRef(itsClass);
		if (thisByteReference != null){
			writeString(CLS_REF);
			writeString(thisByteReference);
			return;
		}
		else {
			thisByteReference = setRef(itsClass);
		}
		
		writeString(getIdOfClass(itsClass));
		writeString(CLASS_VERSION_NUMBER);
		write(getClassVersion(itsClass));
		writeString(thisByteReference);
	}

	/**
	 * Gets the version of the itsClass, if none, 0 is returned.
	 * @param itsClass
	 * @return the value of the class's SERIALISER_VERSION field
	 * @throws IllegalStateException if the version is negative
	 */
	private int getClassVersion(Class itsClass){
		try {
			Field versionField = itsClass.getDeclaredField("SERIALISER_VERSION");
			versionField.setAccessible(true);
			int version = versionField.getInt(null);
			if (version < 0){
				throw new IllegalStateException("Invalid version " + version + " for class " + itsClass.getName());
			}
			return version;
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (NoSuchFieldException e) {
			// ignored - serialisable can be unspecified meaning version is zero(0)
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
    
    /**
     * @param itsClass
     * @return the registered ID of the class
     */
    private String getIdOfClass(Class itsClass){
        String id = (String)g_classToId.get(itsClass);
        if (id != null){
            return id;
        }
        throw new IllegalStateException("Class " + itsClass.getName() + " has no ID");
    }

    /**
     * @param itsId
     * @return the class name registered for the ID, or the ID itself if none is registered
     */
    private String getClassWithId(String itsId){
        String className = (String)g_idToClassName.get(itsId);
        if (className != null){
            return className;
        }
        return itsId;
    }
    
	private String readClass() throws IOException {
		String className = readString();
		if (className.equals(NUL) || className.equals(REF)){
			// null or an object reference, so there is no class definition.
			return className;
		}
		String byteReference = readString();
		// now we try to extract the class version.  This is preceeded by the marker #V
		int version;
		// NOTE: byteReference is modified in this block (if necessary, it will be REALLY {byte reference}).
		if (byteReference.equals(CLASS_VERSION_NUMBER)){
			version = readInt();
			byteReference = readString();
		}
		else { 
			// no version marker on the stream
			version = -1;
		}
		
		if (className.equals(CLS_REF)){
			// we've already seen this class.  Look it up in the table and return it.
			String clsName = (String)m_refToObj.get(byteReference);
			if (clsName == null){
				throw new NotSerialisableException("Unresolved reference.");
			}
			return clsName;
		}
		className = getClassWithId(className);
		setPersistedClassVersion(className, version);

		// note: we put the class NAME into the referenced table.
		m_refToObj.put(byteReference, className);
		return className;
	}

	/**
	 * @param itsClass
	 * @return the version of the class as read from the stream
	 */
	private int getPersistedClassVersion(Class itsClass){
		Integer version = (Integer)m_persistedClassVersion.get(itsClass.getName());
		if (version == null || version.intValue() < -1 || version.intValue() > getClassVersion(itsClass)){
			throw new IllegalStateException("Invalid version " + version);
		}
		return version.intValue();
	}
	
	/**
	 * @param itsClassNameOnStream
	 * @param itsPersistedVersion
	 */
	private void setPersistedClassVersion(final String itsClassNameOnStream, final int itsPersistedVersion){
		m_persistedClassVersion.put(itsClassNameOnStream, new Integer(itsPersistedVersion));
	}
	
	/*
	 * @see net.dalrovia.game.millebornes.persistance.Serialiser#write(int)
	 */
	public void write(final int itsInt) throws IOException {
		byte b[] = new byte[4];
		int i = 0;
		int temp = itsInt;
		for (;i < 4 && temp != 0; i++) {
			b[i] = (byte) (temp & 0x000000FF);
			temp = temp >> 8;
		}
		writeByte(i);
		m_outputStream.write(b, 0, i);
	}

	/*
	 * @see net.dalrovia.game.millebornes.persistance.Serialiser#readInt()
	 */
	public int readInt() throws IOException {
		int bytes = readByte();
		int value = 0;
		int offset = 0;
		for (int i = 0; i < bytes; i++, offset += 8) {
			int b = readByte();
			b = b << offset;
			value |= b;
		}
		return value;
	}

	/*
	 * @see net.dalrovia.game.millebornes.persistance.Serialiser#write(boolean)
	 */
	public void write(final boolean itsBoolean) throws IOException {
		writeByte(itsBoolean ? 1 : 0);
	}

	/*
	 * @see net.dalrovia.game.millebornes.persistance.Serialiser#readBoolean()
	 */
	public boolean readBoolean() throws IOException {
		return readByte() != 0;
	}

	/**
	 * Read a byte from the stream.
	 * @throws IOException if there are no more bytes to read or there is an IO error.
	 * @return the byte read
	 */
	private int readByte() throws IOException {
		int nextByte = m_inputStream.read();
		if (nextByte < 0){
			throw new IOException();
		}
		return nextByte;
	}
	
	/**
	 * @param itsByte
	 * @throws IOException
	 */
	private void writeByte(int itsByte) throws IOException {
		m_outputStream.write(itsByte);
	}

	/**
	 * @param itsBytes
	 * @throws IOException
	 */
	private void writeBytes(byte[] itsBytes) throws IOException {
		m_outputStream.write(itsBytes);
	}

	/**
	 * Looks up the reference of an object by identity.
	 * @param itsObject
	 * @return the reference, or null if the object has none yet
	 */
	private String getRef(Object itsObject) {
		final int size = m_refLookup.size();
		for (int i = 0; i < size; i++) {
			if (m_refLookup.get(i) == itsObject){
				return "" + i;
			}
		}
		return null;
	}
	
	private String setRef(Object itsObject){
		m_refLookup.add(itsObject);
		return "" + (m_refLookup.size() - 1);
	}
}
