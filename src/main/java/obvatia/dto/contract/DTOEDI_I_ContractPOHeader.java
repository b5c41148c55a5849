/*
 * Carries the header values of one contract purchase order from an incoming EDI record as a
 * serializable bean, filled by setters and read by getters with no checks. Its uspsOrderNumber
 * field also appears on DTOEDI_I_ContractPOLine, and it is the only value the two beans share.
 */
package obvatia.dto.contract;

import java.sql.Date;
import java.io.Serializable;

/** A contract purchase order of the incoming EDI file awaiting import (EDI_I_CONTRACTPO, header record). */
public class DTOEDI_I_ContractPOHeader implements Serializable
{
	/**
	 * Fixed so that serialization checks this number rather than one computed from the class.
	 */
	private static final long serialVersionUID = 1L;

	private String uspsOrderNumber;
	private String contractNumber;
	private Date orderDate;
	private String fedstripNumber;
	private double totalValue;
	/**
	 * Defaults to 0, and nothing here checks it against the line records.
	 */
	private int lineCount;

	public DTOEDI_I_ContractPOHeader()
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

	public String getContractNumber()
	{
		return contractNumber;
	}

	public void setContractNumber(String contractNumber)
	{
		this.contractNumber = contractNumber;
	}

	public Date getOrderDate()
	{
		return orderDate;
	}

	public void setOrderDate(Date orderDate)
	{
		this.orderDate = orderDate;
	}

	public String getFedstripNumber()
	{
		return fedstripNumber;
	}

	public void setFedstripNumber(String fedstripNumber)
	{
		this.fedstripNumber = fedstripNumber;
	}

	public double getTotalValue()
	{
		return totalValue;
	}

	public void setTotalValue(double totalValue)
	{
		this.totalValue = totalValue;
	}

	public int getLineCount()
	{
		return lineCount;
	}

	public void setLineCount(int lineCount)
	{
		this.lineCount = lineCount;
	}
}
