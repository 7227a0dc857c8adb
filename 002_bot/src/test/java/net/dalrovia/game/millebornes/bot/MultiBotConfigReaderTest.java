/*
 * Parses test-bots.xml from the test classpath with a SAX reader that uses MultiBotConfigReader as
 * its content handler. It then checks the groups the handler collected. There must be exactly two
 * groups. The first user of "players" is checked for its numbered email, password and delay, its
 * leave wait and its two opponents in order. The first user of "quick" must not create games, must
 * have zero delay and must have no opponents.
 */
package net.dalrovia.game.millebornes.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MultiBotConfigReaderTest {

    @Test
    public void readsGroupsUsersAndTemplates() throws Exception {
        MultiBotConfigReader handler = new MultiBotConfigReader();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(getClass().getClassLoader().getResourceAsStream("test-bots.xml")));
        Map<String, Group> groups = handler.getGroups();
        // Exactly two groups, so an extra or a missing group in the file fails here.
        assertEquals(2, groups.size());

        User user = groups.get("players").getUsers().get(0);
        assertEquals(3, user.getNumber());
        assertEquals(10, user.getWaitMillis());
        assertTrue(user.isCreateGame());
        // The numbered getters are asked for number 2; the opponents' getNick is asked for 1.
        assertEquals("bot2@localhost", user.getEmail(2));
        assertEquals("pw2", user.getPassword(2));
        assertEquals(2000, user.getDelay(2));
        assertEquals(5, user.getLeaveWait());
        assertEquals(2, user.getOpponents().size());
        assertEquals("bot1", user.getOpponents().get(0).getNick(1));
        assertEquals(2, user.getOpponents().get(0).getNumber());
        assertEquals("hard", user.getOpponents().get(1).getNick(1));

        User quick = groups.get("quick").getUsers().get(0);
        assertEquals(1, quick.getNumber());
        assertFalse(quick.isCreateGame());
        assertEquals(0, quick.getDelay(0));
        // Asked with number 7, the password is still "quick".
        assertEquals("quick", quick.getPassword(7));
        assertTrue(quick.getOpponents().isEmpty());
    }
}
