package net.sf.jml;

/** Stand-in for the MSN library's contact lists (net.sf.jml, which can't be had): forward, allow and block. */
public enum MsnList {
	FL, AL, BL
}
