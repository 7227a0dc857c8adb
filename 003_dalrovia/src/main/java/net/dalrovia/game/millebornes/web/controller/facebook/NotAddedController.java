/*
 * Renders the view resolved by the parent controller and adds two Facebook links to its model: an
 * add URL and a login URL, both leading back to index.htm. The Facebook service has to be set
 * before the first request, because every call uses it.
 */
package net.dalrovia.game.millebornes.web.controller.facebook;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.ParamUrlFilenameViewController;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookService;

import org.springframework.web.servlet.ModelAndView;

public class NotAddedController extends ParamUrlFilenameViewController
{
    private FacebookService m_facebookService;
    
    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) 
    {
        ModelAndView modelAndView = super.handleRequestInternal(request, response);
        modelAndView.addObject("addUrl", m_facebookService.getAddUrl("index.htm", request, response));
        modelAndView.addObject("loginUrl", m_facebookService.getLoginUrl("index.htm", request, response));
        return modelAndView;
    }

    public void setFacebookService(FacebookService facebookService) {
        m_facebookService = facebookService;
    }

}
