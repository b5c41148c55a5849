/*
 * Holds a list of forecast lines under one business unit, customer, year and week, with the date
 * the forecast was made, as a persisted record whose id is kept in the PersistentObject base.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/** The turnover forecast of a customer for a week of a year, per turnover group in its lines. */
public class TurnoverForecastHeader extends PersistentObject
{
	private BusinessUnit businessUnit;
	private Customer customer;
	private int year;
	/**
	 * Year and week are plain ints with no range check, and they read 0 until they are set.
	 */
	private int week;
	/** when the forecast was made */
	private Date forecastDate;
	/**
	 * The list starts empty, so lines can be added through getLines().add(...) without a null
	 * check. setLines replaces the whole list, and passing null there makes getLines return null.
	 */
	private ArrayList<TurnoverForecastLine> lines = new ArrayList<>();

	public TurnoverForecastHeader()
	{
	}

	public TurnoverForecastHeader(long id)
	{
		super(id);
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public Date getForecastDate()
	{
		return forecastDate;
	}

	public void setForecastDate(Date forecastDate)
	{
		this.forecastDate = forecastDate;
	}

	public ArrayList<TurnoverForecastLine> getLines()
	{
		// Returns the live list rather than a copy, so a caller that adds or removes lines changes
		// this header.
		return lines;
	}

	public void setLines(ArrayList<TurnoverForecastLine> lines)
	{
		this.lines = lines;
	}
}
