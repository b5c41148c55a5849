package obvatia.bl.applicationaccess;

import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.exceptions.ServerArchipelException;

/**
 * Writes the parameter rows of a report run and answers the run's id. They are committed in
 * their own transaction, so the report server, which reads them on its own connection, sees them.
 */
@Service
public class ReportParamCreator
{
	private IPDReportParam pdReportParam;

	/**
	 * REQUIRES_NEW commits the rows even if the caller's transaction later rolls back, so the
	 * report server can read them at once.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public long createReportParams(List<ReportParam> reportParams) throws ServerArchipelException
	{
		// The returned id is shared by every row in the list.
		return pdReportParam.createReportParams(reportParams);
	}
}
