package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.customer.IPDCurrency;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * Generates statements (document type 2): per debtor selected a statement dated the statement
 * date with one line per AR transaction open on the cut-off date, the open amounts adding up to
 * what the debtor has to pay. Also charges finance charges over overdue open debits. The numbers of
 * the statements made are added to the callback object's processed objects (for printing).
 */
@Service
@Scope("prototype")
public class StatementGenerator implements MethodObject, IABSInjectable
{
	/** document type of statements */
	public static final int DOCUMENT_TYPE_STATEMENT = 2;

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDStatementLine pdStatementLine;
	private IPDFinanceCharge pdFinanceCharge;
	private IPDCurrency pdCurrency;
	private AppServerCache appServerCache;

	/** Statements for the selected debtors, all in the caller's transaction. */
	public void generateStatementsOnTrans(ProxyCallbackProgressListenerWithLogger proxyPL, int sortOn, Date cutOffDate, Date statementDate, long minCustNo,
			long maxCustNo, long frequencyID, boolean includeZeroAmount, String minChainCode, String maxChainCode, long layoutID, long defaultBUId,
			int calledFromProcess) throws ServerArchipelException
	{
		List<Debtor> debtors = selectDebtors(proxyPL, sortOn, minCustNo, maxCustNo, frequencyID, minChainCode, maxChainCode, defaultBUId);
		for (Debtor debtor : debtors)
		{
			generateStatementForDebtor(proxyPL, debtor, cutOffDate, statementDate, includeZeroAmount, defaultBUId);
			proxyPL.incrementBar();
		}
	}

	/**
	 * Statements for the selected debtors, each in its own transaction: a debtor that fails is
	 * reported and the others still get theirs.
	 */
	public void generateStatementsOnDifferentTransaction(ProxyCallbackProgressListenerWithLogger proxyPL, int sortOn, Date cutOffDate, Date statementDate,
			long minCustNo, long maxCustNo, long frequencyID, boolean includeZeroAmount, String minChainCode, String maxChainCode, long layoutID,
			long defaultBUId, int calledFromProcess) throws ServerArchipelException
	{
		List<Debtor> debtors = selectDebtors(proxyPL, sortOn, minCustNo, maxCustNo, frequencyID, minChainCode, maxChainCode, defaultBUId);
		for (Debtor debtor : debtors)
		{
			try
			{
				// Called through runThroughProxy so that the REQUIRES_NEW annotation applies. Each
				// debtor's statement then commits on its own, and a failure rolls back only that
				// debtor before the loop goes on.
				runThroughProxy(this).generateStatementForDebtorInNewTransaction(proxyPL, debtor, cutOffDate, statementDate, includeZeroAmount, defaultBUId);
			}
			catch (Exception e)
			{
				// The user message shows the customer number and the log shows the internal id.
				proxyPL.setErrorMessage("Statement for customer " + debtor.getNumber() + ": " + e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, "Statement for customer " + debtor.getID());
			}
			proxyPL.incrementBar();
		}
	}

	/**
	 * Commits independently of the caller, but only when invoked through the proxy. A direct
	 * this-call would skip the proxy.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public long generateStatementForDebtorInNewTransaction(ProxyCallbackProgressListenerWithLogger proxyPL, Debtor debtor, Date cutOffDate,
			Date statementDate, boolean includeZeroAmount, long defaultBUId) throws ServerArchipelException
	{
		return generateStatementForDebtor(proxyPL, debtor, cutOffDate, statementDate, includeZeroAmount, defaultBUId);
	}

	/** Finance charges of the current business unit. */
	public void generateFinanceChargesOnTrans(ProxyCallbackProgressListenerWithLogger proxyPL, Date cutOffDate) throws ServerArchipelException
	{
		List<BusinessUnit> businessUnits = new ArrayList<>();
		businessUnits.add(getCurrentBusinessUnit());
		generateFinanceChargesOnTrans(proxyPL, cutOffDate, businessUnits);
	}

	/**
	 * Finance charges per business unit: each debtor with debits overdue on the cut-off date (by
	 * more than its finance charge days) is charged over its overdue amount.
	 */
	public void generateFinanceChargesOnTrans(ProxyCallbackProgressListenerWithLogger proxyPL, Date cutOffDate, List<BusinessUnit> businessUnits)
			throws ServerArchipelException
	{
		for (BusinessUnit businessUnit : businessUnits)
		{
			Map<Long, Double> overdueAmounts = pdFinanceCharge.getOverdueAmountsForFinanceCharge(cutOffDate, businessUnit.getID());
			proxyPL.setNoOfSubunitsBar(overdueAmounts.size());
			int charged = 0;
			for (Map.Entry<Long, Double> overdue : overdueAmounts.entrySet())
			{
				// A non-zero result from createFinanceCharge counts as a charge made. The count is
				// reported per business unit.
				if (pdFinanceCharge.createFinanceCharge(overdue.getKey(), overdue.getValue(), cutOffDate, businessUnit.getID()) != 0)
					charged++;
				proxyPL.incrementSubUnitsBar();
			}
			proxyPL.setMessage("Finance charges " + (businessUnit.getCode() != null ? businessUnit.getCode() : "") + ": " + charged);
		}
	}

	private List<Debtor> selectDebtors(ProxyCallbackProgressListenerWithLogger proxyPL, int sortOn, long minCustNo, long maxCustNo, long frequencyID,
			String minChainCode, String maxChainCode, long defaultBUId) throws ServerArchipelException
	{
		List<Debtor> debtors = pdStatementLine.getDebtorsForStatement(minCustNo, maxCustNo, frequencyID, minChainCode, maxChainCode, defaultBUId, sortOn);
		// The progress bar is sized to the number of debtors selected, one step per debtor whether
		// or not a statement results.
		proxyPL.setNoOfUnitsBar(debtors.size());
		return debtors;
	}

	/**
	 * The statement of the debtor: its open AR transactions on the cut-off date as lines, the
	 * period from the day after its previous statement to the cut-off date. None is made when
	 * nothing is open, nor for a zero balance unless includeZeroAmount. Returns the statement's id,
	 * -1 when none is made.
	 */
	private long generateStatementForDebtor(ProxyCallbackProgressListenerWithLogger proxyPL, Debtor debtor, Date cutOffDate, Date statementDate,
			boolean includeZeroAmount, long defaultBUId) throws ServerArchipelException
	{
		List<ARTransaction> openTransactions = pdStatementLine.getOpenARTransactionsForStatement(debtor.getID(), cutOffDate);
		if (openTransactions.isEmpty())
			return -1;
		// Currency details are loaded first so that the invoice amount decimals read on the next
		// line are filled.
		if (debtor.getCurrency() != null)
			pdCurrency.loadInfo(debtor.getCurrency());
		// Without a debtor currency, amounts are rounded to 2 decimals.
		int decimals = debtor.getCurrency() != null ? debtor.getCurrency().getInvoiceAmountDecimals() : 2;
		double balance = 0;
		for (ARTransaction transaction : openTransactions)
			balance += openAmount(transaction);
		// The balance is rounded to the currency's decimals before the zero test. Debits and
		// credits that cancel, such as a debit of 100.00 and a credit of 100.00, then give exactly
		// 0, and no statement is made unless includeZeroAmount is set.
		balance = ABSNumberUtils.round(balance, decimals);
		if (balance == 0 && !includeZeroAmount)
			return -1;

		InvoiceHeader statement = new InvoiceHeader();
		statement.setDocumentType(DOCUMENT_TYPE_STATEMENT);
		statement.setCustomer(debtor);
		statement.setBillToCustomer(debtor);
		statement.setDebtor(debtor);
		statement.setCurrency(debtor.getCurrency());
		statement.setInvoiceDate(statementDate);
		Date previousStatementDate = pdInvoiceHeader.getLastCustomerStatementDate(debtor.getID());
		// One day is added as 86400000 ms (24 hours). A previous statement dated 31 January starts
		// the new period on 1 February, and a debtor without an earlier statement gets a null
		// start date.
		statement.setStartDate(previousStatementDate != null ? new Date(previousStatementDate.getTime() + 86400000L) : null);
		statement.setEndDate(cutOffDate);
		statement.setStatus(new Status(appServerCache.getStatusID("IN", "1", getCurrentLocale())));
		BusinessUnit businessUnit = getCurrentBusinessUnit();
		// A positive defaultBUId replaces the session's business unit when no unit is set or when
		// it differs. A value of -1 or 0 keeps the session's unit.
		if (defaultBUId > 0 && (businessUnit == null || businessUnit.getID() != defaultBUId))
			businessUnit = new BusinessUnit(defaultBUId);
		statement.setInvoiceBusinessUnit(businessUnit);
		statement.setPayThisAmount(balance);
		statement.setSumInvoiceLineAmounts(balance);
		// The number is assigned before create, so the stored header already carries it and the
		// same number is reported to the callback object below.
		pdInvoiceHeader.getInvoiceNumber(statement, businessUnit);
		statement.setID(pdInvoiceHeader.create(statement));

		int lineNumber = 1;
		for (ARTransaction transaction : openTransactions)
		{
			StatementLine line = new StatementLine();
			line.setStatementHeader(statement);
			line.setARTransaction(transaction);
			line.setInvoiceHeader(transaction.getInvoiceHeader());
			line.setLineNumber(lineNumber++);
			line.setCode(String.valueOf(transaction.getInvoiceNumber()));
			line.setDescription(transaction.getRemark());
			// Each line is rounded on its own while the header balance is the rounded total, so
			// the sum of the lines can differ from the balance by rounding.
			line.setAmount(ABSNumberUtils.round(openAmount(transaction), decimals));
			line.setID(pdStatementLine.create(line));
		}
		// Without a callback object the statement is still made but is not listed for printing.
		if (proxyPL.getCallbackObject() != null)
			proxyPL.getCallbackObject().addProcessedObject(statement.getInvoiceNumber());
		proxyPL.setMessage("Statement " + statement.getInvoiceNumber() + " for customer " + debtor.getNumber() + ": " + balance);
		return statement.getID();
	}

	/** What is still open of the transaction, debits positive and credits negative. */
	private static double openAmount(ARTransaction transaction)
	{
		double open = transaction.getAmount() - transaction.getTotalAppliedAmount();
		// Only "C" counts as credit, and every other value is treated as a debit. An amount of 50
		// with 20 applied gives 30 for a debit and -30 for a credit.
		return "C".equals(transaction.getDebitCredit()) ? -open : open;
	}
}
