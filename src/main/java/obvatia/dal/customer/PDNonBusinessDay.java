package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The days a customer is closed, with how (table NONBUSINESSDAY; close statuses 1, 2 and 4 mean closed for deliveries). */
@Repository
public class PDNonBusinessDay implements IPDNonBusinessDay
{
	/** The close status the customer has on the date; 0 when the date is no non-business day of the customer. */
	@Override
	public int getCloseStatusForCustomer(long customerID, Date date) throws ServerArchipelException
	{
		// max() picks the highest status when the customer has several rows for one date. With no
		// row the query yields null and the 0 default is returned. trunc(?) drops the time of day
		// so a date with a time still matches.
		return (int) PDQueries.queryLong("select max(CLOSESTATUS) from NONBUSINESSDAY where CUSTOMER_ID = ? and NONBUSINESSDAY = trunc(?)", 0, customerID, date);
	}

	/** The customer's non-business dates from the start date on, of the year and the next. */
	@Override
	public ArrayList getNonBusinessDatesForCustomer(long customerID, int year, Date startDate) throws ServerArchipelException
	{
		// Several rows for one date collapse to one by distinct. The year filter spans year and
		// year + 1, and the start date cuts that window further.
		return PDQueries.query("select distinct NONBUSINESSDAY from NONBUSINESSDAY where CUSTOMER_ID = ? and NONBUSINESSDAY >= trunc(?) "
				+ "and extract(year from NONBUSINESSDAY) between ? and ? order by NONBUSINESSDAY", rs -> rs.getDate(1), customerID, startDate, year, year + 1);
	}
}
