/*
 * Measures wall-clock time from the last start call and prints it to standard output. The start
 * time is one shared static value.
 */
package net.dalrovia.tools;

/**
 * Used for informal timings -- NOT thread safe
 */
public abstract class GlobalTimer {
        private static long g_currentTimeMillis;

        public static void start() {
                g_currentTimeMillis = System.currentTimeMillis();
        }

        public static void elapsed(String message) {
                // Without an earlier start the base is zero, so this prints the milliseconds since
                // the epoch.
                System.out.println(message + " took " + (System.currentTimeMillis() - g_currentTimeMillis) + "ms");
        }
}
