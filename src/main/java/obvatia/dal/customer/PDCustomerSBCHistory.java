package obvatia.dal.customer;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/**
 * The smart barcode character sequences each customer has used (table CUSTOMERSBCHISTORY), so that
 * a barcode returned off its route or day leads back to its customer.
 */
@Repository
public class PDCustomerSBCHistory implements IPDCustomerSBCHistory
{
	/** The customers that have used the character sequence; the setting of their reuse (per route or day) does not narrow the history. */
	@Override
	public List<Long> getCustomerIDForRouteReturns(int deliverySortSeqUsage, String idCodePrefix) throws ServerArchipelException
	{
		// Distinct lists each customer once, however many history rows match. An unused sequence
		// gives an empty list.
		return PDQueries.query("select distinct CUSTOMER_ID from CUSTOMERSBCHISTORY where CHARSEQUENCE = ? order by CUSTOMER_ID", rs -> rs.getLong(1), idCodePrefix);
	}

	/** The customer id and character sequence (Object[2]) of the history of the customers stopping on the routes. */
	@Override
	public List getCustomerSmartBarcodeHistoryForRA(List<Long> routeIDs, int deliverySortSeqUsage) throws ServerArchipelException
	{
		// With no routes the list is empty without a query, since "in ()" would not be valid SQL.
		if ( routeIDs == null || routeIDs.isEmpty() )
			return new java.util.ArrayList();
		// There is one placeholder per route: three routes give "?, ?, ?". Distinct drops the
		// repeats from a customer stopping on several routes.
		return PDQueries.query("select distinct H.CUSTOMER_ID, H.CHARSEQUENCE from CUSTOMERSBCHISTORY H join ROUTESTOP RS on RS.CUSTOMER_ID = H.CUSTOMER_ID where RS.ROUTE_ID in ("
				+ String.join(", ", Collections.nCopies(routeIDs.size(), "?")) + ") order by H.CUSTOMER_ID, H.CHARSEQUENCE",
				rs -> new Object[] { rs.getLong(1), rs.getString(2) }, routeIDs.toArray());
	}
}
