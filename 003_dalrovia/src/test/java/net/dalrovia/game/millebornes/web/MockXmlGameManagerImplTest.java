/*
 * Wires a MockXmlGameManagerImpl to a GameService built as a dynamic proxy, and a GameHelperImpl
 * over that manager. The proxy's getGame always returns one fixed PersistedGame. Both users load
 * game 7 through the helper, and each gets a GameWrapper seat. The test checks the loaded
 * position, then plays the hand out. Each turn is played with the coach's play, or with NO when an
 * extension is awaited. Player 0 must win at 700.
 */
package net.dalrovia.game.millebornes.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.YesNoLater;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameService;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class MockXmlGameManagerImplTest {

    /** The game comes from games/endOfHand-noai.xml, and two web players take it to the hand's end. */
    @Test
    public void xmlPositionPlaysToTheEndOfTheHand() {
        User anne = user(11, "anne");
        User bob = user(12, "bob");
        final PersistedGame stored = new PersistedGame(anne, bob);
        stored.setId(7);
        MockXmlGameManagerImpl manager = new MockXmlGameManagerImpl();
        manager.setGameService((GameService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GameService.class}, (proxy, method, args) -> method.getName().equals("getGame") ? stored : null));
        GameHelperImpl helper = new GameHelperImpl();
        helper.setGameManager(manager);
        helper.setGameWrapperRegistrar(new GameWrapperRegistrarImpl());

        GameWrapper anneSeat = helper.loadGame(anne, 7, new MockHttpSession());
        GameWrapper bobSeat = helper.loadGame(bob, 7, new MockHttpSession());
        Game game = stored.getGame();
        // The manager hands out the same Game object that the stored game holds, not a copy.
        assertSame(game, manager.getGame(7, false).getGame());
        // Player 0 starts 25 short of the 700 it must reach.
        assertEquals(675, game.getPlayer(0).getDistance());
        // Player 1's id is bob's id 12, as a string.
        assertEquals("12", game.getPlayer(1).getId());
        assertSame(anne, stored.getCurrentPlayer());

        // Capped at 50 cranks, so a hand that never completes fails the assert below instead of
        // looping forever.
        for (int turns = 0; turns < 50 && !game.isHandComplete(); turns++) {
            // Uses the client id of whichever seat's player is to move, so each crank acts for the
            // right side.
            String clientId = (game.getCurrentPlayer() == anneSeat.getPlayer() ? anneSeat : bobSeat).getId();
            if (game.getHand().isAwaitingExtensionResponse()) {
                helper.gameCrank(clientId, YesNoLater.NO);
            } else {
                helper.gameCrank(clientId, helper.getCoachPlay(clientId));
            }
        }
        assertTrue(game.isHandComplete());
        assertSame(game.getPlayer(0), game.getHand().getWinner());
        // Ends at exactly 700.
        assertEquals(700, game.getPlayer(0).getDistance());
    }

    private static User user(long id, String nick) {
        User user = new User(nick, nick, nick, nick + "@localhost");
        user.setId(id);
        return user;
    }
}
