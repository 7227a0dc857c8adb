/*
 * Abstract JPA base for the ways a User can authenticate. It records the system used and the
 * owning user, and subclasses add the credentials.
 */
package net.dalrovia.game.millebornes.web.domain;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Represents a means of authenticating a user against the system
 * 
 */
@Entity
public abstract class Authenticator {
	
	public enum System { FACEBOOK, LOGIN, BEBO };
	
	/**
	 * The persistence provider assigns this id on persist; until then it is zero.
	 */
	@Id @GeneratedValue(strategy = GenerationType.TABLE) private long id;
	
	/**
	 * Stored as the enum name in a column of 12 characters.
	 */
	@Column(length=12)
	@Enumerated(EnumType.STRING)
	private System system;
	
	/**
	 * Each authenticator must have a user, and many may share one. Persisting or merging an
	 * authenticator cascades to that user.
	 */
	@ManyToOne(optional=false, cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	private User user;
	
	public Authenticator() {
	}
	
	public Authenticator(User u, System s) {
		this.user = u;
		this.system = s;
	}
	
	public System getSystem() {
		return system;
	}

	public long getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	/**
	 * Gives "FACEBOOK:" followed by the user's string form, and so on for the other systems. It
	 * throws on a default-constructed instance whose system is still null.
	 */
	public String toString() {
		return system.toString() + ":" + getUser();
	}

	/**
	 * \todo Check if this is being called by JPA!
	 */
	public void setUser(User user) {
		this.user = user;
	}	
}
