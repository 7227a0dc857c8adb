/*
 * Loads games from a bundled XML file instead of storage. The game record comes from the game
 * service, but the game state is always the same resource, whatever the id. Saving throws.
 */
package net.dalrovia.game.millebornes.web;

import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.persistance.XmlGameReader;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;

import org.apache.log4j.Logger;

public class MockXmlGameManagerImpl extends GameManagerImpl {
    private static final Logger log = Logger.getLogger(MockXmlGameManagerImpl.class);
    
    @Override
    protected PersistedGame loadGame(long gameId) {
        PersistedGame persistedGame = m_gameService.getGame(gameId);
        Game game = null;
        try {
            game = XmlGameReader.createGameFromXml(getClass().getClassLoader()
                    .getResourceAsStream("games/endOfHand-noai.xml"));
        } catch (Exception e) {
            log.error("Unable to load game from XML", e);
            // The caller receives null when the XML cannot be read.
            return null;
        }
        // Clearing the logic on seats with no AI class lets a GameWrapperImpl take those seats,
        // since its constructor takes over only when no logic is set.
        if (persistedGame.getPlayer1().getAiClass() == null) {
            game.getPlayer(0).setPlayLogic(null);
        }
        if (persistedGame.getPlayer2().getAiClass() == null) {
            game.getPlayer(1).setPlayLogic(null);
        }
        // A game loaded without a hand gets one started here.
        if (game.getHand() == null) {
            // start a hand if the loaded game has none
            game.nextHand(true);
        }
        // Seat ids are the users' ids, as PersistedGame.activateGame sets them.
        game.getPlayer(0).setId(Long.toString(persistedGame.getPlayer1().getId()));
        game.getPlayer(1).setId(Long.toString(persistedGame.getPlayer2().getId()));
        persistedGame.setGame(game);
        return persistedGame;
    }

    @Override
    protected PersistedGame saveGame(PersistedGame game) {
        throw new UnsupportedOperationException();
    }
}
