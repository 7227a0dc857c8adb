/*
 * Lets the logged-in user replace their list of alert preferences. A submit reads rows numbered
 * pref.0, pref.1 and so on from the request until one lacks a valid provider. It builds a
 * preference set from those rows, saves it through the user service and stores the returned user
 * in the session. Either way, the form is shown again with fresh backing data and reference data.
 * referenceData supplies the providers, the interval choices with their labels, the highest
 * existing priority and the next free row number for the page.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.dto.ChangeAlerts;
import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * This controller is invoked when the user enters their communication preferences.
 * It has a single action, to update existing and insert new comms prefs.
 * <ul>
 * <li>/changealerts - validate and set the user's comms prefs and redisplay
 * the form</li>
 * </ul>
 */
public class ChangeAlertsController extends SimpleFormController {
	private static final Logger log = Logger.getLogger(ChangeAlertsController.class);
	private UserService m_userService;
	private UserPresenceService m_userPresenceService;

	/**
	 * Interval choices offered on the form. The leading number is in seconds, as the labels show
	 * (7200 is 2 hours), and "0" means a single alert.
	 */
	private static final List<String> INTERVALS = Arrays.asList("0", "60,*", "7200,*", "21600,*", "86400,*", "172800,*", "604800,*");
	private static final Map<String,String> INTERVAL_LABEL = new HashMap<String, String>();

	static {
		INTERVAL_LABEL.put("0", "Once");
		INTERVAL_LABEL.put("60,*", "1 min");
		INTERVAL_LABEL.put("7200,*", "2 hours");
		INTERVAL_LABEL.put("21600,*", "6 hours");
		INTERVAL_LABEL.put("86400,*", "day");
		INTERVAL_LABEL.put("172800,*", "2 days");
		INTERVAL_LABEL.put("604800,*", "week");
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {

		try {

			// Build our comms prefs from the request
			User user = getRequestUser(request);
			Set<CommunicationPreference> prefs = new HashSet<CommunicationPreference>();

			int prefNum = 0;
			// Example: rows 0 and 1 are posted and row 2 is absent, so the provider for row 2
			// stays null and the loop ends with two preferences. A gap also ends the loop, so a
			// posted row 3 would be ignored.
			while(true) {

				CommunicationPreference.Provider provider = null;
				try {
					// A missing parameter gives a null name and an unknown name matches no
					// constant. Enum.valueOf throws in both cases, which is caught and leaves
					// provider null.
					provider = CommunicationPreference.Provider.valueOf(ServletRequestUtils.getStringParameter(request, "pref." + prefNum + ".provider"));
				} catch (RuntimeException re) {
					// Ignore
				}

				if (provider != null) {
					String address = ServletRequestUtils.getStringParameter(request, "pref." + prefNum + ".address");
					// Priority is required. A non-numeric value throws
					// ServletRequestBindingException, which the RuntimeException catch below does
					// not handle; a missing one is unboxed from null and reported below as a failed
					// update.
					int priority = ServletRequestUtils.getIntParameter(request, "pref." + prefNum + ".priority");
					boolean enabled = ServletRequestUtils.getBooleanParameter(request, "pref." + prefNum + ".enabled", false);
					String intervals = ServletRequestUtils.getStringParameter(request, "pref." + prefNum + ".intervals");
					// A missing intervals parameter makes this throw NullPointerException, which
					// the outer catch reports as a failed update. "0" is stored as null.
					if (intervals.equals("0")) {
						intervals = null;
					}

					prefs.add(new CommunicationPreference(user, provider, address, priority, enabled, intervals));

					prefNum++;
				} else {
					break;
				}
			}

			// Update comms prefs
			m_userPresenceService.updateUser(request.getSession(),
					m_userService.updateCommPrefs(user, prefs));

			// The form view is returned, not a success view. The command is rebuilt from the user
			// just stored in the session, so the page shows the saved rows.
			Map<String, Object> model = errors.getModel();
			model.put(getCommandName(), formBackingObject(request));
			model.putAll(referenceData(request, command, errors));
			return new ModelAndView(getFormView(), model);

		} catch (RuntimeException re) {
			log.error("Unable to update comms prefs", re);
			// Adds a global error keyed edit_alerts.failed. None of the rows read so far are
			// saved.
			errors.reject("edit_alerts.failed", "Failed to update your alerting preferences");
			Map<String, Object> model = errors.getModel();
			model.put(getCommandName(), formBackingObject(request));
			model.putAll(referenceData(request, command, errors));
			return new ModelAndView(getFormView(), model);
		}
		
	}


	@Override
	protected Map<String, Object> referenceData(HttpServletRequest request, Object command, Errors errors)
			throws Exception {
		Map referenceData = super.referenceData(request, command, errors);
		if (referenceData == null) {
			referenceData = new HashMap<String, Object>();
		}
		referenceData.put("providers", CommunicationPreference.Provider.values());

		// Include user's comms prefs
		List<CommunicationPreference> commsPrefs = getRequestUser(request).getCommsPrefs();
		referenceData.put("highestPriority", getHighestPriority(commsPrefs));
		// Existing rows use numbers 0 to size-1, so a user with 3 preferences gets nextId 3 for
		// the next row added on the page.
		referenceData.put("nextId", commsPrefs.size());
		referenceData.put("INTERVALS", INTERVALS);
		referenceData.put("INTERVAL_LABEL", INTERVAL_LABEL);
		return referenceData;
	}


	/**
	 * Returns 0 for an empty list, or for one with no positive priority.
	 */
	private int getHighestPriority(List<CommunicationPreference> commsPrefs) {
		int highest = 0;
		for (CommunicationPreference cP : commsPrefs) {
			if (cP.getPriority() > highest) {
				highest = cP.getPriority();
			}
		}
		return highest;
	}


	@Override
	protected Object formBackingObject(HttpServletRequest request)
	throws Exception {
		return new ChangeAlerts(getRequestUser(request).getCommsPrefs());
	}


	private User getRequestUser(HttpServletRequest request) {
		return m_userPresenceService.getLoggedInUser(request.getSession());
	}


	@Required
	public final void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}

	public final void setUserService(UserService userService) {
		m_userService = userService;
	}


}
