/*
 * Adds a fixed map of model objects, set through setParameters, to every view chosen by the parent
 * controller. A view name set through setViewName replaces the one the parent derives from the
 * request path.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.UrlFilenameViewController;

/**
 * Enhance UrlFilenameViewController to add model objects that are not specified
 * in the URL but are injected via IoC.
 * 
 */
public class ParamUrlFilenameViewController extends UrlFilenameViewController {

	private Map<String, Object> m_parameters;

	private String m_viewName;
	
	public void setViewName(String viewName) {
		m_viewName = viewName;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mav = super.handleRequest(request, response);
		// Added after the parent builds its result, so a key that is also in the parameters takes
		// the parameter's value.
		mav.addAllObjects(m_parameters);
		return mav;
	}

	public void setParameters(Map<String, Object> parameters) {
		m_parameters = parameters;
	}
	
	 @Override
	 protected String getViewNameForRequest(HttpServletRequest request) {
		 // Once set, the same view serves every request, whatever its path.
		 if (m_viewName != null) return m_viewName;
		 return super.getViewNameForRequest(request);
	 }

}
