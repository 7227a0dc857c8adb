/*
 * Tracks which users are online and how present they are, from login, logout and heartbeat calls.
 * A user counts as online while their id is in m_onlineUsers and they were last seen within
 * OFFLINE_TIME; beyond IDLE_TIME they are reported AWAY. The container reports HTTP sessions to it
 * as a listener. A daemon thread started in afterPropertiesSet sweeps a copy of those sessions
 * every 5 s through getLoggedInUser, which invalidates sessions whose user has expired. Most
 * methods synchronize on the instance because the status maps are shared with that thread. The
 * setters must be called before login or updateUser run.
 */
package net.dalrovia.game.millebornes.web.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import net.dalrovia.game.millebornes.web.domain.User;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class UserPresenceServiceImpl implements UserPresenceService, HttpSessionListener, Runnable, InitializingBean {

    private static final Logger log = Logger.getLogger(UserPresenceServiceImpl.class);
    private static final String USER_SESSION_ATTR = "USER";
    /**
     * 30000 ms; getStatus(long) reports a user last seen longer ago than this as AWAY.
     */
    private final static long IDLE_TIME = 1000 * 30; // Initially Away - beyond that Offline
    /**
     * 600000 ms; isOnline removes a user last seen longer ago than this.
     */
    private final static long OFFLINE_TIME = 1000 * 60 * 10; // Beyond this offline regardless

    /**
     * Presence in this map is the first test in isOnline; the value is the status last set by
     * login or heartBeat.
     */
    private final Map<Long, OnlineStatus> m_onlineUsers = new HashMap<Long, OnlineStatus>();
    /**
     * Entries are only ever put here, so getLastSeen still answers after logout.
     */
    private final Map<Long, Date> m_lastSeen = new HashMap<Long, Date>();
    private UserPromptingService m_promptingService;
    private UserService m_userService;
    /**
     * Keyed by session id and maintained only by the session listener callbacks.
     */
    private Map<String, HttpSession> m_sessions = new HashMap<String, HttpSession>();

    private Thread m_sessionReaperThread;

    // Initialise thread at startup
    public void afterPropertiesSet() throws Exception {
        // A daemon thread, so the sweep does not keep the JVM running.
        m_sessionReaperThread = new Thread(this, "UserPresenceService session reaper");
        m_sessionReaperThread.setDaemon(true);
        m_sessionReaperThread.start();
    }
    
    // Cleanup thread
    public void run() {

        while (true) {
            // Iterates a copy, so sessions created or destroyed during the sweep do not disturb
            // the loop and the lock is not held across the whole sweep.
            ArrayList<HttpSession> sessions = new ArrayList<HttpSession>(getSessions().values());
            for (HttpSession session : sessions) {
                // Just reap 
                try {
                    // The result is discarded; the call matters for its side effects: expiring
                    // stale users through isOnline and invalidating their sessions, or storing an
                    // anonymous placeholder in a session without a user.
                    getLoggedInUser(session);
                } catch (Exception e) {
                    log.error("Error checking for authenticated session", e);
                }
            }
            try {
                // An interrupt during this sleep is the only way the loop ends.
                Thread.sleep(5000);
            } catch(InterruptedException e) {
                log.info("Session reaper Thread interrupted and stopped.");
                break;
            }

        }
        
    }

    public synchronized boolean isLoggedIn(HttpSession session) {
        Long userId = null;
        try {
            // A failure reading the attribute is treated the same as having no user.
            userId = getUserId(session);
        } catch(RuntimeException e) {};

        if (isAnonymous(userId)) {
            return false;
        }
        if (userId != null) {
            // isOnline may itself drop the user here; the session is then invalidated so it cannot
            // stay logged in on a stale entry.
            if (!isOnline(userId)) {
                // Invalidate a dodgy session
                log.info(String.format("Session for %d invalidated - user no longer online", userId));
                session.invalidate();
                return false;
            }
            return true;
        }
        return false;
    }

    public synchronized boolean isLoggedInAs(HttpSession session, User user) {
        if (session == null) {
            return false;
        }
        if (user == null) {
            return false;
        }
        Long userId = null;
        try {
            userId = getUserId(session);
        } catch(RuntimeException e) {};
        if (userId != null) {
            if (!isOnline(userId)) {
                // Invalidate a dodgy session
                log.info(String.format("Session for %d invalidated - user no longer online", userId));
                session.invalidate();
                return false;
            }
        }
                
        return userId != null && userId == user.getId();
    }

    public synchronized void login(HttpSession session, User user) {
        // A second login on the same session is only logged; the new user replaces the session
        // attribute below.
        if (isLoggedIn(session)) {
            log.warn(String.format("Logging into session with %s already logged in by %s", user, getLoggedInUser(session)));
        }
        long id = user.getId();
        // ACTIVE plus a fresh last-seen time make isOnline accept the user straight away.
        m_onlineUsers.put(id, OnlineStatus.ACTIVE);
        m_lastSeen.put(id, new Date());
        user.setLastLogin(new Date());
        user.incLoginCount();
        // The instance returned by save is the one stored in the session and passed on to the
        // later checks.
        user = m_userService.save(user);
        session.setAttribute(USER_SESSION_ATTR, user);
        m_userService.checkAndConfirmEmail(user);
        m_promptingService.checkRoster(user);

        log.info("User " + user.getNickName() + " has logged in.");
    }
    

    public synchronized void updateUser(HttpSession session, User user) {
        if (! isLoggedIn(session)) {
            throw new IllegalStateException("Not logged in on update");
        }
        Long userId = getUserId(session);
        // The new object must have the same id as the user already in the session; otherwise the
        // session is left unchanged.
        if (user.getId() != userId) {
            throw new IllegalStateException("User ID mismatch on update");
        }
        session.setAttribute(USER_SESSION_ATTR, user);
        m_promptingService.checkRoster(user);
        
    }
    
    public synchronized void logout(HttpSession session) {
        if (session == null) {
            return;
        }
        // Only the online entry is removed; the user stays in the session, and the next isLoggedIn
        // on it sees the user offline and invalidates the session.
        Long userId = getUserId(session);
        if (userId != null) {
            m_onlineUsers.remove(userId);
            log.info("User " + userId + " has logged out.");
        }
    }

    public synchronized void logout(User user) {
        if (user == null) {
            return;
        }
        // remove returns null when the user was not online, so nothing is logged in that case.
        if (m_onlineUsers.remove(user.getId()) != null) {
            log.info("User " + user + " has logged out.");
        }
    }

    public synchronized User getLoggedInUser(HttpSession session) {
        User user = null;
        try {
            user = getUser(session);
        } catch(RuntimeException e) {
            log.warn("Bad session trying to get user ID");
            return null;
        };
        // When a user object exists but is not logged in, that same object is returned. Only a
        // session with no user gets an anonymous placeholder, stored so later calls reuse it.
        if (isLoggedIn(session)) {
            return user;
        }

        if (user == null) {
            user = new User(null, null, "anonymous", null);
            session.setAttribute(USER_SESSION_ATTR, user);
        }
        return user;
    }
    private User getUser(HttpSession session) {
        try {
            return (User)session.getAttribute(USER_SESSION_ATTR);
        } catch(RuntimeException e) {
            log.warn("Bad session trying to get user ID");
            return null;
        }
        
    }
    private Long getUserId(HttpSession session) {
        User user = getUser(session);
        if (user != null) {
            return user.getId();
        }
        return null;
    }
    
    public synchronized Date getLastSeen(User user) {
        return m_lastSeen.get(user.getId());
    }

    /**
     * Checks in order: an AI friend is PLAYING, an offline friend is OFFLINE, no friendship either
     * way is OFFLINE, a one-sided link gives PENDING or ACCEPT depending on who lists whom, and
     * only a mutual friendship reveals the real status.
     */
    public synchronized OnlineStatus getStatus(User user, User friend) {
        
        if (friend.getAiClass() != null) {
            return OnlineStatus.PLAYING;
        }
        if (!isOnline(friend.getId())) {
            return OnlineStatus.OFFLINE;
        }
        if (!user.hasFriend(friend) && !friend.hasFriend(user)) {
            return OnlineStatus.OFFLINE;
        }
        
        // If findable, but not one who invited
        if (!user.hasFriend(friend) && friend.hasFriend(user)) {
            return OnlineStatus.PENDING;
        }

        // If one who invited, but not findable
        if (user.hasFriend(friend) && !friend.hasFriend(user)) {
            return OnlineStatus.ACCEPT;
        }

        return getStatus(friend);
    }

    public synchronized OnlineStatus getStatus(User user) {
        return getStatus(user.getId());
    }

    public int getOnlineUserCount() {
        // Counts ids without applying OFFLINE_TIME, so expired users still count until isOnline
        // checks them.
        return m_onlineUsers.size();
    }
    
    public int getOnlineFriendsCount(Set<User> friends) {
        if (friends == null) {
            return 0;
        }
        int count = 0;
        for (User friend : friends) {
            // isOnline can remove expired friends from m_onlineUsers as a side effect of counting.
            if (isOnline(friend.getId())) {
                ++count;
            }
        }
        return count;
    }
    
    public Collection<Long> getOnlineUsers() {
        // A read-only view of the live key set rather than a copy; isOnline can remove from it, so
        // callers should copy it before iterating.
        return Collections.unmodifiableCollection(m_onlineUsers.keySet());
    }
    
    private OnlineStatus getStatus(long userId) {
        
        if (!isOnline(userId)) {
            return OnlineStatus.OFFLINE;
        }
        OnlineStatus onlineStatus = m_onlineUsers.get(userId);
        Date lastSeen = m_lastSeen.get(userId);
        // For example, last seen 45 s ago gives 45000 > 30000, so AWAY is returned; a stored
        // PLAYING is also reset to ACTIVE.
        if (lastSeen == null || (System.currentTimeMillis() - lastSeen.getTime() > IDLE_TIME)) {
            if (onlineStatus == OnlineStatus.PLAYING) {
                m_onlineUsers.put(userId, OnlineStatus.ACTIVE);
            }
            return OnlineStatus.AWAY;
        } else {
            return onlineStatus;
        }
    }

    public synchronized boolean isOnline(long userId) {

        if (!m_onlineUsers.containsKey(userId)) {
            return false;
        }
        Date lastSeen = m_lastSeen.get(userId);
        // For example, last seen 11 minutes ago gives 660000 > 600000, so the entry is removed.
        // This mutation is why even this query is synchronized.
        if (lastSeen == null || (System.currentTimeMillis() - lastSeen.getTime() > OFFLINE_TIME)) {
            m_onlineUsers.remove(userId);
            return false;
        } else {
            return true;
        }

    }
    
    public synchronized void heartBeat(HttpSession session, OnlineStatus newStatus) {
        if (isLoggedIn(session)) {
            Long userId = getUserId(session);
            OnlineStatus onlineStatus = getStatus(userId);
            // A heartbeat is stored, and last-seen refreshed, only when its ordinal is at least
            // that of the current computed status; a lower one neither changes the status nor
            // keeps the user online.
            if (newStatus.ordinal() >= onlineStatus.ordinal()) {
                m_onlineUsers.put(userId, newStatus);
                m_lastSeen.put(userId, new Date());
            }
        }
    }

    public synchronized void sessionCreated(HttpSessionEvent httpSessionEvent) {
        log.info("Session created "+ httpSessionEvent.getSession().getId());
        // Registering the session makes it visible to the reaper sweep.
        m_sessions.put(httpSessionEvent.getSession().getId(), httpSessionEvent.getSession());
    }

    public synchronized void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
        log.info("Session destroyed "+ httpSessionEvent.getSession().getId());
        m_sessions.remove(httpSessionEvent.getSession().getId());
    }

    public boolean isAnonymous(User user) {
        return isAnonymous(user.getId());
    }
    private boolean isAnonymous(Long id) {
        // Null or non-positive ids count as anonymous.
        return id == null || id <= 0; 
    }

    /** A copy, taken while no session is created or destroyed */
    public synchronized Map<String, HttpSession> getSessions() {
        // The copy is taken under the lock, so it never reflects a half-applied create or destroy.
        return new HashMap<String, HttpSession>(m_sessions);
    }

    public void setUserPromptingService(UserPromptingService promptingService) {
        m_promptingService = promptingService;
    }
    public void setUserService(UserService userService) {
        m_userService = userService;
    }

}
