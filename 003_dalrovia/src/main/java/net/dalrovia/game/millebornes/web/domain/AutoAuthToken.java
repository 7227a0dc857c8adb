/*
 * JPA entity that links a token, which is its key of up to 50 characters, to a URL, a user and an
 * expiry time.
 */
package net.dalrovia.game.millebornes.web.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class AutoAuthToken {
	@Id @Column(length=50) private String token;
	@Column(nullable=false) private String url;
	@Column(nullable=false) @Temporal(TemporalType.TIMESTAMP) private Date expires;
	@ManyToOne @JoinColumn(nullable=false) private User user;
	
	public AutoAuthToken() {
		
	}
	/**
	 * Expiry is counted from the current clock, so 60000 gives one minute after construction. The
	 * int parameter limits the span to about 24 days.
	 */
	public AutoAuthToken(String token, String url, User u, int validForMillis) {
		this.token = token;
		this.url = url;
		user = u;
		expires = new Date(System.currentTimeMillis() + validForMillis);
	}
	public String getUrl() {
		return url;
	}
	public Date getExpires() {
		return expires;
	}
	public User getUser() {
		return user;
	}
	public String getToken() {
		return token;
	}
}
