/*
 * Connects one player of a persisted game to a web client, and gathers what happens in the game
 * into one shared GameResponse. The constructor registers the wrapper as a game listener, and also
 * as the player's play logic unless some other logic already holds that seat. gameCrank stores the
 * client's Play or YesNoLater in a field and runs one turn. takeTurn and extendRace answer the
 * game from that field, and the field is reset to DEFER afterwards. The listener and notification
 * callbacks add events, notices and scores to the response that gameCrank returns. When a
 * PlayLogic is supplied, all decisions go to it and client moves are refused.
 */
package net.dalrovia.game.millebornes.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalrovia.game.millebornes.model.Action;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.GameEventListener;
import net.dalrovia.game.millebornes.model.Hand;
import net.dalrovia.game.millebornes.model.NO_PLAY_REASON;
import net.dalrovia.game.millebornes.model.Notice;
import net.dalrovia.game.millebornes.model.NotificationReceiver;
import net.dalrovia.game.millebornes.model.Pack;
import net.dalrovia.game.millebornes.model.Play;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.PlayerScore;
import net.dalrovia.game.millebornes.model.Verb;
import net.dalrovia.game.millebornes.model.YesNoLater;
import net.dalrovia.game.millebornes.model.ai.PlayLogic;
import net.dalrovia.game.millebornes.web.controller.dto.PlayerScoreDto;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.tool.TokenGenerator;

import org.apache.log4j.Logger;

/**
 * Web game wrapper for a game in progress. It acts as the {@link PlayLogic} of a remote player,
 * listens to game events and translates them into an accumulating {@link GameResponse} of
 * events, notices and scores to be retrieved by the front-end.
 */
public class GameWrapperImpl implements GameWrapper, GameEventListener,
        NotificationReceiver {
    private static final Logger log = Logger.getLogger(GameWrapperImpl.class);

    /**
     * Front-end type names, filled once by the static block below; getCardType returns null for
     * any type not put here.
     */
    public static final Map<Card.CardType, String> CARD_TYPES = new HashMap<Card.CardType, String>();

    /**
     * Set to null by destroy(), which is what isConnected() tests.
     */
    private PersistedGame m_game;

    private final Player m_player;

    /**
     * Pending client move: takeTurn hands it to the game once, and each gameCrank(Play) resets it
     * to DEFER.
     */
    private Play m_play;

    /**
     * Optional delegate: when it is non-null, every decision is passed to it and gameCrank throws
     * if the client supplies a move.
     */
    private final PlayLogic m_playLogic;

    /**
     * One response instance, added to by every callback and returned by every gameCrank call.
     */
    private final GameResponse m_gameResponse;

    /**
     * The client's pending answer to the extend-race question, read by extendRace.
     */
    private YesNoLater m_yesNoLater;

    /**
     * A card's position in this list is the numeric card id given to the client.
     */
    private final List<Card> m_cardsIds = new ArrayList<Card>();

    private PlayerScoreDto m_lastNotified;

    static {
        CARD_TYPES.put(Card.Distance.Type._25, "25");
        CARD_TYPES.put(Card.Distance.Type._50, "50");
        CARD_TYPES.put(Card.Distance.Type._75, "75");
        CARD_TYPES.put(Card.Distance.Type._100, "100");
        CARD_TYPES.put(Card.Distance.Type._200, "200");
        CARD_TYPES.put(Card.Remedy.Type.DERESTRICT, "derestrict");
        CARD_TYPES.put(Card.Remedy.Type.FUEL, "fuel");
        CARD_TYPES.put(Card.Remedy.Type.GARAGE, "repair");
        CARD_TYPES.put(Card.Remedy.Type.GO, "go");
        CARD_TYPES.put(Card.Remedy.Type.TYRE, "spare");
        CARD_TYPES.put(Card.Hazard.Type.ACCIDENT, "crash");
        CARD_TYPES.put(Card.Hazard.Type.NO_FUEL, "empty");
        CARD_TYPES.put(Card.Hazard.Type.PUNCTURE, "puncture");
        CARD_TYPES.put(Card.Hazard.Type.RESTRICT, "limit");
        CARD_TYPES.put(Card.Hazard.Type.STOP, "stop");
        CARD_TYPES.put(Card.Safety.Type.ACE_DRIVER, "ace");
        CARD_TYPES.put(Card.Safety.Type.EMERGENCY, "emergency");
        CARD_TYPES.put(Card.Safety.Type.PUNCTURE_PROOF, "armoured");
        CARD_TYPES.put(Card.Safety.Type.TANKER, "tank");
    }
    
    /**
     * Four random URL-safe characters followed by the player id in base 36, built by newClientId.
     */
    private final String m_id;
    
    public GameWrapperImpl(PersistedGame game, Player player) {
        this(game, player, null);
    }
    
    /**
     * Example: player id "1000" parses to 1000, which is "rs" in base 36, so the result is four
     * random characters plus "rs". A non-numeric id leaves only the four random characters.
     */
    private String newClientId(Player player) {
        String pId = null;
        try {
            long playerId = Long.parseLong(player.getId());
            pId = Long.toString(playerId, 36);
        } catch (NumberFormatException e) {
            log.warn("Unable to parse user ID, relying on randomness");
        }
        return new TokenGenerator().generateUrlSafeToken().substring(0, 4) + (pId != null ? pId : "");
        
    }

    /**
     * The existing play logic is checked first. A wrapper for the same player id is destroyed,
     * which clears the player's logic, and this wrapper takes over. Any other non-null logic, such
     * as an AI, stays in place, and then isLocalControl() is false for this wrapper.
     */
    public GameWrapperImpl(PersistedGame game, Player player, 
            PlayLogic playLogic) {
        m_id = newClientId(player);
        m_game = game;
        m_player = player;
        PlayLogic currentPlayLogic = m_player.getPlayLogic();
        if (currentPlayLogic instanceof GameWrapperImpl) {
            GameWrapperImpl currentGameWrapper = (GameWrapperImpl) currentPlayLogic;
            if (currentGameWrapper != this
                    && currentGameWrapper.getPlayer().getId().equals(player.getId())) {
                log.info("New wrapper replacing existing one");
                currentGameWrapper.destroy();
                currentPlayLogic = null;
            }
        }
        if (currentPlayLogic == null) {
            // no play logic in place, so this wrapper takes over
            m_player.setPlayLogic(this);
        }
        // The listener is registered even when this wrapper did not take over, so it still
        // receives every game event.
        m_game.getGame().addGameEventListener(this);
        m_playLogic = playLogic;
        m_gameResponse = new GameResponse();
        
        // add cards in arbitrary order
        Pack pack = game.getGame().getPack();
        // Only cards the pack yields at this point get ids; getId returns -1 for any other card.
        for (Card card : pack) {
            m_cardsIds.add(card);
        }
        
        initTableLayout();
    }
    
    /**
     * Reshuffling reassigns every id, so ids already sent to the client no longer name the same
     * cards.
     */
    public void initTableLayout() {
        // randomise the card ids exposed to the client
        Collections.shuffle(m_cardsIds);
    }
    
    public String getCardId(Card card) {
        return Integer.toString(getId(card));
    }
    
    /**
     * Linear indexOf using Card.equals; returns -1 when the card is absent.
     */
    public int getId(Card card) {
        return m_cardsIds.indexOf(card);
    }

    public String getCardType(Card.CardType cardType) {
        return CARD_TYPES.get(cardType);
    }
    
    /**
     * Expects the bare number from getCardId with an "id_" prefix: "id_12" becomes index 12. A
     * non-numeric suffix throws NumberFormatException, and an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public Card getCard(String cardId) {
        if (!cardId.startsWith("id_")) {
            log.warn("Invalid card ID");
            return null;
        } else {
            return m_cardsIds.get(Integer.parseInt(cardId.substring(3)));
        }
    }

    /**
     * The player's logic is cleared only if it is still this wrapper, so a replaced wrapper never
     * removes its successor.
     */
    public void destroy() {
        if (m_player != null && m_player.getPlayLogic() == this) {
            m_player.setPlayLogic(null);
        } else {
            log.warn("Not current PlayLogic on destroy()");
        }
        if (m_game != null) {
            m_game.getGame().removeGameEventListener(this);
            m_game = null;
        }
    }

    /**
     * Synchronized so that two requests cannot interleave their writes to m_play. A move rejected
     * by canExecuteTurn is reported with its reason and no turn runs.
     */
    public synchronized GameResponse gameCrank(Play play) {
        if (play != null) {
            if (m_playLogic != null) {
                throw new IllegalStateException("Cannot supply moves when PlayLogic is in place.");
            }
            // remote play (play may be deferred as part of normal workflow)
            NO_PLAY_REASON canExecuteTurn = m_player.canExecuteTurn(play);
            if (canExecuteTurn != null) {
                // report why the play was rejected
                m_gameResponse.setNoPlayReason(canExecuteTurn);
                m_gameResponse.setMostRecentAction(play);
                return m_gameResponse;
            } else {
                m_play = play;
            }
        } else {
            // null means just advance the game by another turn
            m_play = Play.DEFER;
        }
        m_gameResponse.setMostRecentAction(m_play);
        // A real play always runs a turn. A null (DEFER) crank runs a turn only when no events are
        // pending; otherwise it just returns those events.
        if (!m_play.equals(Play.DEFER) || m_gameResponse.isEventsEmpty()) {
            // Only an explicit NEXT_HAND takes this branch, so the hand is ended through the
            // player rather than through runOneTurn.
            if (Play.NEXT_HAND.equals(play)) {
                // forcing an end to the current hand
                m_player.executeTurn(Play.NEXT_HAND);
            } else {
                m_game.getGame().runOneTurn();
            }
        }
        // Clears a move the game never asked for, for example on the NEXT_HAND path, so it cannot
        // be replayed on a later turn.
        m_play = Play.DEFER;
        return m_gameResponse;
    }
    
    /**
     * Records the client's answer to the extend-race question and always runs one turn. The answer
     * holds only for that turn and is then reset to DEFER. Synchronized as gameCrank(Play) is.
     */
    public synchronized GameResponse gameCrank(YesNoLater yesNoLater) {
        if (yesNoLater != null) {
            if (m_playLogic != null) {
                throw new IllegalStateException("Cannot supply moves when PlayLogic is in place.");
            }
            m_yesNoLater = yesNoLater;
        } else {
            m_yesNoLater = YesNoLater.DEFER;
        }
        m_gameResponse.setMostRecentAction(m_yesNoLater);
        m_game.getGame().runOneTurn();
        m_yesNoLater = YesNoLater.DEFER;
        return m_gameResponse;
    }

    /**
     * The cast selects the Play overload, because a bare null would match both gameCrank
     * overloads.
     */
    public GameResponse gameCrank() {
        return gameCrank((Play) null);
    }

    public boolean canRetry() {
        if (m_playLogic != null) {
            return m_playLogic.canRetry();
        } else {
            return true;
        }
    }

    /**
     * With no delegate, a stored YES or NO is returned. Otherwise an ASK_EXTEND_EVENT is queued on
     * each undecided call and DEFER is returned, so the game waits for the client.
     */
    public YesNoLater extendRace(Hand hand, Player player) {
        if (m_playLogic != null) {
            return m_playLogic.extendRace(hand, player);
        } else {
            if (m_yesNoLater == YesNoLater.YES || m_yesNoLater == YesNoLater.NO) {
                return m_yesNoLater;
            } else {
                m_gameResponse.addEvent(GameEvent.ASK_EXTEND_EVENT);
                return YesNoLater.DEFER;
            }
        }
    }

    public String getName() {
        if (m_playLogic != null) {
            return m_playLogic.getName();
        } else {
            return "GameWrapper";
        }
    }

    /**
     * Swaps in the new score and returns the previous one. Calls with A and then B return null and
     * then A.
     */
    public PlayerScoreDto getLastNotifiedScore(PlayerScoreDto score) {
        PlayerScoreDto last =  m_lastNotified;
        m_lastNotified = score;
        return last;
    }

    public Play takeTurn(Hand hand, Player player) {
        if (m_playLogic != null) {
            return m_playLogic.takeTurn(hand, player);
        } else {
            Play play = (m_play == null ? Play.DEFER : m_play);
            m_play = Play.DEFER;
            return play;
        }
    }

    public boolean leaveGame() {
        return false;
    }

    /**
     * Player 0 maps to the first player's option and any other number to the second.
     */
    public void setLastPlayerMessage(int playerNumber, Notice notice) {
        String optionName = (playerNumber == 0 ? GameManagerImpl.LAST_PLAYER1_MESSAGE
                : GameManagerImpl.LAST_PLAYER2_MESSAGE);
        getGame().getGame().setOption(optionName, notice);
    }
    
    // handlers
    
    public void onCardMoved(Card card, Hand.PLAY_AREA fromPlayArea,
            Player fromPlayer,
            Integer fromArg, Hand.PLAY_AREA toPlayArea,
            Player toPlayer,
            Integer toArg) {
        m_gameResponse.addEvent(GameEvent.cardMoved(card, fromPlayArea, fromPlayer, fromArg, toPlayArea, toPlayer, toArg));
    }

    public void onGameComplete() {
        m_gameResponse.addEvent(GameEvent.GAME_COMPLETE_EVENT);
    }

    public void onHandChanged(Hand hand) {
        m_gameResponse.addEvent(GameEvent.handChanged(hand.getFinishLine()));
    }

    /**
     * Both players' last messages are cleared by storing null at the start of each hand.
     */
    public void onNewHand(Hand hand) {
        m_gameResponse.addEvent(GameEvent.NEW_HAND_EVENT);
        setLastPlayerMessage(0, null);
        setLastPlayerMessage(1, null);
    }

    public void onHandComplete() {
        m_gameResponse.addEvent(GameEvent.HAND_COMPLETE_EVENT);
    }

    public void onPlayerChanged(
            Player player) {
        m_gameResponse.addEvent(GameEvent.playerChanged(player));
    }

    /**
     * Scores go to a separate score list rather than the event list.
     */
    public void onScoreChanged(Player player, PlayerScore score) {
        m_gameResponse.addScoreChanged(player, score);
    }

    public void onTurnChanged(Player player) {
        m_gameResponse.addEvent(GameEvent.turnChanged(player));
    }

    // event translators
    
    public void handleNotification(Player player, String message) {
        m_gameResponse.addNotice(player, message);
    }
    
    public void handleNotification(Player player, Action action, Verb verb,
            Card card) {
        // The coup fourre event is added even when the action is DEFER; a DEFER action then
        // produces no notice.
        if (verb == Verb.COUPFOURRE) {
            m_gameResponse.addEvent(GameEvent.COUP_FOURRE_EVENT);
        }
        if (Action.DEFER.equals(action)) {
            return;
        }
        m_gameResponse.addNotice(player, action, verb, card);
    }

    public final Player getPlayer() {
        return m_player;
    }

    /**
     * True only while the wrapper is still attached to the game, has no delegate, and still holds
     * the player's seat.
     */
    public boolean isLocalControl() {
        return isConnected() && m_playLogic == null && m_player.getPlayLogic() == this;
    }

    public boolean isConnected() {
        return m_game != null;
    }
    
    public PersistedGame getGame() {
        return m_game;
    }

    public String getId() {
        return m_id;
    }
    
    @Override
    public String toString() {
        return String.format("%s in %s", m_player, m_game);
    }

}
