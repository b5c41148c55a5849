package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class PickListLine extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private StockReservationPerGrade stockReservationPerGrade;

	public StockReservationPerGrade getStockReservationPerGrade()
	{
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade)
	{
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

}
