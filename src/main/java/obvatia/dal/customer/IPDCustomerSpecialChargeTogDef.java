package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.Map;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the turnover groups a customer's special charges are booked on.
 */
public interface IPDCustomerSpecialChargeTogDef
{
	/**
	 * Keyed by a String specialChargeCode, with the amount and the invoice line activities passed
	 * in.
	 */
	public Map<String, Double> getCustomerProductTogForInvoiceLine(long customerID, String specialChargeCode, double amount, int decimals, ArrayList<InvoiceLineActivity> invoiceLineActivities) throws ServerArchipelException;
}
