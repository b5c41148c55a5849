package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The status of the UHF readers of workstations. */
public interface IPDUHFReaderStatus extends IPersistenceDelegateBasic
{
	/** The reader status of the workstation (none: null). */
	UHFReaderStatus getUHFReaderStatusForWorkstation(long workstationID) throws ServerArchipelException;
}
