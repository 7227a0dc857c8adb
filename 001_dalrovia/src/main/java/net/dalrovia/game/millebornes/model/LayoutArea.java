/*
 * Names a place on the table where cards lie, as an area type plus an optional player number for
 * per-player areas. Shared areas are constants with no player number. The per-player factories
 * build a new object on each call, so areas must be compared with equals, which matches type and
 * number. getAllAreas lists the card pool and each per-player area for players 0 and 1.
 */
package net.dalrovia.game.millebornes.model;

public class LayoutArea
{
	private static LayoutArea[] g_allAreas;
	private final AreaType m_areaType;
	private final Integer m_playerNumber;
	
	public static final LayoutArea SCORE_BOARD		= new LayoutArea(AreaType.SCORE_BOARD);	
	public static final LayoutArea STOCK			= new LayoutArea(AreaType.STOCK);	
	public static final LayoutArea CARD_POOL		= new LayoutArea(AreaType.CARD_POOL);
	public static final LayoutArea DISCARD			= new LayoutArea(AreaType.DISCARD);	
	public static final LayoutArea TRACK			= new LayoutArea(AreaType.TRACK);
		
	public static LayoutArea[] getAllAreas()
	{
		// Built on the first call; later calls return the same array, so every caller sees any
		// change made to it.
		if (g_allAreas==null)
		{
			g_allAreas = new LayoutArea[]{
				CARD_POOL,
				HAND(0), HAND(1),
				BATTLE(0), BATTLE(1),
				LIMIT(0), LIMIT(1),
				DISTANCE(0), DISTANCE(1),
				SAFETY(0), SAFETY(1)};
		}
		
		return g_allAreas;
	}
	
	private LayoutArea(AreaType areaType)
	{
		m_areaType = areaType;
		m_playerNumber = null;
	}
	private LayoutArea(AreaType areaType, int playerNumber)
	{
		m_areaType = areaType;
		m_playerNumber = new Integer(playerNumber);
	}
	
	public static LayoutArea HAND(int playerNumber)			{ return new LayoutArea(AreaType.HAND, playerNumber);		}
	public static LayoutArea SAFETY(int playerNumber)		{ return new LayoutArea(AreaType.SAFETY, playerNumber);		}
	public static LayoutArea BATTLE(int playerNumber)		{ return new LayoutArea(AreaType.BATTLE, playerNumber);		}
	public static LayoutArea LIMIT(int playerNumber)		{ return new LayoutArea(AreaType.LIMIT, playerNumber);		}
	public static LayoutArea DISTANCE(int playerNumber)		{ return new LayoutArea(AreaType.DISTANCE, playerNumber);	}

	public AreaType getAreaType()
	{
		return m_areaType;
	}
	
	public Integer getPlayerNumber()
	{
		return m_playerNumber;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof LayoutArea)
		{
			LayoutArea layoutArea = (LayoutArea)obj;
			
			// Areas are equal when their types match and both numbers are null or equal. So
			// BATTLE(0) equals another BATTLE(0), but not BATTLE(1) or a shared area.
			return layoutArea.m_areaType.equals(m_areaType)&& (m_playerNumber==null?layoutArea.m_playerNumber==null:m_playerNumber.equals(layoutArea.m_playerNumber));
		}
		
		return false;
	}
	
	public int hashCode()
	{
		// Equal areas share type and number, so they always get equal hash codes.
		return m_areaType.hashCode() & (m_playerNumber==null?99:m_playerNumber.hashCode());
	}
	
	public String toString()
	{
		// Shared areas print only their type; per-player areas append the number.
		return m_areaType + (m_playerNumber==null?"":m_playerNumber.toString());
	}
}
