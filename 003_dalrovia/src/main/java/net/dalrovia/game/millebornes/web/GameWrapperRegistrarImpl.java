/*
 * Keeps GameWrappers by client id, and records which client id belongs to each game and player
 * pair. setGameWrapper first destroys any wrapper already registered for the pair, or any wrapper
 * sharing the new id, so both mappings stay one to one. Wrappers are held through weak references,
 * so a wrapper that has been garbage-collected looks the same as an unknown id. Every public
 * method synchronizes on the registrar.
 */
package net.dalrovia.game.millebornes.web;

import edu.emory.mathcs.backport.java.util.Collections;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GameWrapperRegistrarImpl implements GameWrapperRegistrar {
    
    private static final Logger log = Logger.getLogger(GameWrapperRegistrarImpl.class);
    
    /**
     * Entries whose wrapper was collected remain here until destroyGameWrapper removes them, and
     * they still count towards size().
     */
    private final Map<String, WeakReference<GameWrapper>> m_gameWrapper =
        new HashMap<String, WeakReference<GameWrapper>>();
    
    /**
     * Reverse mapping used to find a pair's earlier wrapper.
     */
    private final Map<GamePlayerKey, String> m_gamePlayers =
        new HashMap<GamePlayerKey, String>();

    public GameManager m_gameManager;
    
    public void setGameManager(GameManager gameManager) {
        m_gameManager = gameManager;
    }

    /**
     * The key text is the game id and player id joined by a space, for example game 7 and player
     * "42" give "7 42". Equality and hashing use that text.
     */
    private final class GamePlayerKey {
        private final String m_key;
        
        public GamePlayerKey(PersistedGame game, Player player) {
            m_key = game.getId() + " " + player.getId();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof GamePlayerKey) {
                GamePlayerKey key = (GamePlayerKey) obj;
                return m_key.equals(key.m_key);
            } else {
                return false;
            }
        }
        
        @Override
        public int hashCode() {
            return m_key.hashCode();
        }
        
        @Override
        public String toString() {
            return m_key;
        }
    }
    
    /**
     * The old wrapper is destroyed before the new one is created, which frees the player's play
     * logic so the new wrapper's constructor can take over the seat.
     */
    public synchronized GameWrapper setGameWrapper(PersistedGame game,
            Player player, HttpSession session) {
        GamePlayerKey gamePlayerKey = new GamePlayerKey(game, player);
        String oldId = m_gamePlayers.get(gamePlayerKey);
        if (oldId != null) {
            log.warn("A game wrapper already exists for this game and player.");
            destroyGameWrapper(oldId);
        }
        GameWrapper gameWrapper = createWrapper(game, player);
        String id = gameWrapper.getId();
        // Client ids start with only four random characters, so a collision is possible;
        // destroying the holder removes it from both maps.
        if (m_gameWrapper.containsKey(id)) {
            log.warn("A game wrapper already exists for client " + id);
            destroyGameWrapper(id);
        }
        m_gameWrapper.put(id, new WeakReference<GameWrapper>(gameWrapper));
        m_gamePlayers.put(gamePlayerKey, id);
        log.debug(String.format("A game wrapper set for client %s. %d wrappers registered.",
                id, m_gameWrapper.size()));
        return gameWrapper;
    }

    /**
     * Subclasses can override this to build a different wrapper.
     */
    protected GameWrapper createWrapper(PersistedGame game, Player player) {
        return new GameWrapperImpl(game, player);
    }
    
    public synchronized GameWrapper getGameWrapper(String clientId) {
        WeakReference<GameWrapper> gameWrapperRef = m_gameWrapper.get(clientId);
        GameWrapper gameWrapper = gameWrapperRef != null ? gameWrapperRef.get() : null;
        if (gameWrapper == null) {
            log.error("No game wrapper for client '" + clientId + "'");
            log.debug("Registered clients are ["
                    + StringUtils.join(m_gameWrapper.keySet(), ",") + "]");
        }
        return gameWrapper;
    }
    
    /**
     * If the reference was collected, only the id entry is removed and the pair entry stays.
     */
    public synchronized void destroyGameWrapper(String clientId) {
        WeakReference<GameWrapper> gameWrapperRef = m_gameWrapper.remove(clientId);
        GameWrapper wrapper = gameWrapperRef != null ? gameWrapperRef.get() : null;
        if (wrapper != null) {
            // The key is rebuilt before destroy(), because GameWrapperImpl.destroy() sets its game
            // to null.
            m_gamePlayers.remove(new GamePlayerKey(wrapper.getGame(), wrapper.getPlayer()));
            log.debug(String.format("Game wrapper destroyed for client %s."
                    + " %d wrappers registered. %d game players.", clientId,
                    m_gameWrapper.size(), m_gamePlayers.size()));
            wrapper.destroy();
        }
    }

    public synchronized Map<String, String> getInfo() {
        HashMap<String,String> info = new HashMap<String, String>();
        // The counts differ when pair entries outlive collected wrappers or when old id entries
        // remain.
        if (m_gamePlayers.size() != m_gameWrapper.size()) {
            info.put("SIZE_MISMATCH", "SIZE_MISMATCH");
        }
        for (GamePlayerKey key : m_gamePlayers.keySet()) {
            info.put(key.toString(), m_gamePlayers.get(key));
        }
        return info;
    }

    public synchronized Collection<String> getWrapperIds() {
        // a copy, so callers can iterate it while wrappers come and go
        return Collections.unmodifiableSet(new HashSet<String>(m_gameWrapper.keySet()));
    }

}
