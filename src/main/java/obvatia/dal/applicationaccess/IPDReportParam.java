package obvatia.dal.applicationaccess;

import java.util.List;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The rows of report runs' parameters (table REPORTPARAM). */
public interface IPDReportParam extends IPersistenceDelegate<ReportParam>
{
	/** Writes the rows under a new run id, in list order; answers the run id. */
	long createReportParams(List<ReportParam> reportParams) throws ServerArchipelException;

	/** The rows of a run, in the order they were written. */
	List<ReportParam> getReportParams(long reportRunID) throws ServerArchipelException;
}
