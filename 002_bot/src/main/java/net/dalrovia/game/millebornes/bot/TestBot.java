/*
 * Plays one player's side of a game through the game's web pages and JSON endpoints, using
 * HttpUnit, on its own daemon thread. A controller moves the thread through its phases: login()
 * releases the login step, prepare() releases the game lookup, and play() starts playing. The
 * thread reports LOGGED_IN and READY between those phases and ERROR whenever run ends. While
 * playing, it polls run_turn.htm with a client ID read from the play page and follows the server's
 * hint by sending pickup, play, discard, extend or next-hand requests. It keeps m_hand and
 * m_revealed in step with card-move events so that a hinted card type can be mapped to a card ID.
 */
package net.dalrovia.game.millebornes.bot;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.TableCell;
import com.meterware.httpunit.TableRow;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebResponse;
import com.meterware.httpunit.WebTable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * A bot that uses the web client API of the game to play games.
 * 
 */
public class TestBot extends Thread {
    /**
     * Phases shared by the controller and the bot thread: run waits for LOGIN, PREPARE and GO, and
     * sets LOGGED_IN, READY, RUNNING and ERROR itself.
     */
    enum State {
        LOGIN, LOGGED_IN, PREPARE, RUNNING, STARTING, READY, GO, ERROR
    }

    private static final Logger log = Logger.getLogger(TestBot.class);
    public static final String DEFAULT_BASE_PATH = "http://localhost:8080/jsmb-dev/";

    private String m_clientId;

    /**
     * IDs of the cards now in this player's hand, in order; doLayout rebuilds it and CARD_MOVED
     * events update it.
     */
    private List<String> m_hand = new ArrayList<String>();
    /**
     * Card ID to card type for every card whose type has been revealed, including cards outside
     * the hand; findInHand needs it to turn a hinted type into an ID.
     */
    private Map<String, String> m_revealed = new HashMap<String, String>();
    /**
     * Set when a PLAYER_CHANGED event for this player carries proceedNext; while it is set, a
     * completed hand is not advanced by this bot. Each layout clears it.
     */
    private boolean m_proceedNext;

    private final String m_login;
    private final String m_password;
    /**
     * Zero means the game is not yet known; prepareForPlay then looks it up by opponent nick.
     */
    private int m_gameId;
    private final String m_opponentNick;
    /**
     * Milliseconds slept between polls of run_turn.htm.
     */
    private int m_waitMillis = 1000;
    /**
     * Milliseconds slept once before the first poll of each game.
     */
    private int m_delay = 0;

    /**
     * Keeps the session cookies, so the login carries over to every later page and JSON request.
     */
    private final WebConversation m_webConversation;
    private boolean m_createGame;
    private boolean m_leave;
    private int m_leaveWait;
    private String m_basePath = DEFAULT_BASE_PATH;
    /**
     * Written only under this object's monitor in setState; isState reads it without the lock.
     */
    private State m_state;
    private boolean m_register = true;

    static {
        // Pages are parsed without running their scripts, so getClientId reads the client ID from
        // the raw page text.
        HttpUnitOptions.setScriptingEnabled(false);
    }

    /**
     * Arguments are login, password and game ID; logs in without registering and plays a single
     * doGame.
     */
    public static void main(String[] args) throws Exception {
        TestBot testBot = new TestBot(args[0], args[1], Integer.parseInt(args[2]));
        if (testBot.doLogin(false)) {
            testBot.doGame();
        }
    }

    /**
     * Fixed game ID and no opponent nick, so prepareForPlay has nothing to do when gameId is
     * nonzero.
     */
    public TestBot(String login, String password, int gameId) {
        super(login + " in game " + gameId);
        // Daemon, so running bots do not keep the JVM alive after the other threads end.
        this.setDaemon(true);
        m_login = login;
        m_password = password;
        m_gameId = gameId;
        m_opponentNick = null;
        m_webConversation = new WebConversation();
    }

    /**
     * The game ID stays 0, so prepareForPlay finds it on the home page by nick and may create the
     * game.
     */
    public TestBot(String email, String password, String nick, int waitMillis) {
        super(email + " against " + nick);
        this.setDaemon(true);
        m_login = email;
        m_password = password;
        m_opponentNick = nick;
        m_waitMillis = waitMillis;
        m_webConversation = new WebConversation();
    }

    @Override
    public void run() {
        try {
            // Each phase blocks until the controller sets the matching state through login(),
            // prepare() or play().
            waitState(State.LOGIN);

            // With a null login there is no login or lookup, and doGame requests quick_game.htm
            // instead of play.htm.
            if (m_login != null) {
                // A failed login, or a failed registration when m_register is set, ends the
                // thread, and the finally block then marks it ERROR.
                if (!doLogin(m_register)) {
                    return;
                }
                setState(State.LOGGED_IN);
                waitState(State.PREPARE);
                prepareForPlay();
                setState(State.READY);
            } else {
                setState(State.LOGGED_IN);
                waitState(State.PREPARE);
                setState(State.READY);
            }
            waitState(State.GO);
            setState(State.RUNNING);

            // doGame returns true only after the bot has left the game because m_leave is set, so
            // the bot rejoins the same game ID.
            while (doGame()) {
            }
        } catch (Exception e) {
            // Any failure, including a server error or an invalid game, ends the thread here.
            log.error(e);
        } finally {
            // ERROR is set on every exit, normal or not, so a controller waiting on it sees each
            // thread finish.
            setState(State.ERROR);
            log.info("Game thread for " + m_login + " terminated");
        }
    }

    public void login() {
        setState(State.LOGIN);
    }

    public void prepare() {
        setState(State.PREPARE);
    }

    public void play() {
        setState(State.GO);
    }

    private synchronized void setState(State state) {
        m_state = state;
        // notify wakes only one thread waiting on this bot's monitor.
        notify();
    }

    /**
     * Loops until m_state equals any of the given states, checking again after every wakeup. For
     * example, waitState(READY, ERROR) returns whether the bot became ready or failed.
     */
    public synchronized void waitState(State... state) throws InterruptedException {
        outer: while (true) {
            for (int i = 0; i < state.length; i++) {
                if (state[i].equals(m_state)) {
                    break outer;
                }
            }
            wait();
        }
    }

    /**
     * Same check as waitState but without blocking or locking.
     */
    public boolean isState(State... state) {
        for (int i = 0; i < state.length; i++) {
            if (state[i].equals(m_state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves after the first turn that returns true when m_leave is set, clears the stale client
     * ID and returns true. Otherwise it polls every m_waitMillis for as long as runTurn returns
     * true.
     */
    private boolean runGameLoop() throws IOException, JSONException, InterruptedException, SAXException {
        Thread.sleep(m_delay);
        while (runTurn()) {
            if (m_leave) {
                doLeaveGame();
                m_clientId = null;
                return true;
            } else {
                Thread.sleep(m_waitMillis);
            }
        }
        return false;
    }

    public void setDelay(int delay) {
        m_delay = delay;
    }

    public String getLogin() {
        return m_login;
    }

    private boolean runTurn() throws IOException, JSONException, SAXException {
        // One poll; processRunTurnResponse may then chain further action requests, each of whose
        // responses comes back through it.
        GetMethodWebRequest getRunTurn = new GetMethodWebRequest(getGameUrl("run_turn.htm?cid=" + m_clientId));
        WebResponse runTurnJson = getResponse(getRunTurn);

        JSONObject runTurn = new JSONObject(runTurnJson.getText());
        return processRunTurnResponse(runTurn);
    }

    /**
     * Every action response is fed back here, so the bot keeps acting within the same call as long
     * as the server keeps handing out hints.
     */
    private boolean processRunTurnResponse(JSONObject runTurn) throws JSONException, IOException, SAXException {
        log.debug(m_clientId + ":" + runTurn);

        // Hand and reveals are updated first, so a hint in the same response can name a card that
        // has just arrived.
        updateCardState(runTurn);
        // Only the presence of the key matters, not its value.
        if (runTurn.opt("invalidGame") != null) {
            throw new InvalidGameException();
        }
        // A new hand makes the tracked hand stale, so the layout is fetched again and the rest of
        // this response is ignored.
        if (isNewHand(runTurn)) {
            doLayout();
            return true;
        } else {
            if (isProceedNext(runTurn)) {
                m_proceedNext = true;
            }
        }
        // A completed hand, or game, is advanced with next_hand only when this player has not been
        // told to proceed.
        if (isHandComplete(runTurn)) {
            if (!m_proceedNext) {
                return doNextHand();
            } else {
                return true;
            }
        } else {
            // The bot acts only when the server enables the UI for this player; otherwise it
            // returns true and polls again.
            Boolean enableUi = (Boolean) runTurn.opt("enableUI");
            if (enableUi != null && enableUi.booleanValue()) {
                if (isAskExtend(runTurn)) {
                    // Always declines to extend.
                    return doExtend(false);
                } else {
                    // null when the server sends no hint
                    JSONObject hint = runTurn.optJSONObject("hint");
                    if (hint != null) {
                        log.debug(hint);

                        // get throws JSONException if the hint has no action; an unknown action
                        // falls through to return true.
                        Object action = hint.get("action");
                        if (action.equals("PICKUP")) {
                            return doPickup();
                        } else if (action.equals("PLAY")) {
                            // The hint names a card type, and findInHand maps it to the first
                            // matching card ID in the hand.
                            String cardId = findInHand((String) hint.get("card"));
                            return doPlay(cardId);
                        } else if (action.equals("DISCARD")) {
                            String cardId = findInHand((String) hint.get("card"));
                            return doDiscard(cardId);
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Opens a client session by fetching the game page, loads the layout and then runs the loop.
     */
    private boolean doGame() throws IOException, JSONException, InterruptedException, SAXException {
        GetMethodWebRequest getPlay;
        if (m_login != null) {
            getPlay = new GetMethodWebRequest(getGameUrl("play.htm?id=" + m_gameId));
        } else {
            getPlay = new GetMethodWebRequest(getGameUrl("quick_game.htm"));
        }
        WebResponse gamePage = getResponse(getPlay);

        m_clientId = getClientId(gamePage);
        log.info("Got layout for client " + m_clientId);

        doLayout();

        boolean cont = runGameLoop();

        if (cont) {
            // Delays the rejoin after leaving by m_leaveWait milliseconds.
            Thread.sleep(m_leaveWait);
        }
        return cont;
    }

    /**
     * Like the other action methods, this checks for HTTP 200 and then hands the JSON body back to
     * processRunTurnResponse.
     */
    private boolean doNextHand() throws IOException, JSONException, SAXException {
        log.info("Next hand");
        GetMethodWebRequest nextHand = new GetMethodWebRequest(getGameUrl("do_control.htm?cid=" + m_clientId
                + "&control=next_hand"));
        WebResponse nextHandJson = getResponse(nextHand);

        if (nextHandJson.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ServerErrorException();
        }
        return processRunTurnResponse(new JSONObject(nextHandJson.getText()));
    }

    private boolean doExtend(boolean extend) throws IOException, JSONException, SAXException {
        log.info("Extend " + extend);

        // The extend value is sent as the text true or false.
        GetMethodWebRequest getExtend = new GetMethodWebRequest(getGameUrl("do_extend.htm?cid=" + m_clientId
                + "&extend=" + extend));
        WebResponse extendJson = getResponse(getExtend);

        if (extendJson.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ServerErrorException();
        }
        return processRunTurnResponse(new JSONObject(extendJson.getText()));
    }

    private boolean doDiscard(String cardId) throws IOException, JSONException, SAXException {
        log.debug("Discard " + m_revealed.get(cardId));

        GetMethodWebRequest getDiscard = new GetMethodWebRequest(getGameUrl("do_discard.htm?cid=" + m_clientId
                + "&card=id_" + cardId));
        WebResponse discardJson = getResponse(getDiscard);

        if (discardJson.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ServerErrorException();
        }

        return processRunTurnResponse(new JSONObject(discardJson.getText()));
    }

    private boolean doPlay(String cardId) throws IOException, JSONException, SAXException {
        log.debug("Play " + m_revealed.get(cardId));

        GetMethodWebRequest getPlay = new GetMethodWebRequest(getGameUrl("do_play.htm?cid=" + m_clientId + "&card=id_"
                + cardId));
        // Uses getResource rather than getResponse, so no request timing is logged here.
        WebResponse playPage = m_webConversation.getResource(getPlay);

        if (playPage.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ServerErrorException();
        }
        return processRunTurnResponse(new JSONObject(playPage.getText()));
    }

    private boolean doPickup() throws IOException, JSONException, SAXException {
        log.debug("Pickup");
        GetMethodWebRequest getPickup = new GetMethodWebRequest(getGameUrl("do_pickup.htm?cid=" + m_clientId));
        WebResponse pickupPage = getResponse(getPickup);

        if (pickupPage.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ServerErrorException();
        }
        return processRunTurnResponse(new JSONObject(pickupPage.getText()));
    }

    private void doLayout() throws IOException, JSONException, SAXException {
        // All per-hand state is reset before the request, so if the request fails the bot holds an
        // empty hand.
        m_proceedNext = false;
        m_hand = new ArrayList<String>();
        m_revealed = new HashMap<String, String>();

        GetMethodWebRequest getLayout = new GetMethodWebRequest(getGameUrl("do_layout.htm?cid=" + m_clientId));

        WebResponse layoutJson = getResponse(getLayout);
        if (layoutJson.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ServerErrorException();
        }
        JSONObject layout = new JSONObject(layoutJson.getText());

        // Layout JSON: zone.hand is an array of card IDs, and reveal maps card IDs to types.
        JSONObject zones = (JSONObject) layout.get("zone");
        JSONArray hand = (JSONArray) zones.get("hand");
        for (int i = 0; i < hand.length(); i++) {
            m_hand.add((String) hand.get(i));
        }
        JSONObject reveal = (JSONObject) layout.get("reveal");
        for (Iterator<?> keys = reveal.keys(); keys.hasNext();) {
            String cardId = (String) keys.next();
            m_revealed.put(cardId, (String) reveal.get(cardId));
        }
    }

    /**
     * Sends both the client ID and the game ID, ignores the response and always returns true.
     */
    private boolean doLeaveGame() throws MalformedURLException, IOException, SAXException {
        GetMethodWebRequest getLeaveGame = new GetMethodWebRequest(getGameUrl("leave_game.htm?cid=" + m_clientId
                + "&id=" + m_gameId));
        getResponse(getLeaveGame);
        return true;
    }

    /**
     * Success means the form submission ended on a path ending in home.htm. On any other page,
     * with register set, the bot tries to register with the same credentials.
     */
    boolean doLogin(boolean register) throws IOException, SAXException {
        GetMethodWebRequest getLogin = new GetMethodWebRequest(getGameUrl("login.htm"));
        WebResponse loginPage = getResponse(getLogin);
        WebForm loginForm = loginPage.getFormWithID("form");

        loginForm.setParameter("email", m_login);
        loginForm.setParameter("password", m_password);
        WebResponse response = loginForm.submit();
        if (!response.getURL().getPath().endsWith("home.htm")) {
            if (register) {
                return doRegister();
            }
            return false;
        } else {
            log.info("Logged in as " + m_login);
            return true;
        }
    }

    /**
     * Thin wrapper that logs each URL and how long the request took.
     */
    private WebResponse getResponse(GetMethodWebRequest request) throws MalformedURLException, IOException, SAXException {
        long start = System.currentTimeMillis();
        log.debug("Requesting " + request.getURL() + "...");
        WebResponse response = m_webConversation.getResponse(request);
        log.debug(request.getURL() + " took " + (System.currentTimeMillis() - start) + "ms");
        return response;
    }

    private boolean doRegister() throws IOException, SAXException {
        GetMethodWebRequest getRegisterPage = new GetMethodWebRequest(getGameUrl("register.htm"));
        WebResponse registerPage = getResponse(getRegisterPage);
        WebForm registerForm = registerPage.getFormWithID("form");

        registerForm.setParameter("email", m_login);
        registerForm.setParameter("password", m_password);
        // The login is also used as the nickname.
        registerForm.setParameter("nickName", m_login);
        WebResponse response = registerForm.submit();
        if (!response.getURL().getPath().endsWith("home.htm")) {
            return false;
        } else {
            log.info("Registered " + m_login);
            return true;
        }
    }

    /**
     * Creates a game against m_opponentNick and judges success by the same home.htm landing test.
     */
    private boolean doCreateGame() throws IOException, SAXException {
        GetMethodWebRequest getCreateGamePage = new GetMethodWebRequest(getGameUrl("new_game.htm"));
        WebResponse createGamePage = getResponse(getCreateGamePage);
        WebForm createGameForm = createGamePage.getFormWithID("form");

        createGameForm.setParameter("opponent", m_opponentNick);
        WebResponse response = createGameForm.submit();
        if (!response.getURL().getPath().endsWith("home.htm")) {
            return false;
        } else {
            log.info("Game created between " + m_login + " and " + m_opponentNick);
            return true;
        }
    }

    /**
     * Scans the first table on the home page, skipping header row 0, for a row whose first cell
     * text equals the nick. It parses the game ID from the text after "?id=" in that cell's first
     * link; for example "play.htm?id=42" gives 42. Returns 0 when nothing matches, so 0 also means
     * not found.
     */
    private int getGameId(String opponentNick) throws IOException, SAXException {
        GetMethodWebRequest getGamesPage = new GetMethodWebRequest(getGameUrl("home.htm"));
        WebResponse homePage = getResponse(getGamesPage);

        WebTable gamesTable = homePage.getTables()[0];
        TableRow rows[] = gamesTable.getRows();
        for (int i = 1; i < rows.length; i++) {
            if (gamesTable.getCellAsText(i, 0).equals(opponentNick)) {
                TableCell gameCell = gamesTable.getTableCell(i, 0);
                WebLink[] links = gameCell.getLinks();
                if (links.length > 0) {
                    String url = links[0].getURLString();
                    int indexOfId = url.indexOf("?id=");
                    if (indexOfId >= 0) {
                        int gameId = Integer.parseInt(url.substring(indexOfId + 4));
                        log.debug("Got game ID " + gameId + " for " + m_login + " against " + m_opponentNick);
                        return gameId;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Handles CARD_MOVED events only: it records the type when the event carries one, removes the
     * card when it leaves the hand and adds it when it enters. A move from hand to hand changes
     * nothing.
     */
    private void updateCardState(JSONObject response) throws JSONException {
        JSONArray events = (JSONArray) response.opt("events");
        if (events == null) {
            log.debug("No events");
        } else {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = (JSONObject) events.get(i);
                if ("CARD_MOVED".equals(event.get("type"))) {
                    String cardId = (String) event.get("card");

                    boolean fromHand = "hand".equals(event.get("from_area"));
                    boolean toHand = "hand".equals(event.get("to_area"));

                    if (event.opt("cardType") != null) {
                        String cardType = event.getString("cardType");
                        m_revealed.put(cardId, cardType);
                    }

                    if (fromHand && !toHand) {
                        // Removes only the first occurrence, and logs only if the card was
                        // present.
                        if (m_hand.remove(cardId)) {
                            log.debug("Card " + cardId + " type:" + m_revealed.get(cardId) + " removed from hand");
                        }
                    } else if (toHand && !fromHand) {
                        if (m_hand.add(cardId)) {
                            log.debug("Card ID:" + cardId + " type:" + m_revealed.get(cardId) + " added to hand");
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the hand in order and returns the first card whose revealed type matches. It throws as
     * soon as it meets a hand card with no known type, even if a later card would match.
     */
    private String findInHand(String cardType) {
        for (Iterator<?> i = m_hand.iterator(); i.hasNext();) {
            String handCardId = (String) i.next();
            String type = m_revealed.get(handCardId);
            if (type == null) {
                throw new RuntimeException("No card of type " + cardType + " found in hand.");
            } else if (type.equals(cardType)) {
                return handCardId;
            }
        }
        throw new RuntimeException("No card of type " + cardType + " found in hand. " + m_hand + ":" + m_revealed);
    }

    // The client ID is the first single-quoted value following "CLIENT_ID" in the page.
    private static String getClientId(WebResponse playPage) throws IOException {
        String pageBody = playPage.getText();
        int i = pageBody.indexOf("CLIENT_ID");
        // The quote search starts just after the first character of the marker.
        int j = pageBody.indexOf('\'', i + 1);
        // For page text "CLIENT_ID = 'abc';" j is the index of the first quote, and the result is
        // abc.
        return pageBody.substring(j + 1, pageBody.indexOf('\'', j + 1));
    }

    private boolean isAskExtend(JSONObject response) throws JSONException {
        JSONArray events = (JSONArray) response.opt("events");
        if (events == null) {
            return false;
        } else {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = (JSONObject) events.get(i);
                if ("ASK_EXTEND".equals(event.get("type"))) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean isNewHand(JSONObject response) throws JSONException {
        JSONArray events = (JSONArray) response.opt("events");
        if (events == null) {
            return false;
        } else {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = (JSONObject) events.get(i);
                if ("NEW_HAND".equals(event.get("type"))) {
                    return true;
                }
            }
            return false;
        }
    }
    private boolean isProceedNext(JSONObject response) throws JSONException {
        JSONArray events = (JSONArray) response.opt("events");
        if (events == null) {
            return false;
        } else {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = (JSONObject) events.get(i);
                // Because of short-circuit evaluation, "this" and "proceedNext" are read only on
                // PLAYER_CHANGED events, where get throws if either is missing.
                if ("PLAYER_CHANGED".equals(event.get("type")) && event.get("this").equals(Boolean.TRUE) && event.get("proceedNext").equals(Boolean.TRUE)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * GAME_COMPLETE counts as a completed hand, so the same next-hand logic runs at game end.
     */
    private boolean isHandComplete(JSONObject response) throws JSONException {
        JSONArray events = (JSONArray) response.opt("events");
        if (events == null) {
            return false;
        } else {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = (JSONObject) events.get(i);
                if ("HAND_COMPLETE".equals(event.get("type"))) {
                    return true;
                }
                if ("GAME_COMPLETE".equals(event.get("type"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Runs only when the game ID is 0: look up, create the game if allowed and not found, look up
     * again, and throw if it is still 0.
     */
    public void prepareForPlay() throws IOException, SAXException {
        if (m_gameId == 0) {
            m_gameId = getGameId(m_opponentNick);
            if (m_gameId == 0 && m_createGame) {
                if (!doCreateGame()) {
                    throw new RuntimeException("Unable to create game");
                }
                m_gameId = getGameId(m_opponentNick);
            }
            if (m_gameId == 0) {
                throw new RuntimeException("Unable to get game ID for " + m_opponentNick);
            }
        }
    }

    private String getGameUrl(String path) {
        // Plain concatenation; the default base path ends in "/", so page names join directly.
        return m_basePath + path;
    }

    public boolean isCreateGame() {
        return m_createGame;
    }

    public void setCreateGame(boolean createGame) {
        m_createGame = createGame;
    }

    /**
     * When set, the bot leaves after the first turn and rejoins.
     */
    public void setLeave(boolean leave) {
        m_leave = leave;
    }

    /**
     * Milliseconds to wait after leaving before reconnecting.
     */
    public void setLeaveWait(int leaveWait) {
        m_leaveWait = leaveWait;
    }

    public void setBasePath(String basePath) {
        m_basePath = basePath;
    }
}
