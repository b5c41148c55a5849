package obvatia.dal.customer.containerbilling;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.dal.customer.GeneralPriceLines;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Reads the container return credits of a general price list (table GENERALCONTAINERRETCREDIT). */
@Repository
public class PDGeneralContainerRetCredit implements IPDGeneralContainerRetCredit
{
	/** The list's prices matching the criteria, by start date. */
	@Override
	public ArrayList loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException
	{
		// Only the table name sets the general price line readers apart; the shared loader runs
		// the query.
		return GeneralPriceLines.loadAll("GENERALCONTAINERRETCREDIT", generalPriceListID, sc);
	}
}
