package net.sf.jml.event;

import net.sf.jml.MsnMessenger;

/** Stand-in for the MSN library's messenger listener (net.sf.jml, which can't be had). The stand-in reports login. */
public interface MsnMessengerListener {

	void loginCompleted(MsnMessenger messenger);

	void logout(MsnMessenger messenger);

	void exceptionCaught(MsnMessenger messenger, Throwable throwable);
}
