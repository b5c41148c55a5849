package obvatia.bl.billing;

import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.AbsTransactionProxyCreator;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Processing of imported payment transactions of a session: each one (given as a transaction or its id)
 * is recorded as processed, as a payment of AR items or as an open credit, with its position in the run
 * as the AR item number and the remark as the items due.
 */
public class PaymentTransactionProcedures
{
	private final Session session;

	public PaymentTransactionProcedures(Session session)
	{
		this.session = session;
	}

	/**
	 * The bar gets at least one unit, so an empty list still gives a valid bar.
	 */
	public void processPaymentTransaction(CallbackObject pl, ArrayList paymentTransactions, String remark, IPDInvoiceHeader pdInvoiceHeader) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		try
		{
			proxyPL.setNoOfUnitsBar(Math.max(paymentTransactions.size(), 1));
			// The call goes through proxyOf(this) rather than this, so process runs as the proxy's
			// transactional call.
			AbsTransactionProxyCreator.proxyOf(this).process(paymentTransactions, remark, pdInvoiceHeader, false, proxyPL);
			proxyPL.setMessage(paymentTransactions.size() + " payment transactions processed");
		}
		finally
		{
			proxyPL.endProcess(session);
		}
	}

	public void processOpenCredit(ArrayList paymentTransactions, String remark, IPDInvoiceHeader pdInvoiceHeader) throws ServerArchipelException
	{
		// No progress listener is passed here; process checks for null.
		AbsTransactionProxyCreator.proxyOf(this).process(paymentTransactions, remark, pdInvoiceHeader, true, null);
	}

	/** Processes the transactions; the work is kept (committed) with the caller's transaction. */
	@AbsTransactional(doCommit = true)
	public void process(ArrayList paymentTransactions, String remark, IPDInvoiceHeader pdInvoiceHeader, boolean openCredit, ProxyCallbackProgressListener proxyPL)
			throws ServerArchipelException
	{
		// AR item numbers start at 1 in list order, so the third transaction is item 3.
		long item = 0;
		for (Object element : paymentTransactions)
		{
			// Each element is either a PaymentTransaction or a Number holding its id; anything
			// else fails with a ClassCastException.
			PaymentTransaction pt = element instanceof PaymentTransaction ? (PaymentTransaction) element : new PaymentTransaction(((Number) element).longValue());
			item++;
			try
			{
				if (openCredit)
					pdInvoiceHeader.processOpenCredit(pt, item, remark, 0);
				else
					pdInvoiceHeader.processPaymentTransaction(pt, item, remark, 0);
			}
			catch (SQLException e)
			{
				// An SQLException for one transaction goes to the handler before the bar moves on.
				ExceptionHandlerServer.handle(e);
			}
			if (proxyPL != null)
				proxyPL.incrementBar();
		}
	}
}
