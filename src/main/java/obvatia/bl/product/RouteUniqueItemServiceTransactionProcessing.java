package obvatia.bl.product;

import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * Settles the unique item service transactions (types 850 to 856) the route assistant uploaded
 * for a route control: each approved, unprocessed one is checked and marked processed; one naming
 * an id code (stringValue1) that is no serviced unique item (a pack cabinet) is marked failed with
 * the reason.
 */
@Service
public class RouteUniqueItemServiceTransactionProcessing implements MethodObject
{
	/**
	 * Every progress line written here is indented by two tabs.
	 */
	private static final String TAB = "\t";

	private IPDRouteTransaction pdRouteTransaction;
	private IPDUniqueItem pdUniqueItem;

	public void processUIServiceTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl)
	{
		try
		{
			// A failure while reading the list, or before the loop starts, goes to the outer
			// catch, and then no transaction is touched in this run.
			List<RouteTransaction> transactions = pdRouteTransaction.getApprovedUIServiceTransactions(routeControl.getID());
			proxyPL.setNoOfSubunitsBar(transactions.size());
			for (RouteTransaction transaction : transactions)
			{
				proxyPL.setMessage(TAB + TAB + describe(transaction));
				// A ServerArchipelException on one transaction is shown and logged, no further
				// status update is made for it here, and the loop goes on with the next one.
				try
				{
					String error = check(transaction);
					// Empty also covers a transaction without an id code, which is marked
					// processed with no lookup.
					if (error.isEmpty())
					{
						pdRouteTransaction.updateRouteTransactionStatusAsProcessed(transaction.getID());
					}
					else
					{
						proxyPL.setErrorMessage(TAB + TAB + error);
						pdRouteTransaction.updateRouteTransactionStatusAsError(transaction.getID(), error);
					}
				}
				catch (ServerArchipelException e)
				{
					proxyPL.setErrorMessage(TAB + TAB + "Error : " + e.getMessage());
					ExceptionHandlerServer.writeExceptionToLog(e, "Unique item service transaction " + transaction.getID());
				}
				// Counted whether the transaction passed, failed or threw a
				// ServerArchipelException. Any other exception leaves the loop through the outer
				// catch and stops the run, leaving the remaining transactions unprocessed.
				proxyPL.incrementSubUnitsBar();
			}
		}
		catch (Exception e)
		{
			proxyPL.setErrorMessage(TAB + TAB + e.getMessage());
			// Logged without a transaction id, since the failure may not belong to one.
			ExceptionHandlerServer.writeExceptionToLog(e, "");
		}
	}

	/** The reason the transaction cannot be settled; empty when it can. */
	private String check(RouteTransaction transaction) throws ServerArchipelException
	{
		String idCode = transaction.getStringValue1();
		// A missing or blank id code is no error: it settles the transaction.
		if (idCode == null || idCode.trim().isEmpty())
			return "";
		// The lookup uses the trimmed code, while the messages quote the code as uploaded, spaces
		// included.
		long uniqueItemID = pdUniqueItem.getUniqueItemID(idCode.trim(), false);
		// An id of 0 or less means no unique item carries this code.
		if (uniqueItemID <= 0)
			return "Unique item with id code " + idCode + " does not exist.";
		if (!pdUniqueItem.isUniqueItemProductOfTypeService(uniqueItemID))
			return "Unique item with id code " + idCode + " is no unique item service.";
		return "";
	}

	/** "Processing <type> for customer <number> <name>, stop <number>" of the transaction. */
	private static String describe(RouteTransaction transaction)
	{
		StringBuilder sb = new StringBuilder("Processing ");
		// Each part is optional. With all parts present the line reads "Processing <type> for
		// customer 120 <name>, stop 4, id code <code>".
		if (transaction.getRouteTransactionType() != null)
		{
			String type = transaction.getRouteTransactionType().getFactoryDescription();
			// Falls back to the type id when the type has no factory description.
			sb.append(type != null ? type : "transaction type " + transaction.getRouteTransactionType().getID());
		}
		if (transaction.getCustomerLink() != null)
			sb.append(" for customer ").append(transaction.getCustomerLink().getCustomerNumber()).append(' ').append(transaction.getCustomerLink().getName());
		if (transaction.getStop() != null)
			sb.append(", stop ").append(transaction.getStop().getStopNumber());
		if (transaction.getStringValue1() != null)
			sb.append(", id code ").append(transaction.getStringValue1());
		return sb.toString();
	}
}
