/*
 * Records one reservation for a work order line: a quantity, a sequence number, a stock type and
 * the stock reservation per grade it draws on. Only getters and setters; numbers start at 0 and
 * are not range-checked.
 */
package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class WorkOrderLineReservation extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long quantity;
	private short sequenceNumber;
	private StockReservationPerGrade stockReservationPerGrade;

	public long getQuantity()
	{
		return quantity;
	}

	public void setQuantity(long quantity)
	{
		this.quantity = quantity;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public StockReservationPerGrade getStockReservationPerGrade()
	{
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade)
	{
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	private int stocktype;

	public int getStocktype()
	{
		return stocktype;
	}

	public void setStocktype(int stocktype)
	{
		this.stocktype = stocktype;
	}

	/**
	 * Keeps the work order line only as its numeric id, unlike WorkOrderLineReplacement's object
	 * reference; nothing here checks that the id belongs to an existing line.
	 */
	private long workOrderLineID;

	public long getWorkOrderLineID()
	{
		return workOrderLineID;
	}

	public void setWorkOrderLineID(long workOrderLineID)
	{
		this.workOrderLineID = workOrderLineID;
	}
}
