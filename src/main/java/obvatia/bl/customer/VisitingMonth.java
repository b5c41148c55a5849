/*
 * A persisted month number with a one-character dbFlag, held as a child object through IPOChild;
 * the month is stored as given and its range is not checked.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class VisitingMonth extends PersistentObject implements IPOChild
{
	private int month;
	private char dbFlag;

	public VisitingMonth()
	{
		super();
	}

	public VisitingMonth(long id)
	{
		super(id);
	}

	public int getMonth()
	{
		return month;
	}

	public void setMonth(int month)
	{
		this.month = month;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
