/*
 * JPA entity for how and where a user is told it is their turn: provider, address, priority,
 * enabled flag and retry schedule. The schedule is stored as a comma-separated string, and
 * getInterval parses it lazily into a transient array. setRetryIntervals and the @PostLoad hook
 * both clear that cache so it is rebuilt from the current string. COMPARATOR orders preferences by
 * priority, then provider, then address.
 */
package net.dalrovia.game.millebornes.web.domain;

import java.util.Comparator;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.log4j.Logger;

/**
 * Describes the way in which a User should be notified when it is their
 * turn to play.
 * 
 *
 */
@Entity
@Table(name="COMM_PREF")
@NamedQueries(value={
    @NamedQuery(name="findByProviderAddress", query="select p from CommunicationPreference p where p.provider=?1 and p.address=?2")
})
public class CommunicationPreference {
	private static final Logger log = Logger.getLogger(CommunicationPreference.class);

	public static enum Type { IM };
	public static enum Provider { GTALK, WINDOWS_LIVE, AIM, EMAIL, JABBER, FACEBOOK, BEBO }
	
	@Id @GeneratedValue(strategy = GenerationType.TABLE) private long id;
	@Column(nullable=false, length=12) @Enumerated(EnumType.STRING) private Type type = Type.IM;
	@Column(nullable=false, length=12) @Enumerated(EnumType.STRING) private Provider provider = Provider.GTALK;
	@Column(nullable=false) private String address;
	private boolean enabled;
	private int priority;
	@JoinColumn(nullable=false) @ManyToOne(optional=false, cascade={ CascadeType.PERSIST, CascadeType.MERGE }) private User user;
	// Raw schedule text. parsedIntervals is derived from it and is never persisted.
	private String retryIntervals;
	@Column private int betweenSecs;
	@Transient private int[] parsedIntervals;
	
	// Ascending priority comes first, then provider in enum declaration order, then address in
	// alphabetical order. A null address throws when the first two keys tie.
	public static final Comparator<CommunicationPreference> COMPARATOR = new Comparator<CommunicationPreference>() {
		public int compare(CommunicationPreference left, CommunicationPreference right) {
			if (left.getPriority() > right.getPriority())
				return 1;
			if (left.getPriority() < right.getPriority())
				return -1;
			int comp = left.getProvider().compareTo(right.getProvider());
			if (comp == 0)
				comp = left.getAddress().compareTo(right.getAddress());
			return comp;
		}
	};

	public CommunicationPreference() {		
	}
	
	public CommunicationPreference(User u, Provider prov, String addr, int prio, boolean e, String intervals) {
		user = u;
		type = Type.IM; 
		provider = prov;
		address = addr;
		priority = prio;
		retryIntervals = intervals;
		enabled = e;
	}
	
	// Like the six-argument constructor, but also sets betweenSecs, which that constructor leaves
	// at zero.
	public CommunicationPreference(User u, Provider prov, String addr, int prio, boolean e, String intervals, int between) {
	    this(u, prov, addr, prio, e, intervals);
        betweenSecs = between;
    }
	
	public Type getType() {
		return type;
	}
	public void setType(Type t) {
		type = t;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean e) {
		enabled = e;
	}
	public long getId() {
		return id;
	}
	public Provider getProvider() {
		return provider;
	}
	public void setProvider(Provider p) {
		provider = p;
	}
	public User getUser() {
		return user;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int p) {
		priority = p;
	}
	public String toString() {
		return getId()+":"+getType()+":"+getProvider()+":'"+getAddress()+"':"+getPriority()+"':"+isEnabled();
	}

	public String getRetryIntervals() {
		return retryIntervals;
	}
	public void setRetryIntervals(String intervals) {
		retryIntervals = intervals;
		initIntervals();
	}
	
	// Clearing the cache here and in setRetryIntervals makes the next getInterval call parse the
	// current string.
	@PostLoad protected void initIntervals() {
		parsedIntervals = null;
	}
	
    public int getBetween() {
        return betweenSecs;
    }
    public void setBetween(int between) {
        betweenSecs = between;
    }
	
	/*
	 * Intervals are specified in a string:
	 * 	5,10,15= 5-minute, then 10-minute, then 15 minute intervals
	 *  10,15,20,* = 10 min, then 15 min, then every 20 minutes
	 *  1,* = 1 minute, chack every 1 minute
	 *  <none specified> = do not retransmit
	 */
	public int getInterval(int index) {
		// Returns the wait before retry number index, with zero meaning no further retry. A null
		// schedule never retries.
		if (retryIntervals == null)
			return 0;
		if (parsedIntervals == null)
			parsedIntervals = parseIntervals(retryIntervals);
		
		try {
			// For "10,15,20,*", parsed as {10,15,20,-1}: indices 0 to 2 give 10, 15 and 20. Index
			// 3 hits the trailing -1 and gives 20, and index 5 also gives 20 because the array
			// ends in -1. For "5,10", index 2 gives 0.
			if (index < parsedIntervals.length) {
				if (index == parsedIntervals.length - 1 && parsedIntervals[index] == -1)
					return parsedIntervals[index - 1];
				else
					return parsedIntervals[index];
			} else { // parsedIntervals.length <= index
				if (parsedIntervals[parsedIntervals.length - 1] != -1)
					return 0;
				else
					return parsedIntervals[parsedIntervals.length - 2];	
			}
		} catch (RuntimeException e) {
			// An empty array from a failed parse makes the last-element lookup throw, and that
			// ends here as zero, meaning no retry.
			log.debug("Unable to parse repeat intervals", e);
			return 0;
		}
	}
	
	// Each entry must be a positive integer, except for a final "*" that is not first, which
	// becomes -1 and repeats the previous value. One bad entry empties the whole result. "0,5",
	// "*", "5,*,10" and "5, 10" (the space fails parseInt) all give {}.
	private static int[] parseIntervals(String intervals) {
		if (intervals == null)
			return new int[0];
		try {
			String[] strIntervals = intervals.split(",");
			int[] intIntervals = new int[strIntervals.length];
			for (int i = 0; i < strIntervals.length; i++) {
				if (i > 0 && i == strIntervals.length - 1 && strIntervals[i].equals("*")) // '*' only allowed last
					intIntervals[i] = -1;
				else {
					intIntervals[i] = Integer.parseInt(strIntervals[i]);
					if (intIntervals[i] <= 0)
						throw new IllegalArgumentException();
				}
			}
			return intIntervals;
		} catch (RuntimeException e) {
			log.warn("Invalid retry intervals specified '"+intervals+"'");
			return new int[0];
		}
	}

}
