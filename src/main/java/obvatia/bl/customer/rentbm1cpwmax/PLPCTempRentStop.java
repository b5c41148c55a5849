/*
 * Holds a temporary rent stop as a start date and an end date, both java.sql.Date and stored as
 * given.
 */
package obvatia.bl.customer.rentbm1cpwmax;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class PLPCTempRentStop extends PersistentObject
{
	private Date temporaryRentStopEndDate;
	private Date temporaryRentStopStartDate;

	public PLPCTempRentStop()
	{
		// The no-argument constructor passes -1 as the id, unlike the other classes here, which
		// use the parent's no-argument constructor.
		super(-1);
	}

	public PLPCTempRentStop(long id)
	{
		super(id);
	}

	public Date getTemporaryRentStopEndDate()
	{
		return temporaryRentStopEndDate;
	}

	public void setTemporaryRentStopEndDate(Date temporaryRentStopEndDate)
	{
		this.temporaryRentStopEndDate = temporaryRentStopEndDate;
	}

	public Date getTemporaryRentStopStartDate()
	{
		return temporaryRentStopStartDate;
	}

	public void setTemporaryRentStopStartDate(Date temporaryRentStopStartDate)
	{
		this.temporaryRentStopStartDate = temporaryRentStopStartDate;
	}

}
