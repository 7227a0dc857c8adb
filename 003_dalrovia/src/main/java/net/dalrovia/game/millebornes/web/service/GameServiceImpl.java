/*
 * Stores and looks up games through Spring's JPA template, and the class-level annotation runs
 * each public method in a transaction. Creation persists a new game between two distinct users.
 * Saving a game wraps a JPA merge between the game's own pre- and post-persist hooks. Lookups by
 * user go through named queries on PersistedGame. reassignGame and turnChanged update the
 * persisted players and the in-memory game model together.
 */
package net.dalrovia.game.millebornes.web.service;

import java.util.Date;
import java.util.List;

import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.web.domain.GamePlayer;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;

import org.apache.log4j.Logger;
import org.springframework.orm.jpa.support.JpaDaoSupport;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class GameServiceImpl extends JpaDaoSupport implements GameService {
    private static final Logger    log    = Logger.getLogger(GameServiceImpl.class);

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#createGame(User,User)
     */
    @Override
    public PersistedGame createGame(User user, User opponent) {
        // The two users are compared before anything is built, so no row is persisted for a game
        // against oneself.
        if (user.equals(opponent)) throw new IllegalStateException("Cannot create a game against yourself");
        PersistedGame game = new PersistedGame(user, opponent);
        persist(game);
        return game;
    }

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#getGame(long)
     */
    @Override
    public PersistedGame getGame(long gameId) {
        // JPA find yields null when no game has this id, so callers must handle a missing game.
        return getJpaTemplate().find(PersistedGame.class, gameId);
    }

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#getGames()
     */
    @Override
    public List<PersistedGame> getGames() {
        return getJpaTemplate().find("select g from PersistedGame g");
    }

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#getGames(net.dalrovia.game.millebornes.web.domain.User)
     */
    @Override
    public List<PersistedGame> getGames(User user) {
        return getJpaTemplate().findByNamedQuery(PersistedGame.QUERY_FIND_GAME_AGAINST, user);
    }

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#findGame(net.dalrovia.game.millebornes.web.domain.User,net.dalrovia.game.millebornes.web.domain.User)
     */
    @Override
    public PersistedGame findGame(User player1, User player2) {
        List<PersistedGame> find = getJpaTemplate().findByNamedQuery(PersistedGame.QUERY_FIND_GAME_BETWEEN, player1, player2);
        // No match gives null; several matches are logged and the first is returned, so callers
        // see at most one game.
        if (find.size() == 0) return null;
        if (find.size() != 1) log.warn("More than one game exists between " + player1 + " and " + player2);
        return find.get(0);
    }

    // replaces fromUser with toUser as a player of the game
    @Override
    public void reassignGame(PersistedGame game, User fromUser, User toUser) {
        // Slot 0 of the game model belongs to player1 and slot 1 to player2; the model keeps ids
        // as strings, so user id 7 becomes "7". Only the changed GamePlayer is merged here.
        if (game.getPlayer1().equals(fromUser)) {
            game.getGamePlayer1().setPlayer(toUser);
            game.getGame().getPlayer(0).setId("" + toUser.getId());
            save(game.getGamePlayer1());
        } else if (game.getPlayer2().equals(fromUser)) {
            game.getGamePlayer2().setPlayer(toUser);
            game.getGame().getPlayer(1).setId("" + toUser.getId());
            save(game.getGamePlayer2());
        } else {
            // A fromUser found in neither slot is rejected rather than ignored.
            throw new IllegalStateException(String.format("Could not find %s or %s in %s", fromUser, toUser, game));
        }
    }

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#persist(net.dalrovia.game.millebornes.web.domain.PersistedGame)
     */
    @Override
    public void persist(PersistedGame game) {
        getJpaTemplate().persist(game);
    }

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#save(net.dalrovia.game.millebornes.web.domain.PersistedGame)
     */
    @Override
    public PersistedGame save(PersistedGame game) {
        // The hooks run on the caller's instance around the merge, while the value returned is the
        // managed copy JPA hands back, which may be a different object.
        game.prepareForPersist();
        PersistedGame saved = getJpaTemplate().merge(game);
        game.postPersist();
        return saved;
    }

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#save(net.dalrovia.game.millebornes.web.domain.GamePlayer)
     */
    @Override
    public GamePlayer save(GamePlayer gamePlayer) {
        return getJpaTemplate().merge(gamePlayer);
    }

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#deleteGame(long)
     */
    @Override
    public void deleteGame(long gameId) {
        getJpaTemplate().remove(getJpaTemplate().find(PersistedGame.class, gameId));
    }

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#deleteGames(net.dalrovia.game.millebornes.web.domain.User)
     */
    @Override
    public int deleteGames(User user) {
        List<PersistedGame> games = getGames(user);
        int deleted = 0;
        for(PersistedGame game : games) {
            // Each game is deleted by id through deleteGame, which loads it again first; the count
            // equals the number of games the query returned, or 0 when there were none.
            deleteGame(game.getId());
            deleted++;
        }
        return deleted;
    }

    /**
     * @see net.dalrovia.game.millebornes.web.service.GameService#turnChanged(net.dalrovia.game.millebornes.model.Player,net.dalrovia.game.millebornes.web.domain.PersistedGame)
     */
    @Override
    public void turnChanged(Player player, PersistedGame persistedGame) {
        // The turn must belong to the current GamePlayer: the model's string id is compared with
        // the user's numeric id turned into a string, so player "42" matches user id 42. With no
        // current GamePlayer, both the check and the per-player update are skipped, but the turn
        // time is still stamped.
        if (persistedGame.getCurrentGamePlayer() != null && !player.getId().equals("" + persistedGame.getCurrentGamePlayer().getPlayer().getId())) throw new IllegalStateException("Current GamePlayer not correct, probably an event dispatch order issue.");
        GamePlayer currentGamePlayer = persistedGame.getCurrentGamePlayer();
        if (currentGamePlayer != null) currentGamePlayer.turnChanged();
        persistedGame.setTurnChanged(new Date());        
    }

}
