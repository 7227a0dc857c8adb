package com.aol.acc;

/** Stand-in for a type of the AIM SDK (com.aol.acc, AOL's native SDK, which can't be had): the callers only name it. */
public class AccFileXferSession {
}
