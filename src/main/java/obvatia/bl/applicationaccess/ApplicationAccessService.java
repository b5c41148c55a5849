package obvatia.bl.applicationaccess;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;

/** Access to the process log and to warnings about situations the users should know of. */
@Service
public class ApplicationAccessService extends GenericService
{
	private static final Logger logger = Logger.getLogger(ApplicationAccessService.class);

	private LogProcessJob logProcessJob;

	/** The lines of the first log of a process log job, in order. */
	public List<AbsLogProcessJobLine> getLinesOfFirstLogPart(long absLogProcessJobID) throws ServerArchipelException
	{
		return logProcessJob.getLinesOfFirstLogPart(absLogProcessJobID);
	}

	/**
	 * Logs (warning) that no delivery could be determined for a pack: the code of the situation,
	 * the session's user and workstation, the calling code and a detail.
	 */
	public void logNoPackdeterminedelivery(Session session, String code, StackTraceElement caller, String detail)
	{
		// A null code starts the text empty, and each later piece is added only when present, so
		// any argument may be null. Example: "X1 user U1 workstation WS1 at
		// pkg.Cls.m(Cls.java:42): detail".
		StringBuilder sb = new StringBuilder(code == null ? "" : code);
		if (session != null)
		{
			if (session.getSysUserProfile() != null)
				sb.append(" user ").append(session.getSysUserProfile().getName());
			if (session.getWorkstation() != null)
				sb.append(" workstation ").append(session.getWorkstation().getCode());
		}
		if (caller != null)
			sb.append(" at ").append(caller);
		if (detail != null)
			sb.append(": ").append(detail);
		logger.warn(sb.toString());
	}
}
