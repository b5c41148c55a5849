package obvatia.bl.garment;

import java.io.Serializable;

public class ProductSizeQuality implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int quantity;
	private long stockReservationPerGrade_ID;

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setStockReservationPerGrade_ID(long stockReservationPerGrade_ID)
	{
		this.stockReservationPerGrade_ID = stockReservationPerGrade_ID;
	}

}
