package obvatia.dal.billing;

import java.util.ArrayList;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** What the route transactions of the web screens (check-in, contract adjustments) read besides their own rows. */
public interface IPDRouteTransactionForWebX
{
	/** The product list line that a contract adjustment transaction changes, as of the transaction. */
	ProductListPerCustomer getPlpcForContractAdjustmentTrx(RouteTransaction routeTransaction) throws ServerArchipelException;

	/** Marks the transactions (read with the given conditions) whose unique item service is installed. */
	void checkUniqueItemServiceInstalled(ArrayList<RouteTransaction> routeTransactions, SelectionCriteria conditions) throws ServerArchipelException;

	/** Whether the unique item service of the transaction's garment is installed. */
	boolean existsUniqueItemServiceInstalled(RouteTransaction routeTransaction) throws ServerArchipelException;

	/** The service transactions of the check-in screen that match the conditions. */
	ArrayList<RouteTransaction> getServiceTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;
}
