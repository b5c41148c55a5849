package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

/**
 * What the route transactions of the check-in screen read besides their own rows: the product
 * list line a contract adjustment changes (product in number value 1, customer from the customer
 * link or the stop, as of the device's creation date), whether the product's unique item service
 * is installed (PRODUCTUNIQUEITEMSERVICE), and the unique item service transactions (types 850 to
 * 856).
 */
@Repository
public class PDRouteTransactionForWebX implements IPDRouteTransactionForWebX
{
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDRouteTransaction pdRouteTransaction;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public ProductListPerCustomer getPlpcForContractAdjustmentTrx(RouteTransaction routeTransaction) throws ServerArchipelException
	{
		// -1 stands for no customer. The customer link is used only when its id is positive;
		// otherwise the stop's customer is used.
		long customerID = -1L;
		if ( routeTransaction.getCustomerLink() != null && routeTransaction.getCustomerLink().getID() > 0 )
			customerID = routeTransaction.getCustomerLink().getID();
		else if ( routeTransaction.getStop() != null && routeTransaction.getStop().getCustomer() != null )
			customerID = routeTransaction.getStop().getCustomer().getID();
		// Without a customer or a positive product id in number value 1, no product list line is
		// looked up and the result is null.
		if ( customerID <= 0 || routeTransaction.getNumberValue1() <= 0 )
			return null;
		// The line valid on the day the device created the transaction is used. When the device
		// sent no timestamp, today's server date is used.
		Date date = routeTransaction.getPdaCreationTimestamp() != null ? Date.valueOf(routeTransaction.getPdaCreationTimestamp().toLocalDate())
				: new Date(System.currentTimeMillis());
		return pdProductListPerCustomer.getProductListPerCustomer(date, customerID, routeTransaction.getNumberValue1());
	}

	@Override
	public boolean existsUniqueItemServiceInstalled(RouteTransaction routeTransaction) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = routeTransaction.getPlpc();
		if ( plpc == null )
			return false;
		// True only when at least one unique item service row exists for the product of the
		// transaction's product list line.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select count(*) from PRODUCTUNIQUEITEMSERVICE PUIS join PRODUCTLISTPERCUSTOMER PLPC "
				+ "on PLPC.PRODUCT_ID = PUIS.PRODUCT_ID where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?"))
		{
			stmt.setLong(1, plpc.getID());
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() && rs.getInt(1) > 0;
			}
		}
		catch ( SQLException e)
		{
			// If the handler returns instead of throwing, the service reads as not installed.
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}

	/** With the unique item service module, the transactions whose service is installed show as approved, as the route assistant approves them. */
	@Override
	public void checkUniqueItemServiceInstalled(ArrayList<RouteTransaction> routeTransactions, SelectionCriteria conditions) throws ServerArchipelException
	{
		// Without the module or a list, every approval status stays as it is.
		if ( routeTransactions == null || !systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE) )
			return;
		for ( RouteTransaction routeTransaction : routeTransactions)
		{
			// Only status 0 is raised to 1; other statuses are kept. Each such transaction costs
			// one count query.
			if ( routeTransaction.getApprovalStatus() == 0 && existsUniqueItemServiceInstalled(routeTransaction) )
				routeTransaction.setApprovalStatus(1);
		}
	}

	@Override
	public ArrayList<RouteTransaction> getServiceTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException
	{
		// The caller's conditions are copied into a new criteria object, so the type range below
		// is never added to the caller's object.
		SelectionCriteria sc = new SelectionCriteria();
		if ( conditions != null )
			for ( SelectionCriteria.ConditionObject condition : conditions.getConditions())
				sc.addCondition(condition.field, condition.relOperator, condition.value, condition.conditionType);
		// Both bounds are inclusive (850 to 856) and are ANDed after the caller's conditions.
		sc.addCondition("routeTransactionType", SelectionCriteria.GREATER_OR_EQUAL, Long.valueOf(850L), SelectionCriteria.AND);
		sc.addCondition("routeTransactionType", SelectionCriteria.LESS_OR_EQUAL, Long.valueOf(856L), SelectionCriteria.AND);
		return pdRouteTransaction.getCollection(sc);
	}
}
