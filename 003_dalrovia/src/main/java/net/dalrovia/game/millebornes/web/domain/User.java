/*
 * JPA entity for an account, either a person or an AI player whose aiClass names a PlayLogic
 * class. Identity rests only on the generated id through equals and hashCode, so set membership
 * such as hasFriend compares ids. Friends and groups are many-to-many, and groups are loaded
 * eagerly. Communication preferences and authenticators cascade with the user. The named queries
 * search nicknames within visibility levels and friend links.
 */
package net.dalrovia.game.millebornes.web.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Details of a user - either a physical being or an AI player.
 */
@Entity
@NamedQueries( {
			// A non-null aiClass is what marks a user as an AI.
			@NamedQuery(name="findAiUsers",
			query="select u from User u where u.aiClass is not null"),
			@NamedQuery(name="publicLike",
					query="select u from User u where u.nickName like ?1 and u.visibility=?2 and u.id<>?3"),
			@NamedQuery(name="friendsLike",
					query="select f from User as u join u.friends as f where u.id=?1 and f.nickName like ?2 and f.visibility=?3"),		
			@NamedQuery(name="friendsOf",
					query="select u from User as u join u.friends as f where f=?1")
})
public class User {

	public User() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE)
	private long id;

	// Initialised at the field, so the no-arg constructor also gets a registration date.
	@Column(nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date registered = new Date();

	@Column(nullable = true)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastLogin;

	private int loginCount;

	private String firstName;
	private String lastName;

	// Required and unique, so two users cannot share a nickname.
	@Column(unique = true,nullable=false)
	private String nickName;

	// Unique but nullable.
	@Column(unique=true)
	private String emailAddress;

	// Removing a user removes only the link rows, never the friend users themselves.
	@ManyToMany
	private Set<User> friends;

	@ManyToMany(fetch = FetchType.EAGER)
	private Set<Group> groups;

	private String emailValidationToken;
	private boolean emailConfirmed;
	
	private String aiClass;

	@OneToMany(mappedBy="user",cascade=CascadeType.ALL)
	@OrderBy("priority,provider,address")
	private List<CommunicationPreference> commsPrefs = new ArrayList<CommunicationPreference>();

	@OneToMany(mappedBy="user",cascade=CascadeType.ALL)
	private Collection<Authenticator> authenticators;

    // Stored as the constant's name. Twelve characters holds each of PUBLIC, FRIENDS and PRIVATE.
    @Enumerated(EnumType.STRING)
    @Column(length=12)
    private UserVisibility visibility;

	// New accounts default to PUBLIC, whereas the no-arg constructor leaves visibility null.
	public User(String first, String last, String nick, String email) {
		this.firstName = first;
		this.lastName = last;
		this.nickName = nick;
		this.emailAddress = email;
		this.registered = new Date();
        this.visibility = UserVisibility.PUBLIC;
	}

	public final String getFirstName() {
		return firstName;
	}

	public final void setFirstName(String first) {
		this.firstName = first;
	}

	public final String getLastName() {
		return lastName;
	}

	public final void setLastName(String last) {
		this.lastName = last;
	}

	public final String getEmail() {
		return emailAddress;
	}

	public final void setEmail(String email) {
		this.emailAddress = email;
	}

	public long getId() {
		return id;
	}

    public final void setId(long p_id)
    {
        this.id = p_id;
    }

    public final String getNickName() {
		return nickName;
	}

	public final void setNickName(String nick) {
		this.nickName = nick;
	}

	// Creates an empty set on first access, so this getter never returns null.
	public final Set<User> getFriends() {
        if (this.friends == null)
        {
            this.friends = new HashSet<User>();
        }
		return friends;
	}

	public final void setFriends(Set<User> f) {
		this.friends = f;
	}

	// Unlike getFriends, this getter can return null until addGroup runs.
	public final Set<Group> getGroups() {
		return groups;
	}

	public final void setGroups(Set<Group> g) {
		this.groups = g;
	}

	public String toString() {
		return nickName;
	}

	public Date getRegistered() {
		return registered;
	}

	public void setRegistered(Date date) {
		this.registered = date;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date date) {
		this.lastLogin = date;
	}

	public int getLoginCount() {
		return loginCount;
	}

	public void incLoginCount() {
		this.loginCount++;
	}

	public boolean isEmailConfirmed() {
		return emailConfirmed;
	}

	public void setEmailConfirmed(boolean confirmed) {
		this.emailConfirmed = confirmed;
	}

	public String getEmailValidationToken() {
		return emailValidationToken;
	}

	public void setEmailValidationToken(String token) {
		this.emailValidationToken = token;
	}

	public void addGroup(Group group) {
		if (groups == null) {
			groups = new HashSet<Group>();
		}
		groups.add(group);
	}

	public String getAiClass() {
		return aiClass;
	}

	public void setAiClass(String aiClass) {
		this.aiClass = aiClass;
	}

	public List<CommunicationPreference> getCommsPrefs() {
		return commsPrefs;
	}

	public Collection<Authenticator> getAuthenticators() {
		return authenticators;
	}

	public void setCommsPrefs(List<CommunicationPreference> prefs) {
		this.commsPrefs = prefs;
	}
	
	// Linear scan that returns the first authenticator for the given system, or null if there is
	// none or the collection was never created.
	public Authenticator getAuthenticator(Authenticator.System sys) {
		if (authenticators == null) {
			return null;
		}
		for (Authenticator authenticator : authenticators) {
			if (authenticator.getSystem() == sys) {
				return authenticator;
			}
		}
		return null;
	}

	public void addAuthenticator(Authenticator authenticator) {
		if (authenticators == null) {
			authenticators = new ArrayList<Authenticator>();
		}
		authenticators.add(authenticator);
	}

	// Returns false when no authenticator was ever added.
	public boolean removeAuthenticator(Authenticator authenticator) {
		if (authenticators == null) {
			return false;
		}
		return authenticators.remove(authenticator);
	}

    public UserVisibility getVisibility()
    {
        return this.visibility;
    }

    public void setVisibility(UserVisibility v)
    {
        this.visibility = v;
    }

	// Equal whenever the ids match. For example, two unsaved users both have id 0 and compare
	// equal.
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof User)
		{
			User user = (User) obj;
			return user.getId() == id;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return Long.valueOf(id).hashCode();
	}

    public boolean hasFriend(User friend)
    {
        return getFriends() !=null && getFriends().contains(friend);
    }

}
