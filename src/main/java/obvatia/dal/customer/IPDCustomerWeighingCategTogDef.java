package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.Map;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the turnover groups a customer's weighing categories are booked on.
 */
public interface IPDCustomerWeighingCategTogDef
{
	/**
	 * Same shape as the special charge variant, but keyed by weighingCategoryID.
	 */
	public Map<String, Double> getCustomerProductTogForInvoiceLine(long customerID, long weighingCategoryID, double amount, int decimals, ArrayList<InvoiceLineActivity> invoiceLineActivities) throws ServerArchipelException;
}
