/*
 * Checks the leader board, the admin pages, the JMX online-user attribute and DescribeUserTag
 * against the web context set up by WebTestSupport. The leader board test writes won counts
 * straight onto the stored game players through gameService. It then reads the board back from the
 * leaderBoard request attribute through board. The admin test first makes one user an admin by
 * confirming its address. It then closes a game, merges users, reassigns a game and deletes users,
 * and each step works on the users and games the previous step left behind.
 */
package net.dalrovia.game.millebornes.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import net.dalrovia.game.millebornes.web.WebTestSupport;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.domain.UserStat;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.LeaderBoardService.LeaderBoard;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;
import net.dalrovia.game.millebornes.web.taglib.DescribeUserTag;
import net.sf.ehcache.Ehcache;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.validation.BindingResult;

public class AdminSiteTest extends WebTestSupport {

    @Test
    public void leaderBoardInSkillOrderFilteredByPlayed() throws Exception {
        ((Ehcache) bean("leaderBoardCache")).removeAll();
        MockHttpSession a = register("lba@example.org", "pw", "lba");
        MockHttpSession b = register("lbb@example.org", "pw", "lbb");
        MockHttpSession c = register("lbc@example.org", "pw", "lbc");
        request("POST", "/new_game.htm", a, "opponent", "lbb");
        request("POST", "/new_game.htm", c, "opponent", "lba");
        GameService games = bean("gameService");
        // lba started ab, and the totals below show it as player 1 there and as player 2 in ca.
        PersistedGame ab = games.findGame(loggedInUser(a), loggedInUser(b));
        ab.getGamePlayer1().setGamesWon(3);
        ab.getGamePlayer2().setGamesWon(1);
        games.save(ab.getGamePlayer1());
        games.save(ab.getGamePlayer2());
        PersistedGame ca = games.findGame(loggedInUser(c), loggedInUser(a));
        ca.getGamePlayer1().setGamesWon(1);
        ca.getGamePlayer2().setGamesWon(1);
        games.save(ca.getGamePlayer1());
        games.save(ca.getGamePlayer2());

        assertEquals("/WEB-INF/jsp/leader_board.jsp", request("GET", "/leader_board.htm", a, "t", "1").getForwardedUrl());
        // lba won 3 against lbb and 1 against lbc: 4 won, 2 lost, 6 played, skill 4/6 shown as
        // 0.6666. lbc at 1 won and 1 lost gives 0.5, and lbb at 1 won and 3 lost gives 0.25.
        assertEquals("[lba 4 2 6 0.6666, lbc 1 1 2 0.5, lbb 1 3 4 0.25]", board("lb"));
        request("GET", "/leader_board.htm", a, "t", "3");
        // t=3 drops lbc, who played only two games, while lbb (4) and lba (6) remain.
        assertEquals("[lba 4 2 6 0.6666, lbb 1 3 4 0.25]", board("lb"));
        request("GET", "/leader_board.htm", c);
        // Without t, the board's played threshold is 1.
        assertEquals(1, ((LeaderBoard) lastRequest.getAttribute("leaderBoard")).getPlayedThreshold());
    }

    /** The rows of the last leader board whose nick names start with prefix: nick won lost played skill. */
    private static String board(String prefix) {
        List<String> rows = new ArrayList<String>();
        // Only rows whose nick starts with prefix are kept, so users from other tests do not
        // change the compared string.
        for (UserStat stat : ((LeaderBoard) lastRequest.getAttribute("leaderBoard")).getUserStats()) {
            if (stat.getUser().getNickName().startsWith(prefix)) {
                rows.add(stat.getUser().getNickName() + " " + stat.getWon() + " " + stat.getLost() + " " + stat.getPlayed() + " " + stat.getSkill());
            }
        }
        return rows.toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void administrationForAdminsOnly() throws Exception {
        MockHttpSession admin = register("boss@mailhost.example", "pw", "boss");
        MockHttpSession plain = register("plain@example.org", "pw", "plain");
        // Each admin URL redirects a non-admin to the login page.
        for (String url : new String[] { "/admin.htm", "/admin_update.htm", "/userinfo.htm", "/delete_user.htm", "/merge_users.htm", "/reassign_game.htm" }) {
            assertEquals("/jsmb-dev/login.htm", request("GET", url, plain).getRedirectedUrl());
        }
        GameService games = bean("gameService");
        UserService users = bean("userService");

        // an address under the admin domain makes an admin once it is confirmed
        assertEquals("/jsmb-dev/login.htm", request("GET", "/admin.htm", admin).getRedirectedUrl());
        // Before confirmation the admin page still redirects to login. Confirming with the token
        // read straight from the stored user grants access without going through the mail.
        User unconfirmed = users.getUser("boss@mailhost.example");
        request("GET", "/email_confirm.htm", admin, "id", "" + unconfirmed.getId(), "t", unconfirmed.getEmailValidationToken());

        // a live game shows with its wrapper until it is closed
        User boss = loggedInUser(admin);
        request("GET", "/new_game.htm", admin);
        // An empty opponent with an aiOpponent address starts a game against the computer.
        request("POST", "/new_game.htm", admin, "opponent", "", "aiOpponent", "hard@dalrovia.localhost");
        long live = games.getGames(boss).get(0).getId();
        // Opening the game page makes it live, so it shows in liveGames and under a wrappers key
        // made of the game id and the user id joined by a space.
        request("GET", "/play.htm", admin, "id", Long.toString(live));
        assertEquals("/WEB-INF/jsp/admin.jsp", request("GET", "/admin.htm", admin).getForwardedUrl());
        assertTrue(((Map<String, String>) lastRequest.getAttribute("wrappers")).containsKey(live + " " + boss.getId()));
        assertFalse(((Collection<?>) lastRequest.getAttribute("liveGames")).isEmpty());
        assertFalse(((Collection<?>) lastRequest.getAttribute("sessions")).isEmpty());
        // closeGame redirects back to the admin page and removes that game-and-user wrapper entry.
        assertEquals("/jsmb-dev/admin.htm", request("POST", "/admin.htm", admin, "closeGame", Long.toString(live)).getRedirectedUrl());
        request("GET", "/admin.htm", admin);
        assertFalse(((Map<String, String>) lastRequest.getAttribute("wrappers")).containsKey(live + " " + boss.getId()));

        // merge: the first user's game moves to the second, the first is gone
        long from = loggedInUser(register("from@example.org", "pw", "from")).getId();
        long into = loggedInUser(register("into@example.org", "pw", "into")).getId();
        // A separate session logs in as from and starts a game against plain, which makes from
        // player 1 of that game.
        MockHttpSession fromSession = newSession();
        request("POST", "/login.htm", fromSession, "email", "from@example.org", "password", "pw");
        request("POST", "/new_game.htm", fromSession, "opponent", "plain");
        long game = games.getGames(users.getUser(from)).get(0).getId();
        // Without confirmed, the merge only forwards to its confirmation page.
        assertEquals("/WEB-INF/jsp/merge_users.jsp", request("POST", "/merge_users.htm", admin, "id1", "" + from, "id2", "" + into).getForwardedUrl());
        // This redirect is relative, without the context prefix that the other redirects carry.
        assertEquals("admin.htm?allUsers=true", request("POST", "/merge_users.htm", admin, "id1", "" + from, "id2", "" + into, "confirmed", "true").getRedirectedUrl());
        assertNull(users.getUser(from));
        // The game from started now has into as player 1, and from no longer exists.
        assertEquals(into, games.getGame(game).getPlayer1().getId());

        // reassign that game to a third user
        long third = loggedInUser(register("third@example.org", "pw", "third")).getId();
        // Reassigning names both the current and the new user, and player 1 moves from into to
        // third.
        assertEquals("admin.htm?allGames=true", request("POST", "/reassign_game.htm", admin, "gameId", "" + game, "fromUserId", "" + into, "toUserId", "" + third, "confirmed", "true").getRedirectedUrl());
        assertEquals(third, games.getGame(game).getPlayer1().getId());

        // delete: refused for a user with games, done for one without
        assertEquals("/WEB-INF/jsp/delete_user.jsp", request("POST", "/delete_user.htm", admin, "userId", "" + third, "confirmed", "true").getForwardedUrl());
        // The refusal is a global error with code delete_user.games_exist on the deleteUser
        // binding, and third still exists.
        assertEquals("delete_user.games_exist", ((BindingResult) lastRequest.getAttribute(BindingResult.MODEL_KEY_PREFIX + "deleteUser")).getGlobalError().getCode());
        assertNotNull(users.getUser(third));
        // into handed its only game to third, so it has no games and is deleted.
        assertEquals("admin.htm?allUsers=true", request("POST", "/delete_user.htm", admin, "userId", "" + into, "confirmed", "true").getRedirectedUrl());
        assertNull(users.getUser(into));
    }

    @Test
    public void jmxReadsTheOnlineUserCount() throws Exception {
        register("jmx@example.org", "pw", "jmx");
        // Reads OnlineUsers from the platform MBean server under bean:name=Milliarium and compares
        // it with the count from userPresenceService. The registration just made keeps that count
        // above zero.
        Object online = ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("bean:name=Milliarium"), "OnlineUsers");
        assertEquals(CONTEXT.getBean("userPresenceService", UserPresenceService.class).getOnlineUserCount(), online);
        assertTrue((Integer) online > 0);
    }

    @Test
    public void describeUserTagPrintsTheDescription() throws Exception {
        long id = loggedInUser(register("tag@example.org", "pw", "tagged")).getId();
        MockPageContext page = new MockPageContext(SERVLET_CONTEXT);
        DescribeUserTag tag = new DescribeUserTag();
        tag.setPageContext(page);
        tag.setUserid(id);
        // The tag prints the nick for a known id and "No such user" for -1. Both calls write to
        // the same response, so the two outputs appear joined.
        tag.doStartTag();
        tag.setUserid(-1L);
        tag.doStartTag();
        assertEquals("taggedNo such user", ((MockHttpServletResponse) page.getResponse()).getContentAsString());
    }
}
