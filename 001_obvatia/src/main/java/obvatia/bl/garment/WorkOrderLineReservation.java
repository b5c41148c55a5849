package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class WorkOrderLineReservation extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int quantity;
	private short sequenceNumber;
	private StockReservationPerGrade stockReservationPerGrade;

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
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

}
