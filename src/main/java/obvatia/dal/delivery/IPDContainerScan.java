package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;

/**
 * The scan lookups key on the container's primary id string, not on a numeric container id.
 */
public interface IPDContainerScan extends IPersistenceDelegate<ContainerScan>
{
	/** The last scan of the container with its stay and previous stay. */
	ContainerScan getCurrentAndPreviousStay(String primaryID) throws ServerArchipelException;

	/** The first scan of the container after the time; null when none. */
	ContainerScan getNextContainerScan(Timestamp scanTimestamp, String primaryID) throws ServerArchipelException;

	/** Sets the previous stay of the scan. */
	void updateNextContainerScan(long containerScanID, long prevStayID) throws ServerArchipelException;
}
