/*
 * Registers two users through the register form with HttpUnit. The first creates a game that names
 * the second as opponent. Each user's home page must then show "Yours!" in its turn cell. Each
 * WebConversation keeps its own session cookie, so the later requests run as that user.
 */
package net.dalrovia.game.millebornes.web;

import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;

/**
 * The home page as home.jsp renders it, served by the build on 18080 (see BotsPlayIT): a game
 * that nobody has opened yet has no current player, and is each player's turn.
 */
public class HomePageIT {

    private static final String BASE = "http://localhost:18080/jsmb-dev/";

    private static WebConversation register(String nickName) throws Exception {
        // A global HttpUnit option, so it applies to every conversation; scripts on the pages are
        // not run.
        HttpUnitOptions.setScriptingEnabled(false);
        WebConversation browser = new WebConversation();
        WebForm form = browser.getResponse(new GetMethodWebRequest(BASE + "register.htm")).getFormWithID("form");
        // The email is derived from the nick, so each nick gives its own account.
        form.setParameter("email", nickName + "@example.org");
        form.setParameter("password", "pw");
        form.setParameter("nickName", nickName);
        form.submit();
        return browser;
    }

    @Test
    public void aGameNobodyOpenedIsYoursForBothPlayers() throws Exception {
        WebConversation creator = register("homeit1");
        WebConversation opponent = register("homeit2");
        WebForm newGame = creator.getResponse(new GetMethodWebRequest(BASE + "new_game.htm")).getFormWithID("form");
        newGame.setParameter("opponent", "homeit2");
        newGame.submit();
        for (WebConversation browser : new WebConversation[] {creator, opponent}) {
            String home = browser.getResponse(new GetMethodWebRequest(BASE + "home.htm")).getText();
            // \s* allows whitespace between the cell's closing > and "Yours!".
            assertTrue(home, Pattern.compile("_turn\">\\s*Yours!").matcher(home).find());
        }
    }
}
