/*
 * Measures how long each request takes and logs it, at info level when it takes over 500 ms and at
 * debug level otherwise. preHandle and afterCompletion share state through three request
 * attributes: the start time, the current nesting depth and the deepest depth reached. A request
 * that passes through the interceptor more than once is therefore timed only once, from its first
 * entry to its outermost completion. A counter on the interceptor instance, shared by all
 * requests, tracks how many passes are in progress and is printed in each log line.
 */
package net.dalrovia.game.millebornes.web;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Track slow requests.
 * 
 */
public class TimerInterceptor extends HandlerInterceptorAdapter {
	private static final String START_TIME = "START_TIME";
	private static final Logger log = Logger.getLogger(TimerInterceptor.class);
	private static final String NEST_LEVEL = "NEST_LEVEL";
	private static final String MAX_NEST_LEVEL = "MAX_NEST_LEVEL";
	/**
	 * Incremented on each preHandle and decremented on each afterCompletion, so a nested pass of
	 * one request counts more than once.
	 */
	private final AtomicInteger m_pendingRequests = new AtomicInteger();

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		m_pendingRequests.incrementAndGet();
		Long startTime = (Long) request.getAttribute(START_TIME);
		// Set only on first entry, so a nested pass keeps the outer start time.
		if (startTime == null) {
			request.setAttribute(START_TIME, System.currentTimeMillis());
		}
		Integer nestLevel = (Integer) request.getAttribute(NEST_LEVEL);
		Integer maxNestLevel = (Integer) request.getAttribute(MAX_NEST_LEVEL);
		if (nestLevel == null) {
			nestLevel = 0;
			log.debug("Incoming request to " + getUrl(request) + ", " + m_pendingRequests + " pending.");
		} else {
			nestLevel++;
		}
		request.setAttribute(NEST_LEVEL, nestLevel);
		// Example: the outer entry stores depth 0 and max 0; a nested entry then stores depth 1
		// and max 1.
		request.setAttribute(MAX_NEST_LEVEL, Math.max(nestLevel, (maxNestLevel == null) ? 0 : maxNestLevel));
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		m_pendingRequests.decrementAndGet();
		Integer nestLevel = (Integer) request.getAttribute(NEST_LEVEL);
		Long startTime = (Long) request.getAttribute(START_TIME);
		if (nestLevel != null) {
			// Only the outermost completion logs. An inner one just steps the depth back, so in
			// the example the nested completion stores 0 and the outer completion then logs with
			// max nest 1.
			if (nestLevel == 0) {
				long duration = (System.currentTimeMillis() - startTime);
				if (duration > 500) {
					log.info("Slow request to " + getUrl(request) + " took " + duration + "ms, " + m_pendingRequests
							+ " pending, max nest " + request.getAttribute(MAX_NEST_LEVEL) + ".");
				} else {
					log.debug("Request to " + getUrl(request) + " took " + duration + "ms, " + m_pendingRequests
							+ " pending, max nest " + request.getAttribute(MAX_NEST_LEVEL));
				}
			} else {
				nestLevel--;
				request.setAttribute(NEST_LEVEL, nestLevel);
			}
		}
	}

	private String getUrl(HttpServletRequest request) {
		String queryString = request.getQueryString();
		return request.getRequestURI() + (queryString == null ? "" : "?" + queryString);
	}
}
