/*
 * Adds to GenericPrice a general price list link, a percentage, and minimum and maximum amounts.
 * It only stores these values; no code here applies the percentage or keeps a result between the
 * two amounts.
 */
package obvatia.bl.customer;

/**
 * The price of a special charge: an amount, or a percentage kept between a minimum and a maximum amount.
 */
public class GenericSpecialChargePrice extends GenericPrice
{
	private GeneralPriceList generalPriceList;
	private double percentage;
	private double minimumAmount;
	/**
	 * Starts at 0.0 like minimumAmount, and the two are set separately without being compared.
	 */
	private double maximumAmount;

	public GenericSpecialChargePrice()
	{
		super();
	}

	public GenericSpecialChargePrice(long id)
	{
		super(id);
	}

	public GeneralPriceList getGeneralPriceList()
	{
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList)
	{
		this.generalPriceList = generalPriceList;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	public double getMinimumAmount()
	{
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount)
	{
		this.minimumAmount = minimumAmount;
	}

	public double getMaximumAmount()
	{
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount)
	{
		this.maximumAmount = maximumAmount;
	}
}
