/*
 * Keeps instant-messaging providers connected and uses them to remind players whose turn is
 * waiting and to answer chat messages. A daemon thread connects each enabled provider and, once it
 * is connected, updates its status text whenever the count of online players changes. promptUser
 * walks a user's communication preferences in priority order and sends a reminder through each
 * connected provider where isPromptDue allows it. Each send is recorded on the GamePlayer and
 * saved. checkRoster subscribes a user's addresses and removes roster addresses that match no
 * stored preference. getResponseToMessage builds replies from presence and game data, limited per
 * sender address by checkRateLimit. afterPropertiesSet builds the provider map before starting the
 * thread, and destroy sets the flag the loop checks.
 */
package net.dalrovia.game.millebornes.web.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.dalrovia.game.millebornes.web.domain.CommunicationPreference.Provider;
import net.dalrovia.game.millebornes.web.domain.GamePlayer;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService.OnlineStatus;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * A periodically active service that maintains connections through Communication Providers 
 * and communicates with User's through those channels if they have not responded to prompts for moves in play.
 */
public class UserPromptingServiceImpl implements UserPromptingService, InitializingBean, Runnable, DisposableBean {

    private static final Logger log = Logger.getLogger(UserPromptingServiceImpl.class);

    /**
     * Sends older than 10 s are pruned from m_rate and stop counting.
     */
    private static final long OLD_MESSAGE_AGE = 10 * 1000L; // ms
    /**
     * A message arriving within 1 s of the youngest kept send is refused.
     */
    private static final long MIN_SEND_PERIOD = 1 * 1000L; // ms
    /**
     * More than 10 sends kept within the window are refused.
     */
    private static final int MAX_SENDS_OF_AGE = 10;

    private AutoAuthService m_autoAuthService;
    private UserPresenceService m_userPresenceService;
    private UserService m_userService;
    private Thread m_connectionThread;
    private GameManager m_gameManager;
    private Set<PromptingServiceProvider> m_imProviders;
    /**
     * Built once in initInternal; if two providers share a Provider key, whichever the set yields
     * last wins.
     */
    private Map<Provider, PromptingServiceProvider> m_imProviderMap = new HashMap<Provider, PromptingServiceProvider>();
    /**
     * For each sender address, the times of recent messages in arrival order, oldest first.
     */
    private Map<String, List<Date>> m_rate = new HashMap<String, List<Date>>();
    /**
     * The count last pushed to each provider, so setStatus is called only when the count changes.
     */
    private Map<Provider, Integer> m_lastOnlineCount = new HashMap<Provider, Integer>();
    /**
     * Volatile so the connection thread sees the write made in destroy.
     */
    private volatile boolean m_shutdown;
    private String m_webDomain;
    private String m_contextRoot;
    private GameService m_gameService;

    
    /**
     * Goes through the user's communication preferences in priority order and sends a prompt through each
     * connected provider for which a prompt is due. Once a prompt has been sent, preferences of a later
     * priority are not tried.
     *
     * @param the user whose turn it is.
     * @param the current status of game in question
     * @param the time when the game last went to the current player in question
     * @prompted the current record of prompting
     * @return true if a prompt is sent.
     */
    public boolean promptUser(User user, PersistedGame gameInfo, Date turnSince, GamePlayer gamePlayer) {

        // MAX_VALUE means nothing has been sent yet. After a send it holds that priority, so
        // preferences of equal priority are still tried. For example, with priorities 1, 1, 2 and
        // a send at the first 1, the second 1 is tried and 2 breaks the loop.
        int lastPromptedPriority = Integer.MAX_VALUE;

        List<CommunicationPreference> prefs = getImPrefsByPriority(user);

        for (CommunicationPreference pref : prefs) {
            if (pref.getPriority() > lastPromptedPriority) {
                break;
            }
            PromptingServiceProvider provider = m_imProviderMap.get(pref.getProvider());
            if (provider == null) {
                continue;
            }
            if (!provider.isConnected()) {
                continue;
            }

            if (isPromptDue(gamePlayer, pref, turnSince)) {
                // The provider roster check runs for every due preference, enabled or not, because
                // it is evaluated before isEnabled.
                if (provider.checkRoster(pref) && pref.isEnabled()) {
                    // An unavailable address is skipped without setting lastPromptedPriority, so
                    // later priorities can still be tried.
                    if (!provider.isAvailable(pref.getAddress())) {
                        log.debug("Recipient is not available to send prompt for game against " + gameInfo.getOtherPlayer(user)
                                + " to " + user + " at " + pref.getAddress());
                        continue;
                    }

                    if (provider.sendPromptForGame(user, pref, gameInfo, gamePlayer.getPromptedCount())) {
                        gamePlayer.prompted();
                        // Saving right after prompted() persists the updated record before the
                        // next preference is considered.
                        m_gameService.save(gamePlayer);
                        log.info("Sent prompt for game against " + gameInfo.getOtherPlayer(user) + " to " + user
                                + " at " + pref.getAddress());
                        lastPromptedPriority = pref.getPriority();
                    } else {
                        log.debug("Unable to send prompt for game against " + gameInfo.getOtherPlayer(user)
                                + " to " + user + " at " + pref.getAddress());
                    }
                }
            }
        }

        // True only if at least one send succeeded.
        return lastPromptedPriority != Integer.MAX_VALUE;
    }

    protected boolean isPromptDue(GamePlayer gamePlayer, CommunicationPreference pref, Date turnSince) {

        Date lastPrompted = gamePlayer.getLastPrompted();
        // A player never prompted gets Long.MAX_VALUE, so both time checks below pass.
        long elapsedSinceSent = Long.MAX_VALUE;
        if (lastPrompted != null) {
            elapsedSinceSent = System.currentTimeMillis() - lastPrompted.getTime();
        }
        // An interval of 0 after at least one prompt ends the chain; at count 0, an interval of 0
        // means the first prompt is due at once.
        if (gamePlayer.getPromptedCount() != 0 && pref.getInterval(gamePlayer.getPromptedCount()) == 0) {
            // At the end of the prompt chain
            return false;
        }
        // For example, count 1 with getInterval(1) = 300 needs 300000 ms; a last prompt 240000 ms
        // ago returns false.
        if (elapsedSinceSent < pref.getInterval(gamePlayer.getPromptedCount()) * 1000L) { // 0 for not required
            return false;
        }
        // Both checks compare the same elapsed time, so the effective wait is the larger of the
        // interval and between.
        if (pref.getBetween() != 0) {
            if (elapsedSinceSent < pref.getBetween() * 1000L) { // 0 for not required
                return false;
            }
        }
        return true;
    }

    /**
     * Sends request for user to subscribe to each IM provider in turn - as long as they are not currently subscribed and
     * a connection can be made.
     */
    public void checkRoster(User user) {
        // First pass: each preference whose provider is connected gets a roster check.
        List<CommunicationPreference> imPrefs = getImPrefsByPriority(user);
        for (CommunicationPreference pref : imPrefs) {
            PromptingServiceProvider provider = m_imProviderMap.get(pref.getProvider());
            if (provider == null) {
                continue;
            }
            if (provider.isConnected()) {
                provider.checkRoster(pref);
            }
        }
        // Second pass: on every connected provider, addresses whose provider and address match no
        // stored preference are removed from the roster.
        for (PromptingServiceProvider provider : m_imProviders) {
            if (!provider.isConnected()) {
                continue;
            }
            Map<String, OnlineStatus> roster = provider.getRoster();
            for (String address : roster.keySet()) {
                if (getUserWithCommPrefAddress(provider.getProvider(), address) == null) {
                    provider.removeFromRoster(address);
                }
            }
        }
    }

    /**
     * Gets the user's communication preferences ordered by priority; empty if there are none.
     */
    private List<CommunicationPreference> getImPrefsByPriority(User user) {

        List<CommunicationPreference> commsPrefs = user.getCommsPrefs();
        if (commsPrefs == null || commsPrefs.isEmpty()) {
            return Collections.emptyList();
        }

        // Don't modify the user object
        List<CommunicationPreference> orderedCommsPrefs = new ArrayList<CommunicationPreference>(commsPrefs);
        // Lowest priority number first. Collections.sort is stable, so equal priorities keep the
        // user's own order.
        Collections.sort(orderedCommsPrefs, new Comparator<CommunicationPreference>() {
            @Override
            public int compare(CommunicationPreference cp1, CommunicationPreference cp2) {
                return new Integer(cp1.getPriority()).compareTo(new Integer(cp2.getPriority()));
            }
        });

        return orderedCommsPrefs;
    }

    public void afterPropertiesSet() throws Exception {
        // The provider map must exist before promptUser or checkRoster look providers up.
        initInternal();
        m_connectionThread = new Thread(this, "UserPromptingService connection");
        m_connectionThread.setDaemon(true);
        m_connectionThread.start();
    }

    protected void initInternal() {
        for (PromptingServiceProvider provider : m_imProviders) {
            m_imProviderMap.put(provider.getProvider(), provider);
        }

    }

    public void run() {
        try {
            // m_shutdown is checked only after a full pass, and each provider costs a 5 s sleep;
            // three providers mean at least 15 s per pass before shutdown is seen.
            while (!m_shutdown) {
                for (PromptingServiceProvider provider : m_imProviders) {
                    try {
                        if (!provider.isEnabled()) {
                            continue;
                        }
                        if (!provider.isConnected()) {
                            log.info("Trying to connect " + provider.getProvider() + "...");
                            provider.connect(this);
                            log.info("Connection of " + provider.getProvider() + " success:" + provider.isConnected());
                        } else {
                            int online = m_userPresenceService.getOnlineUserCount();
                            Integer lastOnline = m_lastOnlineCount.get(provider.getProvider());
                            // For example, with 2 users online the status becomes "2 players
                            // online"; an unchanged 2 on the next pass makes no call.
                            if (lastOnline == null || online != lastOnline) {
                                String status;
                                if (online == 0) {
                                    status = "no players online";
                                } else if (online == 1) {
                                    status = "1 player online";
                                } else {
                                    status = online + " players online";
                                }
                                provider.setStatus(status);
                                m_lastOnlineCount.put(provider.getProvider(), online);
                            }
                        }
                    } catch (Exception e) {
                        // Failures are caught per provider, so one bad provider does not stop the
                        // loop, and the sleep still follows.
                        log.error("Something went wrong starting provider " + provider.getProvider(), e);
                    }

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        log.info("UserPromptingService connection Thread interrupted and stopped.");
                        // An interrupt ends the thread; the finally block still logs its
                        // termination.
                        return;
                    }
                }
            }
        } finally {
            log.warn("Thread terminated");
        }

    }

    @Override
    public void destroy() throws Exception {
        log.info("Bean destroyed");
        m_shutdown = true;
    }

    public void setAutoAuthService(AutoAuthService autoAuthService) {
        m_autoAuthService = autoAuthService;
    }

    public String getResponseToMessage(PromptingServiceProvider provider, String address, String message) {

        try {
            User user = getUserWithCommPrefAddress(provider.getProvider(), address);

            StringBuffer reply = new StringBuffer();

            // The rate check runs before the null check, so even a null message records a send
            // time for the address.
            if (!checkRateLimit(address, true)) {
                return null;
            }
            if (message == null) {
                log.warn("Received a null message. Not responding.");
                return null;
            }
            // An unknown sender gets a subscribe hint only when the provider reports the address
            // available; otherwise the reply is empty.
            if (user == null) {
                log.warn("Received message " + message + " from unknown address " + address);
                if (provider.isAvailable(address)) {
                    reply.append("Hi, sorry I don't recognise you. Please subscribe at http://" + m_webDomain + "/"
                            + m_contextRoot + "/");
                } else {
                    log.warn("Unable to respond.");
                }

            } else {

                boolean admin = m_userService.isAdmin(user);

                // An admin whose message contains "roster" in any case gets a per-provider roster
                // dump instead of the greeting.
                if (admin && message.toLowerCase().indexOf("roster") != -1) {
                    for (PromptingServiceProvider prov : m_imProviders) {
                        reply.append("Provider: " + prov.getProvider() + "\n");
                        if (!prov.isConnected()) {
                            reply.append("  Not connected.\n");
                            continue;
                        }
                        Map<String, OnlineStatus> roster = prov.getRoster();
                        if (roster.isEmpty()) {
                            reply.append("  None.\n");
                            continue;
                        }
                        for (String rosterAddress : roster.keySet()) {
                            User rosterUser = getUserWithCommPrefAddress(prov.getProvider(), rosterAddress);
                            if (rosterUser != null) {
                                reply.append("  " + m_userService.describe(rosterUser) + "[" + rosterAddress + "] : "
                                        + roster.get(rosterAddress) + "\n");
                            } else {
                                reply.append("  [" + rosterAddress + "] : " + roster.get(rosterAddress) + "\n");
                            }
                        }
                    }
                } else {

                    reply.append("Hi " + user.getNickName() + ".");

                    int onlineUserCount = m_userPresenceService.getOnlineUserCount();
                    // For example, a count of 1 reads "There is currently 1 player online.", and 0
                    // reads "There are currently no players online."
                    reply.append("\nThere " + (onlineUserCount == 1 ? "is" : "are") + " currently "
                            + (onlineUserCount == 0 ? "no" : onlineUserCount) + " player" + (onlineUserCount == 1 ? "" : "s") + " online.");
                    if (admin && onlineUserCount > 0) {
                        Collection<Long> onlineUsers = m_userPresenceService.getOnlineUsers();
                        reply.append("\n");
                        // Iterates a copy because isOnline can remove ids from the live key set
                        // returned by getOnlineUsers.
                        for (Long onlineId : new ArrayList<Long>(onlineUsers)) {
                            if (m_userPresenceService.isOnline(onlineId)) {
                                User online = m_userService.getUser(onlineId);
                                reply.append("  '"
                                        + (online != null ? m_userService.describe(online) : "?" + onlineId + "?"
                                                )
                                        + "'\n");
                            } else {
                                // The id was counted but has since expired, so isOnline removed
                                // it.
                                reply.append("  '" + "?" + onlineId + "?" + " timed out '\n");
                            }
                        }
                    }

                    if (onlineUserCount > 0) {

                        int friends = m_userPresenceService.getOnlineFriendsCount(user.getFriends());
                        if (friends == 0) {
                            reply.append("\nBut none of your friends.");
                        } else {
                            reply.append("\nIncluding " + friends + " of your friends.");
                        }
                    }

                    Collection<PersistedGame> games = m_gameManager.getGames(user);

                    int waitingGames = 0;
                    for (PersistedGame gameInfo : games) {
                        // Counts only games where it is this user's turn against a human opponent.
                        if (user.equals(gameInfo.getCurrentPlayer())) {
                            if (gameInfo.getOtherPlayer(user).getAiClass() == null) {
                                ++waitingGames;
                            }
                        }
                    }

                    if (waitingGames > 0) {
                        String autoAuthUrl = m_autoAuthService.getAutoAuthUrl("/home.htm", user, 60000);
                        reply.append("\nThere " + (waitingGames == 1 ? "is " : "are ") + waitingGames + " game"
                                + (waitingGames == 1 ? "" : "s") + " waiting for you to play.");
                        reply.append("\n" + autoAuthUrl);
                    }
                }

            }

            return reply.toString();
        } catch (RuntimeException e) {
            log.error("Unable to respond to '" + message + "' from " + address, e);
            return "Unable to respond.";
        }
    }

    public void setWebDomain(String webDomain) {
        m_webDomain = webDomain;
    }

    public void setContextRoot(String contextRoot) {
        m_contextRoot = contextRoot;
    }

    private boolean checkRateLimit(String address, boolean newSend) {

        // For example, with sends at 0 s and 5 s and a new one at 5.5 s, none is pruned, the
        // youngest is 5 s, and 0.5 s < 1 s refuses it. The new send was still recorded, so a burst
        // keeps itself limited.
        List<Date> sendDates = m_rate.get(address);
        long currentTimeMillis = System.currentTimeMillis();
        if (sendDates != null) {
            Date youngestMessage = null;
            for (Iterator<Date> i = sendDates.iterator(); i.hasNext();) {
                Date date = i.next();
                if (currentTimeMillis - date.getTime() > OLD_MESSAGE_AGE) {
                    i.remove();
                } else {
                    // Dates are appended in order, so the last one kept is the youngest
                    youngestMessage = date;
                }
            }
            if (newSend) {
                sendDates.add(new Date());
            }

            if (youngestMessage != null && currentTimeMillis - youngestMessage.getTime() < MIN_SEND_PERIOD) {
                log.info("Rate limited : Already responded to '" + address + "'");
                return false;
            }
            // The size includes the send just added, so the 11th message within 10 s is refused.
            if (sendDates.size() > MAX_SENDS_OF_AGE) {
                log.info("Rate limited : Too many messages from '" + address + "'");
                return false;
            }
            // The list can only be empty when newSend is false and every entry was pruned.
            if (sendDates.size() == 0) {
                m_rate.remove(address);
            }
        } else {
            // The first message from an address is always allowed.
            if (newSend) {
                sendDates = new ArrayList<Date>();
                sendDates.add(new Date());
                m_rate.put(address, sendDates);
            }
        }
        return true;

    }

    private User getUserWithCommPrefAddress(Provider provider, String address) {
        // Null when no stored preference has this address for the given provider.
        CommunicationPreference commPrefWithAddress = m_userService.getCommPrefWithAddress(provider, address);
        return (commPrefWithAddress == null) ? null : commPrefWithAddress.getUser();
    }

    public void setUserPresenceService(UserPresenceService userPresenceService) {
        m_userPresenceService = userPresenceService;
    }
    public void setUserService(UserService userService) {
        m_userService = userService;
    }

    public void setGameService(GameService gameService) {
        m_gameService = gameService;
    }

    public void setGameManager(GameManager gameManager) {
        m_gameManager = gameManager;
    }

    public void setImProviders(Set<PromptingServiceProvider> imProviders) {
        m_imProviders = imProviders;
    }

}
