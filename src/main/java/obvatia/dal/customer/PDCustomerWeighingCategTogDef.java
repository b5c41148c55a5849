package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.exceptions.ServerArchipelException;

/** The turnover groups a customer books its weighing categories' lines on (table CUSTOMERWEIGHINGCATEGTOGDEF). */
@Repository
public class PDCustomerWeighingCategTogDef implements IPDCustomerWeighingCategTogDef
{
	/** The line's amount per processing business unit on the customer's turnover group of the weighing category; null when the customer defines none. */
	@Override
	public Map<String, Double> getCustomerProductTogForInvoiceLine(long customerID, long weighingCategoryID, double amount, int decimals,
			ArrayList<InvoiceLineActivity> invoiceLineActivities) throws ServerArchipelException
	{
		// min() yields a single row even when nothing matches. When the customer defines several
		// turnover groups for the category, the lowest id is taken.
		long turnoverGroupID = PDQueries.queryLong("select min(TURNOVERGROUP_ID) from CUSTOMERWEIGHINGCATEGTOGDEF where CUSTOMER_ID = ? and WEIGHINGCATEGORY_ID = ?", -1,
				customerID, weighingCategoryID);
		return CustomerTurnoverGroupAmounts.amountsPerBU(turnoverGroupID, amount, invoiceLineActivities, -1, decimals);
	}
}
