package obvatia.dal.applicationaccess;

import java.util.List;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.DTOFirebaseToken;
import obvatia.exceptions.ServerArchipelException;

/** The requests to route assistant devices to synchronise (Firebase tokens, sent and synchronised times). */
public interface IPDRouteAssistantSyncRequest extends IPersistenceDelegateBasic
{
	/** The Firebase tokens of the devices of the route controls that have a sync request waiting. */
	List<DTOFirebaseToken> getTokensFromRouteControls() throws ServerArchipelException;

	/** Marks the sync request as sent now. */
	void updateSentTimeStamp(long routeAssistantSyncID) throws ServerArchipelException;

	/** Marks the sync requests of the route control as sent now. */
	void updateSentTimeStampForRouteControl(long routeControlID) throws ServerArchipelException;

	/** Marks the sync requests of the route control as synchronised now. */
	void updateSyncTimestamp(long routeControlID) throws ServerArchipelException;
}
