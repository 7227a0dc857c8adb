/*
 * Publishes the number of online users as a read-only JMX attribute named Milliarium. The value
 * comes from a UserPresenceService, which must be injected through the setter before the attribute
 * is first read.
 */
package net.dalrovia.game.millebornes.jmx;

import net.dalrovia.game.millebornes.web.service.UserPresenceService;

import org.apache.log4j.Logger;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "bean:name=Milliarium", 
        description = "Milliarium application statistics")
public class MilliariumJmx {

    private static final Logger log = Logger.getLogger(MilliariumJmx.class);
    private UserPresenceService m_userPresenceService;
    
    public void setUserPresenceService(UserPresenceService userPresenceService) {
        m_userPresenceService = userPresenceService;
    }

    /**
     * A currencyTimeLimit of 30 lets the JMX layer reuse a cached value for up to 30 seconds
     * before it calls this getter again.
     */
    @ManagedAttribute(currencyTimeLimit = 30)
    public int getOnlineUsers() {
        int onlineUserCount = m_userPresenceService.getOnlineUserCount();
        log.debug("getOnlineUsers() = " + onlineUserCount);
        return onlineUserCount;
    }
    
}
