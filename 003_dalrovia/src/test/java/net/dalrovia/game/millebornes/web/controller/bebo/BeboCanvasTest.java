/*
 * Runs the Bebo canvas pages against the local platform server s_platform, which is started once
 * for the class. The bebo.api.url system property points the application's API calls at that
 * server. Every canvas request carries the parameters the platform gives for that user: signed
 * builds them and canvas adds the page's own pairs. canvas then returns all request attributes as
 * the model. The first test goes from a user who has not added the application to a game with a
 * friend, a game against the computer and two hinted moves. The second test shows a request with
 * an altered signature being refused.
 */
package net.dalrovia.game.millebornes.web.controller.bebo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalrovia.game.millebornes.web.WebTestSupport;
import net.dalrovia.game.millebornes.web.controller.dto.DelegatedUserGameInfo;
import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserService;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookService;
import net.dalrovia.stubs.bebo.BeboStandIn;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** The Bebo canvas application, its requests signed and its API calls answered by the platform stand-in. */
public class BeboCanvasTest extends WebTestSupport {

    private static BeboStandIn s_platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        s_platform = new BeboStandIn(0, "milliarium", "bebo-local-key", "bebo-local-secret", "http://localhost/jsmb-dev/bebo/");
        s_platform.start();
        // Set in the class setup, so the API calls of every test go to this server.
        System.setProperty("bebo.api.url", s_platform.getBaseUrl() + "restserver.php");
    }

    @AfterClass
    public static void stopPlatform() {
        s_platform.stop();
    }

    @Test
    public void newUserPlaysAFriendWhoIsNotifiedAndTheAi() throws Exception {
        s_platform.addUser(501, "Ann", "Lee");
        s_platform.addUser(502, "Bob", "Ray");
        s_platform.addFriends(501, 502);
        MockHttpSession ann = newSession();
        // A user who has not added the application is sent to not_added and gets no local account.
        assertEquals("/milliarium/not_added.htm", canvas("GET", "/bebo/index.htm", ann, 501).get("url"));
        assertNull(bebo(501));

        s_platform.addApplication(501);
        // Once the application is added, index sends the user to new_game. A local user for 501
        // now exists, and its session info reports first name Ann.
        assertEquals("/milliarium/new_game.htm", canvas("GET", "/bebo/index.htm", ann, 501).get("url"));
        assertEquals("Ann", ((FacebookService) bean("beboService")).getSessionInfo(bebo(501)).getFirstName());
        assertTrue(((List<?>) canvas("GET", "/bebo/new_game.htm", ann, 501).get("ai")).contains("easy"));
        // Choosing friend 502 starts a game, and the platform records exactly one notification for
        // 502.
        assertEquals("index.htm", canvas("POST", "/bebo/new_game.htm", ann, 501, "friend_selector_name", "Bob", "friend_selector_id", "502").get("url"));
        assertEquals(1, s_platform.getNotifications(502L).size());
        assertTrue(s_platform.getNotifications(502L).get(0).startsWith("from 501: started a game"));
        // difficulty=easy starts the game against the computer, the only game listed under the
        // training tab.
        assertEquals("index.htm", canvas("POST", "/bebo/new_game.htm", ann, 501, "difficulty", "easy").get("url"));

        Map<String, Object> model = canvas("GET", "/bebo/index.htm", ann, 501, "tab", "training");
        @SuppressWarnings("unchecked")
        List<DelegatedUserGameInfo> games = (List<DelegatedUserGameInfo>) model.get("games");
        assertEquals(1, games.size());
        model = canvas("GET", "/bebo/table.htm", ann, 501, "id", Long.toString(games.get(0).getId()));
        String cid = (String) model.get("clientid");
        assertNotNull(cid);
        JSONObject layout = json("/bebo/do_layout.htm", ann, "cid", cid);
        JSONObject turn = json("/bebo/run_turn.htm", ann, "cid", cid);
        // Each of the two moves follows the hint. PICKUP draws and then refreshes the layout so
        // the new card's id is known; otherwise the hinted card type is found in the hand and
        // played or discarded. No move may be denied.
        for (int moves = 0; moves < 2; moves++) {
            String action = turn.getJSONObject("hint").getString("action");
            if (action.equals("PICKUP")) {
                turn = json("/bebo/do_pickup.htm", ann, "cid", cid);
                layout = json("/bebo/do_layout.htm", ann, "cid", cid);
            } else {
                String card = card(layout, turn.getJSONObject("hint").getString("card"));
                turn = json(action.equals("PLAY") ? "/bebo/do_play.htm" : "/bebo/do_discard.htm", ann, "cid", cid, "card", "id_" + card);
            }
            assertNull(turn.opt("denied"));
        }
    }

    @Test
    public void aBadSignatureIsRefused() throws Exception {
        s_platform.addUser(503, "Cy", "Doe");
        s_platform.addApplication(503);
        MockHttpSession session = newSession();
        List<String> params = signed(503);
        // The fb_sig value sits right after its key in the flat name/value list. Only that value
        // is replaced, so all other parameters stay as the platform gave them.
        params.set(params.indexOf("fb_sig") + 1, "0123456789abcdef0123456789abcdef");
        request("GET", "/bebo/index.htm", session, params.toArray(new String[0]));
        // The request with the altered signature is treated like one from a user who has not added
        // the application, and no account is created.
        assertEquals("/milliarium/not_added.htm", lastRequest.getAttribute("url"));
        assertNull(bebo(503));
    }

    /** A canvas request of that user, with what the platform adds to it; returns the model. */
    private static Map<String, Object> canvas(String method, String path, MockHttpSession session, long uid, String... params) throws Exception {
        // The platform's parameters come first, followed by the page's own pairs.
        List<String> all = signed(uid);
        for (String param : params) {
            all.add(param);
        }
        request(method, path, session, all.toArray(new String[0]));
        Map<String, Object> model = new HashMap<String, Object>();
        // The controller's model reaches the view as attributes of the forwarded request, so
        // copying every attribute rebuilds the model.
        for (String name : Collections.list(lastRequest.getAttributeNames())) {
            model.put(name, lastRequest.getAttribute(name));
        }
        return model;
    }

    private static List<String> signed(long uid) {
        List<String> params = new ArrayList<String>();
        // Flattens the platform's parameters for the user into alternating names and values, the
        // form request expects.
        for (Map.Entry<String, String> param : s_platform.canvasParameters(uid).entrySet()) {
            params.add(param.getKey());
            params.add(param.getValue());
        }
        return params;
    }

    private static JSONObject json(String path, MockHttpSession session, String... params) throws Exception {
        return new JSONObject(request("GET", path, session, params).getContentAsString());
    }

    /** @return the id of a card of that type in the layout's hand */
    private static String card(JSONObject layout, String type) throws Exception {
        JSONObject reveal = layout.getJSONObject("reveal");
        for (int i = 0; i < layout.getJSONObject("zone").getJSONArray("hand").length(); i++) {
            String id = layout.getJSONObject("zone").getJSONArray("hand").getString(i);
            // optString does not throw for a card id that is missing from reveal.
            if (type.equals(reveal.optString(id))) {
                return id;
            }
        }
        // Fails the test and prints the layout when no card of the type is in the hand.
        throw new AssertionError("no " + type + " in hand " + layout);
    }

    private static User bebo(long uid) {
        // Looks the user up by the BEBO authenticator and the platform id as a string. Null means
        // no account.
        return ((UserService) bean("userService")).getUser(Authenticator.System.BEBO, Long.toString(uid));
    }
}
