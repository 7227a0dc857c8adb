/*
 * Runs inside the web application that WebTestSupport sets up. A user is registered and creates a
 * game against the AI through new_game.htm. The user opens the game, picks up a card and leaves.
 * The game's lastSaved field is then backdated by reflection and gameManager.reaperTask is called
 * directly. Afterwards the game must no longer be live, and the stored game must hold a passivated
 * form. Opening the game again must show the hand it had after the pickup.
 */
package net.dalrovia.game.millebornes.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;

import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.service.GameService;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class HousekeepingTest extends WebTestSupport {

    /** A changed game that its player left is saved and evicted by the reaper, and reloads as it was. */
    @Test
    public void reaperSavesAndEvictsAndTheGameReloads() throws Exception {
        MockHttpSession session = register("keeper@example.org", "pw", "keeper");
        request("GET", "/new_game.htm", session);
        request("POST", "/new_game.htm", session, "aiOpponent", "hard@dalrovia.localhost");
        GameManagerImpl gameManager = bean("gameManager");
        // The new user has only this one game, so the first element is the game just created.
        long id = gameManager.getGames(loggedInUser(session)).iterator().next().getId();

        String cid = open(session, id);
        JSONObject layout = new JSONObject(request("GET", "/do_layout.htm", session, "cid", cid).getContentAsString());
        // 6 cards before the pickup; the 7 found after the reload shows that the picked-up card
        // was saved.
        assertEquals(6, layout.getJSONObject("zone").getJSONArray("hand").length());
        request("GET", "/do_pickup.htm", session, "cid", cid);
        request("GET", "/leave_game.htm", session, "cid", cid, "id", Long.toString(id));
        // Leaving alone keeps the game live, so the eviction below is the reaper's doing.
        assertTrue(gameManager.isLive(id));

        // last saved (created) over the reaper's minimum save period ago
        Field lastSaved = PersistedGame.class.getDeclaredField("lastSaved");
        // The field is not accessible from here, so access is forced.
        lastSaved.setAccessible(true);
        lastSaved.set(gameManager.getGame(id, true), new Date(System.currentTimeMillis() - 300000));
        gameManager.reaperTask();
        assertFalse(gameManager.isLive(id));
        assertNotNull(((GameService) bean("gameService")).getGame(id).getPassivatedGame());

        cid = open(session, id);
        layout = new JSONObject(request("GET", "/do_layout.htm", session, "cid", cid).getContentAsString());
        assertEquals(7, layout.getJSONObject("zone").getJSONArray("hand").length());
    }

    private static String open(MockHttpSession session, long id) throws Exception {
        request("GET", "/play.htm", session, "id", Long.toString(id));
        // play.htm leaves the client id in the request's model, where lastRequest still holds it.
        return (String) lastRequest.getAttribute("clientid");
    }
}
