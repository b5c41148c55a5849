/*
 * A work order line's own copy of a wearer inventory modification, ordered within the line by
 * sequenceNumber. Its code, dateInactive and stockWithStandardSize are read from that modification
 * when the object is built, and can be changed afterwards on their own.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Date;

import obvatia.bl.product.Modification;

public class WorkOrderLineModification extends Modification implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String code;
	private Date dateInactive;
	private boolean stockWithStandardSize;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public void setStockWithStandardSize(boolean stockWithStandardSize)
	{
		this.stockWithStandardSize = stockWithStandardSize;
	}

	public boolean isStockWithStandardSize()
	{
		return stockWithStandardSize;
	}

	private WearerInventoryModification modification;
	private short sequenceNumber;

	/**
	 * Leaves modification and code null, sequenceNumber 0 and stockWithStandardSize false until
	 * the setters are called.
	 */
	public WorkOrderLineModification()
	{
	}

	/** The line's copy of the wearer inventory modification, in the given sequence. */
	public WorkOrderLineModification(WearerInventoryModification modification, short sequenceNumber)
	{
		this.modification = modification;
		this.sequenceNumber = sequenceNumber;
		// A null modification throws NullPointerException here; the three values are read only
		// once, so a later setModification does not refresh them.
		this.code = modification.getCode();
		this.dateInactive = modification.getDateInactive();
		this.stockWithStandardSize = modification.isStockWithStandardSize();
	}

	public WearerInventoryModification getModification()
	{
		return modification;
	}

	public void setModification(WearerInventoryModification modification)
	{
		this.modification = modification;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}
}
