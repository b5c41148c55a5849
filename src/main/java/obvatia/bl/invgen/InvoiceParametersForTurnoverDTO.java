/*
 * Holds the settings of a turnover forecast run as plain fields, inheriting the shared run
 * settings, with one getter and setter per field and no checks or derived values.
 */
package obvatia.bl.invgen;

import java.sql.Date;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;

/** The parameters of a turnover forecast run: the business unit, the year and weeks, and the forecast date. */
public class InvoiceParametersForTurnoverDTO extends InvoiceParametersForGlobalUseDTO
{
	private BusinessUnit businessUnit;
	private int year;
	/**
	 * The setters take any week numbers as given, so a start week after the end week, or a week
	 * outside the year, is kept unchanged.
	 */
	private int fromWeekNo;
	private int toWeekNo;
	private boolean skip;
	private Date forecastDate;

	/**
	 * Returns the stored reference itself, so changes made through it show in these parameters.
	 */
	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public int getFromWeekNo()
	{
		return fromWeekNo;
	}

	public void setFromWeekNo(int fromWeekNo)
	{
		this.fromWeekNo = fromWeekNo;
	}

	public int getToWeekNo()
	{
		return toWeekNo;
	}

	public void setToWeekNo(int toWeekNo)
	{
		this.toWeekNo = toWeekNo;
	}

	public boolean isSkip()
	{
		return skip;
	}

	public void setSkip(boolean skip)
	{
		this.skip = skip;
	}

	public Date getForecastDate()
	{
		return forecastDate;
	}

	public void setForecastDate(Date forecastDate)
	{
		this.forecastDate = forecastDate;
	}
}
