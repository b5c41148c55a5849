package obvatia.dal.uhf;

import org.springframework.stereotype.Repository;

import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The status of the UHF readers of workstations (UHFREADERSTATUS, one row a reader, the latest of a workstation counting). */
@Repository
public class PDUHFReaderStatus implements IPDUHFReaderStatus
{
	@Override
	public UHFReaderStatus getUHFReaderStatusForWorkstation(long workstationID) throws ServerArchipelException
	{
		// Newest timestamp first; of equal timestamps the higher id counts as the latest.
		long id = GarmentJdbc.queryLong("select UHFREADERSTATUS_ID from UHFREADERSTATUS where WORKSTATION_ID = ? order by TIMESTAMP desc, UHFREADERSTATUS_ID desc",
				workstationID);
		// An id of 0 or below means the workstation has no reader status.
		return id > 0 ? new UHFReaderStatus(id) : null;
	}
}
