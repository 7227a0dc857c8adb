package net.dalrovia.tools;

import java.util.Vector;

/**
 * A list of event listeners
 *
 */
public class EventListenerList {
        /** Registered listeners, created on first add */
        protected transient Vector listenerList = null;

        /**
         * Passes back the internal vector of listeners (null if none
         * have ever been added).
         * Note that this is the actual vector used internally,
         * not a copy.
         */
        public Vector getListeners() {
                // Returns null until the first add, so callers must check before iterating.
                return listenerList;
        }

        public int getListenerCount() {
                return listenerList == null ? 0 : listenerList.size();
        }

        /**
         * Adds the listener; null is ignored.
         * @param l the listener to add
         */
        public synchronized void add(Object l) {
                if (l == null) {
                        return;
                }
                if (listenerList == null) {
                        listenerList = new Vector();
                }
                // Duplicates are kept; each add needs a matching remove.
                listenerList.addElement(l);
        }

        /**
         * Removes the listener.
         * @param l the listener to remove
         */
        public synchronized void remove(Object l) {
                if (l == null || listenerList==null) {
                        return;
                }
                // Removes only the first matching entry.
                listenerList.removeElement(l);
        }
}
