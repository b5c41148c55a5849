/*
 * Carries one line of a contract purchase order from an incoming EDI record as a serializable bean
 * with plain getters and setters. Its uspsOrderNumber field also appears on
 * DTOEDI_I_ContractPOHeader, and it is the only value the two beans share.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** A line of a contract purchase order of the incoming EDI file awaiting import (EDI_I_CONTRACTPO, line record). */
public class DTOEDI_I_ContractPOLine implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String uspsOrderNumber;
	/**
	 * An int defaulting to 0, so an unset line number cannot be told apart from a line numbered 0.
	 */
	private int uspsOrderLine;
	private String itemCode;
	private String description;
	/**
	 * Held as a long, so only whole quantities fit here, while the unit price is a double.
	 */
	private long quantity;
	private double unitPrice;
	private String unitOfMeasure;

	public DTOEDI_I_ContractPOLine()
	{
	}

	public String getUspsOrderNumber()
	{
		return uspsOrderNumber;
	}

	public void setUspsOrderNumber(String uspsOrderNumber)
	{
		this.uspsOrderNumber = uspsOrderNumber;
	}

	public int getUspsOrderLine()
	{
		return uspsOrderLine;
	}

	public void setUspsOrderLine(int uspsOrderLine)
	{
		this.uspsOrderLine = uspsOrderLine;
	}

	public String getItemCode()
	{
		return itemCode;
	}

	public void setItemCode(String itemCode)
	{
		this.itemCode = itemCode;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getQuantity()
	{
		return quantity;
	}

	public void setQuantity(long quantity)
	{
		this.quantity = quantity;
	}

	public double getUnitPrice()
	{
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice)
	{
		this.unitPrice = unitPrice;
	}

	public String getUnitOfMeasure()
	{
		return unitOfMeasure;
	}

	public void setUnitOfMeasure(String unitOfMeasure)
	{
		this.unitOfMeasure = unitOfMeasure;
	}
}
