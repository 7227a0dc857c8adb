/*
 * Authenticator for the LOGIN system that holds an email, unique across rows, and a password of up
 * to 40 characters.
 */
package net.dalrovia.game.millebornes.web.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

@Entity
@NamedQueries({
    // Matches the exact email and password, bound as positional parameters 1 and 2, against the
    // stored columns.
    @NamedQuery(name="fromEmailAndPassword", query="select a from LoginAuthenticator a where a.email=?1 and a.password=?2")
    })
public class LoginAuthenticator extends Authenticator {

	@Column(unique=true) private String email;
    @Column(length=40) private String password;

    public LoginAuthenticator() {		
	}
	
	public LoginAuthenticator(User u, String login, String p) {
		super(u, System.LOGIN);
		this.email = login;
	    this.password = p;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

    public String getPassword() {
		return password;
	}

	public void setPassword(String p) {
		this.password = p;
	}	
}
