/*
 * Holds one packing note line as a flat row of note, customer, department, distribution point,
 * product and size values, filled field by field through setters after the no-argument
 * constructor. Numbers and their matching descriptions are separate fields that are set
 * separately, and the class does no lookups or checks of its own.
 */
package obvatia.dto;

import java.io.Serializable;
import java.sql.Date;

/**
 * A packing note line as exported to the Galaxie system.
 */
public class DTOPnl implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long noteID;
	private long noteNumber;
	private String processBUCode;
	/**
	 * A java.sql.Date, which carries a calendar day rather than a time of day.
	 */
	private Date deliveryDate;
	private String customerName;
	private long departmentNumber;
	private String departmentDesc;
	private long distributionPointNumber;
	private String distributionPointDesc;
	/**
	 * Product and size are held by their codes as text, not by ids.
	 */
	private String productCode;
	private String sizeDefinitionCode;
	/**
	 * An int that starts at 0, so a line whose amount is never set reads as nothing delivered.
	 */
	private int deliveredAmount;

	public DTOPnl()
	{
	}

	public long getNoteID()
	{
		return noteID;
	}

	public void setNoteID(long noteID)
	{
		this.noteID = noteID;
	}

	public long getNoteNumber()
	{
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	public String getProcessBUCode()
	{
		return processBUCode;
	}

	public void setProcessBUCode(String processBUCode)
	{
		this.processBUCode = processBUCode;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public long getDepartmentNumber()
	{
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public String getDepartmentDesc()
	{
		return departmentDesc;
	}

	public void setDepartmentDesc(String departmentDesc)
	{
		this.departmentDesc = departmentDesc;
	}

	public long getDistributionPointNumber()
	{
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber)
	{
		this.distributionPointNumber = distributionPointNumber;
	}

	public String getDistributionPointDesc()
	{
		return distributionPointDesc;
	}

	public void setDistributionPointDesc(String distributionPointDesc)
	{
		this.distributionPointDesc = distributionPointDesc;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getSizeDefinitionCode()
	{
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode)
	{
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public int getDeliveredAmount()
	{
		return deliveredAmount;
	}

	public void setDeliveredAmount(int deliveredAmount)
	{
		this.deliveredAmount = deliveredAmount;
	}
}
