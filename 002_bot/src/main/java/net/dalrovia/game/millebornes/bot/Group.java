/*
 * Collects the users of one config group in insertion order; getUsers returns the live list
 * itself.
 */
package net.dalrovia.game.millebornes.bot;

import java.util.ArrayList;
import java.util.List;

public class Group {
    private List<User> m_users = new ArrayList<User>();

    public List<User> getUsers() {
        return m_users;
    }

    public void add(User user) {
        m_users.add(user);
    }

}
