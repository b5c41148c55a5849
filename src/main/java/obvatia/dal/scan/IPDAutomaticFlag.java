package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The automatic flags: per event (the AUTOMATICFLAG_ID) the flag that is set on items when it happens. */
public interface IPDAutomaticFlag extends IPersistenceDelegateBasic
{
	/** The flag linked to the automatic flag; -1 when none is linked. */
	long getFlagID_LinkedToAutomaticFlag(long automaticFlagID) throws ServerArchipelException;

	/** The flag set for the event type; -1 when none is configured. */
	long getFlagIDForEventType(int eventType) throws ServerArchipelException;

	/** Removes the flag from every automatic flag it is linked to. */
	void unlinkFlag_idFromAutomaticFlags(long flagID) throws ServerArchipelException;
}
