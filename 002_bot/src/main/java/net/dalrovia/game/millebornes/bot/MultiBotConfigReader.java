/*
 * A SAX handler that turns group, user and opponent start tags into Group, User and Opponent
 * objects. It keeps the group and user currently being filled. Elements must therefore appear in
 * nesting order: a user joins the most recent group, and an opponent joins the most recent user.
 * Only start tags are handled, and any other element name is ignored.
 */
package net.dalrovia.game.millebornes.bot;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MultiBotConfigReader extends DefaultHandler {

    /**
     * Keyed by the group name attribute; a repeated name replaces the earlier group with the newer
     * one.
     */
    private Map<String, Group> m_groups = new HashMap<String, Group>();

    /**
     * These two fields hold the latest group and user seen, which later user and opponent elements
     * attach to.
     */
    private Group m_currentGroup;
    private User m_currentUser;

    public Map<String, Group> getGroups() {
        return m_groups;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // The match is on the qualified name, not localName, so a prefixed tag such as x:group
        // would not match.
        if (name.equals("group")) {
            String groupName = attributes.getValue("name");
            m_currentGroup = new Group();
            m_groups.put(groupName, m_currentGroup);
        } else if (name.equals("user")) {
            String email = attributes.getValue("email");
            String password = attributes.getValue("password");
            String number = attributes.getValue("number");
            String wait = attributes.getValue("wait");
            String create = attributes.getValue("create");
            String delay = attributes.getValue("delay");
            String leaveWait = attributes.getValue("leave-wait");
            // An attribute that is absent leaves the User default in place, because its setter is
            // skipped.
            m_currentUser = new User(email, password);
            // A non-numeric number, wait or leave-wait value makes parseInt throw, which aborts
            // the whole parse.
            if (number != null) {
                m_currentUser.setNumber(Integer.parseInt(number));
            }
            if (wait != null) {
                m_currentUser.setWait(Integer.parseInt(wait));
            }
            if (create != null) {
                m_currentUser.setCreateGame(Boolean.parseBoolean(create));
            }
            if (delay != null) {
                m_currentUser.setDelay(delay);
            }
            if (leaveWait != null) {
                m_currentUser.setLeaveWait(Integer.parseInt(leaveWait));
            }
            m_currentGroup.add(m_currentUser);
        } else if (name.equals("opponent")) {
            String nick = attributes.getValue("nick");
            Opponent opponent = new Opponent(nick);
            // The opponent is attached before its number is set; it is the same object, so the
            // count still takes effect.
            m_currentUser.addOpponent(opponent);
            String number = attributes.getValue("number");
            if (number != null) {
                opponent.setNumber(Integer.parseInt(number));
            }
        }
    }

}
