/*
 * Serializable value holder for a quantity together with its stock reservation per grade ID,
 * quality grade ID and valuation method, all plain primitives that are set and read directly.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class ProductSizeQuality implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int quantity;
	/**
	 * A raw ID rather than a reference, so nothing here checks that the reservation exists; it is
	 * 0 until set.
	 */
	private long stockReservationPerGrade_ID;

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setStockReservationPerGrade_ID(long stockReservationPerGrade_ID)
	{
		this.stockReservationPerGrade_ID = stockReservationPerGrade_ID;
	}

	/**
	 * Also a bare long ID that is 0 until set.
	 */
	private long qualityGradeId;

	public long getQualityGradeId()
	{
		return qualityGradeId;
	}

	public void setQualityGradeId(long qualityGradeId)
	{
		this.qualityGradeId = qualityGradeId;
	}

	private int valuationMethod;

	public int getValuationMethod()
	{
		return valuationMethod;
	}

	public void setValuationMethod(int valuationMethod)
	{
		this.valuationMethod = valuationMethod;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public long getStockReservationPerGrade_ID()
	{
		return stockReservationPerGrade_ID;
	}
}
