package net.dalrovia.game.millebornes.web.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Delegates authentication to an external service, eg Facebook
 * 
 * <p>fixme:
 * <li>save() - can we save?
 * <li>Calling setUser() inheritance. Do we really have to custom-code
 *      persistent setters?
 * 
 *
 */
@Entity
@NamedQueries({
	@NamedQuery(name="findByForeignId", query="select da from DelegatedAuthenticator da where da.system=?1 and da.foreignId=?2")
	})
public class DelegatedAuthenticator extends Authenticator {

	@Column private String foreignId;
	
	public DelegatedAuthenticator() {
	}
	
	public DelegatedAuthenticator(User u, System s, String uid) {
		super(u, s);
		foreignId = uid;
	}
	
	public String getForeignId() {
		return foreignId;
	}
}
