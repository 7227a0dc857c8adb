package net.dalrovia.game.millebornes.web.service;

import net.dalrovia.game.millebornes.web.domain.PersistedGame;

/**
 * Manager to control access to locking around games. 
 */
public interface GameLockManager {
    /**
     * Blocks until the calling thread holds the game's lock. The same thread may call this again
     * without blocking.
     */
    void acquire(PersistedGame game) throws InterruptedException;

    /**
     * Must be called by the owning thread, once for each acquire.
     */
    void release(PersistedGame game);

}
