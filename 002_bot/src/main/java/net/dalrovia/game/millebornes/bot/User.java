/*
 * Holds settings for a numbered group of bot users: email, password and delay are templates in
 * which "${n}" becomes each user's number, along with the user count (default 1), the poll wait,
 * opponents, game creation and the leave wait.
 */
package net.dalrovia.game.millebornes.bot;

import java.util.ArrayList;
import java.util.List;

public class User {
    private final String m_email;
    private final String m_password;
    private int m_number = 1;
    private int m_waitMillis = 1000;
    /**
     * getOpponents returns this list itself, not a copy.
     */
    private List<Opponent> m_opponents = new ArrayList<Opponent>();
    private boolean m_createGame;
    /**
     * Kept as a template string and parsed per user in getDelay.
     */
    private String m_delay;
    private int m_leaveWait;

    public boolean isCreateGame() {
        return m_createGame;
    }

    public User(String email, String password) {
        m_email = email;
        m_password = password;
    }

    // "${n}" in the templates is replaced by the given number.
    public String getEmail(int n) {
        // The replacement contains only the digits of n, so no regex escaping is needed; for
        // example "bot${n}" with n 3 gives "bot3". Null stays null.
        return m_email == null ? null : m_email.replaceAll("\\$\\{n}", "" + n);
    }

    public String getPassword(int n) {
        return m_password == null ? null : m_password.replaceAll("\\$\\{n}", "" + n);
    }

    public int getNumber() {
        return m_number;
    }

    public int getWaitMillis() {
        return m_waitMillis;
    }

    public List<Opponent> getOpponents() {
        return m_opponents;
    }

    public void setNumber(int number) {
        m_number = number;
    }

    public void setWait(int millis) {
        m_waitMillis = millis;
    }

    public void addOpponent(Opponent opponent) {
        m_opponents.add(opponent);
    }

    public void setCreateGame(boolean create) {
        m_createGame = create;
    }

    public void setDelay(String delay) {
        m_delay = delay;
    }

    /**
     * For example "${n}000" with n 2 gives 2000; null gives 0, and text that is not a number
     * throws NumberFormatException.
     */
    public int getDelay(int n) {
        if (m_delay != null) {
            return Integer.parseInt(m_delay.replaceAll("\\$\\{n}", "" + n));
        } else {
            return 0;
        }
    }

    public void setLeaveWait(int leaveWait) {
        m_leaveWait = leaveWait;
    }

    public int getLeaveWait() {
        return m_leaveWait;
    }
}
