/*
 * Holds one activity of a business unit as a mutable bean: a one-character flag, the unit that
 * invoices it and a list of internal activities. Each is stored and returned as given, with no
 * checks.
 */
package obvatia.bl.plant;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** An activity of a business unit (BUSINESSUNITACTIVITIES), with the business unit that invoices it. */
public class BusinessUnitActivities extends PersistentObject implements IPOChild
{
	/**
	 * Starts as 'X' whichever constructor runs, and the setter accepts any char.
	 */
	private char dbFlag = 'X';
	private BusinessUnit invoicedbyBussinesUnit;
	/**
	 * Null until the setter runs; the getter returns the stored list itself, so changes made
	 * through it show here.
	 */
	private ArrayList<InternalBUActivities> internalBUActivities;

	public BusinessUnitActivities()
	{
	}

	public BusinessUnitActivities(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public BusinessUnit getInvoicedbyBussinesUnit()
	{
		return invoicedbyBussinesUnit;
	}

	public void setInvoicedbyBussinesUnit(BusinessUnit invoicedbyBussinesUnit)
	{
		this.invoicedbyBussinesUnit = invoicedbyBussinesUnit;
	}

	public ArrayList<InternalBUActivities> getInternalBUActivities()
	{
		return internalBUActivities;
	}

	public void setInternalBUActivities(ArrayList<InternalBUActivities> internalBUActivities)
	{
		this.internalBUActivities = internalBUActivities;
	}
}
