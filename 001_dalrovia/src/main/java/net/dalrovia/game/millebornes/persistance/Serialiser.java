/*
 * Typed read and write calls for persisted objects; reads must mirror the writer's sequence of
 * calls exactly, because SerialiserStream puts no type marker on ints or booleans.
 */
package net.dalrovia.game.millebornes.persistance;

import java.io.IOException;
import java.util.Vector;

public interface Serialiser {

    // Public Methods
    void write(Object object) throws IOException;

    void writeVector(Vector vector) throws IOException;

    void write(int value) throws IOException;

    void write(boolean value) throws IOException;

    Object readObject() throws IOException;

    Vector readVector(Vector vector) throws IOException;

    int readInt() throws IOException;

    boolean readBoolean() throws IOException;

    void close() throws IOException;
}
