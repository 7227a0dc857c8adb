package net.dalrovia.game.millebornes.web.service;

import com.aol.acc.AccAlert;
import com.aol.acc.AccAvManager;
import com.aol.acc.AccAvManagerProp;
import com.aol.acc.AccAvSession;
import com.aol.acc.AccAvStreamType;
import com.aol.acc.AccBartItem;
import com.aol.acc.AccBartItemProp;
import com.aol.acc.AccBuddyList;
import com.aol.acc.AccBuddyListProp;
import com.aol.acc.AccCustomSession;
import com.aol.acc.AccDirEntry;
import com.aol.acc.AccEvents;
import com.aol.acc.AccException;
import com.aol.acc.AccFileSharingItem;
import com.aol.acc.AccFileSharingSession;
import com.aol.acc.AccFileXfer;
import com.aol.acc.AccFileXferSession;
import com.aol.acc.AccGroup;
import com.aol.acc.AccGroupProp;
import com.aol.acc.AccIm;
import com.aol.acc.AccImInputState;
import com.aol.acc.AccImSession;
import com.aol.acc.AccInstance;
import com.aol.acc.AccInstanceProp;
import com.aol.acc.AccParticipant;
import com.aol.acc.AccParticipantProp;
import com.aol.acc.AccPluginInfo;
import com.aol.acc.AccPluginInfoProp;
import com.aol.acc.AccRateState;
import com.aol.acc.AccResult;
import com.aol.acc.AccSecondarySession;
import com.aol.acc.AccSecondarySessionState;
import com.aol.acc.AccSession;
import com.aol.acc.AccSessionProp;
import com.aol.acc.AccSessionState;
import com.aol.acc.AccStream;
import com.aol.acc.AccUser;
import com.aol.acc.AccUserProp;
import com.aol.acc.AccVariant;

import org.apache.log4j.Logger;

/**
 * Events dispatched by the ACC library
 */
public abstract class DefaultAccEvents implements AccEvents {

    /**
     * Event that occurs when a possibly harmful IM is received from a contact, which can be vetoed before dispatch to the application.
     * @param session The AccSession that fired the event
     * @param imSession The AccImSession of the event
     * @param participant The contact who sent the IM
     * @param im The Im
     */
    public void BeforeImReceived(AccSession session, AccImSession imSession, AccParticipant participant, AccIm im) {
        // Only logs. Nothing here vetoes the IM, so a subclass must override this to act on it.
        debug("BeforeImReceived");
    }

    /**
     * Event that occurs before an IM is sent, which can be vetoed.
     * @param session The AccSession that fired the event
     * @param imSession The AccImSession of the event
     * @param participant The contact the IM is sent to
     * @param im The Im
     */
    public void BeforeImSend(AccSession session, AccImSession imSession, AccParticipant participant, AccIm im) {
        // Only logs. Nothing here vetoes the send, so a subclass must override this to block an
        // IM.
        debug("BeforeImSend");
    }

    /**
     * Event that occurs when an alert is received.
     * @param session The AccSession that fired the event
     * @param alert The AccAlert
     */
    public void OnAlertReceived(AccSession session, AccAlert alert) {
        debug("OnAlertReceived");
    }

    /**
     * Event fired when the audio level for a session has changed.
     * @param session The AccSession that fired the event
     * @param accAvSession The Av Session
     * @param target
     * @param level The audio level change
     */
    public void OnAudioLevelChange(AccSession session, AccAvSession accAvSession, String target, int level) {
        debug("OnAudioLevelChange");
    }

    /**
     * Event fired when an AV session manager property on the session changed.
     * @param session The AccSession that fired the event
     * @param accAvManager The Av Manager
     * @param accAvManagerProp The Av Manager Property that is changing
     * @param accResult The Result
     */
    public void OnAvManagerChange(AccSession session, AccAvManager accAvManager, AccAvManagerProp accAvManagerProp, AccResult accResult) {
        debug("OnAvManagerChange");
    }

    /**
     * Event fired when an AV stream changed state.
     * @param session The AccSession that fired the event
     * @param accAvSession The Av Session
     * @param target
     * @param accAvStreamType The type of AvStream
     * @param accSecondarySessionState The Session State of the AvSession
     * @param accResult The result
     */
    public void OnAvStreamStateChange(AccSession session, AccAvSession accAvSession, String target, AccAvStreamType accAvStreamType, AccSecondarySessionState accSecondarySessionState, AccResult accResult) {
        debug("OnAvStreamStateChange");
    }

    /**
     * Event that occurs when a request for a property value has completed.
     * @param session The AccSession that fired the event
     * @param accBartItem The BartItem
     * @param accBartItemProp The Property of the BartItem
     * @param requestId The request ID
     * @param accResult The Result
     * @param accVariant The value of the Property
     */
    public void OnBartItemRequestPropertyResult(AccSession session, AccBartItem accBartItem, AccBartItemProp accBartItemProp, int requestId, AccResult accResult, AccVariant accVariant) {
        debug("OnBartItemRequestPropertyResult");
    }

    /**
     * Notifies that an item was added to the buddy list.
     * @param session The AccSession that fired the event
     * @param accGroup The Group to which the user was added
     * @param accUser The User that was added
     * @param index The index
     * @param accResult The result
     */
    public void OnBuddyAdded(AccSession session, AccGroup accGroup, AccUser accUser, int index, AccResult accResult) {
        debug("OnBuddyAdded");
    }

    /**
     * Event fired when a property on the buddy list changes.
     * @param session The AccSession that fired the event
     * @param accBuddyList The Buddy List
     * @param accBuddyListProp The Buddy List property that has changed
     */
    public void OnBuddyListChange(AccSession session, AccBuddyList accBuddyList, AccBuddyListProp accBuddyListProp) {
        // Both objects are turned into text with their toString, and that happens even when debug
        // logging is off.
        debug("OnBuddyListChange " + accBuddyList + " " + accBuddyListProp);
    }

    /**
     * Event fired when an item within the buddy list has been moved
     * @param session The AccSession that fired the event
     * @param accUser The User
     * @param accGroup The old group containing the User
     * @param index The index of the User
     * @param accGroup1 The new group containing the User
     * @param i1
     * @param accResult The Result
     */
    public void OnBuddyMoved(AccSession session, AccUser accUser, AccGroup accGroup, int index, AccGroup accGroup1, int i1, AccResult accResult) {
        debug("OnBuddyMoved");
    }

    /**
     * Notifies that an item was removed from the buddy list, or that the item was not found and could not be removed.
     * @param session The AccSession that fired the event
     * @param accGroup The Group from which the user was removed
     * @param accUser The User that was removed
     * @param accResult The result
     */
    public void OnBuddyRemoved(AccSession session, AccGroup accGroup, AccUser accUser, AccResult accResult) {
        debug("OnBuddyRemoved");
    }

    /**
     * Event that occurs when multiple changes begin.
     * @param session The AccSession that fired the event
     */
    public void OnChangesBegin(AccSession session) {
        debug("OnChangesBegin");
    }

    /**
     * Event that occurs when multiple changes end.
     * @param session The AccSession that fired the event
     */
    public void OnChangesEnd(AccSession session) {
        debug("OnChangesEnd");
    }

    /**
     * Resultant event of a call to AccSession::ConfirmAccount.
     * @param session The AccSession that fired the event
     * @param requestId The request ID
     * @param accResult The Result
     */
    public void OnConfirmAccountResult(AccSession session, int requestId, AccResult accResult) {
        debug("OnConfirmAccountResult");
    }

    /**
     * Event that occurs when receiving an custom event (such as a typing notification) through the custom chat service.
     * @param session The AccSession that fired the event
     * @param accCustomSession The custom chat session
     * @param accParticipant The Participant involved in the chat session
     * @param accIm Data that was sent/received
     */
    public void OnCustomDataReceived(AccSession session, AccCustomSession accCustomSession, AccParticipant accParticipant, AccIm accIm) {
        debug("OnCustomDataReceived");
    }

    /**
     * Notifies the result of sending custom data through the custom chat service.
     * @param session The AccSession that fired the event
     * @param accCustomSession The custom chat session
     * @param accParticipant The Participant involved in the chat session
     * @param accIm The data sent
     * @param accResult The result of the call
     */
    public void OnCustomSendResult(AccSession session, AccCustomSession accCustomSession, AccParticipant accParticipant, AccIm accIm, AccResult accResult) {
        debug("OnCustomSendResult");
    }

    /**
     * Resultant event of a call to AccSession::DeleteStoredIms.
     * @param session The AccSession that fired the event
     * @param requestId The request ID
     * @param accResult The Result
     */
    public void OnDeleteStoredImsResult(AccSession session, int requestId, AccResult accResult) {
        debug("OnDeleteStoredImsResult");
    }

    /**
     * Resultant event of a call to AccSession::DeliverStoredIms.
     * @param session The AccSession that fired the event
     * @param requestId The request ID
     * @param accResult The Result
     */
    public void OnDeliverStoredImsResult(AccSession session, int requestId, AccResult accResult) {
        debug("OnDeliverStoredImsResult");
    }

    /**
     * Event that occurs when an attempted secondary session eject has failed or the user has agreed to leave.
     * @param session The AccSession that fired the event
     * @param accSecondarySession The secondary chat session in question
     * @param target
     * @param requestId The request ID
     * @param accResult The Result
     */
    public void OnEjectResult(AccSession session, AccSecondarySession accSecondarySession, String target, int requestId, AccResult accResult) {
        debug("OnEjectResult");        
    }

    /**
     * Notification that an embedded object has been downloaded and made available.
     * @param session The AccSession that fired the event
     * @param accImSession The Im Session
     * @param accIm The Im the Event applies to
     */
    public void OnEmbedDownloadComplete(AccSession session, AccImSession accImSession, AccIm accIm) {
        debug("OnEmbedDownloadComplete");
    }

    /**
     * Notification of embedded object download progress.
     * @param session The AccSession that fired the event
     * @param accImSession The Im Session
     * @param accIm The Im the Event applies to
     * @param target
     * @param accStream The stream being downloaded
     */
    public void OnEmbedDownloadProgress(AccSession session, AccImSession accImSession, AccIm accIm, String target, AccStream accStream) {
        debug("OnEmbedDownloadProgress");
    }

    /**
     * Notification that an embedded object has been uploaded and can now be transmitted.
     * @param session The AccSession that fired the event
     * @param accImSession The Im Session
     * @param accIm The Im the Event applies to
     */
    public void OnEmbedUploadComplete(AccSession session, AccImSession accImSession, AccIm accIm) {
        debug("OnEmbedUploadComplete");
    }

    /**
     * Notification that an embedded object is being uploaded by first transmitting it to the server.
     * @param session The AccSession that fired the event
     * @param accImSession The Im Session
     * @param accIm The Im the Event applies to
     * @param target
     * @param accStream The stream being uploaded
     */
    public void OnEmbedUploadProgress(AccSession session, AccImSession accImSession, AccIm accIm, String target, AccStream accStream) {
        debug("OnEmbedUploadProgress");
    }

    /**
     * Resultant event of a call to  AccFileSharingSession::RequestListing.
     * @param session The AccSession that fired the event
     * @param accFileSharingSession The File Sharing Session
     * @param accFileSharingItem The item that was requested
     * @param requestId request ID
     * @param accResult The result
     */
    public void OnFileSharingRequestListingResult(AccSession session, AccFileSharingSession accFileSharingSession, AccFileSharingItem accFileSharingItem, int requestId, AccResult accResult) {
        debug("OnFileSharingRequestListingResult");       
    }

    /**
     * Resultant event of a call to  AccFileSharingSession::RequestXfer.
     * @param session The AccSession that fired the event
     * @param accFileSharingSession The File Sharing Session
     * @param accFileXferSession The File Transfer Session
     * @param requestId request ID
     * @param accFileXfer The file transfer
     */

    public void OnFileSharingRequestXferResult(AccSession session, AccFileSharingSession accFileSharingSession, AccFileXferSession accFileXferSession, int requestId, AccFileXfer accFileXfer) {
        debug("OnFileSharingRequestXferResult");
    }

    /**
     * Called when transferring a file and the remote file already exists and has the same size and last modified time.
     * @param session The AccSession that fired the event
     * @param accFileXferSession The File Transfer Session
     * @param accFileXfer The file transfer
     */
    public void OnFileXferCollision(AccSession session, AccFileXferSession accFileXferSession, AccFileXfer accFileXfer) {
        debug("OnFileXferCollision");
    }

    /**
     * Notification that a file transfer has completed.
     * @param session The AccSession that fired the event
     * @param accFileXferSession The File Transfer Session
     * @param accFileXfer The file transfer that is complete
     * @param accResult The Result
     */
    public void OnFileXferComplete(AccSession session, AccFileXferSession accFileXferSession, AccFileXfer accFileXfer, AccResult accResult) {
        debug("OnFileXferComplete");
    }

    /**
     * Notification that a file transfer has made progress.
     * @param session The AccSession that fired the event
     * @param accFileXferSession The File Transfer Session
     * @param accFileXfer The file transfer that is making progress transferring a file
     */
    public void OnFileXferProgress(AccSession session, AccFileXferSession accFileXferSession, AccFileXfer accFileXfer) {
        debug("OnFileXferProgress");
    }

    /**
     * Notification that a file transfer session has completed.
     * @param session The AccSession that fired the event
     * @param accFileXferSession The File Transfer Session that has completed
     * @param accResult The result of the session completion
     */
    public void OnFileXferSessionComplete(AccSession session, AccFileXferSession accFileXferSession, AccResult accResult) {
        debug("OnFileXferSessionComplete");
    }

    /**
     * Notification that a group was added to the buddy list.
     * @param session The AccSession that fired the event
     * @param accGroup The group that was added
     * @param i
     * @param accResult The Result
     */
    public void OnGroupAdded(AccSession session, AccGroup accGroup, int i, AccResult accResult) {
        debug("OnGroupAdded");
    }

    /**
     * Event fired when a property of the group changed.
     * @param session The AccSession that fired the event
     * @param accGroup Group that has changed
     * @param accGroupProp Property that changed in the Group
     */
    public void OnGroupChange(AccSession session, AccGroup accGroup, AccGroupProp accGroupProp) {
        debug("OnGroupChange");
    }

    /**
     * Notification that a group was moved within the buddy list.
     * @param session The AccSession that fired the event
     * @param accGroup The group that was moved
     * @param oldIndex The old index
     * @param newIndex The new index
     * @param accResult The Result
     */
    public void OnGroupMoved(AccSession session, AccGroup accGroup, int oldIndex, int newIndex, AccResult accResult) {
        debug("OnGroupMoved");
    }

    /**
     * Notification that a group was removed from the buddy list, or that the group was not found and could not be removed.
     * @param session The AccSession that fired the event
     * @param accGroup The group that was removed
     * @param accResult The Result
     */
    public void OnGroupRemoved(AccSession session, AccGroup accGroup, AccResult accResult) {
        debug("OnGroupRemoved");
    }

    /**
     * Event fired when the local user's idle state changes.
     * @param session The AccSession that fired the event
     * @param idleState The new idle state
     */
    public void OnIdleStateChange(AccSession session, int idleState) {
        debug("OnIdleStateChange");
    }

    /**
     * Event that occurs when an IM is received from a contact.
     * @param session The AccSession that fired the event
     * @param accImSession The IM Session of the event
     * @param accParticipant The contact who sent the IM
     * @param accIm The Im
     */
    public void OnImReceived(AccSession session, AccImSession accImSession, AccParticipant accParticipant, AccIm accIm) {
        debug("OnImReceived");
    }

    /**
     * Notification of the results of sending an IM to one or more participants.
     * @param session The AccSession that fired the event
     * @param accImSession The IM Session of the event
     * @param accParticipant The participant to which the IM was targeted
     * @param accIm The Im sent
     * @param accResult The result
     */
    public void OnImSendResult(AccSession session, AccImSession accImSession, AccParticipant accParticipant, AccIm accIm, AccResult accResult) {
        // The result is logged so failed sends show up in the debug log, unlike most events here
        // that log only their name.
        debug("OnImSendResult " + accResult);
    }

    /**
     * Event that occurs after an IM has been sent to the server.
     * @param session The AccSession that fired the event
     * @param accImSession The IM Session of the event
     * @param accParticipant The participant to which the IM was targeted
     * @param accIm The Im sent
     */
    public void OnImSent(AccSession session, AccImSession accImSession, AccParticipant accParticipant, AccIm accIm) {
        debug("OnImSent");
    }

    /**
     * Event fired when the input state for a session has changed.
     * @param session The AccSession that fired the event
     * @param accImSession The IM Session of the event
     * @param target
     * @param accImInputState The Im Input State that had changed
     */
    public void OnInputStateChange(AccSession session, AccImSession accImSession, String target, AccImInputState accImInputState) {
        debug("OnInputStateChange");
    }

    /**
     * Event that is fired when an event occurs on an AccInstance.
     * @param session The AccSession that fired the event
     * @param accInstance The AccInstance that is the baseline
     * @param accInstance1 The AccInstance that is new
     * @param accInstanceProp The AccInstance Property that was changed
     */
    public void OnInstanceChange(AccSession session, AccInstance accInstance, AccInstance accInstance1, AccInstanceProp accInstanceProp) {
        debug("OnInstanceChange");
    }

    /**
     * Notification of the result of inviting participants to a secondary session.
     * @param session The AccSession that fired the event
     * @param accSecondarySession The secondary session from which participants were invited
     * @param target
     * @param requestIndex Index of the request
     * @param accResult The Result of the request
     */
    public void OnInviteResult(AccSession session, AccSecondarySession accSecondarySession, String target, int requestIndex, AccResult accResult) {
        debug("OnInviteResult");
    }

    /**
     * Event that occurs after an IM is locally sent as soon as it is sent, regardless of the success or failure of the send.
     * @param session The AccSession that fired the event
     * @param accImSession The IM Session of the event
     * @param accIm The Im sent
     */
    public void OnLocalImReceived(AccSession session, AccImSession accImSession, AccIm accIm) {
        debug("OnLocalImReceived");
    }

    /**
     * Resultant event of a call to AccSession::LookupUsers.
     * @param session The AccSession that fired the event
     * @param accResult The Result
     * @param accUser The User information requested
     */
    public void OnLookupUsersResult(AccSession session, String[] target, int i, AccResult accResult,  AccUser[] accUser) {
        // The target and i parameters are passed in but not logged.
        debug("OnLookupUsersResult");
    }

    /**
     * Notification that a file transfer started either through a direct call to AccSession::BeginFileXfer or at the request of a contact.
     * @param session The AccSession that fired the event
     * @param accFileXferSession The FileXfer Session
     * @param accFileXfer The FileXfer that was started
     */
    public void OnNewFileXfer(AccSession session, AccFileXferSession accFileXferSession, AccFileXfer accFileXfer) {
        debug("OnNewFileXfer");
    }

    /**
     * Notification of a new secondary session.
     * @param session The AccSession that fired the event
     * @param accSecondarySession The session that was created
     * @param index The index of the session
     */
    public void OnNewSecondarySession(AccSession session, AccSecondarySession accSecondarySession, int index) {
        debug("OnNewSecondarySession");
    }

    /**
     * Event that occurs when a participant changes properties.
     * @param session The AccSession that fired the event
     * @param accSecondarySession The session that had the change
     * @param accParticipant Participant that sent the event
     * @param accParticipant1 Participant, the characteristics of which changed
     * @param accParticipantProp The Participant Property that was changed
     */
    public void OnParticipantChange(AccSession session, AccSecondarySession accSecondarySession, AccParticipant accParticipant, AccParticipant accParticipant1, AccParticipantProp accParticipantProp) {
        debug("OnParticipantChange");
    }

    /**
     * Event that occurs when a new participant is joining the session
     * @param session The AccSession that fired the event
     * @param accSecondarySession The session where the participant joined
     * @param accParticipant Participant that has joined the session
     */
    public void OnParticipantJoined(AccSession session, AccSecondarySession accSecondarySession, AccParticipant accParticipant) {
        debug("OnParticipantJoined");
    }

    /**
     * Event that occurs when another participant has left the session for whatever reason.
     * @param session The AccSession that fired the event
     * @param accSecondarySession The session the participant left
     * @param accParticipant Participant that has left the session
     * @param accResult The Result for the departure
     * @param target
     * @param detail
     */
    public void OnParticipantLeft(AccSession session, AccSecondarySession accSecondarySession, AccParticipant accParticipant, AccResult accResult, String target, String detail) {
        debug("OnParticipantLeft");
    }

    /**
     * Event fired when an AccPluginInfo's state changes.
     * @param session The AccSession that fired the event
     * @param accPluginInfo The AccPluginInfo that's changing
     * @param accPluginInfoProp The Plugin Info Property that has changed
     */
    public void OnPluginChange(AccSession session, AccPluginInfo accPluginInfo, AccPluginInfoProp accPluginInfoProp) {
        debug("OnPluginChange");
    }

    /**
     * Event fired when an AccPluginInfo is going to be uninstalled.
     * @param session The AccSession that fired the event
     * @param accPluginInfo The AccPluginInfo that will be uninstalled
     */
    public void OnPluginUninstall(AccSession session, AccPluginInfo accPluginInfo) {
        debug("OnPluginUninstall");
    }

    /**
     * Event that occurs when a preference changes.
     * @param session The AccSession that fired the event
     * @param target The target preference
     * @param accResult The Result
     */
    public void OnPreferenceChange(AccSession session, String target, AccResult accResult) {
        debug("OnPreferenceChange");
    }

    /**
     * Event that occurs when the server indicates a preference is invalid.
     * @param session The AccSession that fired the event
     * @param target The target preference
     * @param accResult The Result
     */
    public void OnPreferenceInvalid(AccSession session, String target, AccResult accResult) {
        debug("OnPreferenceInvalid");
    }

    /**
     * Resultant event from accessing a server-based preference, or a preference on the local computer.
     * @param session The AccSession that fired the event
     * @param target The target preference
     * @param requestId The request Id
     * @param target2 The AIM object description
     * @param accResult The Result
     */
    public void OnPreferenceResult(AccSession session, String target, int requestId, String target2, AccResult accResult) {
        debug("OnPreferenceResult");
    }

    /**
     * Event that occurs when the local user's send rate crosses from one class to another.
     * @param session The AccSession that fired the event
     * @param accImSession The IM Session of the event
     * @param accRateState The Rate State of the session
     */
    public void OnRateLimitStateChange(AccSession session, AccImSession accImSession, AccRateState accRateState) {
        debug("OnRateLimitStateChange");
    }

    /**
     * Resultant event of a call to AccSession::ReportUser.
     * @param session The AccSession that fired the event
     * @param accUser The User the event pertains to
     * @param requestId The request ID
     * @param accResult The Result
     * @param resultCode The Result Code
     * @param detailCode The Detail Code
     */
    public void OnReportUserResult(AccSession session, AccUser accUser, int requestId, AccResult accResult, int resultCode, int detailCode) {
        debug("OnReportUserResult");
    }

    /**
     * Resultant event of an attempt to call AccSession::RequestService that does not have a more specific callback.
     * @param session The AccSession that fired the event
     * @param requestId The request ID
     * @param accResult The Result
     * @param target
     * @param responseCode Service-specific response code
     * @param bytes Data returned from the service
     */
    public void OnRequestServiceResult(AccSession session, int requestId, AccResult accResult, String target, int responseCode, byte[] bytes) {
        debug("OnRequestServiceResult");
    }

    /**
     * OnRequestSummariesResult is fired when the result of one or more calls to AccBartItem::RequestSummaries are available.
     * @param session The AccSession that fired the event
     * @param requestId The request ID
     * @param accResult The Result
     * @param accVariant A collection of variant objects describing the request item
     */
    public void OnRequestSummariesResult(AccSession session, int requestId, AccResult accResult, AccVariant accVariant) {
        debug("OnRequestSummariesResult");
    }

    /**
     * Resultant event of a call to AccSession::SearchDirectory.
     * @param session The AccSession that fired the event
     * @param requestId The request ID
     * @param accResult The Result
     * @param accDirEntry Entry found in the directory search
     */
    public void OnSearchDirectoryResult(AccSession session, int requestId, AccResult accResult, AccDirEntry accDirEntry) {
        debug("OnSearchDirectoryResult");
    }

    /**
     * Event that occurs when an attempt to change a chat session has reached a result.
     * @param session The AccSession that fired the event
     * @param accSecondarySession The chat session
     * @param i
     */
    public void OnSecondarySessionChange(AccSession session, AccSecondarySession accSecondarySession, int i) {
        debug("OnSecondarySessionChange");
    }

    /**
     * Event that occurs when a secondary session change its state and reaches a result.
     * @param session The AccSession that fired the event
     * @param accSecondarySession The chat session of the notification
     * @param accSecondarySessionState The current state of the secondary session
     * @param accResult The Result
     */
    public void OnSecondarySessionStateChange(AccSession session, AccSecondarySession accSecondarySession, AccSecondarySessionState accSecondarySessionState, AccResult accResult) {
        debug("OnSecondarySessionStateChange");
    }

    /**
     * Resultant event of a call to AccSession::SendInviteMail.
     * @param session The AccSession that fired the event
     * @param requestId The request ID
     * @param accResult The Result
     */
    public void OnSendInviteMailResult(AccSession session, int requestId, AccResult accResult) {
        debug("OnSendInviteMailResult");
    }

    /**
     * Event fired when the local user's session changes.
     * @param session The AccSession that fired the event
     */
    public void OnSessionChange(AccSession session, AccSessionProp accSessionProp) {
        // The property is appended with no separator after the event name.
        debug("OnSessionChange" + accSessionProp);
    }

    /**
     * Event that occurs when receiving a sound effect through the custom chat service.
     * @param session The AccSession that fired the event
     * @param accAvSession The AV Session Event
     * @param target
     * @param target1
     */
    public void OnSoundEffectReceived(AccSession session, AccAvSession accAvSession, String target, String target1) {
        debug("OnSoundEffectReceived");
    }

    /**
     * Event fired when the account session state changes such as transitioning from offline to online.
     * @param session The AccSession that fired the event
     * @param accSessionState The Session State of the event
     * @param accResult The result of the state onto the account
     */
    public void OnStateChange(AccSession session, AccSessionState accSessionState, AccResult accResult) {
        // Logs both the new state and the result, so failed sign-on or sign-off shows up in the
        // debug log.
        debug("OnStateChange state:" + accSessionState + " result:" + accResult);
    }

    /**
     * Occurs when the change on the user and the notification of the result of an attempt to change a property on a user.
     * @param session The AccSession that fired the event
     * @param accUser1 The User to whom we send the change
     * @param accUser2 The User the characteristics of which changed
     * @param accUserProp The User Property that was changed
     * @param accResult The result of the change attempt
     */
    public void OnUserChange(AccSession session, AccUser accUser1, AccUser accUser2, AccUserProp accUserProp, AccResult accResult) {
        // getName can throw AccException, so the log line is guarded and the callback never passes
        // the exception back to the library.
        try {
            debug("OnUserChange " + accUser1.getName() + " " + accUser2.getName() + " " + accUserProp.name() + " " + accResult);
        } catch (AccException e) {
            // The failure goes to standard error, not to getLog(), and the event is otherwise
            // ignored.
            e.printStackTrace();
        }
    }

    /**
     * OnUserRequestPropertyResult is fired to notify of the result when calling AccUser::RequestProperty.
     * @param session The AccSession that fired the event
     * @param accUser The User information requested
     * @param accUserProp The User Property requested
     * @param requestId The request ID
     * @param accResult The result of the request
     * @param accVariant A collection of variant objects describing the request item
     */
    public void OnUserRequestPropertyResult(AccSession session, AccUser accUser, AccUserProp accUserProp, int requestId, AccResult accResult, AccVariant accVariant) {
        debug("OnUserRequestPropertyResult");
    }

    /**
     * Every callback in this class goes through here. Callers build their message before this
     * call, so the string cost is paid even when debug is disabled.
     */
    private void debug(String msg) {
        getLog().debug(msg);
    }

    /**
     * Subclasses supply the logger. It is called on every event, so it must never return null.
     */
    protected abstract Logger getLog();

}
