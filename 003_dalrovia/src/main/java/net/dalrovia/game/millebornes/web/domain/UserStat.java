package net.dalrovia.game.millebornes.web.domain;

/**
 * Statistics for a given user, used for league tables
 */
public class UserStat
{
	private final User m_user;
	private final int m_won;
	private final int m_lost;
	private final int m_played;
	private final double m_skill;

	/**
	 * An immutable holder; w, l, p and s become won, lost, played and skill, in that order.
	 */
	public UserStat(User u, int w, int l, int p, double s)
	{
		m_user = u;
		m_won = w;
		m_lost = l;
		m_played = p;
		m_skill = s;
	}

	public User getUser()
	{
		return m_user;
	}

	public int getWon()
	{
		return m_won;
	}

	public int getLost()
	{
		return m_lost;
	}

	public int getPlayed()
	{
		return m_played;
	}

	public double getSkill()
	{
		return m_skill;
	}
}
