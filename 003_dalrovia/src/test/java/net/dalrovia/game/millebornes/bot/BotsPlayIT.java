/*
 * Starts a local SMTP server with GreenMail and runs two TestBots against the application. Each
 * bot goes through start, login, prepare and play in that order, waiting for the state that
 * follows login and the state that follows prepare. It then logs in through HttpUnit as the
 * registered bot. It polls that bot's home page until the games-won figures add up to more than
 * zero. The mail server is stopped in finally, whatever the outcome.
 */
package net.dalrovia.game.millebornes.bot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebResponse;

/**
 * The bots play the application served by the build (see the jetty-maven-plugin executions): one
 * registers, creates its game against the AI "hard" and plays it until a game is won, one plays a
 * quick game without an account.
 */
public class BotsPlayIT {

    private static final String BASE = "http://localhost:18080/jsmb-dev/";

    @Test
    public void botsRegisterAndPlayAGameThrough() throws Exception {
        // Started before any bot and stopped in finally, so it is up for every request the bots
        // make.
        GreenMail mail = new GreenMail(new ServerSetup(13025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            TestBot player = new TestBot("itbot@example.org", "itbot", "hard", 0);
            player.setCreateGame(true);
            player.setBasePath(BASE);
            // Null email and password are passed for this bot.
            TestBot visitor = new TestBot(null, null, "quick", 0);
            visitor.setBasePath(BASE);
            for (TestBot bot : new TestBot[] {player, visitor}) {
                bot.start();
                bot.login();
                // waitState returns on LOGGED_IN or on ERROR; which one came is not asserted here,
                // only by the ERROR check in the polling loop.
                bot.waitState(TestBot.State.LOGGED_IN, TestBot.State.ERROR);
                bot.prepare();
                bot.waitState(TestBot.State.READY, TestBot.State.ERROR);
                bot.play();
            }

            WebConversation browser = new WebConversation();
            WebForm login = browser.getResponse(new GetMethodWebRequest(BASE + "login.htm")).getFormWithID("form");
            login.setParameter("email", "itbot@example.org");
            login.setParameter("password", "itbot");
            login.submit();
            // Captures the two numbers of a _games cell, for example "0:1"; 0 + 1 > 0 counts as
            // won, so a win by either side ends the loop.
            Pattern gamesWon = Pattern.compile("_games\">(\\d+):(\\d+)<");
            boolean won = false;
            // Polls every 2 seconds for at most 300000 ms (five minutes) and stops early once won.
            for (long end = System.currentTimeMillis() + 300000; !won && System.currentTimeMillis() < end; Thread.sleep(2000)) {
                WebResponse home = browser.getResponse(new GetMethodWebRequest(BASE + "home.htm"));
                Matcher m = gamesWon.matcher(home.getText());
                won = m.find() && Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) > 0;
                // Checked on every poll, so a bot that fails ends the test at once instead of
                // waiting out the five minutes.
                assertFalse(player.isState(TestBot.State.ERROR) || visitor.isState(TestBot.State.ERROR));
            }
            assertTrue("no game won", won);
        } finally {
            mail.stop();
        }
    }
}
