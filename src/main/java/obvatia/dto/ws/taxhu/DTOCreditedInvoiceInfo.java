/*
 * Describes an invoice that DTOManageInvoiceRequest holds as creditedInvoiceInfo: its header id,
 * number, invoice date, finalization timestamp and a credited int. Values are stored unchanged;
 * the dates are null and the numbers 0 until set.
 */
package obvatia.dto.ws.taxhu;

import java.sql.Date;
import java.sql.Timestamp;

public class DTOCreditedInvoiceInfo
{
	private long invoiceHeaderID;
	private long invoiceNumber;
	private Date invoiceDate;
	/**
	 * A Timestamp, so it keeps the time of day, unlike the java.sql.Date invoiceDate.
	 */
	private Timestamp finalizationDate;
	/**
	 * An int, not a boolean; it is 0 until set.
	 */
	private int credited;

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public Date getInvoiceDate()
	{
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate)
	{
		this.invoiceDate = invoiceDate;
	}

	public Timestamp getFinalizationDate()
	{
		return finalizationDate;
	}

	public void setFinalizationDate(Timestamp finalizationDate)
	{
		this.finalizationDate = finalizationDate;
	}

	public int getCredited()
	{
		return credited;
	}

	public void setCredited(int credited)
	{
		this.credited = credited;
	}
}
