/*
 * Holds one user's won, lost and played counts and skill value as fixed figures for a league
 * table.
 */
package net.dalrovia.game.millebornes.web.domain;

/**
 * Statistics for a given user, used for league tables
 */
public class UserStat
{
	/**
	 * Every field is final and set once in the constructor; the User is held by reference.
	 */
	private final User m_user;
	private final int m_won;
	private final int m_lost;
	private final int m_played;
	private final double m_skill;

	/**
	 * An immutable holder.
	 */
	public UserStat(User user, int won, int lost, int played, double skill)
	{
		m_user = user;
		m_won = won;
		m_lost = lost;
		m_played = played;
		m_skill = skill;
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
