/*
 * Contract for saving and loading games at opaque location objects, plus a listener that receives
 * progress as a percentage.
 */
package net.dalrovia.game.millebornes.persistance;

import java.io.IOException;
import java.io.InputStream;

import net.dalrovia.game.millebornes.model.Game;

public interface GamePersistenceManager {

    // Control
    public interface Listener {
        /**
         * MonitoredByteArrayInputStream calls this as its bytes are read.
         */
        public abstract void progress(int percent);
    }

    // Writing
    Object persistGame(Serialisable game) throws IOException;

    Object persistGame(Serialisable game, Object location) throws IOException;

    // Reading
    Game activateGame() throws IOException;

    Game activateGame(String locationName) throws IOException;

    Game activateGame(Object location) throws IOException;
    
    // Data cleansing
    boolean exists(Object location);

    void deleteGame(Object location) throws IOException;

    // Common
    String getLocationName(Object location);

    /**
     * Turns a name back into a location object; activateGame(String) depends on it.
     */
    Object getLocationFromName(String locationName);

    InputStream getInputStream() throws IOException;

}
