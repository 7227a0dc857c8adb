/*
 * Declares the game operations the web layer relies on: listing games, for everyone or for one
 * user; creating or finding a game between two users; persisting and saving games and their
 * players; deleting games; recording a turn change; and moving a game from one user to another.
 */
package net.dalrovia.game.millebornes.web.service;

import java.util.List;

import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.web.domain.GamePlayer;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;

/**
 * Service providing access to games.
 */
public interface GameService {

    List<PersistedGame> getGames(User user);

    PersistedGame createGame(User user, User other);

    void persist(PersistedGame game);

    PersistedGame getGame(long chosenGameId);

    PersistedGame save(PersistedGame persistedGame);

    List<PersistedGame> getGames();

    void deleteGame(long gameId);

    PersistedGame findGame(User user1, User user2);

    int deleteGames(User user);

    void turnChanged(Player player, PersistedGame persistedGame);

    /**
     * Overloads save for a single GamePlayer, apart from saving the whole game.
     */
    GamePlayer save(GamePlayer gamePlayer);

    void reassignGame(PersistedGame game, User fromUser, User toUser);
}
