package net.dalrovia.game.millebornes.web;

import java.net.ServerSocket;

import javax.servlet.http.HttpSessionEvent;

import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The web application as the servlet container runs it: the real Spring XML of WEB-INF, an
 * in-memory database and a local SMTP server, one instance for all tests of a run. Requests go
 * through the DispatcherServlet; a view's JSP is not rendered, its model is left in the request.
 */
public abstract class WebTestSupport {

    protected static final GreenMail MAIL;
    protected static final MockServletContext SERVLET_CONTEXT;
    protected static final WebApplicationContext CONTEXT;
    protected static final DispatcherServlet DISPATCHER;

    static {
        try {
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            MAIL = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            MAIL.start();
            System.setProperty("mail.port", Integer.toString(port));
            System.setProperty("db.url", "jdbc:hsqldb:mem:webtest");
            System.setProperty("java.awt.headless", "true");
            SERVLET_CONTEXT = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
            SERVLET_CONTEXT.setContextPath("/jsmb-dev");
            SERVLET_CONTEXT.addInitParameter("contextConfigLocation", "/WEB-INF/applicationContext*.xml");
            CONTEXT = new ContextLoader().initWebApplicationContext(SERVLET_CONTEXT);
            MockServletConfig config = new MockServletConfig(SERVLET_CONTEXT, "jsmb");
            config.addInitParameter("contextConfigLocation", "/WEB-INF/jsmb-servlet*.xml");
            DISPATCHER = new DispatcherServlet();
            DISPATCHER.init(config);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A new browser session, announced to the application as the container does. */
    protected static MockHttpSession newSession() {
        MockHttpSession session = new MockHttpSession(SERVLET_CONTEXT);
        new HttpSessionListenerImpl().sessionCreated(new HttpSessionEvent(session));
        return session;
    }

    /** GET or POST path (e.g. "/home.htm") with name, value, name, value... parameters. */
    protected static MockHttpServletResponse request(String method, String path, MockHttpSession session, String... params)
            throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(SERVLET_CONTEXT, method, "/jsmb-dev" + path);
        request.setContextPath("/jsmb-dev");
        request.setServletPath(path);
        request.setSession(session);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        DISPATCHER.service(request, response);
        lastRequest = request;
        return response;
    }

    /** The request of the last call, holding the model of the view it rendered. */
    protected static MockHttpServletRequest lastRequest;

    /** Registers a new user through register.htm and returns the logged-in session. */
    protected static MockHttpSession register(String email, String password, String nickName) throws Exception {
        MockHttpSession session = newSession();
        request("POST", "/register.htm", session, "email", email, "password", password, "nickName", nickName);
        return session;
    }

    protected static User loggedInUser(MockHttpSession session) {
        return CONTEXT.getBean("userPresenceService", UserPresenceService.class).getLoggedInUser(session);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T bean(String name) {
        return (T) CONTEXT.getBean(name);
    }
}
