package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The scheduled processes of the plants (table PLANTPROCESS, the processes in PROCESS). */
public interface IPDPlantProcess extends IPersistenceDelegate<PlantProcess>
{
	/** Whether the process is set up and active for the session's plant. */
	boolean isProcessActiveForCurrentPlant(long processID) throws ServerArchipelException;
}
