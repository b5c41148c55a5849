/*
 * Holds an issue-to-wearer and a return-from-wearer timestamp on a persisted object; the class
 * offers setters for both but no getters, and both start null.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class WearerTempAssignment extends PersistentObject
{
	private Timestamp issueToWearerDate;
	private Timestamp returnFromWearerDate;

	public WearerTempAssignment()
	{
		super(-1);
	}

	public WearerTempAssignment(long id)
	{
		super(id);
	}

	public void setIssueToWearerDate(Timestamp issueToWearerDate)
	{
		this.issueToWearerDate = issueToWearerDate;
	}

	public void setReturnFromWearerDate(Timestamp returnFromWearerDate)
	{
		this.returnFromWearerDate = returnFromWearerDate;
	}
}
