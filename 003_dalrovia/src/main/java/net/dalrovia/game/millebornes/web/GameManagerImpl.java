package net.dalrovia.game.millebornes.web;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dalrovia.game.millebornes.model.Action;
import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.Notice;
import net.dalrovia.game.millebornes.model.NullGameEventListener;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.Verb;
import net.dalrovia.game.millebornes.model.ai.PlayLogic;
import net.dalrovia.game.millebornes.model.ai.RandomOptimistic;
import net.dalrovia.game.millebornes.persistance.AbstractSerialiserStream;
import net.dalrovia.game.millebornes.web.controller.dto.GameStats;
import net.dalrovia.game.millebornes.web.domain.GamePlayer;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameLockManager;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserPromptingService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * Implementation of {@link GameManager}.
 *  
 */
public class GameManagerImpl implements GameManager, InitializingBean, Runnable, DisposableBean
{
  /**
   * How often (at least) SHOULD a running game be saved (subject to rounding
   * during idle period below).
   */
  private static final int MAX_GAME_SAVE_PERIOD_MINS = 2;

  /**
   * Housekeeping interval. Each pass sleeps before it works, so the first save or reap happens one
   * full period after startup. setReaperPeriodMs can override it.
   */
  private static final int DEFAULT_REAPER_PERIOD_MS = 60000;

  /**
   * Attribute keys start with the package name so they cannot collide with other attributes stored
   * under the same scope.
   */
  public static final String GAME_ATTR_ROOT = "net.dalrovia.game.millebornes.web.";
  public static final String GAME_ATTR_NAME = GAME_ATTR_ROOT + "gameName"; 
  public static final String GAME_ATTR_ID = GAME_ATTR_ROOT + "gameId";
  public static final String LAST_PLAYER1_MESSAGE = GAME_ATTR_ROOT + "p1_message";
  public static final String LAST_PLAYER2_MESSAGE = GAME_ATTR_ROOT + "p2_message";

  private static final Logger log = Logger.getLogger(GameManagerImpl.class);

  /**
   * Listen for turn changes and record them with the game service.
   */
  private class TurnChangedEventListener extends NullGameEventListener
  {
    /**
     * The game this listener reports turn changes for. It is attached once, when the game is first
     * loaded into the live cache.
     */
    private final PersistedGame m_game;
    
    public TurnChangedEventListener(final PersistedGame game)
    {
      m_game = game;
    }
    
    public void onTurnChanged(final Player player)
    {
      // Failures are logged and swallowed, so a turn-record error never propagates back into the
      // game engine's event dispatch.
      try
      {
        m_gameService.turnChanged(player, m_game);
      }
      catch (RuntimeException e)
      {
        log.warn("Unable to record turn change on game " + m_game, e);
      }
    }
  };

  /**
   * Cache of instantiated games keyed by game id. getGame and reaperTask hold this object's
   * monitor while they read or change it.
   */
  private final Map<Long, PersistedGame> m_liveGames = new HashMap<Long, PersistedGame>();
  protected GameService m_gameService;
  private UserService m_userService;
  private UserPresenceService m_userPresenceService;
  private UserPromptingService m_userPromptingService;
  private GameWrapperRegistrar m_gameWrapperRegistrar;
  private GameLockManager m_gameLockManager;

  private Thread m_reaperThread;
  private volatile boolean m_shutdown;

  /**
   * Default number of games a user must have played before being categorised as
   * a 'Novice' player.
   */
  private int m_noviceGameCount = 1;

  private long m_reaperPeriodMs = DEFAULT_REAPER_PERIOD_MS;

  public void setReaperPeriodMs(long reaperPeriodMs)
  {
    m_reaperPeriodMs = reaperPeriodMs;
  }

  // Decremented for each quick game, so quick games get negative ids.
  private int m_quickGameId;

  /**
   * Registered at class load, before any game can be serialised or rehydrated through this
   * manager.
   */
  static
  {
    AbstractSerialiserStream.registerSerialisable(Notice.class, "N");
    AbstractSerialiserStream.registerSerialisable(Action.class, "A");
    AbstractSerialiserStream.registerSerialisable(Verb.class, "V");
  }

  /**
   * Find a specific game.
   * 
   * First check if the game is 'live', i.e. has an active, instantiated
   * {@link Game}, and return that.
   * 
   * If not found, optionally rehydrate the {@link Game} from the DB, add it to
   * the live games cache and return it. Return null if the gameId is
   * non-existent.
   * 
   * @param gameId
   * @param load
   *          true -> load the game if not found in cache.
   * @return
   */
  public synchronized PersistedGame getGame(final long gameId, final boolean load)
  {
    // The whole lookup is synchronized, so two callers asking for the same uncached game load it
    // only once.
    PersistedGame game = m_liveGames.get(gameId);
    if (game == null && load)
    {
      log.info("Game " + gameId + " not found in live games, rehydrating from DB");
      game = loadGame(gameId);
      if (game == null)
      {
        log.info("Game " + gameId + " not found in DB, no such game");
        return null;
      }
      m_liveGames.put(gameId, game);
      // The listener is added only on the load path, so each cached Game gets exactly one
      // TurnChangedEventListener.
      game.getGame().addGameEventListener(new TurnChangedEventListener(game));
    }
    return game;
  }

  public PersistedGame getNewQuickGame(final User user)
  {
    // This is null when no AI users exist. The caller then gets null instead of a game.
    final User opponent = getQuickGameOpponent();
    if (opponent == null)
    {
      log.error("No opponent for quick game.");
      return null;
    }
    // Generate a new ID for this game - negative numbers are class as 'Quick
    // games'
    final PersistedGame persistedGame = new PersistedGame(user, opponent);
    // Quick-game ids run -1, -2, -3 and so on. isAnonymous treats ids <= 0 as anonymous, so the
    // reaper never saves them.
    persistedGame.setId(nextQuickGameId());
    return persistedGame;
  }

  /**
   * Synchronized so concurrent quick-game requests never receive the same id.
   */
  private synchronized long nextQuickGameId()
  {
    return --m_quickGameId;
  }

  private User getQuickGameOpponent()
  {
    final List<User> aiPlayers = m_userService.getAiPlayers();
    if (aiPlayers == null || aiPlayers.isEmpty())
    {
      log.error("No AI players available for quick game");
      return null;
    }
    // Prefers the RandomOptimistic AI and falls back to the first AI user listed.
    for (final User user : aiPlayers)
    {
      if (user.getAiClass().equals(RandomOptimistic.class.getName()))
        return user;
    }
    return aiPlayers.get(0);
  }

  public String getGameName(PersistedGame game)
  {
    return game.getPlayer1().getNickName() + " vs " + game.getPlayer2().getNickName();
  }

  /**
   * Get all the live games @see substituteLiveGames .
   * 
   * @return list of games.
   */
  public synchronized Collection<PersistedGame> getLiveGames()
  {
    // A copy, so callers can iterate it while the reaper removes games.
    return new ArrayList<PersistedGame>(m_liveGames.values());
  }

  public synchronized boolean isLive(final long gameId)
  {
    return m_liveGames.containsKey(gameId);
  }

  /**
   * Get a list of all started games that include the specified user. Where
   * there is an active, running game, the active instance should be returned
   * (@see substituteLiveGames).
   * 
   * @param user
   * @return list of games
   */
  public Collection<PersistedGame> getGames(final User user)
  {
    return substituteLiveGames(m_gameService.getGames(user));
  }

  /**
   * Get a list of all games, with the live instance substituted where a game
   * is running (@see substituteLiveGames).
   * 
   * @return list of games
   */
  public Collection<PersistedGame> getGames()
  {
    return substituteLiveGames(m_gameService.getGames());
  }

  public GameStats getGameStats(final User user)
  {
    int played = 0;
    int won = 0;
    final Collection<PersistedGame> gameInfoList = getGames(user);
    for (final PersistedGame gameInfo : gameInfoList)
    {
      log.debug("P1:" + gameInfo.getPlayer1() + ":" + gameInfo.getPlayer1Games() + ":"
          + gameInfo.getPlayer1().equals(user) + " P2:" + gameInfo.getPlayer2() + ":" + gameInfo.getPlayer2Games() + ":"
          + gameInfo.getPlayer2().equals(user));

      // Both players' won-game counts are added, so "played" means games completed in each match.
      // For example, if player 1 won 2 and player 2 won 1, then played is 3, and won is 2 if the
      // user is player 1. Any user who is not player 1 is counted as player 2.
      played += gameInfo.getPlayer1Games();
      played += gameInfo.getPlayer2Games();
      if (gameInfo.getPlayer1().equals(user))
      {
        won += gameInfo.getPlayer1Games();
      }
      else
      {
        won += gameInfo.getPlayer2Games();
      }
    }
    return new GameStats(user, gameInfoList.size(), played, won);
  }

  /**
   * For any games that are currently running (live) we need to substitute the
   * live instance for the data saved in the DB (so we can show 'current' status
   * rather then 'last saved'.
   * 
   * @param games
   * @return List of games - partially populated. The playing, final status can
   *         be ignored (since the returned games are all either started or
   *         finished), but scores & cards could be from the live games.
   */
  private synchronized Collection<PersistedGame> substituteLiveGames(final Collection<PersistedGame> games)
  {
    final List<PersistedGame> gamesInfo = new ArrayList<PersistedGame>();
    // Keeps the input order and swaps in the live instance wherever one is cached.
    for (final PersistedGame game : games)
    {
      final PersistedGame liveGame = m_liveGames.get(game.getId());
      gamesInfo.add(liveGame != null ? liveGame : game);
    }
    return gamesInfo;
  }

  @Required
  public final void setGameService(final GameService gameService)
  {
    m_gameService = gameService;
  }

  public void setGameWrapperRegistrar(final GameWrapperRegistrar gameWrapperRegistrar)
  {
    m_gameWrapperRegistrar = gameWrapperRegistrar;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
   */
  public void afterPropertiesSet() throws Exception
  {
    // Start the reaper thread.
    m_reaperThread = new Thread(this, "GameManager reaper");
    // A daemon thread, so it never keeps the JVM alive on its own. It also runs at minimum
    // priority so it doesn't compete with request handling.
    m_reaperThread.setDaemon(true);
    m_reaperThread.setPriority(Thread.MIN_PRIORITY);
    m_reaperThread.start();
  }

  /**
   * Periodically save and reap the live games and prompt waiting users, until
   * shut down.
   * (non-Javadoc)
   * 
   * @see java.lang.Runnable#run()
   */
  public void run()
  {
    try
    {
      // m_shutdown is checked only after each sleep, so destroy() takes effect up to one period
      // later. An interrupt ends the loop at once.
      while (!m_shutdown)
      {
        Thread.sleep(m_reaperPeriodMs);
        // A RuntimeException from reaperTask skips promptUsers for that pass, but the thread keeps
        // running.
        try
        {
          reaperTask();
          promptUsers();
        }
        catch (final RuntimeException e)
        {
          // trap abd log any bugs so that the reaper doesn't die.
          log.error("Problem during game housekeeping", e);
        }
      }
    }
    catch (final InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      log.warn("Reaper Thread terminated");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.springframework.beans.factory.DisposableBean#destroy()
   */
  public void destroy() throws Exception
  {
    log.info("Bean destroyed");
    m_shutdown = true;
  }

  public boolean isNovice(final User user)
  {
    final GameStats gameStats = getGameStats(user);
    // With the default count of 1, a user is a novice only while getGamesPlayed() is 0.
    return gameStats.getGamesPlayed() < m_noviceGameCount;
  }

  public void setNoviceGameCount(final int noviceGameCount)
  {
    m_noviceGameCount = noviceGameCount;
  }

  /**
   * For every game, check if the current player needs prompting - if it's
   * their turn and they're away from the site.
   */
  private void promptUsers()
  {
    // Uses the DB list with live instances substituted, so the turn state reflects unsaved play.
    final Collection<PersistedGame> games = getGames();
    for (final PersistedGame persistedGame : games)
    {
      final User currentPlayer = persistedGame.getCurrentPlayer();
      final GamePlayer currentGamePlayer = persistedGame.getGamePlayer(currentPlayer);

      // If this is not a human player or they are on-line, they don't need to
      // be prompted.
      if (currentPlayer == null || currentPlayer.getAiClass() != null || m_userPresenceService.isOnline(currentPlayer.getId()))
      {
        continue;
      }

      // Only prompt when the opponent is human too.
      final User otherPlayer = persistedGame.getOtherPlayer(currentPlayer);
      if (otherPlayer.getAiClass() != null)
      {
        continue;
      }
      // Reached only for an offline human whose opponent is also human.
      m_userPromptingService.promptUser(currentPlayer, persistedGame, persistedGame.getTurnChanged(), currentGamePlayer);
    }
  }

  /**
   * Save every game that has changed and is not currently being saved. Once
   * games are no longer on-line and have been saved, remove them from the list
   * of live games.
   * 
   * Lock/Unlock the game while saving.
   */
  protected final synchronized void reaperTask()
  {
    // The monitor is held for the whole pass, so getGame blocks while games are saved. Removal
    // must go through the iterator to avoid ConcurrentModificationException.
    for (Iterator<PersistedGame> i = m_liveGames.values().iterator(); i.hasNext();)
    {
      final PersistedGame game = i.next();

      // Anonymous games have no valid DB identity, so they are never saved or removed here.
      if (isAnonymous(game))
      {
        log.warn("Anonymous game in live games!");
        continue;
      }

      try
      {
        // acquire sits outside the inner try, so release runs only after a successful acquire. If
        // acquire is interrupted, the game is skipped for this pass.
        m_gameLockManager.acquire(game);
        try
        {
          final Game rawGame = game.getGame();
          if (!rawGame.isChangedSinceSaved())
          {
            log.debug(String.format("Game %s not changed, not saved.", game.getId()));
          }
          else if (game.getLastSaved() != null && new DateTime(game.getLastSaved().getTime()).plusMinutes(MAX_GAME_SAVE_PERIOD_MINS).isAfterNow())
          {
            // Don't try and save too often, give the game 'MAX_GAME_SAVE_PERIOD_MINS' worth of
            // time to 'idle'.
            log.debug(String.format("Game %s recently saved, not saved.", game.getId()));
          }
          else
          {
            saveGame(game);
          }
          // See if the game can be removed from the live games cache.
          if (!rawGame.isChangedSinceSaved() && gameIsIdle(rawGame))
          {
            // remove the current game we are iterating over from the list of
            // live games.
            i.remove();
            log.info(String.format("Game %s is idle and saved, removed from live games.", game.getId()));
          }
        }
        finally
        {
          m_gameLockManager.release(game);
        }
      }
      catch (final InterruptedException e)
      {
        log.error(String.format("Unable to save game %s", game.getId()), e);
      }
    }
  }

  private boolean isAnonymous(PersistedGame game)
  {
    // An id of 0 or below covers both unsaved games and negative quick-game ids. A player id of 0
    // also marks a game as anonymous.
    return game.getId() <= 0 || game.getPlayer1().getId() == 0 || game.getPlayer2().getId() == 0;
  }

  /**
   * Game is idle if every player has no play logic, or its leaveGame returns
   * true, or the player is a GameWrapper that is not online.
   * 
   * @param g
   * @return true or false.
   */
  private boolean gameIsIdle(Game g)
  {
    // A player with no play logic counts as idle. Any player whose logic neither leaves nor is an
    // offline wrapper makes the game non-idle.
    for (Player p : g.getPlayers())
    {
      final PlayLogic logic = p.getPlayLogic();
      if (logic != null)
      {
        if (!logic.leaveGame())
        {
          if (logic instanceof GameWrapper)
          {
            final GameWrapper wrapper = (GameWrapper) logic;
            // The player id must parse as a long. A NumberFormatException aborts the whole reaper
            // pass.
            long playerId = Long.parseLong(wrapper.getPlayer().getId());
            if (!m_userPresenceService.isOnline(playerId))
            {
              // This has a side effect: an offline player's wrapper is destroyed even if a later
              // player keeps the game non-idle.
              m_gameWrapperRegistrar.destroyGameWrapper(wrapper.getId());
              continue;
            }
          }

          return false;
        }
      }
    }
    return true;
  }

  protected PersistedGame saveGame(final PersistedGame persistedGame)
  {
    final PersistedGame savedGame = m_gameService.save(persistedGame);
    log.info("Game " + persistedGame.getId() + " saved to DB");
    return savedGame;
  }

  protected PersistedGame loadGame(final long gameId)
  {
    return m_gameService.getGame(gameId);
  }

  /**
   * An unknown class name yields RandomOptimistic instead of an error, so a bad stored level still
   * produces a playable opponent.
   */
  protected static Class<?> getAIClass(final String className)
  {
    Class<?> aiPlayerClass;
    try
    {
      aiPlayerClass = Class.forName(className);
    }
    catch (final ClassNotFoundException e)
    {
      // If the AI logic class doesn't exist, plan B must be provisioned - this
      // is currently the simplest logic.
      log.warn("Invalid level - substituting easy player", e);
      aiPlayerClass = RandomOptimistic.class;
    }
    return aiPlayerClass;
  }

  public void setUserService(UserService userService)
  {
    m_userService = userService;
  }

  public void setUserPresenceService(final UserPresenceService userPresenceService)
  {
    m_userPresenceService = userPresenceService;
  }

  public void setUserPromptingService(final UserPromptingService userPromptingService)
  {
    m_userPromptingService = userPromptingService;
  }

  public void setGameLockManager(final GameLockManager gameLockManager)
  {
    m_gameLockManager = gameLockManager;
  }

}
