/*
 * Small persistent value object carrying a stop's customer name and number, stop number and
 * non-business-day flag; each setter stores its value unchanged.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class StopVO extends PersistentObject
{
	private String customerName;
	private long customerNo;
	private int stopNo;
	private boolean onNonBusinessDay;

	public StopVO()
	{
	}

	/**
	 * Hands the id to PersistentObject; the fields declared here keep their defaults.
	 */
	public StopVO(long id)
	{
		super(id);
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public long getCustomerNo()
	{
		return customerNo;
	}

	public void setCustomerNo(long customerNo)
	{
		this.customerNo = customerNo;
	}

	public int getStopNo()
	{
		return stopNo;
	}

	public void setStopNo(int stopNo)
	{
		this.stopNo = stopNo;
	}

	public void setOnNonBusinessDay(boolean onNonBusinessDay)
	{
		this.onNonBusinessDay = onNonBusinessDay;
	}
}
