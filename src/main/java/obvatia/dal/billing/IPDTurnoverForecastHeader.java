package obvatia.dal.billing;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.TurnoverForecastHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;

/**
 * Does not extend IPersistenceDelegate; forecasts are stored and removed only through
 * existsForecast, createForecast and removeForecast.
 */
public interface IPDTurnoverForecastHeader
{

	/**
	 * Takes the business unit as an object, while the other methods take its id; the periods are
	 * plain ints of the year.
	 */
	boolean hasTurnoverGroups(BusinessUnit businessUnit, int year, int fromPeriod, int toPeriod) throws ServerArchipelException;

	/** Whether the customer has a forecast for the week in the business unit. */
	boolean existsForecast(long businessUnitID, long customerID, int year, int week) throws ServerArchipelException;

	/** Removes the customer's forecast for the week in the business unit, with its lines. */
	void removeForecast(long businessUnitID, long customerID, int year, int week) throws ServerArchipelException;

	/** Stores the forecast with its lines; returns its id. */
	long createForecast(TurnoverForecastHeader forecast) throws ServerArchipelException;

	/**
	 * The extended lines with a turnover group of the customer's finalized invoices whose period
	 * (invoice date when it has none) overlaps the dates; each with its header's period and date.
	 */
	ArrayList<InvoiceLine> getInvoicedTurnover(long customerID, Date fromDate, Date toDate) throws ServerArchipelException;
}
