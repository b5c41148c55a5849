package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.exceptions.ServerArchipelException;

/** The turnover groups a customer books its special charges on, by the charge's code (table CUSTOMERSPECIALCHARGETOGDEF). */
@Repository
public class PDCustomerSpecialChargeTogDef implements IPDCustomerSpecialChargeTogDef
{
	/** The charge's amount per processing business unit on the customer's turnover group of the special charge; null when the customer defines none. */
	@Override
	public Map<String, Double> getCustomerProductTogForInvoiceLine(long customerID, String specialChargeCode, double amount, int decimals,
			ArrayList<InvoiceLineActivity> invoiceLineActivities) throws ServerArchipelException
	{
		// If several definitions match the customer and charge code, the lowest turnover group
		// wins. -1 is given to the query as the value for no match.
		long turnoverGroupID = PDQueries.queryLong("select min(D.TURNOVERGROUP_ID) from CUSTOMERSPECIALCHARGETOGDEF D join SPECIALCHARGE S on S.SPECIALCHARGE_ID = D.SPECIALCHARGE_ID "
				+ "where D.CUSTOMER_ID = ? and S.CODE = ?", -1, customerID, specialChargeCode);
		return CustomerTurnoverGroupAmounts.amountsPerBU(turnoverGroupID, amount, invoiceLineActivities, -1, decimals);
	}
}
