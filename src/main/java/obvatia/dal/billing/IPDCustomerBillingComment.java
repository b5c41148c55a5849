package obvatia.dal.billing;

import java.sql.Date;

import obvatia.bl.billing.CustomerBillingComment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the invoice and statement comments of customers. */
public interface IPDCustomerBillingComment extends IPersistenceDelegate<CustomerBillingComment>
{
	/**
	 * Fixed-type shortcut; loadComment takes the type, the active-only flag and the date
	 * explicitly.
	 */
	CustomerBillingComment loadInvoiceComment(long customerID) throws ServerArchipelException;

	CustomerBillingComment loadStatementComment(long customerID) throws ServerArchipelException;

	/** The customer's comment of the given type, active ones only when asked, as of the given date. */
	CustomerBillingComment loadComment(long customerID, int type, boolean onlyActive, Date date) throws ServerArchipelException;

	/**
	 * Identifies the comment by customer id and the same int type that loadComment takes.
	 */
	void removeCustomerBillingComment(long customerID, int type) throws ServerArchipelException;
}
