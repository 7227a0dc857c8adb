/*
 * An implementation must define every method, though AccSession calls only two of them;
 * setEventListener must come before the pump that follows signOn, and a RuntimeException thrown by
 * a callback is printed while pump goes on with the remaining events.
 */
package com.aol.acc;

/**
 * Stand-in for the AIM SDK's event interface (com.aol.acc, which can't be had): the events a session
 * delivers to its listener from pump. This stand-in fires OnStateChange and OnImReceived.
 */
public interface AccEvents {

	void BeforeImReceived(AccSession session, AccImSession imSession, AccParticipant participant, AccIm im);
	void BeforeImSend(AccSession session, AccImSession imSession, AccParticipant participant, AccIm im);
	void OnAlertReceived(AccSession session, AccAlert alert);
	void OnAudioLevelChange(AccSession session, AccAvSession accAvSession, String target, int level);
	void OnAvManagerChange(AccSession session, AccAvManager accAvManager, AccAvManagerProp accAvManagerProp, AccResult accResult);
	void OnAvStreamStateChange(AccSession session, AccAvSession accAvSession, String target, AccAvStreamType accAvStreamType, AccSecondarySessionState accSecondarySessionState, AccResult accResult);
	void OnBartItemRequestPropertyResult(AccSession session, AccBartItem accBartItem, AccBartItemProp accBartItemProp, int requestId, AccResult accResult, AccVariant accVariant);
	void OnBuddyAdded(AccSession session, AccGroup accGroup, AccUser accUser, int index, AccResult accResult);
	void OnBuddyListChange(AccSession session, AccBuddyList accBuddyList, AccBuddyListProp accBuddyListProp);
	void OnBuddyMoved(AccSession session, AccUser accUser, AccGroup accGroup, int index, AccGroup accGroup1, int i1, AccResult accResult);
	void OnBuddyRemoved(AccSession session, AccGroup accGroup, AccUser accUser, AccResult accResult);
	void OnChangesBegin(AccSession session);
	void OnChangesEnd(AccSession session);
	void OnConfirmAccountResult(AccSession session, int requestId, AccResult accResult);
	void OnCustomDataReceived(AccSession session, AccCustomSession accCustomSession, AccParticipant accParticipant, AccIm accIm);
	void OnCustomSendResult(AccSession session, AccCustomSession accCustomSession, AccParticipant accParticipant, AccIm accIm, AccResult accResult);
	void OnDeleteStoredImsResult(AccSession session, int requestId, AccResult accResult);
	void OnDeliverStoredImsResult(AccSession session, int requestId, AccResult accResult);
	void OnEjectResult(AccSession session, AccSecondarySession accSecondarySession, String target, int requestId, AccResult accResult);
	void OnEmbedDownloadComplete(AccSession session, AccImSession accImSession, AccIm accIm);
	void OnEmbedDownloadProgress(AccSession session, AccImSession accImSession, AccIm accIm, String target, AccStream accStream);
	void OnEmbedUploadComplete(AccSession session, AccImSession accImSession, AccIm accIm);
	void OnEmbedUploadProgress(AccSession session, AccImSession accImSession, AccIm accIm, String target, AccStream accStream);
	void OnFileSharingRequestListingResult(AccSession session, AccFileSharingSession accFileSharingSession, AccFileSharingItem accFileSharingItem, int requestId, AccResult accResult);
	void OnFileSharingRequestXferResult(AccSession session, AccFileSharingSession accFileSharingSession, AccFileXferSession accFileXferSession, int requestId, AccFileXfer accFileXfer);
	void OnFileXferCollision(AccSession session, AccFileXferSession accFileXferSession, AccFileXfer accFileXfer);
	void OnFileXferComplete(AccSession session, AccFileXferSession accFileXferSession, AccFileXfer accFileXfer, AccResult accResult);
	void OnFileXferProgress(AccSession session, AccFileXferSession accFileXferSession, AccFileXfer accFileXfer);
	void OnFileXferSessionComplete(AccSession session, AccFileXferSession accFileXferSession, AccResult accResult);
	void OnGroupAdded(AccSession session, AccGroup accGroup, int i, AccResult accResult);
	void OnGroupChange(AccSession session, AccGroup accGroup, AccGroupProp accGroupProp);
	void OnGroupMoved(AccSession session, AccGroup accGroup, int oldIndex, int newIndex, AccResult accResult);
	void OnGroupRemoved(AccSession session, AccGroup accGroup, AccResult accResult);
	void OnIdleStateChange(AccSession session, int idleState);
	/**
	 * Each call gets a new AccImSession and AccParticipant; the participant's user is the buddy of
	 * that name, matched without regard to case or spaces, or else a new AccUser that joins no
	 * group.
	 */
	void OnImReceived(AccSession session, AccImSession accImSession, AccParticipant accParticipant, AccIm accIm);
	void OnImSendResult(AccSession session, AccImSession accImSession, AccParticipant accParticipant, AccIm accIm, AccResult accResult);
	void OnImSent(AccSession session, AccImSession accImSession, AccParticipant accParticipant, AccIm accIm);
	void OnInputStateChange(AccSession session, AccImSession accImSession, String target, AccImInputState accImInputState);
	void OnInstanceChange(AccSession session, AccInstance accInstance, AccInstance accInstance1, AccInstanceProp accInstanceProp);
	void OnInviteResult(AccSession session, AccSecondarySession accSecondarySession, String target, int requestIndex, AccResult accResult);
	void OnLocalImReceived(AccSession session, AccImSession accImSession, AccIm accIm);
	void OnLookupUsersResult(AccSession session, String[] target, int i, AccResult accResult,  AccUser[] accUser);
	void OnNewFileXfer(AccSession session, AccFileXferSession accFileXferSession, AccFileXfer accFileXfer);
	void OnNewSecondarySession(AccSession session, AccSecondarySession accSecondarySession, int index);
	void OnParticipantChange(AccSession session, AccSecondarySession accSecondarySession, AccParticipant accParticipant, AccParticipant accParticipant1, AccParticipantProp accParticipantProp);
	void OnParticipantJoined(AccSession session, AccSecondarySession accSecondarySession, AccParticipant accParticipant);
	void OnParticipantLeft(AccSession session, AccSecondarySession accSecondarySession, AccParticipant accParticipant, AccResult accResult, String target, String detail);
	void OnPluginChange(AccSession session, AccPluginInfo accPluginInfo, AccPluginInfoProp accPluginInfoProp);
	void OnPluginUninstall(AccSession session, AccPluginInfo accPluginInfo);
	void OnPreferenceChange(AccSession session, String target, AccResult accResult);
	void OnPreferenceInvalid(AccSession session, String target, AccResult accResult);
	void OnPreferenceResult(AccSession session, String target, int requestId, String target2, AccResult accResult);
	void OnRateLimitStateChange(AccSession session, AccImSession accImSession, AccRateState accRateState);
	void OnReportUserResult(AccSession session, AccUser accUser, int requestId, AccResult accResult, int resultCode, int detailCode);
	void OnRequestServiceResult(AccSession session, int requestId, AccResult accResult, String target, int responseCode, byte[] bytes);
	void OnRequestSummariesResult(AccSession session, int requestId, AccResult accResult, AccVariant accVariant);
	void OnSearchDirectoryResult(AccSession session, int requestId, AccResult accResult, AccDirEntry accDirEntry);
	void OnSecondarySessionChange(AccSession session, AccSecondarySession accSecondarySession, int i);
	void OnSecondarySessionStateChange(AccSession session, AccSecondarySession accSecondarySession, AccSecondarySessionState accSecondarySessionState, AccResult accResult);
	void OnSendInviteMailResult(AccSession session, int requestId, AccResult accResult);
	void OnSessionChange(AccSession session, AccSessionProp accSessionProp);
	void OnSoundEffectReceived(AccSession session, AccAvSession accAvSession, String target, String target1);
	/**
	 * Called with Online after signOn and Offline after signOff, always with AccResult.Success,
	 * since no account is checked.
	 */
	void OnStateChange(AccSession session, AccSessionState accSessionState, AccResult accResult);
	void OnUserChange(AccSession session, AccUser accUser1, AccUser accUser2, AccUserProp accUserProp, AccResult accResult);
	void OnUserRequestPropertyResult(AccSession session, AccUser accUser, AccUserProp accUserProp, int requestId, AccResult accResult, AccVariant accVariant);
}
