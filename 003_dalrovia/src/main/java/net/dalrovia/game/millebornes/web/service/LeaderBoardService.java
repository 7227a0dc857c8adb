/*
 * Declares leaderboard queries filtered by a minimum number of games played, optionally narrowed
 * by authentication system, an excluded user and a result cap. It also exposes the configured
 * threshold that switches the board on. Results come back as LeaderBoard snapshots that carry
 * their creation time and threshold and can look up a user's position.
 */
package net.dalrovia.game.millebornes.web.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.UserStat;

public interface LeaderBoardService {

	LeaderBoard getUserStats(int playedThreshold);
	
	LeaderBoard getUserStats(int playedThreshold, int maxResults);

	LeaderBoard getUserStats(int playedThreshold, Authenticator.System system, int maxResults);
	
	LeaderBoard getUserStats(int playedThreshold, Authenticator.System system,
			long excludingUser, int maxResults);
	
	int getLeaderBoardPlayedThreshold();
	
	LeaderBoard getHighestThresholdBoardFor(long userId);

	LeaderBoard getHighestThresholdBoardFor(long userId, Authenticator.System system, long excludingUser);
	
	LeaderBoard getUserStats(int playedThreshold, Authenticator.System system,
			long excludingUser);

	boolean isLeaderBoardEnabled();
	
	void setLeaderBoardPlayedThreshold(int leaderBoardPlayedThreshold);

	/**
	 * Fixed once built except for the rank map, which is created lazily. The stats list is stored
	 * as given rather than copied.
	 */
	public static class LeaderBoard {
		
		private final ArrayList<UserStat> m_results;
		private final Date m_created;
		private final int m_playedThreshold;
		private Map<Long,Integer> m_rankMap;
		
		public LeaderBoard(ArrayList<UserStat> results, Date created, int playedThreshold) {
			m_results = results;
			m_created = created;
			m_playedThreshold = playedThreshold;
		}
	
		public int getPlayedThreshold() {
			return m_playedThreshold;
		}
		
		public List<UserStat> getUserStats() {
			return m_results;
		}

		public Date getCreated() {
			return m_created;
		}
		
		/**
		 * Get the rank for this user in this leaderboard. Returns -1 if they are not on the board.
		 * 
		 * @param userId
		 * @return
		 */
		public int getRank(long userId) {
			if (m_rankMap == null) {
				initRankMap();
			}
			Integer rank = m_rankMap.get(userId);
			return rank==null?-1:rank;
		}

		/**
		 * Ranks are zero-based positions in result order, so the first entry is rank 0 and the
		 * third is rank 2. If a user id appears twice, the later position overwrites the earlier
		 * one.
		 */
		private void initRankMap() {
			int rank = 0;
			m_rankMap = new HashMap<Long, Integer>();
			for (UserStat stat:m_results) {
				m_rankMap.put(stat.getUser().getId(), rank++);
			}
		}
		
	}
	
}
