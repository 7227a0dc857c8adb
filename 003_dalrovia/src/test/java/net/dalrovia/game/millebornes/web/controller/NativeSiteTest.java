/*
 * Exercises the site's own registration, login, new-game and quick-game flows through mock
 * requests. It expects forwards where a form or view is shown again and redirects where an action
 * completes. The registration test also reads the captured mail to check that a confirmation goes
 * to the user and a notice goes to the admin address.
 */
package net.dalrovia.game.millebornes.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import javax.mail.internet.MimeMessage;

import net.dalrovia.game.millebornes.web.WebTestSupport;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.validation.BindingResult;

public class NativeSiteTest extends WebTestSupport {

    @Test
    public void registerWithValidatorErrorsAndMail() throws Exception {
        MockHttpSession session = newSession();
        // An empty nickname fails validation with field error error.not-specified and shows the
        // form again. The session's user still has no email.
        assertEquals("/WEB-INF/jsp/register.jsp", request("POST", "/register.htm", session, "email", "reg@example.org", "password", "pw", "nickName", "").getForwardedUrl());
        BindingResult errors = (BindingResult) lastRequest.getAttribute(BindingResult.MODEL_KEY_PREFIX + "command");
        assertEquals("error.not-specified", errors.getFieldError("nickName").getCode());
        assertNull(loggedInUser(session).getEmail());

        // The same session, now with a nickname, registers and is logged in as reg.
        MockHttpServletResponse response = request("POST", "/register.htm", session, "email", "reg@example.org", "password", "pw", "nickName", "reg");
        assertEquals("/jsmb-dev/home.htm", response.getRedirectedUrl());
        assertEquals("reg", loggedInUser(session).getNickName());
        // Waits for two messages. Each flag is OR-ed over every message, so the order of the mails
        // does not matter.
        MAIL.waitForIncomingEmail(5000, 2);
        boolean confirmation = false, alert = false;
        for (MimeMessage message : MAIL.getReceivedMessages()) {
            String to = message.getAllRecipients()[0].toString();
            confirmation |= to.equals("reg@example.org") && ((String) message.getContent()).contains("/jsmb-dev/email_confirm.htm?id=");
            alert |= to.equals("admin@localhost");
        }
        assertTrue(confirmation && alert);
    }

    @Test
    public void loginLogoutAndPagesThatNeedALogin() throws Exception {
        register("login@example.org", "secret", "login");
        MockHttpSession session = newSession();
        // Without a login, home redirects to login, and a wrong password shows the login form
        // again.
        assertEquals("/jsmb-dev/login.htm", request("GET", "/home.htm", session).getRedirectedUrl());
        assertEquals("/WEB-INF/jsp/login.jsp", request("POST", "/login.htm", session, "email", "login@example.org", "password", "wrong").getForwardedUrl());
        assertEquals("/jsmb-dev/home.htm", request("POST", "/login.htm", session, "email", "login@example.org", "password", "secret").getRedirectedUrl());
        assertEquals("/WEB-INF/jsp/home.jsp", request("GET", "/home.htm", session).getForwardedUrl());
        // A logged-in user who asks for the login page is sent home.
        assertEquals("/jsmb-dev/home.htm", request("GET", "/login.htm", session).getRedirectedUrl());
        request("GET", "/logout.htm", session);
        assertEquals("/jsmb-dev/login.htm", request("GET", "/home.htm", newSession()).getRedirectedUrl());
    }

    @Test
    public void newGameAgainstTheAiAndAUserShowsOnHome() throws Exception {
        register("opp@example.org", "pw", "opp");
        MockHttpSession session = register("starter@example.org", "pw", "starter");
        assertEquals("/WEB-INF/jsp/new_game.jsp", request("GET", "/new_game.htm", session).getForwardedUrl());
        // An empty opponent with an aiOpponent address starts a game against the computer, and
        // naming opp starts a second game.
        assertEquals("/jsmb-dev/home.htm", request("POST", "/new_game.htm", session, "opponent", "", "aiOpponent", "easy@dalrovia.localhost").getRedirectedUrl());
        assertEquals("/jsmb-dev/home.htm", request("POST", "/new_game.htm", session, "opponent", "opp").getRedirectedUrl());
        // A second game against opp, or an unknown nick, shows the form again, so home lists
        // exactly the two games.
        assertEquals("/WEB-INF/jsp/new_game.jsp", request("POST", "/new_game.htm", session, "opponent", "opp").getForwardedUrl());
        assertEquals("/WEB-INF/jsp/new_game.jsp", request("POST", "/new_game.htm", session, "opponent", "nobody").getForwardedUrl());

        request("GET", "/home.htm", session);
        @SuppressWarnings("unchecked")
        Collection<PersistedGame> games = (Collection<PersistedGame>) lastRequest.getAttribute("games");
        assertEquals(2, games.size());
        for (PersistedGame game : games) {
            // Each listed game opens the game view and sets a client id for the JSON calls.
            assertEquals("/WEB-INF/jsp/game.jsp", request("GET", "/play.htm", session, "id", Long.toString(game.getId())).getForwardedUrl());
            assertNotNull(lastRequest.getAttribute("clientid"));
        }
    }

    @Test
    public void quickGameOnePerVisitor() throws Exception {
        MockHttpSession first = newSession();
        MockHttpSession second = newSession();
        request("GET", "/quick_game.htm", first);
        Object firstId = lastRequest.getAttribute("id");
        request("GET", "/quick_game.htm", first);
        // Repeating a quick game in the same session gives back the same id, while a second
        // session gets a different one.
        assertEquals(firstId, lastRequest.getAttribute("id"));
        request("GET", "/quick_game.htm", second);
        assertTrue(!firstId.equals(lastRequest.getAttribute("id")));
    }
}
