package net.sf.jml.event;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnDatacastMessage;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.jml.message.MsnSystemMessage;
import net.sf.jml.message.MsnUnknownMessage;

/** Stand-in for the MSN library's message listener (net.sf.jml, which can't be had). The stand-in delivers instant messages. */
public interface MsnMessageListener {

	void instantMessageReceived(MsnSwitchboard switchboard, MsnInstantMessage message, MsnContact contact);

	void controlMessageReceived(MsnSwitchboard switchboard, MsnControlMessage message, MsnContact contact);

	void datacastMessageReceived(MsnSwitchboard switchboard, MsnDatacastMessage message, MsnContact contact);

	void unknownMessageReceived(MsnSwitchboard switchboard, MsnUnknownMessage message, MsnContact contact);

	void systemMessageReceived(MsnMessenger messenger, MsnSystemMessage message);
}
