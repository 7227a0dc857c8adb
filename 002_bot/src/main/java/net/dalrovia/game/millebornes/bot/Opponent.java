/*
 * Holds an opponent nick pattern and how many games against it each user copy plays.
 */
package net.dalrovia.game.millebornes.bot;

public class Opponent {
    private final String m_nick;
    private int m_number = 1;

    public Opponent(String nick) {
        m_nick = nick;
    }

    public void setNumber(int number) {
        m_number = number;
    }

    public String getNick(int n) {
        // Every literal "${n}" is replaced by n; for example, "bot${n}" with n=2 gives "bot2".
        return m_nick.replaceAll("\\$\\{n}", "" + n);
    }

    public int getNumber() {
        return m_number;
    }
}
