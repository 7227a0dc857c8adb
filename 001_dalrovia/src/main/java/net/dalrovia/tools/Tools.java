package net.dalrovia.tools;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Useful tools that might well fit into java.util but don't!
 */
public class Tools {
	private static Random g_random = new Random();
	
	public static void shuffle(Vector vector) {
		shuffle(vector, g_random);
	}
	public static void shuffle(Vector vector, Random rnd) {
		int size = vector.size();
		 // Each pass fixes the slot i-1 from indices 0 to i-1; for size 3, slot 2 picks from 0..2,
		 // then slot 1 from 0..1. Sizes 0 and 1 leave the vector unchanged.
		 for (int i = size; i>1; i--) {
		    swap(vector, i-1, Math.abs(rnd.nextInt()) % i);
	     }
	}
	
	/**
	 * Equal indices leave the vector unchanged.
	 */
	public static void swap(Vector vector, int i, int j) {
		Object ati = vector.elementAt(i);
		vector.setElementAt(vector.elementAt(j), i);
		vector.setElementAt(ati, j);
	}

	/**
	 * Returns a random result from 0 (inclusive) to max (exclusive)
	 * @param max
	 * @return
	 */
	public static int random(int max) {
		// A max of zero throws ArithmeticException.
		return Math.abs(g_random.nextInt()) % max;
	}
	
	/**
	 * Add all the contents of one Vector to another
	 * @param into
	 * @param from
	 */
	public  static final void addAll(Vector into, Vector from) {
		// Elements are appended in order; from is left unchanged.
		Enumeration e = from.elements();
		while (e.hasMoreElements()) {
			into.addElement(e.nextElement());
		}
	}
}
