/*
 * A dated quantity adjustment with a reason code, persisted as a child record that carries a
 * database flag through the IPOChild contract.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

public class InvoiceLineAdjust extends PersistentObject implements IPOChild
{
	/**
	 * Start and end dates are java.sql.Date values that are not checked against each other, and
	 * either may be null.
	 */
	private Date endDate;
	private long quantity;
	private ReasonCode reasonCode;
	private Date startDate;
	/**
	 * Starts as 'X' until setDbFlag changes it; this class only stores and returns the flag and
	 * gives its values no meaning.
	 */
	private char dbFlag = 'X';

	public InvoiceLineAdjust()
	{
	}

	public InvoiceLineAdjust(long id)
	{
		super(id);
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public long getQuantity()
	{
		return quantity;
	}

	public void setQuantity(long quantity)
	{
		this.quantity = quantity;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}
}
