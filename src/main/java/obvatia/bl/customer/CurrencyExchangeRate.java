/*
 * Pairs a Currency with a double rate and a java.sql.Date start date. This rate is stored
 * independently of the Currency's own exchangeRate field.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * The exchange rate of a currency from a date.
 */
public class CurrencyExchangeRate extends PersistentObject
{
	private Currency currency;
	private double exchangeRate;
	/**
	 * Null until set; neither the order of start dates nor overlaps between rates are checked
	 * here.
	 */
	private Date startDate;

	public CurrencyExchangeRate()
	{
		super();
	}

	public CurrencyExchangeRate(long id)
	{
		super(id);
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public double getExchangeRate()
	{
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate)
	{
		this.exchangeRate = exchangeRate;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
}
