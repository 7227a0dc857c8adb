package net.dalrovia.game.millebornes.web.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.dalrovia.game.millebornes.web.domain.PersistedGame;

import org.apache.log4j.Logger;

/**
 * Simple implementation of a game lock manager that allows reentrant locking and waiting for the lock.
 */
public class GameLockManagerImpl implements GameLockManager {

    /**
     * One hold on one game. m_count counts the reentrant acquires beyond the first, so 0 means a
     * single hold.
     */
    private static class LockInfo {
        private final Thread m_owner;
        private int m_count;
        private final Date m_created = new Date();

        public Date getCreated() {
            return m_created;
        }

        public LockInfo(Thread owner) {
            m_owner = owner;
        }

        public void increment() {
            m_count++;
        }

        public boolean decrement() {
            // Returns true only when the last hold is released. Two acquires leave count 1: the
            // first release goes 1 to 0 and returns false, the second goes 0 to -1 and returns
            // true.
            return m_count-- == 0;
        }

        public Thread getThread() {
            return m_owner;
        }

        @Override
        public String toString() {
            // Age is measured from construction, for example "Thread[...](count:0,age:1500ms)".
            return String.format("%s(count:%d,age:%dms)", m_owner.toString(), m_count, System.currentTimeMillis() - m_created.getTime());
        }
    }

    private static final Logger log = Logger.getLogger(GameLockManagerImpl.class);

    private static final int DEFAULT_MAX_WAIT_TIME = 10000;

    /**
     * Maps game id to its current hold. It is only touched inside this object's synchronized
     * methods, and dump is only called from them.
     */
    private final Map<Long, LockInfo> m_lock = new HashMap <Long, LockInfo> ();

    /**
     * Limits the total time spent waiting in one acquire call, not the time spent per owner.
     */
    private int m_maxWait = DEFAULT_MAX_WAIT_TIME;

    /**
     * Construct with specified maximum wait time.
     * @param maxWait The number of milliseconds to wait before failing
     */
    public GameLockManagerImpl(int maxWait) {
        m_maxWait = maxWait;
    }

    /**
     * Construct with default maximum wait time.
     */
    public GameLockManagerImpl() {
    }

    /**
     * Acquire the lock for the given game.
     * @param game The game to lock
     * @throws InterruptedException if it was not possible to acquire the lock within the wait time
     */
    @Override
    public synchronized void acquire(PersistedGame game) throws InterruptedException {
        Long gameId = game.getId();
        Thread waited = null;
        long startWait = System.currentTimeMillis();
        long now;
        LockInfo owner;
        while(true) {
            now = System.currentTimeMillis();
            owner = m_lock.get(gameId);
            // Logs every held lock on each pass, so debug output grows with the number of locked
            // games and with the number of wake-ups.
            dump();
            if (owner == null) break; // no owner
            if (owner.getThread() == Thread.currentThread()) break; // reentry
            // The timeout is only checked after at least one wait, so a caller always sleeps once
            // before failing, even with maxWait 0.
            if (waited != null && (now - startWait > m_maxWait)) {
                String message = String.format("Game %d lock could not be acquired by %s within acceptable time, currently owned by %s", gameId, Thread.currentThread(), owner);
                log.error(message);
                // Timing out is reported as InterruptedException, so callers cannot tell it apart
                // from a real interrupt by type.
                throw new InterruptedException(message);
            } // else this is the first time we arrived here as we were not the owner, or we have already waited, not taken too long yet
            
            // Logs the wait only when a new thread is seen holding the lock, not on every wake-up.
            if (waited != owner.getThread()) {
                log.debug(String.format("Game %d is currently locked by %s, %s waiting", gameId, owner, Thread.currentThread())); // only logged when the owning thread changes
                waited = owner.getThread();
            }
            // The remaining time, never less than 1 because wait(0) would block with no time
            // limit. With maxWait 10000 and 9999ms elapsed this sleeps 1ms, and after 10500ms it
            // also sleeps 1ms.
            long toSleep = Math.max(1, m_maxWait - (now - startWait));
            log.debug(String.format("%s sleeping %dms", Thread.currentThread(), toSleep));
            // wait gives up the monitor so release can run. Wake-ups from any game's release, or
            // spurious ones, loop back and re-check.
            wait(toSleep);
        }

        if (owner == null) {
            // A new hold starts at count 0, meaning held once.
            m_lock.put(gameId, owner = new LockInfo(Thread.currentThread()));
        } else {
            // Reentry by the owning thread, so a matching release is needed for each increment.
            owner.increment();
        }
        if (waited != null) log.debug(String.format("Game %d lock acquired by %s after %dms", gameId, Thread.currentThread(), now - startWait));
        else log.debug(String.format("Game %d lock acquired by %s", gameId, Thread.currentThread()));
    }

    /**
     * Release the lock on the given game.
     * @param game The game to unlock
     */
    @Override
    public synchronized void release(PersistedGame game) {
        Long gameId = game.getId();
        LockInfo owner = m_lock.get(gameId);
        // Releasing an unheld lock, or one held by another thread, is an error rather than being
        // ignored.
        if (owner == null || Thread.currentThread() != owner.getThread()) {
            String message = String.format("Game %d releaser %s is not owner %s", gameId, Thread.currentThread(), owner);
            log.error(message);
            throw new IllegalStateException(message);
        }
        if (!owner.decrement()) return; // lock still held by a reentrant acquire
        log.debug(String.format("Game %d lock %s released by %s", gameId, owner, Thread.currentThread()));
        m_lock.remove(gameId);
        dump();
        // All waiters share one monitor, so every release wakes threads waiting on any game, and
        // each re-checks its own game.
        notifyAll();
    }

    private void dump() {
        log.debug(String.format("Holding %d locks", m_lock.size()));
        for(Map.Entry<Long,LockInfo> entry : m_lock.entrySet()) {
            log.debug(String.format("  %d : %s", entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Set the current wait limit to another value.
     * @param maxWait number of milliseconds to wait before failing.
     */
    public void setMaxWait(int maxWait) {
        m_maxWait = maxWait;
    }
}
