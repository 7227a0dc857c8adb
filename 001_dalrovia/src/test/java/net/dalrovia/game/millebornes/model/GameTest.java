/*
 * Plays a whole game between two AI players with Game.runOneTurn and stops when either player's
 * score reports a game won. At turn 150 the game is written with VersionedSerialiserStream, read
 * back, and play carries on with the copy. reload checks the copy before it replaces the original.
 * The asserts at the end check integrity, that the pack holds all its cards again, and that the
 * two game totals add up to zero.
 */
package net.dalrovia.game.millebornes.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.dalrovia.game.millebornes.model.ai.Hard;
import net.dalrovia.game.millebornes.model.ai.RandomOptimistic;
import net.dalrovia.game.millebornes.persistance.VersionedSerialiserStream;

import org.junit.Test;

public class GameTest {

    /** Easy against hard until a game is won, saved and reloaded part-way. */
    @Test
    public void aiGamePlaysThroughSaveAndReload() throws Exception {
        Game game = Game.getNewGame();
        game.addPlayer(new Player("easy", "1", new RandomOptimistic()));
        game.addPlayer(new Player("hard", "2", new Hard()));
        // A hand is started before the first turn is run.
        game.nextHand(true);

        int turns = 0;
        while (gamesWon(game) == 0) {
            game.runOneTurn();
            // Caps the loop at 20000 turns, so a game that never ends fails the test instead of
            // hanging it.
            assertTrue("game does not end", ++turns < 20000);
            // From here on the game runs on the deserialised copy; the assert after the loop
            // proves the reload happened before the win.
            if (turns == 150) {
                game = reload(game);
                // The second player's logic must come back as Hard itself, not as some other
                // PlayLogic.
                assertEquals(Hard.class, game.getPlayer(1).getPlayLogic().getClass());
            }
        }
        assertTrue(turns > 150);
        assertTrue(game.integrityCheck());
        assertEquals(Pack.TOTAL_CARDS, game.getPack().size());
        assertEquals(0, game.getScore(game.getPlayer(0)).getGameTotal() + game.getScore(game.getPlayer(1)).getGameTotal());
    }

    private static int gamesWon(Game game) {
        // The loop runs while this sum is zero, so it stops after the first game won by either
        // side.
        return game.getScore(game.getPlayer(0)).getGamesWon() + game.getScore(game.getPlayer(1)).getGamesWon();
    }

    private static Game reload(Game game) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        VersionedSerialiserStream out = new VersionedSerialiserStream(bytes);
        out.write(game);
        out.close();
        // The writing stream is closed first, so all of its data is in the byte buffer before it
        // is read.
        Game copy = (Game) new VersionedSerialiserStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(copy.integrityCheck());
        // Player 0's distance and player 1's game total must survive the round trip.
        assertEquals(game.getPlayer(0).getDistance(), copy.getPlayer(0).getDistance());
        assertEquals(game.getScore(game.getPlayer(1)).getGameTotal(), copy.getScore(copy.getPlayer(1)).getGameTotal());
        return copy;
    }
}
