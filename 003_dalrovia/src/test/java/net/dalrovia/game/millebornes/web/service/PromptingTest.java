/*
 * Checks that the prompting service alerts the player whose turn it is over each configured
 * provider, and that it answers messages sent to it. Each test builds a fresh two-player game with
 * gameOfTurn, which gives the current player one communication preference for the provider under
 * test. gameOfTurn also stores the nick that replies should greet. prompted wraps a call to
 * promptUser so it can be polled with waitFor or called once. assertPromptLinksToGame follows the
 * auto-login token in a prompt back to the game and the player. A second prompt straight after the
 * first is expected to return false, because the preference allows one alert an hour.
 */
package net.dalrovia.game.millebornes.web.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.WebTestSupport;
import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.dalrovia.game.millebornes.web.domain.CommunicationPreference.Provider;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnUserStatus;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.aol.acc.AccSession;
import com.aol.acc.AccUserState;

/**
 * Prompting the player whose turn it is, and the replies to messages sent to the service, through
 * userPromptingService and its providers as the Spring XML wires them: Jabber on the local prosody
 * (003_dalrovia/src/test/prosody/start-prosody), AIM and Windows Live on their stand-ins, e-mail on
 * the test SMTP server.
 */
public class PromptingTest extends WebTestSupport {

    /**
     * Captures the token after t=, made of word characters and hyphens; any non-space host is
     * accepted before /jsmb-dev.
     */
    private static final Pattern LINK = Pattern.compile("http://\\S+/jsmb-dev/auto\\.htm\\?t=([\\w-]+)");

    private final UserPromptingServiceImpl m_prompting = bean("userPromptingService");
    /**
     * Set by gameOfTurn and read when matching the greeting in replies; JUnit makes a new instance
     * for each test method.
     */
    private String m_nick;

    @Test
    public void jabberPromptStatusAndReplies() throws Exception {
        PersistedGame game = gameOfTurn("jab", Provider.JABBER, "alice@localhost");
        XMPPConnection alice = xmppClient("alice");
        PacketCollector toAlice = alice.createPacketCollector(new PacketTypeFilter(Message.class));
        // The providers connect in the background, so the test waits for the Jabber one; waitFor
        // throws on timeout, so its result needs no check here.
        waitFor(connected("jabberProvider"));

        // the first pass puts her on the service's roster; the prompt goes once she is seen available
        assertTrue(waitFor(prompted(game)));
        assertPromptLinksToGame(((Message) toAlice.nextResult(10000)).getBody(), game);
        // Called again at once, it returns false because the preference allows one alert per 3600
        // seconds.
        assertFalse(prompted(game).call());

        alice.getChatManager().createChat("dalrovia@localhost", null).sendMessage("hello");
        // Chat replies greet the current player by nick; nextResult waits up to ten seconds for
        // the next message to Alice.
        assertTrue(((Message) toAlice.nextResult(10000)).getBody().startsWith("Hi " + m_nick + "."));

        // Alice subscribes to the service; the wait passes once the service's presence, as her
        // roster shows it, has a status ending in "online".
        alice.getRoster().createEntry("dalrovia@localhost", "dalrovia", null);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Presence presence = alice.getRoster().getPresence("dalrovia@localhost");
                return presence.getStatus() != null && presence.getStatus().endsWith("online");
            }
        }));

        // A user with no preference on file: the directed presence lets the service see the
        // stranger, and the message then gets the subscribe-at reply with the site URL.
        XMPPConnection stranger = xmppClient("stranger");
        PacketCollector toStranger = stranger.createPacketCollector(new PacketTypeFilter(Message.class));
        Presence directed = new Presence(Presence.Type.available);
        directed.setTo("dalrovia@localhost");
        stranger.sendPacket(directed);
        stranger.getChatManager().createChat("dalrovia@localhost", null).sendMessage("who are you?");
        assertEquals("Hi, sorry I don't recognise you. Please subscribe at http://localhost:8080/jsmb-dev/",
                ((Message) toStranger.nextResult(10000)).getBody());
        alice.disconnect();
        stranger.disconnect();
    }

    @Test
    public void aimPromptOnlyWhenOnlineAndReply() throws Exception {
        PersistedGame game = gameOfTurn("aim", Provider.AIM, "aliceaim");
        waitFor(connected("aimProvider"));
        AccSession service = AccSession.find("dalrovia");
        // The prompt depends on the buddy's state: Away gives false here, and Online below gives a
        // prompt.
        AccSession.setUserState("aliceaim", AccUserState.Away);
        assertFalse(prompted(game).call());

        AccSession.setUserState("aliceaim", AccUserState.Online);
        assertTrue(prompted(game).call());
        List<String> sent = service.getSentIms();
        // Sent IMs are recorded as "screenname: text", so the last one starts with the recipient
        // before the greeting.
        assertTrue(sent.get(sent.size() - 1).startsWith("aliceaim: Hi " + m_nick + ". It is now your turn"));
        assertPromptLinksToGame(sent.get(sent.size() - 1), game);
        assertFalse(prompted(game).call());

        // The reply to this marked-up IM arrives asynchronously, hence waitFor; it greets the
        // player and goes on with "There" on a new line.
        service.receiveIm("aliceaim", "<b>hi</b>");
        waitFor(lastSentStartsWith(service.getSentIms(), "aliceaim: Hi " + m_nick + ".\nThere "));
    }

    @Test
    public void windowsLivePromptAfterRosterAndReply() throws Exception {
        PersistedGame game = gameOfTurn("msn", Provider.WINDOWS_LIVE, "alice@msn.localhost");
        waitFor(connected("msnProvider"));
        MsnMessenger service = MsnMessenger.find("dalrovia@localhost");
        MsnMessenger.setStatus("alice@msn.localhost", MsnUserStatus.ONLINE);
        // The first call is expected not to prompt although Alice is set ONLINE; the second is
        // expected to prompt.
        assertFalse(prompted(game).call());
        assertTrue(prompted(game).call());
        List<String> sent = service.getSentTexts();
        assertPromptLinksToGame(sent.get(sent.size() - 1), game);

        service.receiveText("alice@msn.localhost", "hi");
        // This is checked once without waiting, so the reply must already be recorded when
        // receiveText returns.
        assertTrue(lastSentStartsWith(sent, "alice@msn.localhost: Hi " + m_nick + ".").call());
    }

    @Test
    public void emailPromptWithinItsInterval() throws Exception {
        PersistedGame game = gameOfTurn("mail", Provider.EMAIL, "prompted@example.org");
        // E-mail has no presence check: the first call prompts at once, and the second falls
        // inside the interval.
        assertTrue(prompted(game).call());
        assertFalse(prompted(game).call());
        // Waits up to 5 seconds for a message at the test SMTP server; mail from other tests may
        // be there too, so messages are picked by their first recipient.
        MAIL.waitForIncomingEmail(5000, 1);
        String text = null;
        for (MimeMessage message : MAIL.getReceivedMessages()) {
            if (message.getAllRecipients()[0].toString().equals("prompted@example.org")) {
                assertEquals("Your turn", message.getSubject());
                text = (String) message.getContent();
            }
        }
        assertPromptLinksToGame(text, game);
    }

    /**
     * Registers nick1 and nick2, nick2 starts a game against nick1 and opens it, and the player whose
     * turn it is gets the one preference given, alerted at most hourly.
     */
    private PersistedGame gameOfTurn(String nick, Provider provider, String address) throws Exception {
        // The suffixes 1 and 2 on each test's own nick keep its accounts apart from other tests'
        // accounts.
        register(nick + "1@example.org", "pw", nick + "1");
        MockHttpSession starter = register(nick + "2@example.org", "pw", nick + "2");
        request("POST", "/new_game.htm", starter, "opponent", nick + "1");
        UserService users = bean("userService");
        GameManager games = bean("gameManager");
        // nick1 was just registered, so its only game is the one nick2 just started against it.
        long id = games.getGames(users.getUserByNickName(nick + "1")).iterator().next().getId();
        request("GET", "/play.htm", starter, "id", Long.toString(id));
        // The game is reloaded after the starter opens it, then its current player is read.
        PersistedGame game = games.getGame(id, false);
        User current = users.getUser(game.getCurrentPlayer().getId());
        // This replaces the current player's preferences with this single one; "3600,*" is what
        // makes each test's second prompt return false.
        users.updateCommPrefs(current, Collections.singleton(new CommunicationPreference(current, provider, address, 1, true, "3600,*")));
        m_nick = current.getNickName();
        return game;
    }

    private Callable<Boolean> prompted(final PersistedGame game) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The user is re-read on every call; the game's turnChanged and the user's game
                // player go with it to promptUser.
                User user = ((UserService) bean("userService")).getUser(game.getCurrentPlayer().getId());
                return m_prompting.promptUser(user, game, game.getTurnChanged(), game.getGamePlayer(user));
            }
        };
    }

    private static void assertPromptLinksToGame(String prompt, PersistedGame game) {
        Matcher link = LINK.matcher(prompt);
        // The prompt is the failure message, so a missing link shows what was sent.
        assertTrue(prompt, link.find());
        AutoAuthService autoAuth = bean("autoAuthService");
        // Both the token's URL and its user are checked: the link must open this game for the
        // player whose turn it is.
        assertEquals("/play.htm?id=" + game.getId(), autoAuth.getToken(link.group(1)).getUrl());
        assertEquals(game.getCurrentPlayer().getId(), autoAuth.getToken(link.group(1)).getUser().getId());
    }

    private static Callable<Boolean> connected(final String provider) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ((PromptingServiceProvider) bean(provider)).isConnected();
            }
        };
    }

    private static Callable<Boolean> lastSentStartsWith(final List<String> sent, final String start) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !sent.isEmpty() && sent.get(sent.size() - 1).startsWith(start);
            }
        };
    }

    /** Polls for up to a minute (the providers connect one after another, 5 s apart). */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 240 polls, 250 ms apart, make the minute; on timeout this throws rather than returning
        // false, so callers get either true or an error.
        for (int i = 0; i < 240; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("timed out");
    }

    private static XMPPConnection xmppClient(String user) throws Exception {
        // Connects to port 5222 on localhost with service name localhost, matching jids such as
        // alice@localhost; each test account logs in with "secret".
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "localhost"));
        connection.connect();
        connection.login(user, "secret");
        return connection;
    }
}
