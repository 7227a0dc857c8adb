/*
 * Creates auto-login links. Each link carries a generated URL-safe token, stored through JPA
 * together with the target URL, the user and a validity in milliseconds. getToken reads the stored
 * token back by that value as its primary key. The class-level @Transactional makes each public
 * method run in a transaction.
 */
package net.dalrovia.game.millebornes.web.service;

import net.dalrovia.game.millebornes.web.domain.AutoAuthToken;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.tool.TokenGenerator;

import org.springframework.orm.jpa.support.JpaDaoSupport;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class AutoAuthServiceImpl 
	extends JpaDaoSupport 
	implements AutoAuthService {

	private TokenGenerator m_tokenGenerator;
	private String m_domain;
	private String m_contextRoot;

	public void setTokenGenerator(TokenGenerator tokenGenerator) {
		m_tokenGenerator = tokenGenerator;
	}

	@Override
	public String getAutoAuthUrl(String url, User u, int validForMillis) {

		String token = m_tokenGenerator.generateUrlSafeToken();
		AutoAuthToken autoAuthToken = new AutoAuthToken(token,url,u,validForMillis);
		// The token is persisted before the link is returned, so the link can be looked up once
		// the transaction commits.
		persist(autoAuthToken);
		
		// The token rides in the t query parameter of auto.htm, under the domain and context root
		// set through the setters, which must be set first.
		return "http://" + m_domain + "/" + m_contextRoot + "/auto.htm?t=" + token;
	}

	@Override
	public AutoAuthToken getToken(String token) {
		// Looks the token up as the entity's primary key; the call returns null when no stored
		// token matches.
		return getJpaTemplate().find(AutoAuthToken.class, token);
	}
	
	public void persist(AutoAuthToken autoAuthToken) {
		getJpaTemplate().persist(autoAuthToken);
		
	}

	public void setDomain(String domain) {
		m_domain = domain;
	}

	public void setContextRoot(String contextRoot) {
		m_contextRoot = contextRoot;
	}

}
