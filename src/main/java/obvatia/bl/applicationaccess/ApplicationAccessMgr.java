package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericManager;
import obvatia.exceptions.ServerArchipelException;

/** The application's administration as the clients reach it. */
@Service
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr
{
	/** the priority of the messages of createClientLogPriorityMessage */
	public static final int PRIORITY_MESSAGE = 2;

	private LogProcessJob logProcessJob;

	/** The message becomes a log job of the source with one line of priority PRIORITY_MESSAGE. */
	@Override
	public void createClientLogPriorityMessage(String message, String source) throws ServerArchipelException
	{
		// A null job stops the call here, before any part or line is written.
		AbsLogProcessJob job = logProcessJob.createAbsLogProcessJobObject(new ContextAbsLogProcessJobCreation(source));
		if (job == null)
			throw new ServerArchipelException("The process log job " + source + " could not be created");
		// The line is attached to this part, not to the job.
		long partID = logProcessJob.createAbsLogProcessJobPart(job.getID(), source);
		AbsLogProcessJobLine line = new AbsLogProcessJobLine();
		line.setAbsLogProcessJobPartID(partID);
		line.setLineNumber(1);
		line.setPriority(PRIORITY_MESSAGE);
		line.setMessage(message);
		line.setLogTimestamp(new Timestamp(System.currentTimeMillis()));
		logProcessJob.addAbsLogProcessJobLine(line);
		// The part is ended only after its line is added, and the job gets its end timestamp last;
		// a call that throws leaves the earlier steps in place.
		logProcessJob.endAbsLogProcessJobPart(partID);
		logProcessJob.updateAbsLogProcessJobForEndTimestamp(job.getID());
	}
}
