/*
 * Carries one unique-item scan row for web display: id, delivery date and note number, scan
 * timestamp, and transaction type id and description. Either construct it empty and fill it via
 * setters, or pass the id to the constructor; every other field still needs its setter. Unset
 * object fields stay null and numbers stay 0.
 */
package obvatia.dto.scan;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOUniqueItemScanForWeb implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private Date deliveryDate;
	private long deliveryNoteNumber;
	private Timestamp scanTimestamp;
	private String transactionTypeDescription;

	public DTOUniqueItemScanForWeb()
	{
	}

	/**
	 * Sets only the id; the other fields keep their defaults until their setters run.
	 */
	public DTOUniqueItemScanForWeb(long id)
	{
		this.id = id;
	}
	/**
	 * Declared after the constructors but set and read like the other fields.
	 */
	private long transactionTypeId;

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public void setDeliveryNoteNumber(long deliveryNoteNumber)
	{
		this.deliveryNoteNumber = deliveryNoteNumber;
	}

	public void setScanTimestamp(Timestamp scanTimestamp)
	{
		this.scanTimestamp = scanTimestamp;
	}

	public void setTransactionTypeDescription(String transactionTypeDescription)
	{
		this.transactionTypeDescription = transactionTypeDescription;
	}

	public void setTransactionTypeId(long transactionTypeId)
	{
		this.transactionTypeId = transactionTypeId;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public long getDeliveryNoteNumber()
	{
		return deliveryNoteNumber;
	}

	public Timestamp getScanTimestamp()
	{
		return scanTimestamp;
	}

	public String getTransactionTypeDescription()
	{
		return transactionTypeDescription;
	}

	public long getTransactionTypeId()
	{
		return transactionTypeId;
	}
}
