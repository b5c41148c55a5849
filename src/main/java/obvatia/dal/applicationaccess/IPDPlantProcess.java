package obvatia.dal.applicationaccess;

import java.sql.Timestamp;
import java.util.List;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The scheduled processes of the plants (table PLANTPROCESS, the processes in PROCESS). */
public interface IPDPlantProcess extends IPersistenceDelegate<PlantProcess>
{
	/** Whether the process is set up and active for the session's plant. */
	boolean isProcessActiveForCurrentPlant(long processID) throws ServerArchipelException;

	/** The ids of the active plant processes (ACTIVE 'Y'), in id order. */
	List<Long> getActivePlantProcessIDs() throws ServerArchipelException;

	/** Records the plant process's last run and status. */
	void updateRun(long plantProcessID, Timestamp lastRun, int status) throws ServerArchipelException;
}
