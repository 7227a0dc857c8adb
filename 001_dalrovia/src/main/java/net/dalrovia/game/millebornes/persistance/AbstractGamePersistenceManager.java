/*
 * Handles reading and writing saved games, leaving subclasses to choose a location and open
 * streams for it. Loading runs choosePersistenceLocation(true), getInputStream, then
 * readFromStream, which rebuilds the Game through a SerialiserStream; the game is then tagged with
 * its location, logged and repaired. Saving runs choosePersistenceLocation(false), getOutputStream
 * and writeToStream. A failed integrityCheck is only logged on either path, never thrown, and
 * locations are opaque objects named by their toString.
 */
package net.dalrovia.game.millebornes.persistance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.GameRepairer;

public abstract class AbstractGamePersistenceManager implements GamePersistenceManager {

    /**
     * Hands back the raw stream without deserialising it, so closing it is up to the caller.
     */
    public InputStream getInputStream() throws IOException {
        Object location = choosePersistenceLocation(true);
        if (location != null) {
            return getInputStream(location);
        }
        return null;
    }

    public Game activateGame() throws IOException {
        Game game = null;
        Object location = choosePersistenceLocation(true);
        if (location != null) {
            game = activateGame(location);
        }
        return game;
    }

    public Game activateGame(String locationName) throws IOException {
        return activateGame(getLocationFromName(locationName));
    }

    /**
     * Returns null when the location cannot be opened, but a game that fails integrityCheck is
     * still returned after the warning; GameRepairer.repair runs both inside readFromStream and
     * again here.
     */
    public Game activateGame(Object location) throws IOException {
        InputStream inputStream = getInputStream(location);
        if (inputStream == null) {
            return null;
        }

        Game game = readFromStream(inputStream);
        if (game != null) {
            game.setPersistedLocation(location);
            Game.log("Read " + game + " from " + getLocationName(location));
        }

        if (game == null || !game.integrityCheck()) {
            Game.log("WARNING: Activated game is null or fails integrity checks.");
        }

        GameRepairer.repair(game);
        return game;
    }

    protected Game readFromStream(InputStream inputStream) throws IOException {
        Serialiser serialiser = null;
        Game.prepare();
        try {
            serialiser = new SerialiserStream(inputStream);
            Game game = (Game) serialiser.readObject();
            GameRepairer.repair(game);
            return game;
        } finally {
            try {
                if (serialiser != null) {
                    serialiser.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Returns null without writing when no location is chosen.
     */
    public Object persistGame(Serialisable serializable) throws IOException {
        Object location = choosePersistenceLocation(false);
        if (location != null) {
            return persistGame(serializable, location);
        }
        return location;
    }

    /**
     * Returns the location written to; a failed write throws an IOException.
     */
    public Object persistGame(Serialisable serializable, Object location) throws IOException {
        OutputStream outputStream = getOutputStream(location);

        if (serializable instanceof Game && (serializable == null || !((Game) serializable).integrityCheck())) {
            Game.log("WARNING: Game to persist is null or fails integrity checks.");
        }

        // When getOutputStream returns null, nothing is written and nothing is thrown, and the
        // location is still returned.
        if (outputStream != null && writeToStream(serializable, outputStream)) {
            Game.log("Wrote game to " + getLocationName(location));
        } else if (outputStream != null) {
            throw new IOException("Unable to write game to " + getLocationName(location));
        }
        return location;
    }

    /**
     * IO failures are printed and reported as false, which persistGame turns into a fresh
     * IOException; a runtime exception, such as the IllegalStateException for an unregistered
     * class, is not caught here and propagates once the finally block has closed the streams.
     */
    protected boolean writeToStream(Serialisable serialisable, OutputStream outputStream) {
        Serialiser serialiser = null;

        try {
            serialiser = new SerialiserStream(outputStream);
            serialiser.write(serialisable);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (serialiser != null) {
                    serialiser.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ioe) {
            }
        }

    }

    public String getLocationName(Object location) {
        if (location == null) {
            return null;
        }
        return location.toString();
    }

    /**
     * deleteGame and exists always throw here; a subclass must override them to support either.
     */
    public void deleteGame(Object location) {
        throw new RuntimeException("UnsupportedOperationExpection");
    }

    public boolean exists(Object location) {
        throw new RuntimeException("UnsupportedOperationExpection");
    }

    protected abstract OutputStream getOutputStream(Object location) throws IOException;

    protected abstract InputStream getInputStream(Object location) throws IOException;

    // forReading tells whether this choice is for reading or writing
    protected abstract Object choosePersistenceLocation(boolean forReading);
}
