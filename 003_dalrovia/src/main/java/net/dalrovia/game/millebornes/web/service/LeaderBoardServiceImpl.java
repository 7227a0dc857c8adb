/*
 * Serves leaderboards from named JPA queries and keeps each result in an Ehcache cache keyed by
 * the query parameters. Each getUserStats overload builds a CacheKey and returns the cached
 * LeaderBoard unless the element is missing or expired. Otherwise it runs its query, turns each
 * row into a UserStat through the UserService and stores a new board. getHighestThresholdBoardFor
 * walks the fixed threshold list from highest to lowest and returns the first board that ranks the
 * user. The cache and the user service must be set before any query runs.
 */
package net.dalrovia.game.millebornes.web.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.UserStat;
import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class LeaderBoardServiceImpl extends JpaDaoSupport implements LeaderBoardService {

	private static final Logger log = Logger.getLogger(LeaderBoardServiceImpl.class);

	private UserService m_userService;
	private int m_leaderBoardPlayedThreshold;
	private Cache m_cache;
	/**
	 * Thresholds searched by getHighestThresholdBoardFor, held in ascending order and read from
	 * the end.
	 */
	private int[] m_prePreparedThresholds = {1,3,5,7,9,11};

	/**
	 * Each constructor leaves the parameters it does not take as null, so different query shapes
	 * get different keys. For example, threshold 5 alone and threshold 5 capped at 10 results are
	 * separate cache entries.
	 */
	protected static class CacheKey {
		/**
		 * Stamped when the key is built, and on a miss it becomes the board's creation time. It is
		 * left out of equals and hashCode, so a freshly built key still finds an older cached
		 * entry.
		 */
		private final Date m_created = new Date();
		private final int m_playedThreshold;
		private final Integer m_maxResults;
		private final Authenticator.System m_authSystem;
		private final Long m_excludingUser;
		
		public CacheKey(int playedThreshold) {
			m_playedThreshold = playedThreshold;
			m_maxResults = null;
			m_authSystem = null;
			m_excludingUser = null;
		}

		public CacheKey(int playedThreshold, int maxResults) {
			m_playedThreshold = playedThreshold;
			m_maxResults = maxResults;
			m_authSystem = null;
			m_excludingUser = null;
		}

		public CacheKey(int playedThreshold, Authenticator.System system,
				int maxResults) {
			m_playedThreshold = playedThreshold;
			m_authSystem = system;
			m_maxResults = maxResults;
			m_excludingUser = null;
		}

		public CacheKey(int playedThreshold, Authenticator.System system,
				long excludingUser, int maxResults) {
			m_playedThreshold = playedThreshold;
			m_authSystem = system;
			m_maxResults = maxResults;
			m_excludingUser = excludingUser;
		}

		public CacheKey(int playedThreshold, Authenticator.System system,
				long excludingUser) {
			m_playedThreshold = playedThreshold;
			m_authSystem = system;
			m_maxResults = null;
			m_excludingUser = excludingUser;
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(m_playedThreshold).append(
					m_maxResults).append(m_authSystem).append(m_excludingUser).toHashCode();
		}
		
		@Override
		public boolean equals( Object obj ) {
			if (obj instanceof CacheKey) {
				CacheKey cacheKey = (CacheKey)obj;
				return new EqualsBuilder().append(m_playedThreshold,
						cacheKey.m_playedThreshold).append(m_maxResults,
								cacheKey.m_maxResults).append(m_authSystem, cacheKey.m_authSystem).append(m_excludingUser, cacheKey.m_excludingUser).isEquals();
			}
			return false;
		}
		
		public String toString() {
			return new ToStringBuilder(this,
					ToStringStyle.SHORT_PREFIX_STYLE).append("playedThreshold",
					m_playedThreshold).append("system", m_authSystem).append("maxResults",
					m_maxResults).append("exculdingUser",m_excludingUser).toString();
		}
		
		public Date getCreated() {
			return m_created;
		}

		public int getPlayedThreshold() {
			return m_playedThreshold;
		}
		
	}
	
	@Override
	public LeaderBoard getUserStats(int playedThreshold) {
		CacheKey cacheKey = new CacheKey(playedThreshold);
		Element element = m_cache.get(cacheKey);
		// Expiry follows the cache's own settings, and an expired element is rebuilt and replaced
		// by the put below.
		if (element == null || element.isExpired()) {
			log.debug("Cache miss for " + cacheKey);
			// Each row is read by position: index 0 is the user id as a Long, indexes 1 to 3 are
			// BigDecimal values narrowed to int, and index 4 is a BigDecimal converted to double.
			// The named query must return its columns in this order.
			List<Vector> stats = getJpaTemplate().findByNamedQuery("userStats",
					playedThreshold);
			ArrayList<UserStat> results = new ArrayList<UserStat>();
			for (Vector result : stats) {
				results.add(new UserStat(m_userService.getUser((Long) result
						.get(0)), ((BigDecimal) result.get(1)).intValue(),
						((BigDecimal) result.get(2)).intValue(),
						((BigDecimal) result.get(3)).intValue(),
						((BigDecimal) result.get(4)).doubleValue()));
			}
			// The board takes the key's timestamp and threshold, so getCreated reports when this
			// query ran.
			element = new Element(cacheKey, new LeaderBoard(results, cacheKey.getCreated(),cacheKey.getPlayedThreshold()));
			m_cache.put(element);
		} else {
			log.debug("Cache hit for " + cacheKey);
		}
		return (LeaderBoard) element.getObjectValue();
	}

	@Override
	public LeaderBoard getUserStats(int playedThreshold, Authenticator.System system, long excludingUser) {
		CacheKey cacheKey = new CacheKey(playedThreshold, system, excludingUser);
		Element element = m_cache.get(cacheKey);
		if (element == null || element.isExpired()) {
			log.debug("Cache miss for " + cacheKey);
			// The positional parameters are the threshold, the system's enum name, then the
			// excluded user id.
			List<Vector> stats = getJpaTemplate().findByNamedQuery("userStatsOnSystemExcluding",
					playedThreshold, system.name(), excludingUser);
			ArrayList<UserStat> results = new ArrayList<UserStat>();
			for (Vector result : stats) {
				results.add(new UserStat(m_userService.getUser((Long) result
						.get(0)), ((BigDecimal) result.get(1)).intValue(),
						((BigDecimal) result.get(2)).intValue(),
						((BigDecimal) result.get(3)).intValue(),
						((BigDecimal) result.get(4)).doubleValue()));
			}
			element = new Element(cacheKey, new LeaderBoard(results, cacheKey.getCreated(),cacheKey.getPlayedThreshold()));
			m_cache.put(element);
		} else {
			log.debug("Cache hit for " + cacheKey);
		}
		return (LeaderBoard) element.getObjectValue();
	}

	
	@Override
	public LeaderBoard getUserStats(int playedThreshold, int maxResults) {
		
		CacheKey cacheKey = new CacheKey(playedThreshold, maxResults);
		Element element = m_cache.get(cacheKey);
		if (element == null || element.isExpired()) {
			log.debug("Cache miss for " + cacheKey);
			// maxResults goes to the query as its second parameter rather than trimming the list
			// here.
			List<Vector> stats = getJpaTemplate().findByNamedQuery("topUserStats",
				playedThreshold, maxResults);
			ArrayList<UserStat> results = new ArrayList<UserStat>();
			for (Vector result : stats) {
				results.add(new UserStat(m_userService.getUser((Long) result
						.get(0)), ((BigDecimal) result.get(1)).intValue(),
						((BigDecimal) result.get(2)).intValue(),
						((BigDecimal) result.get(3)).intValue(),
						((BigDecimal) result.get(4)).doubleValue()));
			}
			element = new Element(cacheKey, new LeaderBoard(results, cacheKey.getCreated(),cacheKey.getPlayedThreshold()));
			m_cache.put(element);
		} else {
			log.debug("Cache hit for " + cacheKey);
		}
		return (LeaderBoard) element.getObjectValue();
	}

	@Override
	public LeaderBoard getUserStats(int playedThreshold, Authenticator.System system, int maxResults) {
		CacheKey cacheKey = new CacheKey(playedThreshold, system, maxResults);
		Element element = m_cache.get(cacheKey);
		if (element == null || element.isExpired()) {
			// The system is passed by enum name, so the query compares against its string form.
			List<Vector> stats = getJpaTemplate().findByNamedQuery("topUserStatsOnSystem",
					playedThreshold, system.name(), maxResults);
			ArrayList<UserStat> results = new ArrayList<UserStat>();
			for (Vector result : stats) {
				results.add(new UserStat(m_userService.getUser((Long) result
						.get(0)), ((BigDecimal) result.get(1)).intValue(),
						((BigDecimal) result.get(2)).intValue(),
						((BigDecimal) result.get(3)).intValue(),
						((BigDecimal) result.get(4)).doubleValue()));
			}
			element = new Element(cacheKey, new LeaderBoard(results, cacheKey.getCreated(), cacheKey.getPlayedThreshold()));
			m_cache.put(element);
		} else {
			log.debug("Cache hit for " + cacheKey);
		}
		return (LeaderBoard) element.getObjectValue();
	}


	@Override
	public LeaderBoard getUserStats(int playedThreshold, Authenticator.System system, long excludingUser, int maxResults) {
		CacheKey cacheKey = new CacheKey(playedThreshold, system, excludingUser, maxResults);
		Element element = m_cache.get(cacheKey);
		if (element == null || element.isExpired()) {
			// The parameter order here is threshold, system name, cap, then excluded user, which
			// differs from the uncapped excluding query.
			List<Vector> stats = getJpaTemplate().findByNamedQuery("topUserStatsOnSystemExcluding",
					playedThreshold, system.name(), maxResults, excludingUser);
			ArrayList<UserStat> results = new ArrayList<UserStat>();
			for (Vector result : stats) {
				results.add(new UserStat(m_userService.getUser((Long) result
						.get(0)), ((BigDecimal) result.get(1)).intValue(),
						((BigDecimal) result.get(2)).intValue(),
						((BigDecimal) result.get(3)).intValue(),
						((BigDecimal) result.get(4)).doubleValue()));
			}
			element = new Element(cacheKey, new LeaderBoard(results, cacheKey.getCreated(),cacheKey.getPlayedThreshold()));
			m_cache.put(element);
		} else {
			log.debug("Cache hit for " + cacheKey);
		}
		return (LeaderBoard) element.getObjectValue();
	}

	/**
	 * Tries thresholds 11, 9, 7, 5, 3 and 1 in turn, so a user who appears at 7 but not at 9 gets
	 * the threshold-7 board. Returns null when no board contains the user. Each step goes through
	 * the cache, so a run of misses can execute up to six queries.
	 */
	public LeaderBoard getHighestThresholdBoardFor(long userId) {
		for (int i = m_prePreparedThresholds.length ; i > 0; i--) {
			LeaderBoard leaderBoard = getUserStats(m_prePreparedThresholds[i - 1]);
			if (leaderBoard.getRank(userId) >= 0) {
				return leaderBoard;
			}
		}
		return null;
	}

	/**
	 * Runs the same descending search over the system-filtered boards that leave out
	 * excludingUser, and returns null when none of them ranks the user.
	 */
	public LeaderBoard getHighestThresholdBoardFor(long userId, Authenticator.System system, long excludingUser) {
		for (int i = m_prePreparedThresholds.length ; i > 0; i--) {
			LeaderBoard leaderBoard = getUserStats(m_prePreparedThresholds[i - 1], system, excludingUser);
			if (leaderBoard.getRank(userId) >= 0) {
				return leaderBoard;
			}
		}
		return null;
	}

	@Override
	public int getLeaderBoardPlayedThreshold() {
		return m_leaderBoardPlayedThreshold;
	}

	@Override
	public void setLeaderBoardPlayedThreshold(int leaderBoardPlayedThreshold) {
		m_leaderBoardPlayedThreshold = leaderBoardPlayedThreshold;
	}
	
	/**
	 * A threshold of 0 or below disables the leaderboard, while a threshold of 3, for example,
	 * enables it.
	 */
	@Override
	public boolean isLeaderBoardEnabled() {
		return m_leaderBoardPlayedThreshold > 0;
	}

	public void setUserService(UserService userService) {
		m_userService = userService;
	}

	/**
	 * Every getUserStats overload reads and writes this cache, so it must be set before the first
	 * call.
	 */
	public void setCache(Cache cache) {
		m_cache = cache;
	}

}
