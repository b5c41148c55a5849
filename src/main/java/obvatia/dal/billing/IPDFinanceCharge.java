package obvatia.dal.billing;

import java.sql.Date;
import obvatia.exceptions.ServerArchipelException;

/**
 * This is not a typed persistence delegate. Amounts are doubles and dates are java.sql.Date.
 */
public interface IPDFinanceCharge
{

	Date getMaxCutOffDate() throws ServerArchipelException;

	void removeFinanceChargesForCustomer() throws ServerArchipelException;

	/**
	 * Returns a Date despite its exists-style name, so callers test the result rather than a
	 * boolean.
	 */
	Date existOutstandingFinanceChargesForCustomer() throws ServerArchipelException;

	/**
	 * The debtors of the business unit with open debits overdue on the cut-off date by more than
	 * their finance charge days (customer billing info), with per debtor its overdue amount.
	 */
	java.util.Map<Long, Double> getOverdueAmountsForFinanceCharge(Date cutOffDate, long businessUnitID) throws ServerArchipelException;

	/** Charges the debtor finance charge over the overdue amount as its billing info says; returns the charged amount (0 none). */
	double createFinanceCharge(long debtorID, double overdueAmount, Date cutOffDate, long businessUnitID) throws ServerArchipelException;
}
