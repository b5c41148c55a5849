/*
 * Groups the filter values for fetching the active PLPC list of a customer, distribution point and
 * business unit on one date, with flags and a list of excluded TOM values. It is a plain holder
 * with no logic.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.util.List;

public class DTOGetActivePLPCListPerDate
{
	private long customerID;
	private long distributionPointID;
	private long businessUnitID;
	private Date dateActive;
	private boolean addRQA;
	private boolean includeTOM3;
	/**
	 * The setter keeps the caller's list itself; it is null until set, so readers have to allow
	 * for a missing list.
	 */
	private List<Integer> excludeTOM;
	/**
	 * An int, 0 until set; its meaning is left to whoever reads this object.
	 */
	private int plpcToBeSkipped;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public long getBusinessUnitID()
	{
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID)
	{
		this.businessUnitID = businessUnitID;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public boolean isAddRQA()
	{
		return addRQA;
	}

	public void setAddRQA(boolean addRQA)
	{
		this.addRQA = addRQA;
	}

	public boolean isIncludeTOM3()
	{
		return includeTOM3;
	}

	public void setIncludeTOM3(boolean includeTOM3)
	{
		this.includeTOM3 = includeTOM3;
	}

	public List<Integer> getExcludeTOM()
	{
		return excludeTOM;
	}

	public void setExcludeTOM(List<Integer> excludeTOM)
	{
		this.excludeTOM = excludeTOM;
	}

	public int getPlpcToBeSkipped()
	{
		return plpcToBeSkipped;
	}

	public void setPlpcToBeSkipped(int plpcToBeSkipped)
	{
		this.plpcToBeSkipped = plpcToBeSkipped;
	}
}
