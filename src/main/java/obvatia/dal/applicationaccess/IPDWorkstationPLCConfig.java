package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the PLC configurations of workstations, looked up per work order in three priorities. */
public interface IPDWorkstationPLCConfig extends IPersistenceDelegate<WorkstationPLCConfig>
{
	/**
	 * All three take the same workstation and work order ids; each answers the configuration of
	 * one of the three priorities.
	 */
	WorkstationPLCConfig getPLCConfigForWorkorderPrio1(long workstationID, long workOrderID) throws ServerArchipelException;

	WorkstationPLCConfig getPLCConfigForWorkorderPrio2(long workstationID, long workOrderID) throws ServerArchipelException;

	WorkstationPLCConfig getPLCConfigForWorkorderPrio3(long workstationID, long workOrderID) throws ServerArchipelException;
}
