/*
 * Carries the values of one customer record: an int insert status, a record number, the
 * absDelToCustNr and absBillToCustNr numbers and a plant number, each stored as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A customer as exported to the CRM interface.
 */
public class CustomerInterface extends PersistentObject
{
	private int insertStatus;
	/**
	 * absDelToCustNr is a String while absBillToCustNr is a long, so moving or comparing values
	 * between the two needs a conversion.
	 */
	private String absDelToCustNr;
	private long recNum;
	private long absBillToCustNr;
	private String plantNumber;

	public CustomerInterface()
	{
		super();
	}

	public CustomerInterface(long id)
	{
		super(id);
	}

	public int getInsertStatus()
	{
		return insertStatus;
	}

	public void setInsertStatus(int insertStatus)
	{
		this.insertStatus = insertStatus;
	}

	public String getAbsDelToCustNr()
	{
		return absDelToCustNr;
	}

	public void setAbsDelToCustNr(String absDelToCustNr)
	{
		this.absDelToCustNr = absDelToCustNr;
	}

	public long getRecNum()
	{
		return recNum;
	}

	public void setRecNum(long recNum)
	{
		this.recNum = recNum;
	}

	public long getAbsBillToCustNr()
	{
		return absBillToCustNr;
	}

	public void setAbsBillToCustNr(long absBillToCustNr)
	{
		this.absBillToCustNr = absBillToCustNr;
	}

	public String getPlantNumber()
	{
		return plantNumber;
	}

	public void setPlantNumber(String plantNumber)
	{
		this.plantNumber = plantNumber;
	}
}
