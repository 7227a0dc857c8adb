/*
 * JPA entity holding one two-player game: the two GamePlayer records, timestamps, whose turn it
 * is, and the game serialised to bytes. getGame hydrates the Game on first use, either by
 * deserialising the bytes or by building a fresh game, and attaches a listener that keeps
 * currentPlayer in step with turn changes. Before saving, callers run prepareForPersist, which
 * serialises a changed game and copies its current player, games won and totals into the
 * GamePlayer records. The JPA callback then stamps lastSaved. The score and current-player getters
 * read the live game when it is hydrated, otherwise the values copied at the last passivation.
 */
package net.dalrovia.game.millebornes.web.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.GameRepairer;
import net.dalrovia.game.millebornes.model.NullGameEventListener;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.ai.PlayLogic;
import net.dalrovia.game.millebornes.model.ai.RandomOptimistic;
import net.dalrovia.game.millebornes.persistance.Serialiser;
import net.dalrovia.game.millebornes.persistance.VersionedSerialiserStream;

import org.apache.log4j.Logger;

/**
 * Holds details of a "live" game. These include
 * <ul>
 * <li>Basic details of the two players</li>
 * <li>The seraised form of the Game instance</li>
 * </ul>
 * 
 */
@Entity
@NamedQueries( {
			// Finds the game between two users in either seat order: passing (a, b) also matches a
			// game where b is player 1.
			@NamedQuery(name=PersistedGame.QUERY_FIND_GAME_BETWEEN,
					query="select g from PersistedGame g where (g.gamePlayer1.player=?1 and g.gamePlayer2.player=?2) or (g.gamePlayer1.player=?2 and g.gamePlayer2.player=?1)"),
			@NamedQuery(name=PersistedGame.QUERY_FIND_GAME_AGAINST,
					query="select g from PersistedGame g where g.gamePlayer1.player = ?1 or g.gamePlayer2.player = ?1")})
public class PersistedGame 
{

	public static final String QUERY_FIND_GAME_BETWEEN = "findGameBetween";
	public static final String QUERY_FIND_GAME_NAMED = "findGameNamed";
	public static final String QUERY_FIND_GAME_AGAINST = "findGameAgainst";
	public static final String GAME_ATTR_ROOT = "net.dalrovia.game.millebornes.web.";
	// Key under which activateGame stores this entity's id, as a string, in the game's options.
	public static final String GAME_ATTR_ID = GAME_ATTR_ROOT + "gameId";
	private static final Logger log = Logger.getLogger(PersistedGame.class);
	
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE)
    private long id;
	
	@Column(nullable=false)
	@Temporal(TemporalType.TIMESTAMP)
    private Date created;
	
	@Column(nullable=true)
	@Temporal(TemporalType.TIMESTAMP)
    private Date lastSaved;

	/**
	 * The game - seraised as a byte array
	 */
	private byte[] passivatedGame;

	/**
	 * Details of the first player
	 */
	@JoinColumn(nullable=false)
	@ManyToOne(cascade=CascadeType.ALL)
	private GamePlayer gamePlayer1;

	/**
	 * Details of the second player.
	 */
	@JoinColumn(nullable=false)
	@ManyToOne(cascade=CascadeType.ALL)
	private GamePlayer gamePlayer2;
	
	/**
	 * When the turn last changed.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date turnChanged;

	/**
	 * The player currently having his turn.
	 */
	@ManyToOne(cascade=CascadeType.ALL)
	private GamePlayer currentPlayer;

	/**
	 * Hydrated instance of the game itself. This field is not persisted directly to the database table.
	 */
	@Transient
	private Game m_game;

	public PersistedGame()
	{
		// do nothing;
	}


	// Wraps each user in a new GamePlayer, which is cascaded on save. The id stays unset until
	// persistence, and currentPlayer stays null until a turn is recorded.
	public PersistedGame(User p1, User p2)
	{
		gamePlayer1 = new GamePlayer(p1);
		gamePlayer2 = new GamePlayer(p2);
		created = new Date();
	}

	public final byte[] getPassivatedGame() {
		return passivatedGame;
	}

	public final void setPassivatedGame(byte[] gameBytes) {
		this.passivatedGame = gameBytes;
	}

	public final long getId() {
		return id;
	}
	
	public final User getPlayer1()
	{
		return gamePlayer1.getPlayer();
	}
	
	public final User getPlayer2()
	{
		return gamePlayer2.getPlayer();
	}

	// Matches on User.equals, so on id. A user in neither seat gets null and a warning rather than
	// an exception.
	public User getOtherPlayer(User user)
	{
		if (getPlayer1().equals(user))
		{
			return getPlayer2();
		}
		if (getPlayer2().equals(user))
		{
			return getPlayer1();
		}
		log.warn("User is not one of the players.");
		return null;
	}
	
	/**
	 * Get the object representing which player has control of the game
	 * @return the current player
	 */
	public User getCurrentPlayer()
	{
		// When hydrated, compares player 1's numeric id as text with the game's player id; for
		// example, id 42 matches "42". Any other id yields player 2 without a further check.
		// activateGame sets those ids, so they line up.
		if (isActive())
		{
			return Long.toString(getPlayer1().getId()).equals(m_game.getCurrentPlayer().getId()) ? getPlayer1() : 
				getPlayer2();
		}
		return currentPlayer !=null ? currentPlayer.getPlayer() : null;
	}

	public GamePlayer getGamePlayer1()
	{
		return gamePlayer1;
	}

	public GamePlayer getGamePlayer2()
	{
		return gamePlayer2;
	}

	public void setId(long gameId)
	{
		this.id = gameId;
	}

	public final GamePlayer getCurrentGamePlayer() {
		return currentPlayer;
	}

	public final void setCurrentGamePlayer(GamePlayer player) {
		this.currentPlayer = player;
	}
	
	public Date getCreated()
	{
		return created;
	}

	public Date getLastSaved()
	{
		return lastSaved;
	}

	public void setLastSaved(Date date)
	{
		this.lastSaved = date;
	}
	
	public Date getTurnChanged()
	{
		return turnChanged;
	}

	public void setTurnChanged(Date changed)
	{
		this.turnChanged = changed;
	}
	
	@Override
	public String toString()
	{
		String s = "[";
		s +="between " + gamePlayer1.getPlayer() + " and " + gamePlayer2.getPlayer() + "]";
		return s;
	}
	
	// Throws IllegalStateException if the user holds neither seat. The turn is otherwise stored as
	// the matching GamePlayer.
	public void setCurrentPlayer(User currentUser)
	{
		if (gamePlayer1.getPlayer().equals(currentUser))
		{
			setCurrentGamePlayer(gamePlayer1);
		}
		else if (gamePlayer2.getPlayer().equals(currentUser))
		{
			setCurrentGamePlayer(gamePlayer2);
		}
		else
		{
			throw new IllegalStateException();
		}
	}

	// Called by the turn-change listener. It matches the game Player's string id against each
	// user's id in string form, the same form written in activateGame.
	protected void setCurrentPlayer(Player player)
	{
		if (("" + gamePlayer1.getPlayer().getId()).equals(player.getId()))
		{
			setCurrentGamePlayer(gamePlayer1);
		}
		else if (("" + gamePlayer2.getPlayer().getId()).equals(player.getId()))
		{
			setCurrentGamePlayer(gamePlayer2);
		}
		else
		{
			throw new IllegalStateException();
		}
	}
	
	// A null user gives null, but a non-null user who holds neither seat throws.
	public GamePlayer getGamePlayer(User player)
	{
		if (player == null)
		{
			return null;
		}
		if (gamePlayer1.getPlayer().equals(player))
		{
			return gamePlayer1;
		}
		if (gamePlayer2.getPlayer().equals(player))
		{
			return gamePlayer2;
		}
		throw new IllegalStateException();
	}
	
	
	// Only the first call builds the game; later calls return the same instance, so its changes
	// accumulate in memory until prepareForPersist writes them out.
	public Game getGame()
	{
		if (m_game == null)
		{
			m_game = activateGame(this);
		}
		return m_game;
	}


	// Must run before the entity manager saves. The JPA callback only stamps the date and never
	// serialises the game.
	public void prepareForPersist()
	{
		passivateGame(this);
	}
	
	// Runs on both insert and update.
	@PrePersist
	@PreUpdate
    void prePersist()
    {
		log.debug("persisted");
		lastSaved = new Date();
    }

    public void postPersist()
    {
    	lastSaved = new Date();
    }

    // Returns early when no game is hydrated or the game reports no change since it was saved,
    // leaving the stored bytes as they were.
    private static void passivateGame(PersistedGame persistedGame) {
		Game game = persistedGame.m_game;
		if (game == null) {
			log.info("Game is null - no need to passivate.");
			return;
		}
		if (!game.isChangedSinceSaved()) {
			log.info("Game not changed - no need to passivate.");
			return;
		}
		log.debug("Passivating game " + persistedGame.getId() + " on " + System.identityHashCode(persistedGame));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		long gameId = persistedGame.getId();
		Serialiser serialiser = null;
		try {
			serialiser = new VersionedSerialiserStream(outputStream);
			serialiser.write(game);
			// The bytes are replaced only after write succeeds. An IOException therefore keeps the
			// previous bytes and skips the score copy below.
			persistedGame.setPassivatedGame(outputStream.toByteArray());
			// Player number 0 maps to player 1; any other number maps to player 2.
			int playerNumber = game.getPlayerNumber(game.getCurrentPlayer());
			persistedGame.setCurrentPlayer(playerNumber == 0 ? persistedGame.getPlayer1() :
				persistedGame.getPlayer2());
			Player player = game.getPlayer(0);
			persistedGame.getGamePlayer1().setGamesWon(game.getScore(player).getGamesWon());
			persistedGame.getGamePlayer1().setGameScore(game.getScore(player).getGameTotal());
			player = game.getPlayer(1);
			persistedGame.getGamePlayer2().setGamesWon(game.getScore(player).getGamesWon());
			persistedGame.getGamePlayer2().setGameScore(game.getScore(player).getGameTotal());
			game.setPersistedLocation(persistedGame.getId());
			log.info("Game " + gameId + " passivated");
		} catch (IOException e) {
			log.error("Unable to passivate game " + gameId, e);
		} finally {
			// Errors raised while closing are ignored, because the bytes have already been taken
			// or the failure logged.
			try {
				if (serialiser != null) {
					serialiser.close();
				}
			} catch (IOException e) {
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	private static Game activateGame(PersistedGame persistedGame) {
		log.debug("Activating game " + persistedGame.getId() + " on " + System.identityHashCode(persistedGame));
		Game game;
		if (persistedGame.getPassivatedGame() != null) {
			InputStream inputStream = new ByteArrayInputStream(persistedGame
					.getPassivatedGame());
			// Called before reading the serialised game, on this path only.
			Game.prepare();
			Serialiser serialiser = null;
			try {
				serialiser = new VersionedSerialiserStream(inputStream);
				game = (Game) serialiser.readObject();
				// The repair step runs on every deserialised game before it is used.
				GameRepairer.repair(game);
			} catch (IOException e) {
				log.error("Can't hydrate game", e);
				throw new IllegalStateException(String.format(
						"Can't hydrate game %d", persistedGame.getId()));
			} finally {
				try {
					if (serialiser != null) {
						serialiser.close();
					}
				} catch (IOException e) {
				}
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
				}
			}
		} else {
			log
					.info(String
							.format(
									"Game %d hasn't yet been instantiated, created on-the-fly.",
									persistedGame.getId()));
			Player otherPlayer = null;
			PlayLogic ai = null;
			// Only player 2 can be an AI: a non-null aiClass on that user is loaded and created
			// through its no-arg constructor. A failure to create it is rethrown as a
			// RuntimeException.
			if (persistedGame.getPlayer2().getAiClass() != null) {
				Class<?> aiClass = getAIClass(persistedGame.getPlayer2().getAiClass());
				try {
					ai = (PlayLogic) aiClass.newInstance();
				} catch (Exception e) {
					String message = String.format(
							"Unable to instantiate PlayLogic %s for game %d",
							aiClass.getName(), persistedGame.getId());
					log.error(message, e);
					throw new RuntimeException(message, e);
				}
			}
			game = Game.getNewGame();
			// The human player gets an empty name; only the AI player is given the user's
			// nickname.
			Player player = new Player("", Long.toString(persistedGame
					.getPlayer1().getId()));
			if (ai == null) {
				otherPlayer = new Player("", Long.toString(persistedGame
						.getPlayer2().getId()));
			} else {
				otherPlayer = new Player(persistedGame.getPlayer2()
						.getNickName(), Long.toString(persistedGame
						.getPlayer2().getId()), ai);
			}
			game.addPlayer(player);
			game.addPlayer(otherPlayer);
			// Deals the first hand only if the new game has none yet.
			if (game.getHand() == null) {
				game.nextHand(true);
			}
		}
		// Runs on both paths. It overwrites the player ids with the user ids, which the id
		// comparisons in getCurrentPlayer and setCurrentPlayer(Player) depend on.
		game.setOption(GAME_ATTR_ID,Long.toString(persistedGame.getId()));
		game.getPlayer(0).setId(Long.toString(persistedGame.getPlayer1().getId()));
		game.getPlayer(1).setId(Long.toString(persistedGame.getPlayer2().getId()));
		// Keeps the entity's currentPlayer in step with every turn change, so it is already
		// correct when the entity is saved.
		game.addGameEventListener(new NullGameEventListener()
		{
			public void onTurnChanged(Player player)
			{
				persistedGame.setCurrentPlayer(player);
			}
		});
		return game;
	}

	// An unknown class name falls back to RandomOptimistic instead of failing.
	protected static Class<?> getAIClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			log.warn("Invalid level - substituting easy player", e);
			return RandomOptimistic.class;
		}
	}

	// Uses the given game as it is: no options, player ids or turn listener are applied here,
	// unlike in activateGame.
	public void setGame(Game game)
	{
		this.m_game = game;
	}
	
	// True when a game is hydrated in this instance, not whether play has finished.
	public boolean isLive()
	{
		return isActive();
	}

	protected boolean isActive()
	{
		return m_game != null;
	}
	
	// Game player index 0 corresponds to player 1. Without a hydrated game, the value is the one
	// copied at the last passivation.
	public int getPlayer1Games()
	{
		if (isActive())
		{
			return m_game.getScore(m_game.getPlayer(0)).getGamesWon();
		}
		return getGamePlayer1().getGamesWon();
	}
	
	public int getPlayer2Games()
	{
		if (isActive())
		{
			return m_game.getScore(m_game.getPlayer(1)).getGamesWon();
		}
		return getGamePlayer2().getGamesWon();
	}
	
	public int getPlayer1Score()
	{
		if (isActive())
		{
			return m_game.getScore(m_game.getPlayer(0)).getGameTotal();
		}
		return getGamePlayer1().getGameScore();
	}
	
	public int getPlayer2Score()
	{
		if (isActive())
		{
			return m_game.getScore(m_game.getPlayer(1)).getGameTotal();
		}
		return getGamePlayer2().getGameScore();
	}
}
