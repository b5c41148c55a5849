package obvatia.dal.garment;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Component;

import obvatia.exceptions.ServerArchipelException;

/** The status quo runs: what customers have in circulation, and the lease charges worked out from it. */
@Component
public class StatusQuoScheduledProcess
{
	private IPDSQLease pdSQLease;

	/** Works out the customer's lease lines of the status quo up to today, so invoicing can take them in. */
	public void runSQLeaseFromInvoicing(long customerID) throws ServerArchipelException
	{
		// The lease lines run up to today's date in the server's default time zone.
		pdSQLease.createLeaseLinesForCustomer(customerID, Date.valueOf(LocalDate.now()));
	}
}
