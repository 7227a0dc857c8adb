package net.dalrovia.game.millebornes.web;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import net.dalrovia.game.millebornes.web.facebook.FacebookConstants;

import org.apache.commons.collections.IteratorUtils;
import org.apache.log4j.Logger;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * A filter which wraps Facebook requests, and allows for Facebook sessions to be tied to an actual HttpSession, keyed 
 * by the FB session key.
 * 
 * This 'implementation' is EXTREMELY basic, but does just enough to make some operations work, like getAttribute and getAttributeNames.
 * 
 * Session creation/destruction is reported to an HttpSessionListener which is looked up from the application context 
 * on first use.  The session map is kept in the servlet context.
 *
 */
public class FacebookSessionWrapper implements Filter, FacebookConstants {
	private static final String SESSION_MAP = "FacebookRequestWrapper.sessionMap";
	private static final Logger log = Logger.getLogger(FacebookSessionWrapper.class);
	private static final Logger sessionLog = Logger.getLogger(FacebookSession.class);
	private static final String FB_SESSION_KEY_COOKIE_NAME = "MILL_FB_SESSION_KEY";
	/** A session idle this long (web.xml's session-timeout, 30 minutes) is invalidated */
	private static final long SESSION_TIMEOUT = 30 * 60 * 1000L;
	
	private class FacebookSession implements HttpSession {
		private final String m_sessionId;
		private Map<String,Object> m_data = new HashMap<String, Object>();
		private final long m_creationTime;
		private long m_lastAccessedTime;
		
		public FacebookSession(String sessionId) {
			m_sessionId = sessionId;
			m_creationTime = System.currentTimeMillis();
			m_lastAccessedTime = System.currentTimeMillis();
		}

		/** {@inheritDoc} */
		public String getId() {
			return m_sessionId;
		}

		/** {@inheritDoc} */
		@SuppressWarnings("deprecation")
		public ServletContext getServletContext() {
			return m_filterConfig.getServletContext();
		}

		/** {@inheritDoc} */
		public Object getAttribute(String attr) {
			Object value = m_data.get(attr);
			sessionLog.debug(String.format("Getting %s=%s from session %s", attr, value, m_sessionId));
			return value;
		}

		/** {@inheritDoc} */
		@SuppressWarnings("unchecked")
		public Enumeration getAttributeNames() {
			return IteratorUtils.asEnumeration(m_data.keySet().iterator());
		}

		/** {@inheritDoc} */
		public long getCreationTime() {
			return m_creationTime;
		}

		/** {@inheritDoc} */
		public long getLastAccessedTime() {
			return m_lastAccessedTime;
		}

		/** {@inheritDoc} */
		public int getMaxInactiveInterval() {
			// Unused
			return 0;
		}

		/** {@inheritDoc} */
		public HttpSessionContext getSessionContext() {
			// No session context is available
			return null;
		}

		/** {@inheritDoc} */
		@SuppressWarnings("deprecation")
		public Object getValue(String attr) {
			// This method is deprecated - just alias the new one
			return getAttribute(attr);
		}

		/** {@inheritDoc} */
		@SuppressWarnings("deprecation")
		public String[] getValueNames() {
			// This method is deprecated - just alias the new one
			return m_data.keySet().toArray(new String[0]);
		}

		/** {@inheritDoc} */
		public void invalidate() {
			// Whack this in the Facebook session map and destroy it.
			getSessionMap().remove(m_sessionId);
			getHttpSessionListener().sessionDestroyed(new HttpSessionEvent(this));
		}

		/** {@inheritDoc} */
		public boolean isNew() {
			// Doesn't matter
			return false;
		}

		/** {@inheritDoc} */
		@SuppressWarnings("deprecation")
		public void putValue(String attr, Object value) {
			// This method is deprecated - just alias the new one
			setAttribute(attr, value);
		}

		/** {@inheritDoc} */
		public void removeAttribute(String attr) {
			m_data.remove(attr);

		}

		/** {@inheritDoc} */
		@SuppressWarnings("deprecation")
		public void removeValue(String attr) {
			// This method is deprecated - just alias the new one
			removeAttribute(attr);
		}

		/** {@inheritDoc} */
		public void setAttribute(String attr, Object value) {
			sessionLog.debug(String.format("Setting %s=%s into session %s", attr, value, m_sessionId));
			m_data.put(attr, value);
		}

		/** {@inheritDoc} */
		public void setMaxInactiveInterval(int interval) {
			// Do nothing with this
		}
		
		public void accessed() {
			m_lastAccessedTime = System.currentTimeMillis();
		}
	}
	
	private FilterConfig m_filterConfig;
	private HttpSessionListener m_httpSessionListener;
	
	public HttpSessionListener getHttpSessionListener() {
		if( m_httpSessionListener == null ) {
			WebApplicationContext appContext = (WebApplicationContext) m_filterConfig.getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			m_httpSessionListener = (HttpSessionListener) appContext.getBean("userPresenceService"); 
		}
		return m_httpSessionListener;
	}

	/**
	 * {@inheritDoc}
	 */
	public void destroy() {
		log.debug("destroy");
	}


	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		// See if the requested session ID is one of ours 
		ServletRequest current = request;
		HttpServletRequest httpRequest = (HttpServletRequest) current;
		if( null != getWrapperSessionId(httpRequest, (HttpServletResponse)response)) {
			// Wrap up, whack up 
			current = new FacebookRequestWrapper(httpRequest);
		}
		chain.doFilter(current, response);
	}

	private synchronized ConcurrentMap<String, FacebookSession> getSessionMap() {
		@SuppressWarnings("unchecked")
		ConcurrentMap<String, FacebookSession> sessionMap = (ConcurrentMap)m_filterConfig.getServletContext().getAttribute(SESSION_MAP);
		if( sessionMap == null ) {
			sessionMap = new ConcurrentHashMap<String, FacebookSession>();
			m_filterConfig.getServletContext().setAttribute(SESSION_MAP, sessionMap);
		}
		return sessionMap;
	}

	private static String getWrapperSessionId(HttpServletRequest request, HttpServletResponse response) {
		// Session key from the Facebook request parameters
		
		String sessionKey = request.getParameter(FacebookConstants.FB_SESSION_KEY);
		
		final boolean inFrame = ServletRequestUtils.getIntParameter(request, FacebookConstants.FB_IN_FRAME, 0) == 1;
		
		// See if we have any cookies at all
		String sessionKeyCookie = null;
		Cookie[] cookies = request.getCookies();
		if( cookies != null ) {
			for( int i = 0 ; i< cookies.length; i++ ) {
				if( cookies[i].getName().equals(FB_SESSION_KEY_COOKIE_NAME)) {
					// Ok, got it
					sessionKeyCookie = cookies[i].getValue();
					break;
				}
			}
		}
		
		if( sessionKey != null ) {
			// There is a session key 
			
			if( response != null && inFrame && !sessionKey.equals(sessionKeyCookie)) {
				// Running in frame with a missing or different cookie, so save the session key in a cookie
				log.debug("Request is in iframe but cookie missing or invalid.");
				response.addCookie(new Cookie(FB_SESSION_KEY_COOKIE_NAME, sessionKey));
			}
			log.debug("Found FB session key as parameter.");
			return sessionKey;
		} else if( sessionKeyCookie != null ) {
			log.debug("Using FB session key from cookie.");
			// Use that instead
			return sessionKeyCookie;
		} else {
			// none
			return null;
		}		
	}

	/**
	 * {@inheritDoc}
	 */
	public void init(FilterConfig filterConfig) {
		m_filterConfig = filterConfig;
		log.info("init");
	}
	
	private class FacebookRequestWrapper extends HttpServletRequestWrapper {

		public FacebookRequestWrapper(HttpServletRequest request) {
			super(request);
		}
		
		@Override
		public String getRequestedSessionId() {
			return getWrapperSessionId((HttpServletRequest)getRequest(), null);
		}
		
		@Override
		public HttpSession getSession() {
			return getSession(true);
		}
		
		@Override
		public HttpSession getSession(boolean create) {
			ConcurrentMap<String, FacebookSession> sessionMap = getSessionMap();
			String sessionId = getRequestedSessionId();
			FacebookSession session = sessionMap.get(sessionId);
			if( create && session == null ) {
				// Create it, unless a concurrent request for this key just has
				FacebookSession created = new FacebookSession(sessionId);
				session = sessionMap.putIfAbsent(sessionId, created);
				if( session == null ) {
					log.info(String.format("New session ID %s created", sessionId));
					session = created;
					
					// Set up new session
					getHttpSessionListener().sessionCreated(new HttpSessionEvent(session));
					
					// Nothing else expires them: drop the sessions left idle
					for( FacebookSession idle : sessionMap.values() ) {
						if( System.currentTimeMillis() - idle.getLastAccessedTime() > SESSION_TIMEOUT ) {
							idle.invalidate();
						}
					}
				}
			}
			// Update time accessed
			if( session != null ) {
				session.accessed();
			}
			return session;
		}
	}
}
