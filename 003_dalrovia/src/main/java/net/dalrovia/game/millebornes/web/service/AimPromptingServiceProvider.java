/*
 * Runs one instant-message account through the Acc session library, and sends prompts and answers
 * through it. connect starts a daemon pump thread that signs on, then loops: it pumps session
 * events and serves at most one posted request per pass. Callers on other threads hand their work
 * to that loop through request fields guarded by this object's monitor, and block until the loop
 * clears the field. getRoster and isAvailable skip that hand-off when they run on the pump thread
 * itself, which they detect through the m_session thread-local. Session state changes feed a
 * failure count, and isEnabled turns that count into a growing reconnect delay.
 */
package net.dalrovia.game.millebornes.web.service;

import com.aol.acc.AccBartItem;
import com.aol.acc.AccBuddyList;
import com.aol.acc.AccClientInfo;
import com.aol.acc.AccException;
import com.aol.acc.AccGroup;
import com.aol.acc.AccIm;
import com.aol.acc.AccImSession;
import com.aol.acc.AccImSessionType;
import com.aol.acc.AccParticipant;
import com.aol.acc.AccPermissions;
import com.aol.acc.AccPreferences;
import com.aol.acc.AccPreferencesHook;
import com.aol.acc.AccResult;
import com.aol.acc.AccSession;
import com.aol.acc.AccSessionState;
import com.aol.acc.AccUser;
import com.aol.acc.AccUserState;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.util.StringUtils;
import org.springframework.beans.factory.DisposableBean;

/**
 * All AccSession work runs on the pump thread started by connect. Other threads post one request
 * into a field and wait on this monitor until the pump clears that field and notifies; a caller
 * posts only in its turn, so no other caller's request or answer replaces its own. Each loop
 * pass handles at most one request, in the order add, remove, send, status, roster, online status.
 */
public class AimPromptingServiceProvider 
	extends AbstractInstantMessageProvider 
	implements Runnable, DisposableBean {

	/**
	 * Keeps session preferences in an in-memory map held by this hook object; there are no
	 * defaults, so an unset specifier reads as null.
	 */
	public class Prefs extends AccPreferencesHook {

		HashMap<String,String> map = new HashMap<String,String>();
		
		public String getValue(String specifier) {
			return map.get(specifier);
		}

		public String getDefaultValue(String specifier) {
			return null;
		}

		public void setValue(String specifier, String value) {
			map.put(specifier,value);
		}

		/**
		 * Stores null rather than removing the key, so getValue returns null but the key still
		 * shows up in getChildSpecifiers.
		 */
		public void reset(String specifier) {
			map.put(specifier,null);
		}

		/**
		 * Plain prefix match: for specifier "a.b" both "a.b.c" and "a.bc" are returned, "a.b"
		 * itself is not, and null (not an empty array) comes back when nothing matches.
		 */
		public String[] getChildSpecifiers(String specifier) {
			
			Vector<String> v = new Vector<String>();
			for (String s : map.keySet()) {
				if (s.startsWith(specifier) && !s.equals(specifier)) v.add(s);
			}
			
			if (v.size() > 0) return v.toArray(new String[0]);
			else return null;
		}
	}

	/**
	 * Listener installed on the session in run; it answers incoming IMs and tracks the session
	 * state for isConnected and isEnabled.
	 */
	public class PromptingAccEvents extends DefaultAccEvents {
		
		@Override
		public void OnImReceived(
				AccSession session, 
				AccImSession imSession, 
				AccParticipant participant, 
				AccIm im) {
			log.debug("OnImReceived");
			
			try {
				// The message text is converted to plain text, and the sender's name is cut down
				// to its bare address before the prompting service sees them.
				String msg = im.getConvertedText("text/plain");

				String response = m_userPromptingService.getResponseToMessage(
						AimPromptingServiceProvider.this, 
						StringUtils.parseBareAddress(participant.getUser().getName()), 
						msg);
				
				// A null response means no reply; otherwise the received IM object is reused with
				// its text replaced and sent back over the same IM session.
				if (response != null) {
					im.setText(response);
					imSession.sendIm(im);
				}
				
			} catch (AccException e) {
				log.error("Unable to respond to incoming message.", e);
			}
			
		}
		
		@Override
		public void OnStateChange(
				AccSession session,
				AccSessionState sessionState, 
				AccResult result) {
			super.OnStateChange(session, sessionState, result);
			
			m_sessionState = sessionState;
			
			// Going offline ends the pump loop and starts the reconnect back-off: each drop raises
			// m_failCount and stamps m_lastFailure, which isEnabled reads.
			if (AccSessionState.Offline.equals(sessionState)) {
				m_running = false;
				m_lastFailure = new Date();
				m_failCount++;
			}
			
			// Reaching Online clears the back-off, so the next failure starts again from a single
			// wait step.
			if (AccSessionState.Online.equals(sessionState)) {
				m_failCount = 0;
				m_lastFailure = null;
			}
			
		}

		@Override
		protected Logger getLog() {
			return log;
		}

	}
	
	private static final Logger log = Logger.getLogger(AimPromptingServiceProvider.class);
		
	/**
	 * isEnabled multiplies this step by m_failCount and caps the product at
	 * MAX_WAIT_BETWEEN_FAILURES, both in milliseconds.
	 */
	private static final int WAIT_BETWEEN_FAILURES = 30000; // 30 seconds
	private static final int MAX_WAIT_BETWEEN_FAILURES = 180000; // 3 minutes
	
	/**
	 * Written into the client description before sign-on.
	 */
	private String m_key;

	private Thread m_messagePumpThread;
	private AccSessionState m_sessionState;
	private int m_failCount;
	private boolean m_running;

	/**
	 * Request slots read by the pump loop: a non-null value (or true for m_updateLocalRoster) is a
	 * pending request. The loop clears the slot in a finally block and notifies, which is what the
	 * waiting caller loops on. m_targetBuddy travels with m_messageToSend and is cleared with it.
	 */
	private String m_buddyToAdd;
	private String m_buddyToRemove;
	private String m_messageToSend;
	private String m_targetBuddy;
	private String m_newStatusMessage;
	private boolean m_updateLocalRoster; 

	/**
	 * Replaced as a whole by updateRoster and never changed in place, so readers outside the
	 * monitor see a complete map.
	 */
	private volatile HashMap<String,UserPresenceService.OnlineStatus> m_roster;
	
	/**
	 * Null when there has been no failure since the session last reached Online.
	 */
	public Date m_lastFailure;

	/**
	 * Set only on the pump thread, so a non-null get() tells a caller it is on the pump thread and
	 * may use the session directly.
	 */
	private ThreadLocal<AccSession> m_session = new ThreadLocal<AccSession>();
	
	/**
	 * Callers reset this to false before posting; the pump sets it true only when an add, remove
	 * or send finishes without an exception.
	 */
	private boolean m_actionSuccess;

	private String m_getOnlineStatusFor;

	/**
	 * Answer to m_getOnlineStatusFor; the pump sets it to OFFLINE first and changes it only if the
	 * lookup succeeds.
	 */
	private UserPresenceService.OnlineStatus m_buddyStatus;

	/**
	 * Set by destroy; it ends the pump loop on its next check and makes connect return without
	 * starting a pump.
	 */
	private boolean m_shutdown;

	/** True from a caller's posting of a request until it has its answer */
	private boolean m_requestInHand;

	/** Called holding this monitor: waits until no other caller has a request in hand, then takes the turn */
	private void awaitTurn() {
		// An interrupt is logged and the wait resumes, so a caller leaves only once it has the
		// turn.
		while (m_requestInHand) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				log.error("Interrupted", e);
			}
		}
		m_requestInHand = true;
	}

	/** Ends the caller's turn; the answer fields stay its own until it leaves this monitor */
	private void endTurn() {
		m_requestInHand = false;
		notifyAll();
	}

	@Override
	public synchronized boolean checkRoster(CommunicationPreference commsPref) {
		awaitTurn();
		m_actionSuccess = false;
		if (commsPref.isEnabled()) {
			m_buddyToAdd = commsPref.getAddress();
			// wait releases the monitor, which lets the pump enter its synchronized block to
			// handle the request.
			while (m_buddyToAdd != null) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					log.error("Interrupted", e);
				} 
			}
		} else {
			m_buddyToRemove = commsPref.getAddress();
			while (m_buddyToRemove != null) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					log.error("Interrupted", e);
				} 
			}
		}
		endTurn();
		return m_actionSuccess;
	}

	@Override
	public synchronized void removeFromRoster(String address) {
		awaitTurn();
		m_buddyToRemove = address;
		while (m_buddyToRemove != null) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				log.error("Interrupted", e);
			} 
		}
		endTurn();
	}

	@Override
	public boolean isEnabled() {
	
		if (!super.isEnabled()) return false;
		
		// if there was a failure, have we waited long enough?
		if (m_lastFailure != null) {
			// Example: with m_failCount 2 and 20 s since the failure, min(180000, 60000) - 20000 =
			// 40000 ms, so it logs "Waiting another 40s" and returns false; from seven failures
			// on, the wait is capped at 180000 ms.
			long waitFor = Math.min(MAX_WAIT_BETWEEN_FAILURES, (m_failCount * WAIT_BETWEEN_FAILURES)) 
				- (System.currentTimeMillis() - m_lastFailure.getTime());
			if (waitFor > 0) {
				log.debug(String.format("Waiting another %ds before attempting to re-connect", waitFor / 1000));
				return false;
			}
		}
	
		return true;
	}
	

	@Override
	public void connect(UserPromptingService userPromptingService) {
		
		// A second pump is never started while one is alive or after destroy; run clears
		// m_messagePumpThread when it ends, so a later connect can start a fresh pump.
		if (m_shutdown) return;
		if (m_messagePumpThread != null) return;
		
		m_messagePumpThread = new Thread(this, "AIM message pump");
		// Daemon thread, so the pump does not keep the JVM alive.
		m_messagePumpThread.setDaemon(true);
		
		// Set before start so the loop condition holds on the first pass.
		m_running = true;
		m_messagePumpThread.start();
	}

	@Override
	public void run() {
		
		AccSession session = null;
		try {
			
			try {
				session = new AccSession();
				m_session.set(session);
			} catch (UnsatisfiedLinkError e) {
				log.error(this.getProvider() + " not available", e); // disabling prevents repeated tries
				setEnabled(false);
				return;
			}
			
	        session.setEventListener(new PromptingAccEvents());
	        try {
	        	AccClientInfo info = session.getClientInfo();
	        	info.setDescription(m_key);
				session.setIdentity(m_login);
		        // The hook is installed before the preferences are read and written below.
		        session.setPrefsHook(new Prefs());
		        AccPreferences prefs = session.getPrefs();
		        // Chat and direct connections are refused from everyone, while standard IMs are
		        // accepted from buddies and non-buddies alike.
		        prefs.setValue("aimcc.im.chat.permissions.buddies",AccPermissions.RejectAll);
		        prefs.setValue("aimcc.im.chat.permissions.nonBuddies",AccPermissions.RejectAll);
		        prefs.setValue("aimcc.im.direct.permissions.buddies",AccPermissions.RejectAll);
		        prefs.setValue("aimcc.im.direct.permissions.nonBuddies",AccPermissions.RejectAll);
		        prefs.setValue("aimcc.im.standard.permissions.buddies",AccPermissions.AcceptAll);
		        prefs.setValue("aimcc.im.standard.permissions.nonBuddies",AccPermissions.AcceptAll);
		        // After sign-on the loop runs until destroy sets m_shutdown or an Offline event
		        // clears m_running.
		        session.signOn(m_password);
		        
		        while (!m_shutdown && m_running) {

		        	// run the pump
		        	try {
						// Exceptions from the pump are printed and the loop carries on.
						AccSession.pump(50);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// A request seen here is handled while holding the monitor. Its finally block
					// clears the slot and wakes the caller even when the work throws, so a caller
					// never waits on a failed request.
					if (m_buddyToAdd != null) {
						synchronized (this) {
							try {
								AccBuddyList buddyList = session.getBuddyList();
								AccUser buddy = null;
								try {
									buddy = buddyList.getBuddyByName(m_buddyToAdd);
								} catch (AccException e) {
									// failure just means AccUser isn't a buddy.
								}
								if (buddy != null) {
									log.info("'" + m_buddyToAdd + "' is already a buddy, not added.");
									
								} else {
									// A new buddy always goes into the first group of the list.
									AccGroup group = buddyList.getGroupByIndex(0);
									group.insertBuddy(m_buddyToAdd, -1);
									log.info("'" + m_buddyToAdd + "' added to group " + group.getName());
								}

								// Reached for a newly added buddy and for one that was already on
								// the list.
								m_actionSuccess = true;
								
							} catch (Exception e) {
								log.error("Unable to add buddy",e);
							} finally {
								m_buddyToAdd = null;
								notifyAll();
							}
						}
					} else if (m_buddyToRemove != null) {
						synchronized (this) {
							try {
								AccBuddyList buddyList = session.getBuddyList();
								AccUser buddy = null;
								try {
									buddy = buddyList.getBuddyByName(m_buddyToRemove);
								} catch (AccException e) {
									// failure just means AccUser isn't a buddy.
								}
								if (buddy == null) {
									log.info("'" + m_buddyToRemove + "' is not a buddy, not removed.");
									
								} else {
									// remove from all groups
									
									for (AccGroup group : buddy.getGroups()) {
										group.removeBuddy(group.getBuddyPosition(buddy));
										log.info("'" + m_buddyToRemove + "' removed from group " + group.getName());
									}
								}

								m_actionSuccess = true;
								
							} catch (Exception e) {
								log.error("Unable to remove buddy",e);
							} finally {
								m_buddyToRemove = null;
								notifyAll();
							}
						}
					} else if (m_messageToSend != null) {
						synchronized (this) {
							try {
								
								// sendMessage returns false when this fails; the failure is logged.
								AccImSession imSession = session.createImSession(m_targetBuddy, AccImSessionType.Im);
								// A new IM session to m_targetBuddy is opened for every message
								// sent.
								AccIm im = session.createIm(m_messageToSend, null);
								imSession.sendIm(im);
								m_actionSuccess = true;
								
								log.info("Sent '" + m_messageToSend + "' to " + m_targetBuddy);
								
							} catch (Exception e) {
								log.error("Unable to send message", e);
							} finally {
								m_messageToSend = null;
								m_targetBuddy = null;
								notifyAll();
							}
						}
					} else if (m_newStatusMessage != null) {
						synchronized (this) {
							try {

								// The current status item is read, its text replaced, then written
								// back.
								AccBartItem statusTextItem = session.getStatusText();
								statusTextItem.getDataObject().setString(m_newStatusMessage);
								session.setStatusText(statusTextItem);
								
								log.info("Status set to '" + m_newStatusMessage + "'");
							} catch (Exception e) {
								log.error("Unable to set status", e);
							} finally {
								m_newStatusMessage = null;
								notifyAll();
							}
						}
					} else if (m_updateLocalRoster) {
						synchronized(this) {
							try {
								// updateRoster catches its own exceptions; the finally still
								// clears the flag and wakes the caller.
								updateRoster(session);
							} finally {
								m_updateLocalRoster = false;
								notifyAll();
							}
						}
					} else if (m_getOnlineStatusFor != null) {
						synchronized(this) {
							// A buddy missing from the list makes the lookup below throw, so it
							// reads as OFFLINE.
							m_buddyStatus = UserPresenceService.OnlineStatus.OFFLINE;
							try {

					        	AccUser buddy = session.getBuddyList().getBuddyByName(m_getOnlineStatusFor);
								m_buddyStatus = getOnlineStatus(buddy.getState());

							} catch (Exception e) {
								log.error("Unable to buddy status for " + m_getOnlineStatusFor, e);
							} finally {
								m_getOnlineStatusFor = null;
								notifyAll();
							}
						}
					}
					
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		        }
		        
			} catch (AccException e) {
				log.error("Unable to connect", e);
			}
			
		} finally {
			log.info("AIM message pump terminated");
	        // Shutdown makes isConnected false straight away.
	        m_sessionState = AccSessionState.Shutdown;

	        if (session != null) {
				try {
	    	        session.signOff();
	    	        
	    		} catch (AccException e) {
	    			log.error("Unable to sign off", e);
	    		}
		    	
		        // run pump to actually close
		        for (int i = 0; i < 50; i++) {
					AccSession.pump(50);
					try {
						Thread.sleep(100);
					} 
					catch (InterruptedException e) { break; }
		        }
		        
		        session = null;
	        }
	        
	        // Cleared before the thread field, so a pump that connect starts next keeps running
	        m_running = false;
	        m_messagePumpThread = null;
	        
	        // Clears the pump-thread marker.
	        m_session.set(null);
		}

	}

	/**
	 * Only raises the flag; the pump sees it on its next loop check and then signs off in run's
	 * finally block.
	 */
	public void destroy() throws Exception {
		log.info("Bean destroyed");
    	m_shutdown = true;
	}

	private void updateRoster(AccSession session) {
		// Builds a fresh map keyed by lower-cased screen name. A buddy listed in several groups
		// ends up with a single entry. On an error the map holds only the entries read so far. It
		// replaces m_roster only when built, so a reader never sees one half-built.
		HashMap<String,UserPresenceService.OnlineStatus> roster = new HashMap<String,UserPresenceService.OnlineStatus>();
		try {

        	AccBuddyList buddyList = session.getBuddyList();
        	
			for (int g = 0; g < buddyList.getGroupCount(); g++) {

	    		AccGroup group = buddyList.getGroupByIndex(g);
				for (int b = 0; b < group.getBuddyCount(); b++) {
					
					AccUser user = group.getBuddyByIndex(b);
					
					UserPresenceService.OnlineStatus status = this.getOnlineStatus(user.getState());
					// Keys are lower-cased, so lookups in the returned map must lower-case the
					// name too.
					roster.put(user.getName().toLowerCase(), status);
				}
			}
			
		} catch (Exception e) {
			log.error("Unable to update local roster", e);
		} 
		m_roster = roster;
	}

	/**
	 * Online maps to ACTIVE, Idle or Away to AWAY, and any other state, null included, to OFFLINE.
	 */
	private UserPresenceService.OnlineStatus getOnlineStatus(AccUserState state) {
		
		UserPresenceService.OnlineStatus status = UserPresenceService.OnlineStatus.OFFLINE;
		
		if (state == AccUserState.Online) {
			status = UserPresenceService.OnlineStatus.ACTIVE;
		}
		if (state == AccUserState.Idle || state == AccUserState.Away) {
			status = UserPresenceService.OnlineStatus.AWAY;
		}
		
		return status;
	}

	
	@Override
	public CommunicationPreference.Provider getProvider() {
		return CommunicationPreference.Provider.AIM;
	}

	@Override
	public boolean isAvailable(String address) {
		// A non-null session means this call is on the pump thread and may query the buddy list
		// directly.
		AccSession accSession = m_session.get();
		UserPresenceService.OnlineStatus onlineStatus = UserPresenceService.OnlineStatus.OFFLINE;
		if (accSession != null) {
			// same thread
			
			try {
				AccUser buddy = accSession.getBuddyList().getBuddyByName(address);
				// no buddy by that name: leave onlineStatus offline
				if (buddy != null) {
					onlineStatus = this.getOnlineStatus(buddy.getState());
				}
			
			} catch (AccException e) {
				// leave onlineStatus offline
			}			
		} else {
			synchronized(this) {
				// The monitor is taken first, then the turn, as in the synchronized request
				// methods.
				awaitTurn();
				m_getOnlineStatusFor = address;
				while (m_getOnlineStatusFor != null) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						log.error("Interrupted", e);
					} 
				}
				// The answer is copied before endTurn, while this caller still holds the monitor.
				onlineStatus = m_buddyStatus;
				endTurn();
			}
		}
		
		// Only ACTIVE or PLAYING count as available; AWAY and OFFLINE return false.
		switch (onlineStatus) {
		case ACTIVE: case PLAYING: return true;
		}
		return false;
	}

	@Override
	public boolean isConnected() {
		// Connected only while a pump thread exists, the last state event was Online, the loop is
		// running and destroy has not been called.
		return m_messagePumpThread != null && m_sessionState == AccSessionState.Online && m_running && !m_shutdown;
	}
	
	@Override
	public synchronized boolean sendMessage(CommunicationPreference commsPref, String message) {

		// need to do this on the message thread, get it to do our bidding
		awaitTurn();
		m_actionSuccess = false;
		m_targetBuddy = commsPref.getAddress();
		m_messageToSend = message;
		while (m_messageToSend != null) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				log.error("Interrupted", e);
			} 
		}
		endTurn();
		return m_actionSuccess;
	}

	@Override
	public synchronized void setStatus(String status) {
		awaitTurn();
		m_newStatusMessage = status;
		while (m_newStatusMessage != null) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				log.error("Interrupted", e);
			} 
		}
		endTurn();

	}
	
	
	@Override
	public Map<String,UserPresenceService.OnlineStatus> getRoster() {

		AccSession accSession = m_session.get();
		if (accSession != null) {
			
			// same thread, just need to set roster
			this.updateRoster(accSession);
			
		} else {

			// it's from another thread, do it the long way
			synchronized(this) {
				m_updateLocalRoster = true;
				while (m_updateLocalRoster) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						log.error("Interrupted", e);
					} 
				}
			}
		}
		
		// The newest map, built at or after this call's request
		return m_roster;
	}

	/**
	 * The key becomes the client description at the next sign-on.
	 */
	public void setKey(String key) {
		m_key = key;
	}
}
