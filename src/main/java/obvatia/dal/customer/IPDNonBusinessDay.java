/*
 * Reads the days a customer is closed: an int close status for one date, and a raw list of
 * non-business dates for a year from a start date.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the days a customer is closed.
 */
public interface IPDNonBusinessDay
{
	public int getCloseStatusForCustomer(long customerID, Date date) throws ServerArchipelException;
	public ArrayList getNonBusinessDatesForCustomer(long customerID, int year, Date startDate) throws ServerArchipelException;
}
