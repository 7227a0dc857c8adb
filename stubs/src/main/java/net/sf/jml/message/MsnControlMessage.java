package net.sf.jml.message;

/** Stand-in for a message type of the MSN library (net.sf.jml, which can't be had): the callers only name it. */
public class MsnControlMessage {
}
