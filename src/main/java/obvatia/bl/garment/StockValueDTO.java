/*
 * Carries a single calculation price as a serializable value, with no identity or persistence of
 * its own.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class StockValueDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private double calculationPrice;

	public double getCalculationPrice()
	{
		return calculationPrice;
	}

	public void setCalculationPrice(double calculationPrice)
	{
		this.calculationPrice = calculationPrice;
	}
}
