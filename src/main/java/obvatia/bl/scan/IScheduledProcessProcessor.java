package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ServerArchipelException;

/** A job the scheduler runs for a plant process: it checks its settings, then runs, logging to the run's log. */
public interface IScheduledProcessProcessor
{
	/** whether the plant's settings allow the job to run; false skips the run */
	boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logProcessing) throws ServerArchipelException;

	/**
	 * Reached only when validateSettings allowed the run; it writes to the same run log, here
	 * named logFile.
	 */
	void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException;
}
