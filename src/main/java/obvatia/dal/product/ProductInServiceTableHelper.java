package obvatia.dal.product;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;

/**
 * The rows of the products-in-service table: the customers' product list lines of a selection,
 * with their current prices (loadPrices) and their circulating inventory (loadRentalQuantity with
 * on-site inventory recorded), each turned into a row by the row helper.
 */
@Component
@Scope("prototype")
public class ProductInServiceTableHelper
{
	/**
	 * count(1) always returns one row, so existence is decided by count > 0.
	 */
	private static final String SQL_EXISTS_WEEKLY_REVENUE = "select count(1) from PLPCBM6 where WEEKLYUSAGE > 0";

	private IPDProductListPerCustomer pdProductListPerCustomer;

	private ITableRowHelper tableRowHelper;
	private boolean loadPrices;
	private boolean loadRentalQuantity;
	private boolean recordOnSite;

	/**
	 * Must be called before dynamicGetCollection. Prototype scope gives each injection its own
	 * instance, so these flags are not shared between users.
	 */
	public void initialize(ITableRowHelper tableRowHelper, boolean loadPrices, boolean loadRentalQuantity, boolean recordOnSite)
	{
		this.tableRowHelper = tableRowHelper;
		this.loadPrices = loadPrices;
		this.loadRentalQuantity = loadRentalQuantity;
		this.recordOnSite = recordOnSite;
	}

	/** The table rows of the product list lines that match the selection. */
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList rows = new ArrayList();
		// One date serves every line, so prices and inventory are read for the same day.
		Date today = Date.valueOf(LocalDate.now());
		ArrayList lines = pdProductListPerCustomer.dynamicGetCollection(sc);
		// A count selection answers the count result as it came, without prices or row mapping.
		if ( PersistenceDelegate.isCountSelect(sc) )
			return lines;
		for ( Object line : lines )
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer) line;
			if ( loadPrices )
				pdProductListPerCustomer.getAllPricesForPlpc(plpc, today, 0);
			// Circulating inventory needs product, size and finishing method. A line missing any
			// of them keeps its own value.
			if ( loadRentalQuantity && recordOnSite && plpc.getProduct() != null && plpc.getSizeDefinition() != null && plpc.getFinishingMethod() != null )
				plpc.setInventoryInCirc(pdProductListPerCustomer.getCirculatingInventory(plpc.getCustomerID(), -1L, today, plpc.getProduct().getID(),
						plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
			rows.add(tableRowHelper.mapObjectToRow(plpc));
		}
		return rows;
	}

	/** Whether a weekly revenue can be shown: some product list line has a weekly usage (billing method 6). */
	public boolean existsWeeklyRevenue() throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SQL_EXISTS_WEEKLY_REVENUE); ResultSet rs = stmt.executeQuery())
		{
			return rs.next() && rs.getInt(1) > 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}
}
