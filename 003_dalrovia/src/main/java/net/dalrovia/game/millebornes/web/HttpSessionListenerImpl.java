/*
 * Forwards session creation and destruction events to the "userPresenceService" bean in the root
 * Spring web application context. The bean is looked up on the first event and cached for later
 * events.
 */
package net.dalrovia.game.millebornes.web;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.springframework.web.context.WebApplicationContext;

public class HttpSessionListenerImpl implements HttpSessionListener {
    private HttpSessionListener m_httpSessionListener = null;
    
    /**
     * The root context must be registered by the first session event, and the bean must implement
     * HttpSessionListener, or the cast fails.
     */
    public HttpSessionListener getHttpSessionListener(HttpSessionEvent httpSessionEvent) {
        if (m_httpSessionListener == null) {
            ServletContext servletContext = httpSessionEvent.getSession().getServletContext();
            WebApplicationContext appContext = (WebApplicationContext)
                servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
            m_httpSessionListener = (HttpSessionListener)
                appContext.getBean("userPresenceService");
        }
        return m_httpSessionListener;
    }
    
    public void sessionCreated(HttpSessionEvent httpSessionEvent) {
        getHttpSessionListener(httpSessionEvent).sessionCreated(httpSessionEvent);
    }
    
    public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
        getHttpSessionListener(httpSessionEvent).sessionDestroyed(httpSessionEvent);
    }
}
