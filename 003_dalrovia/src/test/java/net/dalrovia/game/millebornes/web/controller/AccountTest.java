/*
 * Drives the account pages through WebTestSupport's request helper with mock sessions: mail
 * confirmation, changing the address, profile and password edits, alert preferences, auto-login
 * links, nickname completion and game deletion. Each test registers its own users through
 * register, which returns a logged-in session. It then checks forwarded views, redirects, the
 * attributes left on lastRequest, or users read back from the userService bean. confirmFromMail
 * follows a link from the mail captured in MAIL, and homeGames reads the games attribute that the
 * home page leaves on the request.
 */
package net.dalrovia.game.millebornes.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import net.dalrovia.game.millebornes.web.WebTestSupport;
import net.dalrovia.game.millebornes.web.controller.dto.ChangeAlerts;
import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.AutoAuthService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class AccountTest extends WebTestSupport {

    /** Follows the confirmation link of the last mail to the address, from a session that is not logged in. */
    private static String confirmFromMail(String address) throws Exception {
        // Waits up to 5000 ms for at least one message. The loop still scans every received
        // message, so when several mails go to the same address, the body of the last one wins.
        MAIL.waitForIncomingEmail(5000, 1);
        String link = null;
        for (MimeMessage message : MAIL.getReceivedMessages()) {
            if (message.getAllRecipients()[0].toString().equals(address)) {
                // The cast holds only when the body is plain text.
                link = (String) message.getContent();
            }
        }
        // Group 1 keeps the page path without the context prefix so it can be requested directly.
        // Group 2 is the user id and group 3 the token, which is URL-decoded because the mail
        // carries it in query-string form.
        Matcher m = Pattern.compile("/jsmb-dev(/email_confirm.htm)\\?id=(\\d+)&t=(\\S+)").matcher(link);
        assertTrue(m.find());
        // A fresh session shows that confirming needs no login. The forwarded view names the
        // outcome.
        return request("GET", m.group(1), newSession(), "id", m.group(2), "t", URLDecoder.decode(m.group(3), "UTF-8")).getForwardedUrl();
    }

    private static Collection<PersistedGame> homeGames(MockHttpSession session) throws Exception {
        request("GET", "/home.htm", session);
        @SuppressWarnings("unchecked")
        Collection<PersistedGame> games = (Collection<PersistedGame>) lastRequest.getAttribute("games");
        return games;
    }

    @Test
    public void mailedLinkConfirmsAndANewAddressGetsANewConfirmation() throws Exception {
        MockHttpSession session = register("conf@example.org", "pw", "conf");
        assertEquals("/WEB-INF/jsp/confirmed.jsp", confirmFromMail("conf@example.org"));
        UserService users = bean("userService");
        assertTrue(users.getUser("conf@example.org").isEmailConfirmed());
        // An id of 0 with a wrong token is refused and forwards to the failure view.
        assertEquals("/WEB-INF/jsp/confirm_failed.jsp", request("GET", "/email_confirm.htm", newSession(), "id", "0", "t", "x").getForwardedUrl());

        // Changing the address redirects to the profile and leaves the new address unconfirmed
        // until the mail sent to it is followed.
        assertEquals("/jsmb-dev/view_profile.htm", request("POST", "/changeemail.htm", session, "email", "conf@example.org", "newEmail", "conf2@example.org").getRedirectedUrl());
        assertFalse(users.getUser("conf2@example.org").isEmailConfirmed());
        assertEquals("/WEB-INF/jsp/confirmed.jsp", confirmFromMail("conf2@example.org"));
        assertTrue(users.getUser("conf2@example.org").isEmailConfirmed());
    }

    @Test
    public void profileEditPasswordAndAlertsInPriorityOrder() throws Exception {
        register("prof2@example.org", "pw", "prof2");
        MockHttpSession session = register("prof@example.org", "old", "prof");
        // The nickname is already taken by the user registered first, so the form is shown again.
        assertEquals("/WEB-INF/jsp/edit_profile.jsp", request("POST", "/edit_profile.htm", session, "nickName", "prof2").getForwardedUrl());
        // only what the form edits is taken
        assertEquals("/jsmb-dev/view_profile.htm", request("POST", "/edit_profile.htm", session, "firstName", "Ann", "emailConfirmed", "true").getRedirectedUrl());
        // With a wrong current password nothing changes, as the later login with the old password
        // then fails only after the correct change.
        assertEquals("/WEB-INF/jsp/edit_password.jsp", request("POST", "/change_password.htm", session, "password", "wrong", "newPassword", "new").getForwardedUrl());
        assertEquals("/jsmb-dev/view_profile.htm", request("POST", "/change_password.htm", session, "password", "old", "newPassword", "new").getRedirectedUrl());
        assertEquals("/WEB-INF/jsp/login.jsp", request("POST", "/login.htm", newSession(), "email", "prof@example.org", "password", "old").getForwardedUrl());
        assertEquals("/jsmb-dev/home.htm", request("POST", "/login.htm", newSession(), "email", "prof@example.org", "password", "new").getRedirectedUrl());

        // Three rows are posted: EMAIL with priority 2, JABBER with priority 1 and no enabled
        // field, and a row with an empty provider that does not appear in the result below.
        request("POST", "/changealerts.htm", session,
                "pref.0.provider", "EMAIL", "pref.0.address", "prof@example.org", "pref.0.priority", "2", "pref.0.enabled", "true", "pref.0.intervals", "0",
                "pref.1.provider", "JABBER", "pref.1.address", "prof@localhost", "pref.1.priority", "1", "pref.1.intervals", "7200,*",
                "pref.2.provider", "", "pref.2.priority", "3");
        assertEquals("/WEB-INF/jsp/view_profile.jsp", request("GET", "/view_profile.htm", session).getForwardedUrl());
        assertEquals("Ann", ((User) lastRequest.getAttribute("user")).getFirstName());
        // emailConfirmed=true was posted with the profile form but is not bound, so the flag stays
        // false.
        assertFalse(((User) lastRequest.getAttribute("user")).isEmailConfirmed());
        List<String> shown = new ArrayList<String>();
        for (ChangeAlerts.CommunicationPreferenceDTO pref : ((ChangeAlerts) lastRequest.getAttribute("commsPrefs")).getPrefs()) {
            shown.add(pref.getPriority() + " " + pref.getProvider() + " " + pref.getAddress() + " " + pref.isEnabled() + " " + pref.getIntervals());
        }
        // Rows come back in priority order, so JABBER (1) precedes EMAIL (2). The missing enabled
        // field reads as false, EMAIL's interval 0 reads back as null, and JABBER keeps its list.
        assertEquals("[1 JABBER prof@localhost false 7200,*, 2 EMAIL prof@example.org true null]", shown.toString());
    }

    @Test
    public void twoSavedAlertsCanBeChanged() throws Exception {
        MockHttpSession session = register("alerts@example.org", "pw", "alerts");
        request("POST", "/changealerts.htm", session,
                "pref.0.provider", "EMAIL", "pref.0.address", "alerts@example.org", "pref.0.priority", "1", "pref.0.enabled", "true", "pref.0.intervals", "0",
                "pref.1.provider", "AIM", "pref.1.address", "alertsaim", "pref.1.priority", "2", "pref.1.enabled", "true", "pref.1.intervals", "0");
        // This post has only one row and no enabled field, and it replaces the whole saved list:
        // the AIM entry is gone and the email entry is now disabled.
        request("POST", "/changealerts.htm", session,
                "pref.0.provider", "EMAIL", "pref.0.address", "alerts2@example.org", "pref.0.priority", "1", "pref.0.intervals", "0");
        List<CommunicationPreference> prefs = ((UserService) bean("userService")).getUser("alerts@example.org").getCommsPrefs();
        assertEquals(1, prefs.size());
        assertEquals("alerts2@example.org", prefs.get(0).getAddress());
        assertFalse(prefs.get(0).isEnabled());
    }

    @Test
    public void autoAuthLinkLogsInAndLandsOnItsPage() throws Exception {
        register("autoopp@example.org", "pw", "autoopp");
        MockHttpSession player = register("auto@example.org", "pw", "auto");
        request("POST", "/new_game.htm", player, "opponent", "autoopp");
        long id = homeGames(player).iterator().next().getId();
        // Builds a link to this game's page for the player, passing 60000 as the last argument.
        String url = ((AutoAuthService) bean("autoAuthService")).getAutoAuthUrl("/play.htm?id=" + id, loggedInUser(player), 60000);
        assertTrue(url.startsWith("http://localhost:8080/jsmb-dev/auto.htm?t="));

        MockHttpSession session = newSession();
        // An unknown token falls back to home without logging anyone in.
        assertEquals("/jsmb-dev/home.htm", request("GET", "/auto.htm", session, "t", "unknown").getRedirectedUrl());
        // The token is everything after t= in the generated link. It redirects to the target page
        // and logs the fresh session in as the link's user.
        assertEquals("/jsmb-dev/play.htm?id=" + id, request("GET", "/auto.htm", session, "t", url.substring(url.indexOf("t=") + 2)).getRedirectedUrl());
        assertEquals("auto", loggedInUser(session).getNickName());
    }

    @Test
    public void typingPartOfANickOffersTheMatchingUsers() throws Exception {
        register("complete1@example.org", "pw", "complete1");
        register("complete2@example.org", "pw", "complete2");
        MockHttpSession session = register("completer@example.org", "pw", "completer");
        String offered = request("GET", "/opponents.htm", session, "opponent", "complete").getContentAsString();
        // The prefix matches all three nicks, yet the requester's own nick is left out of the
        // offered list.
        assertTrue(offered.contains("<li>complete1</li>") && offered.contains("<li>complete2</li>") && !offered.contains("completer<"));
    }

    @Test
    public void gameDeletedFromHomeIsGone() throws Exception {
        register("delopp@example.org", "pw", "delopp");
        MockHttpSession session = register("del@example.org", "pw", "del");
        request("POST", "/new_game.htm", session, "opponent", "delopp");
        long id = homeGames(session).iterator().next().getId();
        assertEquals("/jsmb-dev/home.htm", request("POST", "/delete_game.htm", session, "gameId", Long.toString(id)).getRedirectedUrl());
        // The deleted game was this user's only one, so the home list is now empty.
        assertTrue(homeGames(session).isEmpty());
    }
}
