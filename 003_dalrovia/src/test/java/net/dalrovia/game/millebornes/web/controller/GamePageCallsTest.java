/*
 * Covers the game page's JSON calls. It sets up a real two-player game, replaces its position with
 * one loaded from an XML resource, and then drives do_layout, do_play, do_pickup, do_extend,
 * leave_game and run_turn as the player who moves first. json parses a response body. events
 * gathers event types across follow-up run_turn calls for as long as the response sets moreEvents.
 * A second test checks the track image's format and its size limit.
 */
package net.dalrovia.game.millebornes.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.persistance.XmlGameReader;
import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.WebTestSupport;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** The game page's JSON calls that the bots never make: a refused play, the extend answer, leaving. */
public class GamePageCallsTest extends WebTestSupport {

    @Test
    public void refusedPlayExtendAnswerAndLeaving() throws Exception {
        MockHttpSession bob = register("gp-bob@example.org", "pw", "gpbob");
        MockHttpSession ann = register("gp-ann@example.org", "pw", "gpann");
        request("POST", "/new_game.htm", ann, "opponent", "gpbob");
        request("GET", "/home.htm", ann);
        @SuppressWarnings("unchecked")
        PersistedGame game = ((Collection<PersistedGame>) lastRequest.getAttribute("games")).iterator().next();
        // the position of games/endOfHand-noai.xml: the first seat, ann's, at 675 of 700 holds a 25
        PersistedGame live = this.<GameManager>bean("gameManager").getGame(game.getId(), true);
        Game position = XmlGameReader.createGameFromXml(getClass().getClassLoader().getResourceAsStream("games/endOfHand-noai.xml"));
        for (int seat = 0; seat < 2; seat++) {
            position.getPlayer(seat).setPlayLogic(null);
            // Clearing the play logic and giving each seat the persisted player's id ties the
            // loaded seats to the two registered users.
            position.getPlayer(seat).setId(Long.toString((seat == 0 ? live.getPlayer1() : live.getPlayer2()).getId()));
        }
        live.setGame(position);
        // The first seat belongs to whichever user is player 1, which need not be ann.
        MockHttpSession first = live.getPlayer1().getId() == loggedInUser(ann).getId() ? ann : bob;

        request("GET", "/play.htm", first, "id", Long.toString(game.getId()));
        String cid = (String) lastRequest.getAttribute("clientid");
        JSONObject layout = json("/do_layout.htm", first, "cid", cid);
        JSONArray hand = layout.getJSONObject("zone").getJSONArray("hand");
        String card = null;
        for (int i = 0; i < hand.length(); i++) {
            // reveal maps each hand card id to its value. The 25 is the card that takes the first
            // seat from 675 to 700.
            if ("25".equals(layout.getJSONObject("reveal").getString(hand.getString(i)))) {
                card = "id_" + hand.getString(i);
            }
        }
        JSONObject refused = json("/do_play.htm", first, "cid", cid, "card", card);
        // Playing before picking up is denied with PICKUP_FIRST and a non-empty description.
        assertEquals("PICKUP_FIRST", refused.getString("denied"));
        assertTrue(refused.getString("desc").length() > 0);

        json("/do_pickup.htm", first, "cid", cid);
        // After the pickup, playing the 25 reaches the finish line and the game asks whether to
        // extend. Declining completes the hand and keeps the finish line at 700.
        assertTrue(events(json("/do_play.htm", first, "cid", cid, "card", card), first, cid).contains("ASK_EXTEND"));
        assertTrue(events(json("/do_extend.htm", first, "cid", cid, "extend", "false"), first, cid).contains("HAND_COMPLETE"));
        assertEquals(700, position.getHand().getFinishLine());

        MockHttpServletResponse left = request("GET", "/leave_game.htm", first, "cid", cid, "id", Long.toString(game.getId()));
        assertEquals("application/json", left.getContentType());
        // The leave response is JSON, and afterwards run_turn reports the client's game as
        // invalid.
        assertTrue(json("/run_turn.htm", first, "cid", cid).has("invalidGame"));
    }

    @Test
    public void trackImageIsAGifAndRefusesOutOfRangeSizes() throws Exception {
        MockHttpServletResponse track = request("GET", "/track.htm", newSession(), "w", "420", "h", "84", "e", "true");
        assertEquals("image/gif", track.getContentType());
        // Every GIF file starts with the ASCII bytes GIF8.
        assertEquals("GIF8", new String(track.getContentAsByteArray(), 0, 4, "US-ASCII"));
        // A width of 420 is accepted, while 1001 is answered with status 400.
        assertEquals(400, request("GET", "/track.htm", newSession(), "w", "1001", "h", "84").getStatus());
    }

    private static JSONObject json(String path, MockHttpSession session, String... params) throws Exception {
        return new JSONObject(request("GET", path, session, params).getContentAsString());
    }

    /** The types of the response's events and of those that follow while moreEvents is set. */
    private static String events(JSONObject response, MockHttpSession session, String cid) throws Exception {
        StringBuilder types = new StringBuilder();
        while (true) {
            JSONArray events = response.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                types.append(events.getJSONObject(i).getString("type")).append(' ');
            }
            // optBoolean gives false when moreEvents is absent, which ends the loop.
            if (!response.optBoolean("moreEvents")) {
                return types.toString();
            }
            // Each follow-up response may carry more events. Their types keep accumulating,
            // separated by spaces.
            response = json("/run_turn.htm", session, "cid", cid);
        }
    }
}
