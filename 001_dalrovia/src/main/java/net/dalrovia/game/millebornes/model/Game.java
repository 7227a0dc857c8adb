/*
 * Models a two-player Mille Bornes game: it holds the pack, the players, a PlayerScore per player,
 * the current Hand and a string-keyed option table that also stores statistics. runOneTurn drives
 * the current player's turn, and players act through requestPlayCard, which validates a play or
 * discard, settles any pending extension decision, checks for the end of the hand and moves the
 * turn on. When a hand or game is over and every player is ready, nextHand or nextGame scores,
 * resets players, shuffles, builds a new Hand and rotates the starting player. Changes reach
 * GameEventListeners through the fire methods, and writeToStream and readFromStream must keep the
 * same field order.
 */
package net.dalrovia.game.millebornes.model;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.dalrovia.game.millebornes.Constants;
import net.dalrovia.game.millebornes.persistance.AbstractSerialiserStream;
import net.dalrovia.game.millebornes.persistance.Serialisable;
import net.dalrovia.game.millebornes.persistance.Serialiser;
import net.dalrovia.tools.EventListenerList;

/**
 Represents a game of Mille Bornes. 
 
 This is the top level model object and holds the game rules.
 
 An instance of Game always has a Pack and a Vector of Player objects. If the game is in
 progress, it also has a Hand.
 
 If both player scores have the same points at the end of a game, the 
 player who won the last hand wins.
 
 */
public class Game
    implements Serialisable, Constants, NotificationReceiver
{
// CONSTANTS
    /** Number of points at which a game ends. */
    public static final int GAME_END_SCORE = 5000;

    public static final boolean TWO_OR_THREE_PLAYERS = true;

    /** Distance travelled this game */
    public static final String PLAYER_STAT_DISTANCE_TRAVELLED =
        "distanceTravelled";
    /** The game score at the start of this hand */
    public static final String PLAYER_STAT_PREVIOUS_POINTS_SCORED =
        "previousPointsScored";
    /** Start of the current hand (secs since the epoch) */
    public static final String GAME_STAT_HAND_START_TIME = "handStartTime";
    /** Total time spent playing the game so far (secs) */
    public static final String GAME_STAT_PLAYING_TIME = "gamePlayTime";
    /** Number of COUP_FOURRE wins for this player */
    public static final String PLAYER_STAT_COUP_FOURRE = "coupFourre";
    /**
     * Key for a per-player statistic; getPlayerStat and setPlayerStat prefix such keys with the
     * player's number before storing them in the option table.
     */
    public static final String PLAYER_STAT_COACHED = "coached";

    /**
     * Static, so one logger serves every Game; while it is null, log discards messages.
     */
    private static Logger m_logger;
// INSTANCE VARIABLES
    /** Card pack */
    private Pack m_pack = Pack.newPack();

    /** Vector of Player objects (maximum 2) */
    private Vector m_players = new Vector();

    /**
     * Maps each Player to its PlayerScore and is filled by addPlayer and setPlayers; Hashtable
     * enumeration order need not match player order.
     */
    private Hashtable m_playerScores = new Hashtable();
    /** The current deal */
    private Hand m_hand;

    /**
     * Transient, so listeners are not written by writeToStream; it is created lazily by
     * addGameEventListener, which is why every fire method checks it for null.
     */
    private transient EventListenerList m_listenerList;

    /**
     * Index of the player who started the current hand; -1 before the first hand, so
     * getPlayerNumberAfter gives 0 for the first deal.
     */
    private int m_handStartPlayer = -1;

    /**
     * Set by dispose or setDisposed; once true, runOneTurn returns at once and isHandComplete and
     * isGameComplete report true.
     */
    private transient boolean m_disposed;

    /**
     * Holds options and, as decimal strings, the statistics under keys "GAME.<stat>" or
     * "<playerNumber>.<stat>"; it is persisted with the game.
     */
    private Hashtable m_options = new Hashtable();

    /**
     * Save location and dirty flag are transient; setPersistedLocation clears the flag, while
     * setOption and fireCardMoved set it.
     */
    private transient Object m_persistedLocation;
    private transient boolean m_changedSinceSaved;

    /**
     * Counts earlier hands in the current game: -1 becomes 0 on the first nextHand, and nextGame
     * sets it straight to 0 for a new game's first hand.
     */
    private int m_handsPlayedThisGame = -1;

    /**
     * Created lazily by addNotificationReceiver; until then it is null, so both handleNotification
     * methods check it.
     */
    private EventListenerList m_notificationReceiverList;

// STATIC INITIALISERS
    static
    {
        // Registers a short tag for each model class with the serialiser stream; this runs when
        // the class loads, which is what prepare triggers.
        AbstractSerialiserStream.registerSerialisable(Game.class, "G");
        AbstractSerialiserStream.registerSerialisable(Hand.class, "H");
        AbstractSerialiserStream.registerSerialisable(Pack.class, "P");
        AbstractSerialiserStream.registerSerialisable(Player.class, "p");
        AbstractSerialiserStream.registerSerialisable(PlayerScore.class, "ps");
    }

// INSTANTIATION
    /** Utility method to allow logging with no if statement boilerplate */
    public static final void log(Object object)
    {
        // Without a logger the message is dropped, so callers need no null check.
        if (m_logger != null)
            m_logger.log(object.toString());
    }

    public static void setLogger(Logger logger)
    {
        m_logger = logger;
    }

    /**
     Does nothing; calling it loads the class
     */
    public static final void prepare()
    {
        // The empty body is enough: the call loads the class and runs the static initialiser that
        // registers the serialisable classes.
        ;
    } // prepare

    /**
     * The pack, player list, score table and options come from field initialisers; m_hand stays
     * null until setHand is called, usually from nextHand.
     */
    public Game()
    {
        log("new Game()");
    }

// INSTANCE METHODS
    /**
     Add a new player. Only permits a known number of players.
     Returns the number of Players now in the game.
     */
    public int addPlayer(Player player)
    {
        // A third player is rejected with IllegalStateException before anything changes.
        if (m_players.size() >= 2)
            throw new IllegalStateException("Too many players");

        // The player is linked to this game and given a fresh PlayerScore; the returned count is 1
        // for the first player and 2 for the second.
        m_players.addElement(player);
        player.setGame(this);

        m_playerScores.put(player, new PlayerScore(this, player));

        return m_players.size();
    }

    /**
     Returns the Player that can play now.
     */
    public Player getCurrentPlayer()
    {
        // Needs a current hand; a negative player number from the hand means nobody can play, so
        // null is returned.
        int currentPlayerNumber = getHand().getCurrentPlayerNumber();
        if (currentPlayerNumber >= 0)
            return getPlayer(currentPlayerNumber);
        else
            return null;
    }

    /**
     * The index in m_players, which also prefixes per-player stat keys; a player not in the game
     * causes a RuntimeException.
     */
    public int getPlayerNumber(Player player)
    {
        int indexOf = m_players.indexOf(player);
        if (indexOf < 0)
            throw new RuntimeException("Player not found : '" + player + "'");
        return indexOf;
    } // getPlayerNumber

    /**
     * Works on two players: it returns the second player when given the first, and the first
     * player for any other argument.
     */
    public Player getOtherPlayer(Player player)
    {
        if (m_players.elementAt(0).equals(player))
            return (Player)m_players.elementAt(1);
        else
            return (Player)m_players.elementAt(0);
    } // getOtherPlayer(Player)

    /**
     * Returns true at once when disposed, otherwise the result of the current player's runTurn, or
     * false while still waiting for an extension decision. After the turn it advances to a new
     * game or hand only when the matching completion holds and every player is ready.
     */
    public boolean runOneTurn()
    {
        if (m_disposed)
            return true;
        if (getHand().isAwaitingExtensionResponse())
        {
            // An extension decision is only valid when both the current player's distance and the
            // finish line equal the short race length.
            if (getCurrentPlayer().getDistance() != Hand.SHORT_RACE ||
                getHand().getFinishLine() != Hand.SHORT_RACE)
                throw new RuntimeException("Awaiting extension decision, but "
                    + "current Player not at end of short race.");
            m_hand.checkExtend(getCurrentPlayer());
            // Still waiting means the player has not decided, so no turn is run this time.
            if (getHand().isAwaitingExtensionResponse())
                return false;
            // Once decided, the hand is checked for completion before the turn passes, and the new
            // current player gets beforePlay.
            checkHandComplete();
            getHand().nextPlayer();
            getCurrentPlayer().beforePlay();
        }

        // Completion events fire before the player's turn, and again on every call while the hand
        // or game stays complete.
        if (isGameComplete())
            fireGameComplete();
        else if (isHandComplete())
            fireHandComplete();

        // Run player turn
        boolean runTurn = getCurrentPlayer().runTurn();

        // Readiness is checked after runTurn, so a player who becomes ready during the turn lets
        // the game move on in the same call.
        if (isGameComplete())
        {
            if (allPlayersReadyToProceed())
                nextGame(true);
        }
        else if (isHandComplete() && allPlayersReadyToProceed())
            nextHand(true);

        return runTurn;
    } // runOneTurn

    /**
     * Returns true for an empty player list.
     */
    private boolean allPlayersReadyToProceed()
    {
        for (Enumeration e = getPlayers().elements(); e.hasMoreElements();)
        {
            Player player = (Player)e.nextElement();
            if (!player.isReadyForNextHand())
                return false;
        }
        return true;
    } // allPlayersReadyToProceed

    /**
     * Returns null when the card was played or discarded, or when an extension decision is
     * pending; otherwise it returns the reason for refusing. Checks run in order: turn, card in
     * hand, playability, then discard or play rules.
     */
    NO_PLAY_REASON requestPlayCard(Player player,
        Card card,
        boolean discard)
    {
        // 1a: Must be players turn
        if (!player.equals(getCurrentPlayer()))
            return NO_PLAY_REASON.WAIT_TURN;

        // 1b: Card must be in players hand
        int numCard = player.getHandIndexOf(card);
        // Set by playCard; when true and the player still holds cards, the turn stays with the
        // same player.
        boolean playAgain = false;
        if (numCard >= 0)
        { // 2: Card must be playable
            // A held card that isPlayable rejects means the state is inconsistent, so this throws
            // instead of returning a reason.
            if (!player.isPlayable(card))
                throw new RuntimeException();
            if (discard)
            {
                // Must have picked up before discarding
                if (player.isPickedUpThisTurn() || getHand().getStock().isEmpty())
                    player.discard(card);
                else
                    return NO_PLAY_REASON.PICKUP_FIRST;
            }
            else
            {
                // canPlayCard applies the hand's rules; null means the play is allowed.
                NO_PLAY_REASON noPlayReason = m_hand.canPlayCard(player, card);
                if (noPlayReason != null)
                    return noPlayReason;

                // playCard receives the index while the card is still in hand; removeFromHand must
                // then return that same instance, checked by reference.
                playAgain = m_hand.playCard(player, numCard);
                Card removed = player.removeFromHand(numCard);
                if (removed != card)
                    throw new RuntimeException();
            }

            // Compacting closes the gap left by the removed card; integrityCheck reports a null in
            // a hand as an error.
            player.compactHand();

            // Extension is checked before completion; if a decision is now pending, the turn stays
            // with this player and runOneTurn handles the answer.
            m_hand.checkExtend(player);

            if (getHand().isAwaitingExtensionResponse())
                // Wait for the player's extension decision
                return null;

            checkHandComplete();

            // The turn passes unless a play-again card was played and cards remain; a play-again
            // card that empties the hand still passes the turn.
            if ((!playAgain) || player.getHand().isEmpty())
                getHand().nextPlayer();

            // beforePlay goes to whoever is now current, which may be the same player after a
            // play-again card.
            getCurrentPlayer().beforePlay();

            return null;
        }
        else
            return NO_PLAY_REASON.ILLEGAL;
    } // requestPlayCard

    /**
     * Only valid after the hand is complete; when the caller is the current player, the turn moves
     * on and the new current player gets beforePlay.
     */
    void readyForNextHand(Player player)
    {
        if (!isHandComplete())
            throw new RuntimeException();

        if (getCurrentPlayer().equals(player))
        {
            getHand().nextPlayer();
            getCurrentPlayer().beforePlay();
        }
    } // readyForNextHand

    /**
     Shuffles the game's pack
     */
    public void shuffle()
    {
        m_pack.shuffle();
    }

    /**
     Returns the current hand
     */
    public Hand getHand()
    {
        return m_hand;
    }

    /**
     * Binds the hand to this game, fires onNewHand, then records the start time in whole seconds;
     * setGameStat also marks the game as changed.
     */
    void setHand(Hand hand)
    {
        m_hand = hand;
        hand.setGame(this);
        fireNewHand();
        setGameStat(GAME_STAT_HAND_START_TIME, System.currentTimeMillis() / 1000L); // UTC
    }

    // Marks the hand as won or complete if its end conditions are met
    void checkHandComplete()
    {
        // A hand already complete is left alone, and no decision is made while an extension
        // response is pending.
        if (m_hand.isComplete())
            return;
        log("Checking for end of Hand conditions");

        if (getHand().isAwaitingExtensionResponse())
            return;

        // Have any players won?
        for (Enumeration e = getPlayers().elements(); e.hasMoreElements();)
        {
            Player player = (Player)e.nextElement();

            // Anyone gone too far?
            if (player.getDistance() > m_hand.getFinishLine())
                throw new RuntimeException("Player " + player + " has gone too far!");

            if (player.getDistance() == m_hand.getFinishLine())
            {
                handleNotification(player, "has reached the finish line");
                // This player is the winner
                getHand().setWinner(player);
                return;
            }
        }

        // If there are cards left, there is clearly still a way to finish
        // However, if there are no cards left and no user can play, it is 
        // impossible for anyone to win - the hand is over
        if (getHand().getStock().isEmpty())
        {
            for (Enumeration e = getPlayers().elements(); e.hasMoreElements();)
            {
                Player player = (Player)e.nextElement();
                if (getHand().canPlay(player))
                    return;
            }
            log("No players can go.");
            m_hand.setComplete(true);
        } // Are there any cards left
    } // checkHandComplete

    /**
     Returns true if the current hand is over
     */
    public boolean isHandComplete()
    {
        // A disposed game counts as complete; a game with no hand yet does not.
        if (m_disposed)
            return true;
        return m_hand != null && m_hand.isComplete();
    }

    /**
     Returns true if a player has reached the end score
     */
    public boolean isGameComplete()
    {
        if (m_disposed)
            return true;
        // Totals are checked only at the end of a hand; any total of at least 5000 ends the game,
        // e.g. totals 4800 and 5100.
        if (!isHandComplete())
            // Don't check scores during hand
            return false;
        for (Enumeration e = getPlayerScores().elements(); e.hasMoreElements();)
            if (((PlayerScore)e.nextElement()).getGameTotal() >= GAME_END_SCORE)
                return true;
        return false;
    } // isGameComplete

    /**
     * Returns null for a player that was never added.
     */
    public PlayerScore getScore(Player player)
    {
        return (PlayerScore)m_playerScores.get(player);
    } // getScore

    public static Game getNewGame()
    {
        return new Game();
    } // getNewGame

    /**
     * The flag is set first so completion queries report true; a current hand must exist, and
     * afterwards getPlayers returns null.
     */
    public void dispose()
    {
        m_disposed = true;
        m_hand.dispose();
        m_players.removeAllElements();
        m_pack.removeAllElements();
        m_hand = null;
        m_players = null;
    } // dispose

    public Pack getPack()
    {
        return m_pack;
    } // getPack

    public Vector<Player> getPlayers()
    {
        return m_players;
    } // getPlayers

    /**
     * Replaces the list and rebuilds every score from scratch, dropping earlier PlayerScore
     * objects; unlike addPlayer, the size is not checked.
     */
    public void setPlayers(Vector players)
    {
        m_players = players;
        m_playerScores.clear();
        for (Enumeration e = players.elements(); e.hasMoreElements();)
        {
            Player player = (Player)e.nextElement();
            player.setGame(this);
            m_playerScores.put(player, new PlayerScore(this, player));
        } // for Players
    } // setPlayers

    /**
     * Needs the previous hand complete and the game not over; with no hand yet, both checks are
     * skipped. Scores close the hand before players reset, and the start player is set on the new
     * hand before setHand fires onNewHand.
     */
    public void nextHand(boolean deal)
    {
        if (m_hand != null && !m_hand.isComplete())
            throw new RuntimeException("The hand is not over");
        if (m_hand != null && isGameComplete())
            throw new RuntimeException("The Game is over");

        for (Enumeration e = getPlayerScores().elements(); e.hasMoreElements();)
        {
            PlayerScore playerScore = (PlayerScore)e.nextElement();
            playerScore.endOfHand();
        }

        // Reset all players
        for (Enumeration e = getPlayers().elements(); e.hasMoreElements();)
        {
            Player player = (Player)e.nextElement();
            player.reset();
        }

        m_handsPlayedThisGame++;
        shuffle();
        Hand newHand = Hand.getNewHand(this);
        newHand.initialiseStock();
        if (deal)
            newHand.deal();
        // Rotation with two players: -1 becomes 0, 0 becomes 1, and 1 wraps to 0.
        m_handStartPlayer = getPlayerNumberAfter(m_handStartPlayer);
        newHand.setPlayer(m_handStartPlayer);
        setHand(newHand);
        // Fire player change
        getCurrentPlayer().beforePlay();

    } // nextHand

    /**
     * Needs a complete game; the winner is found from the totals before the scores run endOfHand
     * and endOfGame.
     */
    public void nextGame(boolean deal)
    {
        if (m_hand == null || !isGameComplete())
            throw new RuntimeException("The Game is not over");

        Player winner = getWinningPlayer();

        handleNotification(winner, "wins the game");

        // Increment game score
        getScore(winner).incrementGamesWon();

        // Reset hands played this game
        m_handsPlayedThisGame = 0;

        // Call end of hand/game on all playerscores
        for (Enumeration e = getPlayerScores().elements(); e.hasMoreElements();)
            ((PlayerScore)e.nextElement()).endOfHand();
        for (Enumeration e = getPlayerScores().elements(); e.hasMoreElements();)
            ((PlayerScore)e.nextElement()).endOfGame();

        // Reset all players
        for (Enumeration e = getPlayers().elements(); e.hasMoreElements();) {
            Player player = (Player)e.nextElement();
            player.reset();
        }

        shuffle();
        Hand newHand = Hand.getNewHand(this);
        newHand.initialiseStock();
        if (deal)
            newHand.deal();
        m_handStartPlayer = getPlayerNumberAfter(m_handStartPlayer);
        // Here setHand runs before setPlayer, the reverse of nextHand, so onNewHand listeners
        // receive the hand before its player number is set.
        setHand(newHand);
        newHand.setPlayer(m_handStartPlayer);
        // Fire player change
        getCurrentPlayer().beforePlay();

    } // nextGame

    /**
     * Picks the highest game total; on a tie, the later-enumerated score wins if its player won
     * the current hand, or, with no hand winner, if that player started the hand. For example,
     * both at 5100 with player B winning the hand gives B. At least one score must exist.
     */
    public Player getWinningPlayer()
    {
        PlayerScore highestScore = null;
        for (Enumeration e = getPlayerScores().elements(); e.hasMoreElements();)
        {
            PlayerScore playerScore = (PlayerScore)e.nextElement();
            if (highestScore == null)
                highestScore = playerScore;
            else if (playerScore.getGameTotal() >
                highestScore.getGameTotal())
                highestScore = playerScore;
            else if (playerScore.getGameTotal() == highestScore.getGameTotal())
            {
                if (getHand().getWinner() != null)
                {
                    if (getHand().getWinner().equals(playerScore.getPlayer()))
                        highestScore = playerScore;
                }
                else if (getPlayer(m_handStartPlayer).equals(playerScore.getPlayer()))
                    highestScore = playerScore;
            }
        } // for
        return highestScore.getPlayer();
    } // getWinningPlayer

    /**
     * Wraps to 0 at the player count, e.g. with two players, 1 becomes 0.
     */
    int getPlayerNumberAfter(int playerNumber)
    {
        playerNumber++;
        if (playerNumber >= getPlayers().size())
            playerNumber = 0;
        return playerNumber;
    } // getPlayerNumberAfter

// EVENTS
    public void addGameEventListener(GameEventListener listener)
    {
        // The list is created on first registration.
        if (m_listenerList == null)
            m_listenerList = new EventListenerList();
        m_listenerList.add(listener);
    }

    public void removeGameEventListener(GameEventListener listener)
    {
        // Call only after addGameEventListener has created the list.
        m_listenerList.remove(listener);
    }

    public void addNotificationReceiver(NotificationReceiver listener)
    {
        if (m_notificationReceiverList == null)
            m_notificationReceiverList = new EventListenerList();
        m_notificationReceiverList.add(listener);
    }

    /**
     * Like the other fire methods, it returns quietly when no listener list exists and calls every
     * listener in the list's order.
     */
    private void fireNewHand()
    {
        if (m_listenerList == null)
            return;
        for (Enumeration e = m_listenerList.getListeners().elements();
            e.hasMoreElements();)
            ((GameEventListener)e.nextElement()).onNewHand(getHand());
    }

    void fireHandChanged()
    {
        if (m_listenerList == null)
            return;
        for (Enumeration e = m_listenerList.getListeners().elements();
            e.hasMoreElements();)
            ((GameEventListener)e.nextElement()).onHandChanged(getHand());
    }

    void fireScoreChanged(Player player, PlayerScore score)
    {
        if (m_listenerList == null)
            return;
        for (Enumeration e = m_listenerList.getListeners().elements();
            e.hasMoreElements();)
            ((GameEventListener)e.nextElement()).onScoreChanged(player, score);
    } // fireScoreChanged

    private void fireHandComplete()
    {
        if (m_listenerList == null)
            return;
        for (Enumeration e = m_listenerList.getListeners().elements();
            e.hasMoreElements();)
            ((GameEventListener)e.nextElement()).onHandComplete();
    } // fireHandComplete

    private void fireGameComplete()
    {
        if (m_listenerList == null)
            return;
        for (Enumeration e = m_listenerList.getListeners().elements();
            e.hasMoreElements();)
            ((GameEventListener)e.nextElement()).onGameComplete();
    } // fireGameComplete

    /**
     * The dirty flag is set only when a listener list exists, because the early return comes
     * first; the arguments are reordered to the listener's area-then-player signature.
     */
    void fireCardMoved(Card card,
        Player fromPlayer, Hand.PLAY_AREA fromPlayArea, Integer fromArg,
        Player toPlayer, Hand.PLAY_AREA toPlayArea, Integer toArg)
    {
        if (m_listenerList == null)
            return;
        setChangedSinceSaved(true);
        for (Enumeration e = m_listenerList.getListeners().elements();
            e.hasMoreElements();)
        {
            GameEventListener listener = (GameEventListener)e.nextElement();
            listener.onCardMoved(card,
                fromPlayArea, fromPlayer, fromArg,
                toPlayArea, toPlayer, toArg
            );
        }
    } // fireCardMoved

    void firePlayerChanged(Player player)
    {
        if (m_listenerList == null)
            return;
        for (Enumeration e = m_listenerList.getListeners().elements();
            e.hasMoreElements();)
            ((GameEventListener)e.nextElement()).onPlayerChanged(player);
    } // firePlayerChanged

    void fireTurnChanged(Player player)
    {
        if (m_listenerList == null)
            return;
        for (Enumeration e = m_listenerList.getListeners().elements();
            e.hasMoreElements();)
            ((GameEventListener)e.nextElement()).onTurnChanged(player);
    } // fireTurnChanged

    /**
     * Returns the live table, so changes by callers affect the game's scores.
     */
    Hashtable getPlayerScores()
    {
        return m_playerScores;
    }

    public Player getPlayer(int i)
    {
        return (Player)m_players.elementAt(i);
    }

    public boolean isChangedSinceSaved()
    {
        return m_changedSinceSaved;
    }

    int getHandStartPlayer()
    {
        return m_handStartPlayer;
    }

    /**
     * A null value removes the option; either way the game is marked changed.
     */
    public void setOption(String option, String value)
    {
        if (value == null)
            m_options.remove(option);
        else
            m_options.put(option, value);
        setChangedSinceSaved(true);
    } // setOption

    public void setOption(String option, Serialisable value)
    {
        if (value == null)
            m_options.remove(option);
        else
            m_options.put(option, value);
        setChangedSinceSaved(true);
    } // setOption

    public Object getOption(String option)
    {
        // The table can be null after readFromStream reads a null, so null is returned then.
        if (m_options == null)
            return null;
        return m_options.get(option);
    } // getOption

    /**
     * A value that is not a String, such as a Serialisable option, gives null through the caught
     * ClassCastException.
     */
    public String getStringOption(String option)
    {
        if (m_options == null)
            return null;
        try
        {
            return (String)m_options.get(option);
        }
        catch (ClassCastException e)
        {
            return null;
        }
    } // getStringOption

    /**
     * Read-modify-write on the stored string, e.g. a stored 3 plus 2 is saved as "5".
     */
    void increasePlayerStat(Player player, String stat, int amount)
    {
        long value = getPlayerStat(player, stat);
        setPlayerStat(player, stat, value + amount);
    } // increasePlayerStat

    /**
     * The key is the player number, a dot and the stat, e.g. "1.coupFourre"; a missing key makes
     * Long.parseLong throw NumberFormatException on null, so missing or non-numeric values read as
     * 0.
     */
    public long getPlayerStat(Player player, String stat)
    {
        long value = 0;
        try
        {
            value = Long.parseLong(getStringOption(
                getPlayerNumber(player) + "." + stat));
        }
        catch (NumberFormatException e)
        {
            ;
        }
        return value;
    }

    public void setPlayerStat(Player player, String stat, long value)
    {
        // Stored as a decimal string, which getStringOption can read back; setOption also marks
        // the game changed.
        setOption(getPlayerNumber(player) + "." + stat, "" + value);
    }

    void increaseGameStat(String stat, int amount)
    {
        long value = getGameStat(stat);
        setGameStat(stat, value + amount);
    } // increaseGameStat

    public long getGameStat(String stat)
    {
        long value = 0;
        try
        {
            // The "GAME." prefix keeps game-wide stats apart from per-player keys that start with
            // a number.
            value = Long.parseLong(getStringOption("GAME." + stat));
        }
        catch (NumberFormatException e)
        {
            ;
        }
        return value;
    }

    public void setGameStat(String stat, long value)
    {
        setOption("GAME." + stat, "" + value);
    } // setGameStat

    public Object getPersistedLocation()
    {
        return m_persistedLocation;
    }

    // NB: Also clears the changed flag
    public void setPersistedLocation(Object saveLocation)
    {
        m_persistedLocation = saveLocation;
        m_changedSinceSaved = false;
    }

    public void setChangedSinceSaved(boolean changedSinceSaved)
    {
        m_changedSinceSaved = changedSinceSaved;
    }

    public int getHandsPlayedThisGame()
    {
        return m_handsPlayedThisGame;
    }

    public void setDisposed(boolean disposed)
    {
        m_disposed = disposed;
    }

// PERSISTANCE
    public void readFromStream(Serialiser serialiserStream, int from, int to)
        throws IOException
    {
        m_pack = (Pack)serialiserStream.readObject();
        m_hand = (Hand)serialiserStream.readObject();
        m_handsPlayedThisGame = serialiserStream.readInt();
        m_handStartPlayer = serialiserStream.readInt();
        m_options = (Hashtable)serialiserStream.readObject();
        m_players = (Vector)serialiserStream.readObject();
        m_playerScores = (Hashtable)serialiserStream.readObject();
        if (m_hand != null)
            m_hand.activate();
    } // readFromStream

    public void writeToStream(Serialiser serialiserStream)
        throws IOException
    {
        // The hand is passivated only while it is written, then activated again so the live game
        // keeps working.
        if (m_hand != null)
            m_hand.passivate();
        serialiserStream.write(m_pack);
        serialiserStream.write(m_hand);
        serialiserStream.write(m_handsPlayedThisGame);
        serialiserStream.write(m_handStartPlayer);
        serialiserStream.write(m_options);
        serialiserStream.write(m_players);
        serialiserStream.write(m_playerScores);
        if (m_hand != null)
            m_hand.activate();
    }
// NOTIFICATION
    public void handleNotification(Player player, String message)
    {

       // Pass on all to player notification areas
       for (Enumeration e = getPlayers().elements(); e.hasMoreElements(); )
       {
           Player p = (Player)e.nextElement();
           p.handleNotification(player, message);
       }

       if (m_notificationReceiverList != null)
       {
           for (Enumeration e = m_notificationReceiverList.getListeners().elements(); e.hasMoreElements(); )
           {
               NotificationReceiver listener = (NotificationReceiver)e.nextElement();
               listener.handleNotification(player, message);
           }
       }
    }

    /**
     * Same routing as the text form, for structured action, verb and card messages.
     */
    public void handleNotification(Player player,
                                   Action action, Verb verb, Card card)
    {
          // Pass on all to player notification areas
       for (Enumeration e = getPlayers().elements(); e.hasMoreElements(); )
       {
           Player p = (Player)e.nextElement();
           p.handleNotification(player, action, verb, card);
       }

       if (m_notificationReceiverList != null)
       {
           for (Enumeration e = m_notificationReceiverList.getListeners().elements(); e.hasMoreElements(); )
           {
               NotificationReceiver listener = (NotificationReceiver)e.nextElement();
               listener.handleNotification(player, action, verb, card);
           }
       }
    }

    /**
     * Logs every failure and keeps checking, so a single call reports all gaps in players' hands
     * and every non-Card object in the pack.
     */
    public boolean integrityCheck()
    {

         boolean integrity = true;

         // Check compaction
         log("Check compaction");
         for (Enumeration e = getPlayers().elements(); e.hasMoreElements();)
         {
             Player p = (Player)e.nextElement();
             if (p.getHand().indexOf(null) != -1)
             {
                 log("Hand has a gap.");
                 integrity = false;
             }
         }

         // Check pack contents are all cards
         log("Check pack card type");
         for (Enumeration e = getPack().elements(); e.hasMoreElements(); )
         {
             Object o = e.nextElement();
             if (!(o instanceof Card))
             {
                 log("Pack contains a " + o.getClass());
                 integrity = false;
             }
         }

         log("Integrity check result:" + integrity);
         return integrity;
    } // integrityCheck

    /**
     * nextHand starts with the player after this one, e.g. setting 0 with two players makes player
     * 1 start.
     */
    public void setHandStartPlayer(int playerNumber)
    {
        m_handStartPlayer = playerNumber;
    } // setHandStartPlayer

} // class Game
