/*
 * Persistence contract for CashApplication, adding lookups of the applications that link a debit
 * with a credit AR transaction.
 */
package obvatia.dal.billing;

import java.util.List;

import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.CashApplication;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCashApplication extends IPersistenceDelegate<CashApplication>
{

	/**
	 * Looks up by both sides of the link, the debit and the credit transaction ids.
	 */
	CashApplication getExistingCashApplication(long debitARTransactionID, long creditARTransactionID) throws ServerArchipelException;

	/**
	 * The variant below takes the same credit id and has NoRefund in its name.
	 */
	List<CashApplication> getAppliedCashApplications(long creditARTransactionID) throws ServerArchipelException;

	List<CashApplication> getAppliedCashApplicationsNoRefund(long creditARTransactionID) throws ServerArchipelException;

	List<CashApplication> getDiscountCreditList(long debitARTransactionID) throws ServerArchipelException;
}
