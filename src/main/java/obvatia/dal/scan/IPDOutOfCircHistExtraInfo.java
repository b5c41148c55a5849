package obvatia.dal.scan;

import obvatia.bl.scan.OutOfCircHistExtraInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the extra info of out of circulation history lines. */
public interface IPDOutOfCircHistExtraInfo extends IPersistenceDelegate<OutOfCircHistExtraInfo>
{
	/** Creates the extra info of its history line, or stores it when the line has one already. */
	void createOrStore(OutOfCircHistExtraInfo extraInfo) throws ServerArchipelException;
}
