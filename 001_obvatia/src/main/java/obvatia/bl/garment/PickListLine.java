package obvatia.bl.garment;

import java.io.Serializable;

public class PickListLine implements Serializable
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
