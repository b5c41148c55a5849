/*
 * Adds to the CustomerDownPaymentInvLine delegate one history read driven entirely by a
 * SelectionCriteria.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for CustomerDownPaymentInvLine records.
 */
public interface IPDCustomerDownPaymentInvLine extends IPersistenceDelegate<CustomerDownPaymentInvLine>
{
	/**
	 * The criteria carry every filter, and no customer id is passed separately.
	 */
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc) throws ServerArchipelException;
}
