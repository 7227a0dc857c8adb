/*
 * Writes a text description of the user whose id is set through the userid attribute, or "No such
 * user" when the lookup returns null. The UserService comes from the web application context on
 * first render and is then reused.
 */
package net.dalrovia.game.millebornes.web.taglib;

import javax.servlet.jsp.JspWriter;

import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.springframework.web.servlet.tags.RequestContextAwareTag;

public class DescribeUserTag extends RequestContextAwareTag 
{
    private Long m_userId;
    
    private UserService m_userService;
    
    /**
     * The bean is looked up by name only while the field is null, so a reused tag instance keeps
     * its first lookup.
     */
    private void init()
    {
        if (m_userService == null)
        {
            m_userService = (UserService) getRequestContext().getWebApplicationContext().getBean("userService");
        }
    }
	
    public void setUserid(Long userId) 
    {
        m_userId = userId;
    }
	
	@Override
	protected int doStartTagInternal() throws Exception
	{
        init();
		
		User user = m_userService.getUser(m_userId);
		
		JspWriter writer = pageContext.getOut();
		
		if (user == null)
		{
			writer.print("No such user");
		}
		else
		{		
			writer.print(m_userService.describe(user));
		}
		
        // The tag renders no body; its output is the printed text alone.
        return SKIP_BODY;       
	}
}
