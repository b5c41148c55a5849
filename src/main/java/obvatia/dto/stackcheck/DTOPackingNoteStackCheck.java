/*
 * Holds one packing note row for a stack check: note number, production date, customer number,
 * name and search name, a remark and the record id. Unlike the scan DTOs it does not implement
 * Serializable. Setters store values unchanged; the strings and the date start null, and the
 * numbers start at 0.
 */
package obvatia.dto.stackcheck;

import java.sql.Date;

public class DTOPackingNoteStackCheck
{
	private long noteNumber;
	private Date productionDate;
	private long customerNumber;
	private String customerName;
	private String customerSearchName;
	private String packingNoteRemark;
	/**
	 * The record id, exposed through getID/setID.
	 */
	private long id;

	public long getNoteNumber()
	{
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	public Date getProductionDate()
	{
		return productionDate;
	}

	public void setProductionDate(Date productionDate)
	{
		this.productionDate = productionDate;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getCustomerSearchName()
	{
		return customerSearchName;
	}

	public void setCustomerSearchName(String customerSearchName)
	{
		this.customerSearchName = customerSearchName;
	}

	public String getPackingNoteRemark()
	{
		return packingNoteRemark;
	}

	public void setPackingNoteRemark(String packingNoteRemark)
	{
		this.packingNoteRemark = packingNoteRemark;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}
}
