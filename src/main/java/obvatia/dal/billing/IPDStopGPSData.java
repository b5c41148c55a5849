package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.StopGPSData;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the GPS positions recorded at stops. */
public interface IPDStopGPSData extends IPersistenceDelegate<StopGPSData>
{
	/**
	 * The GPS positions of the one stop; loadStopGPSDataForStops does the same for a raw list of
	 * stops.
	 */
	List<StopGPSData> loadStopGPSData(long stopID) throws ServerArchipelException;

	/** Sets the GPS positions on each stop of the list. */
	void loadStopGPSDataForStops(ArrayList stops) throws ServerArchipelException;
}
