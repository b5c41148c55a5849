/*
 * Reads invoice job schedules matching selection criteria and a date, and can be limited to
 * scheduled jobs.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDInvoiceJobSchedule
{

	ArrayList getInvoiceJobSchedules(SelectionCriteria sc, Date date, boolean onlyScheduledJobs) throws ServerArchipelException;
}
