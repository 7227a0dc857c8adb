package net.dalrovia.game.millebornes.web;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;

/**
 * Tracks the game wrappers of connected clients by client ID, keeping one wrapper per game and
 * player.
 */
public interface GameWrapperRegistrar {

    /**
     * Looks up a {@link GameWrapper} for the specified client.
     * @param clientId
     * @return GameWrapper
     */
    GameWrapper getGameWrapper(String clientId);

    /**
     * Removes the specified game wrapper from the map and tells that wrapper to destroy itself
     * @param clientId
     */
    void destroyGameWrapper(String clientId);

    /**
     * Unloads an existing game wrapper for the specified player and game, and registers a new wrapper
     * for them
     *
     * @param game
     * @param player
     * @param session
     * @return GameWrapper new wrapper
     */
    GameWrapper setGameWrapper(PersistedGame game, Player player, HttpSession session);

    /**
     * Returns info about the internal state of the registrar
     * @return Map<String, String> internal state info
     */
    Map<String, String> getInfo();

    /**
     * Returns the client IDs of all registered wrappers.
     */
    Collection<String> getWrapperIds();

}
