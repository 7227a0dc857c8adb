package net.dalrovia.game.millebornes.web.controller.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.dalrovia.game.millebornes.web.FacebookSessionWrapper;
import net.dalrovia.game.millebornes.web.WebTestSupport;
import net.dalrovia.game.millebornes.web.controller.dto.DelegatedUser;
import net.dalrovia.game.millebornes.web.controller.dto.DelegatedUserGameInfo;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.LeaderBoardService;
import net.dalrovia.game.millebornes.web.service.UserService;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookService;
import net.dalrovia.stubs.facebook.CanvasClient;
import net.dalrovia.stubs.facebook.FacebookStandIn;
import net.dalrovia.stubs.facebook.Platform;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.validation.BindingResult;

import com.google.code.facebookapi.FacebookApiUrls;

/**
 * The Facebook canvas application on the stand-in platform: the platform answers the
 * application's REST calls, and each request is signed as its canvas signs them, then goes through
 * the session filter and the dispatcher.
 */
public class FacebookCanvasTest extends WebTestSupport {

    private static FacebookStandIn standIn;
    private static Platform platform;
    private static Platform.App app;
    private static FacebookSessionWrapper filter;
    private static final FacebookService facebookService = bean("facebookService");

    @BeforeClass
    public static void startPlatform() throws Exception {
        Properties settings = new Properties();
        settings.load(FacebookCanvasTest.class.getResourceAsStream("/dalrovia.properties"));
        // The name, key and secret come from dalrovia.properties; the callback URL ends in
        // /jsmb-dev/fb/, the same context path and servlet path that canvas() gives its requests.
        app = new Platform.App(settings.getProperty("facebook.appName"), settings.getProperty("facebook.apiKey"),
            settings.getProperty("facebook.secret"), "http://localhost/jsmb-dev/fb/", null);
        platform = new Platform();
        platform.addApp(app);
        standIn = new FacebookStandIn(platform);
        // Port 0 asks for any free port, which is why the REST URL below is built from getPort()
        // only after start.
        standIn.start(0);
        FacebookApiUrls.setDefaultServerUrl(new URL("http://localhost:" + standIn.getPort() + "/restserver.php"));
        filter = new FacebookSessionWrapper();
        // The filter must be initialised with the servlet context before canvas() puts it in a
        // chain.
        filter.init(new MockFilterConfig(SERVLET_CONTEXT));
        // the AI players, as the first new game form shows them
        ((UserService) bean("userService")).getAiPlayers();
    }

    @AfterClass
    public static void stopPlatform() {
        standIn.stop();
    }

    /** A user the platform knows, who has added the application. */
    private static long user(long uid, String firstName) {
        platform.addUser(uid, firstName, "Test");
        // Adding the app marks the user as one who has installed it; the uninstall test undoes
        // this with remove.
        platform.add(uid, app);
        return uid;
    }

    /** POST /fb/page as the platform sends it: the parameters, then the fb_sig ones signed by the signer. */
    private static MockHttpServletResponse canvas(CanvasClient signer, Map<String, String> fbSig, String page, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(SERVLET_CONTEXT, "POST", "/jsmb-dev/fb/" + page);
        request.setContextPath("/jsmb-dev");
        request.setServletPath("/fb/" + page);
        // The params come as name and value pairs, so their count must be even: "tab", "all" gives
        // i=0 and adds tab=all, then i=2 ends the loop.
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        // The fb_sig parameters are added after the page's own, as name and value pairs made by
        // the signer; a signer with the wrong secret yields ones the filter refuses, as the last
        // test shows.
        for (String[] param : signer.sign(fbSig)) {
            request.addParameter(param[0], param[1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The mock chain calls the session filter first and reaches the dispatcher servlet only if
        // the filter passes the request on.
        new MockFilterChain(DISPATCHER, filter).doFilter(request, response);
        // Kept so tests can read the attributes the controllers set on the request; each canvas
        // call overwrites it.
        lastRequest = request;
        return response;
    }

    /** A canvas page requested by the user. */
    private static MockHttpServletResponse canvas(long uid, String page, String... params) throws Exception {
        // The user's parameters are signed by the app's own canvas client, so the signature
        // matches the app's secret.
        return canvas(app.canvas, platform.canvasParams(uid, app, "POST"), page, params);
    }

    @SuppressWarnings("unchecked")
    private static List<DelegatedUserGameInfo> homeGames(long uid, String tab) throws Exception {
        // The forward to index.jsp is checked before the games are read, so a redirect fails here
        // instead of yielding a null list.
        assertEquals("/WEB-INF/jsp/fb/index.jsp", canvas(uid, "index.htm", "tab", tab).getForwardedUrl());
        return (List<DelegatedUserGameInfo>) lastRequest.getAttribute("games");
    }

    @Test
    public void newUserIsCreatedAndSeesHome() throws Exception {
        // Each test uses fresh uids because users on the shared platform and in the database
        // persist between tests.
        long ann = user(1001, "Ann");
        assertNull(facebookService.getUser(ann, false));
        // A user the service doesn't know is created on the first visit and forwarded to
        // redirect.jsp, whose url is "/" + app name + "/new_game.htm".
        assertEquals("/WEB-INF/jsp/fb/redirect.jsp", canvas(ann, "index.htm").getForwardedUrl());
        assertEquals("/" + app.name + "/new_game.htm", lastRequest.getAttribute("url"));
        assertNotNull(facebookService.getUser(ann, false));
        assertEquals("/WEB-INF/jsp/fb/new_game.jsp", canvas(ann, "new_game.htm").getForwardedUrl());
        // Submitting a difficulty starts a game against the AI and redirects home; the training
        // tab then lists exactly that one game.
        assertEquals("index.htm", canvas(ann, "new_game.htm", "difficulty", "easy").getRedirectedUrl());
        assertEquals(1, homeGames(ann, "training").size());
    }

    @Test
    public void gamesAgainstAFriendWhoIsNotifiedAndAgainstTheAi() throws Exception {
        long bea = user(1011, "Bea");
        long cat = user(1012, "Cat");
        platform.addFriends(bea, cat);
        // The friend selector's name and id pick Cat as the opponent; being friends on the
        // platform lets this succeed, unlike in someoneWhoIsNotAFriendIsRefused.
        assertEquals("index.htm", canvas(bea, "new_game.htm", "friend_selector_name", "Cat", "friend_selector_id", Long.toString(cat)).getRedirectedUrl());
        assertEquals("index.htm", canvas(bea, "new_game.htm", "difficulty", "hard").getRedirectedUrl());
        // The newest notification is taken because earlier tests may have sent others on the
        // shared platform.
        Platform.Sent notification = platform.getNotifications().get(platform.getNotifications().size() - 1);
        assertEquals(bea, notification.from);
        assertEquals(cat, (long) notification.to.get(0));
        assertTrue(notification.fields.get("notification").contains("/table.htm?id="));
        // Cat sees Bea's game first on her all tab, with Bea as the opponent, wrapped as a
        // DelegatedUser together with the system user.
        assertEquals(new DelegatedUser(facebookService.getUser(bea, false), facebookService.getSystem()), homeGames(cat, "all").get(0).getOpponent());
        assertEquals("hard", homeGames(bea, "training").get(0).getOpponent().getAiName());
    }

    @Test
    public void playsAtTheTable() throws Exception {
        long dan = user(1021, "Dan");
        canvas(dan, "new_game.htm", "difficulty", "easy");
        // Dan's only game is the easy AI game just made.
        long gameId = homeGames(dan, "training").get(0).getId();
        assertEquals("/WEB-INF/jsp/game.jsp", canvas(dan, "table.htm", "id", Long.toString(gameId)).getForwardedUrl());
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> player = (Map<String, Map<String, Object>>) lastRequest.getAttribute("player");
        assertEquals("Dan", player.get("user").get("nickName"));
        String cid = (String) lastRequest.getAttribute("clientid");
        // The clientid from the table page identifies this client in the turn calls: run_turn
        // answers with JSON asking for a PICKUP, and do_pickup performs it.
        assertTrue(canvas(dan, "run_turn.htm", "cid", cid).getContentAsString().contains("\"action\":\"PICKUP\""));
        assertTrue(canvas(dan, "do_pickup.htm", "cid", cid).getContentAsString().contains("You pick up"));
    }

    @Test
    public void someoneWhoIsNotAFriendIsRefused() throws Exception {
        long eve = user(1031, "Eve");
        long fay = user(1032, "Fay");
        canvas(eve, "new_game.htm", "difficulty", "easy");
        // Fay is not Eve's friend, so the form comes back with a global error instead of a
        // redirect.
        assertEquals("/WEB-INF/jsp/fb/new_game.jsp", canvas(eve, "new_game.htm", "friend_selector_name", "Fay", "friend_selector_id", Long.toString(fay)).getForwardedUrl());
        BindingResult errors = (BindingResult) lastRequest.getAttribute(BindingResult.MODEL_KEY_PREFIX + "command");
        assertEquals("new_game.failed", errors.getGlobalError().getCode());
        // The easy AI game made above is expected not to appear under all, so a count of zero also
        // shows that no game against Fay was made.
        assertEquals(0, homeGames(eve, "all").size());
    }

    /** The players on the stats page the user sees. */
    @SuppressWarnings("unchecked")
    private static List<Object> statsPlayers(long uid) throws Exception {
        assertEquals("/WEB-INF/jsp/fb/stats.jsp", canvas(uid, "stats.htm").getForwardedUrl());
        List<Object> players = new ArrayList<Object>();
        // The leaderBoard is a map whose userStats is a list of maps, each holding a player under
        // "user"; only those players are collected and later compared by equals with a
        // DelegatedUser.
        for (Map<String, Object> stat : (List<Map<String, Object>>) ((Map<String, Object>) lastRequest.getAttribute("leaderBoard")).get("userStats")) {
            players.add(stat.get("user"));
        }
        return players;
    }

    @Test
    public void statsListPlayersAndTheAdminThresholdChangesThem() throws Exception {
        long gus = user(1041, "Gus");
        UserService userService = bean("userService");
        // With true, a user is returned although Gus has not yet opened any page; the calls with
        // false give null in that case.
        User admin = facebookService.getUser(gus, true);
        // This gets the ADMIN group or creates it, so the test works whether or not the group
        // already exists.
        admin.addGroup(userService.getGroup("ADMIN") != null ? userService.getGroup("ADMIN") : userService.createGroup("ADMIN"));
        userService.save(admin);
        canvas(gus, "new_game.htm", "difficulty", "hard");
        DelegatedUser me = new DelegatedUser(admin, facebookService.getSystem());
        LeaderBoardService leaderBoardService = bean("leaderBoardService");
        // The threshold lives in a shared service bean, so it is saved here and restored in
        // finally for later tests.
        int threshold = leaderBoardService.getLeaderBoardPlayedThreshold();
        try {
            // With threshold 0, Gus appears with his one hard game; with 4 he drops off the board.
            assertEquals("index.htm", canvas(gus, "admin.htm", "submit", "Save", "threshold", "0").getRedirectedUrl());
            assertTrue(statsPlayers(gus).contains(me));
            canvas(gus, "admin.htm", "submit", "Save", "threshold", "4");
            assertFalse(statsPlayers(gus).contains(me));
        } finally {
            leaderBoardService.setLeaderBoardPlayedThreshold(threshold);
        }
    }

    @Test
    public void uninstallCallbackDeletesTheUserAndHerGames() throws Exception {
        long hal = user(1051, "Hal");
        canvas(hal, "new_game.htm", "difficulty", "easy");
        long gameId = homeGames(hal, "training").get(0).getId();
        // The app is removed on the platform first, then the platform's uninstall callback is
        // posted to remove.htm, signed like any canvas request.
        platform.remove(hal, app);
        canvas(app.canvas, platform.uninstallParams(hal), "remove.htm");
        assertNull(facebookService.getUser(hal, false));
        assertNull(((GameService) bean("gameService")).getGame(gameId));
    }

    @Test
    public void requestWithABadSignatureIsNotLoggedIn() throws Exception {
        long ida = user(1061, "Ida");
        CanvasClient forger = new CanvasClient(app.apiKey, "not the secret", app.callbackUrl);
        // A request signed with a wrong secret is not logged in: the response carries the add.php
        // link instead of a page, and no user is created.
        assertTrue(canvas(forger, platform.canvasParams(ida, app, "POST"), "index.htm").getContentAsString().contains("add.php"));
        assertNull(facebookService.getUser(ida, false));
    }
}
