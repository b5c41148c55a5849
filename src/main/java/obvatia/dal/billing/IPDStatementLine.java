package obvatia.dal.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.StatementLine;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of statement lines, and the reads that pick the debtors and transactions for
 * statements.
 */
public interface IPDStatementLine extends IPersistenceDelegate<StatementLine>
{

	/**
	 * statements is a raw ArrayList, so its element type is agreed between callers and
	 * implementations; the cut-off dates are java.sql.Date.
	 */
	List<Long> getInvoiceIDsToPrintForStatement(ArrayList statements, ArrayList<Date> printStatementCutOffDateList) throws ServerArchipelException;

	/**
	 * The debtors (bill-to customers) that get a statement: customer number between the bounds, the
	 * invoice frequency (when positive), chain code between the bounds (when given) and of the
	 * business unit (when positive), ordered as sortOn says (0 customer number, 1 name).
	 */
	List<obvatia.bl.customer.Debtor> getDebtorsForStatement(long minCustomerNumber, long maxCustomerNumber, long invoiceFrequencyID, String minChainCode,
			String maxChainCode, long businessUnitID, int sortOn) throws ServerArchipelException;

	/** The debtor's AR transactions open on the cut-off date (dated up to it), oldest first. */
	List<obvatia.bl.billing.ARTransaction> getOpenARTransactionsForStatement(long debtorID, Date cutOffDate) throws ServerArchipelException;
}
