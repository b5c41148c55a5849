/*
 * Reads and writes WEIGHINGCATEGPERCUSTOMER rows. create and store share bind, and every read goes
 * through read, which follows the column order of SELECT. The private query appends a where clause
 * to SELECT and binds its parameters in order, and every lookup here uses it. Lookups then load
 * each row's weighing category with genericLoadInfo; the invoice and detail paths also fetch
 * prices and discounts through pricesPDHelper for price type 5. bind writes only customer,
 * category, invoice method, soil percentage, reference flag, user and timestamp. Dates, business
 * units, EAN number and the residential flag appear only in where clauses.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Persistence of the weighing categories of customers (table WEIGHINGCATEGPERCUSTOMER): per
 * customer and category the invoice method, soil percentage and reference weighing, valid from
 * DATEACTIVE to DATEINACTIVE (null: open), for a process, invoice and internal processing business
 * unit (null: any). Prices are PricesPDHelper's (CUSTOMERWEIGHTPRICE, price type 5).
 */
@Repository
public class PDWeighingCategoryPerCustomer extends PersistenceDelegate<WeighingCategoryPerCustomer> implements IPDWeighingCategoryPerCustomer
{
	/**
	 * This is the price type passed to pricesPDHelper for every weight price and discount lookup
	 * here.
	 */
	private static final int PRICETYPE_WEIGHT = 5;
	/** invoice method of categories booked elsewhere (not invoiced by the customer's weight) */
	private static final int INVOICEMETHOD_ELSEWHERE = 4;
	/**
	 * read depends on this column order: id, customer, category, invoice method, soil percentage,
	 * reference flag, user, timestamp.
	 */
	private static final String SELECT = "select W.WEIGHINGCATEGPERCUSTOMER_ID, W.CUSTOMER_ID, W.WEIGHINGCATEGORY_ID, W.INVOICEMETHOD, W.SOILPERCENTAGE, "
			+ "W.REFERENCEWEIGHING, W.SYSTEMUSER_ID, W.TIMESTAMP from WEIGHINGCATEGPERCUSTOMER W ";
	/**
	 * Both placeholders take the same date. A row is valid when DATEACTIVE <= date <=
	 * DATEINACTIVE, and a null bound leaves that side open. For example, a row from 1 Jan to 31
	 * Jan matches the date 31 Jan but not 1 Feb.
	 */
	private static final String ACTIVE_ON = "(W.DATEACTIVE is null or W.DATEACTIVE <= ?) and (W.DATEINACTIVE is null or W.DATEINACTIVE >= ?) ";

	private PricesPDHelper pricesPDHelper;

	public PDWeighingCategoryPerCustomer()
	{
		// Eight parameters with the id last, so the insert lines up with bind exactly as the
		// update does.
		CREATE = "insert into WEIGHINGCATEGPERCUSTOMER (CUSTOMER_ID, WEIGHINGCATEGORY_ID, INVOICEMETHOD, SOILPERCENTAGE, REFERENCEWEIGHING, SYSTEMUSER_ID, "
				+ "TIMESTAMP, WEIGHINGCATEGPERCUSTOMER_ID) values (" + getParams(8) + ")";
		LOAD = SELECT + "where W.WEIGHINGCATEGPERCUSTOMER_ID = ?";
		STORE = "update WEIGHINGCATEGPERCUSTOMER set CUSTOMER_ID = ?, WEIGHINGCATEGORY_ID = ?, INVOICEMETHOD = ?, SOILPERCENTAGE = ?, REFERENCEWEIGHING = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGCATEGPERCUSTOMER_ID = ?";
		REMOVE = "delete from WEIGHINGCATEGPERCUSTOMER where WEIGHINGCATEGPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEIGHINGCATEGPERCUSTOMER where WEIGHINGCATEGPERCUSTOMER_ID = ? for update";
		TABLENAME = "WEIGHINGCATEGPERCUSTOMER";
		TABLENAME_ID = "WEIGHINGCATEGPERCUSTOMER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, WeighingCategoryPerCustomer wcpc, long sysUserID) throws Exception
	{
		// The id is set before bind because bind writes getID() as parameter 8.
		wcpc.setID(getTableNextID(Transaction.getConnection(), "WEIGHINGCATEGPERCUSTOMER"));
		bind(stmt, wcpc, sysUserID);
		stmt.executeUpdate();
		return wcpc.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WeighingCategoryPerCustomer wcpc, long sysUserID) throws Exception
	{
		bind(stmt, wcpc, sysUserID);
		// Zero updated rows means no row has the id, reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, WeighingCategoryPerCustomer wcpc, long sysUserID) throws SQLException
	{
		int i = 1;
		// setObject with null binds SQL NULL when no customer is attached. The category on the
		// next line works the same way.
		stmt.setObject(i++, wcpc.getCustomer() == null ? null : wcpc.getCustomer().getID());
		stmt.setObject(i++, wcpc.getWeighingCategory() == null ? null : wcpc.getWeighingCategory().getID());
		stmt.setInt(i++, wcpc.getInvoiceMethod());
		stmt.setDouble(i++, wcpc.getSoilPercentage());
		// The boolean is stored as 'Y' or 'N'. read turns only 'Y' back into true.
		stmt.setString(i++, wcpc.isReferenceWeighing() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// This is the last parameter (8), so i is not incremented.
		stmt.setLong(i, wcpc.getID());
	}

	private static WeighingCategoryPerCustomer read(ResultSet rs, WeighingCategoryPerCustomer wcpc) throws SQLException
	{
		int i = 1;
		wcpc.setID(rs.getLong(i++));
		long customerID = rs.getLong(i++);
		// An attached Customer with the same id is kept, so an already loaded object is not
		// replaced by a bare one. An id of 0, which is how getLong reads SQL NULL, sets null.
		if ( wcpc.getCustomer() == null || wcpc.getCustomer().getID() != customerID )
			wcpc.setCustomer(customerID == 0 ? null : new Customer(customerID));
		long weighingCategoryID = rs.getLong(i++);
		// The same rule applies to the weighing category: keep a matching object, replace a
		// differing one, and use null for 0.
		if ( wcpc.getWeighingCategory() == null || wcpc.getWeighingCategory().getID() != weighingCategoryID )
			wcpc.setWeighingCategory(weighingCategoryID == 0 ? null : new WeighingCategory(weighingCategoryID));
		wcpc.setInvoiceMethod(rs.getInt(i++));
		wcpc.setSoilPercentage(rs.getDouble(i++));
		// Any value other than 'Y', including null, reads as false.
		wcpc.setReferenceWeighing("Y".equals(rs.getString(i++)));
		wcpc.setSystemUserID(rs.getLong(i++));
		wcpc.setTimestamp(rs.getTimestamp(i));
		return wcpc;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingCategoryPerCustomer wcpc) throws Exception
	{
		stmt.setLong(1, wcpc.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row throws before read touches wcpc.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, wcpc);
		}
	}

	/**
	 * rest must begin with the where clause, since it is appended straight after SELECT. The
	 * params are bound by setObject at positions 1 onward in the order given. If the SQLException
	 * handler returns, the rows collected so far are returned, which may be an empty list.
	 */
	private ArrayList<WeighingCategoryPerCustomer> query(String rest, Object... params) throws ServerArchipelException
	{
		ArrayList<WeighingCategoryPerCustomer> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + rest);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(read(rs, new WeighingCategoryPerCustomer()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private static Date today()
	{
		// One call gives the instant used for both ACTIVE_ON placeholders, so both ends of a
		// lookup compare against the same value.
		return new Date(System.currentTimeMillis());
	}

	@Override
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID) throws ServerArchipelException
	{
		// The invoice and internal unit ids are 0 with both checks off, and there is no date
		// filter, so the result depends only on the customer and the process unit.
		return getCollectionByBU(customerID, processBusinessUnitID, 0, 0, false, false, false);
	}

	@Override
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID, long invoiceBusinessUnitID) throws ServerArchipelException
	{
		// The invoice unit check is on, and there is no internal unit and no date filter.
		return getCollectionByBU(customerID, processBusinessUnitID, invoiceBusinessUnitID, 0, false, false, true);
	}

	/** As getCollectionByBU with the process business unit as the invoice business unit. */
	@Override
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID, boolean callFromWeighingTicket, boolean checkInvoiceBU)
			throws ServerArchipelException
	{
		return getCollectionByBU(customerID, processBusinessUnitID, processBusinessUnitID, 0, callFromWeighingTicket, false, checkInvoiceBU);
	}

	@Override
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID, long invoiceBusinessUnitID,
			boolean callFromWeighingTicket, boolean checkInvoiceBU) throws ServerArchipelException
	{
		// The internal unit is 0 with its check off, so only the process unit and, when requested,
		// the invoice unit filter.
		return getCollectionByBU(customerID, processBusinessUnitID, invoiceBusinessUnitID, 0, callFromWeighingTicket, false, checkInvoiceBU);
	}

	/**
	 * The customer's categories processed at the process business unit (or, with checkInternalBU,
	 * internally processed at the internal one), invoiced by the invoice business unit when
	 * checkInvoiceBU (a null unit on the row matches any); for a weighing ticket only the ones
	 * valid today. Each with its weighing category loaded.
	 */
	@Override
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID, long invoiceBusinessUnitID,
			long internalProcessingBusinessUnitID, boolean callFromWeighingTicket, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException
	{
		// Each flag is bound as 1 or 0 so that the SQL can switch its condition off. With
		// checkInvoiceBU false, the bound 0 makes "? = 0" true and the invoice unit is ignored.
		// The parameter order must stay: customer, process unit, internal flag, internal unit,
		// invoice flag, invoice unit, date flag, today, today. A row whose process unit is null
		// matches any process unit.
		Date today = today();
		ArrayList<WeighingCategoryPerCustomer> result = query("where W.CUSTOMER_ID = ? "
				+ "and ((W.PROCESSBUSINESSUNIT_ID is null or W.PROCESSBUSINESSUNIT_ID = ?) or (? = 1 and W.INTERNALPROCESSINGBU_ID = ?)) "
				+ "and (? = 0 or W.INVOICEBUSINESSUNIT_ID is null or W.INVOICEBUSINESSUNIT_ID = ?) "
				+ "and (? = 0 or " + ACTIVE_ON + ") order by W.WEIGHINGCATEGORY_ID, W.DATEACTIVE",
				customerID, processBusinessUnitID, checkInternalBU ? 1 : 0, internalProcessingBusinessUnitID, checkInvoiceBU ? 1 : 0, invoiceBusinessUnitID,
				callFromWeighingTicket ? 1 : 0, today, today);
		// Categories are loaded one by one after the query, because read attaches only a bare
		// WeighingCategory holding the id.
		for ( WeighingCategoryPerCustomer wcpc : result)
			loadWeighingCategory(wcpc);
		return result;
	}

	private void loadWeighingCategory(WeighingCategoryPerCustomer wcpc) throws ServerArchipelException
	{
		// A row without a category is left as it is.
		if ( wcpc.getWeighingCategory() != null )
			genericLoadInfo(wcpc.getWeighingCategory());
	}

	/**
	 * The customer's categories valid on the invoice date that are not booked elsewhere, each with
	 * its weighing category and its weight price of that date (read by the invoice lines as their
	 * price of type 1).
	 */
	@Override
	public ArrayList<WeighingCategoryPerCustomer> getWCPCToInvoice(Customer customer, Date invoiceDate) throws ServerArchipelException
	{
		// Rows with invoice method INVOICEMETHOD_ELSEWHERE are excluded. The invoice date fills
		// both ACTIVE_ON placeholders.
		ArrayList<WeighingCategoryPerCustomer> result = query("where W.CUSTOMER_ID = ? and W.INVOICEMETHOD <> ? and " + ACTIVE_ON + "order by W.WEIGHINGCATEGORY_ID",
				customer.getID(), INVOICEMETHOD_ELSEWHERE, invoiceDate, invoiceDate);
		for ( WeighingCategoryPerCustomer wcpc : result)
		{
			// The caller's Customer replaces the bare one read from the row before the price
			// lookup runs.
			wcpc.setCustomer(customer);
			loadWeighingCategory(wcpc);
			wcpc.setCurrentPrice(1, pricesPDHelper.findPrice(PRICETYPE_WEIGHT, wcpc, invoiceDate, false));
		}
		return result;
	}

	/** The weighing category of the customer's residential category (RESIDENTIAL = 'Y') valid on the date; null when none. */
	@Override
	public WeighingCategory getResidentialWeighingCategory(long customerID, Date deliveryDate) throws ServerArchipelException
	{
		// The latest DATEACTIVE comes first, so found.get(0) is the most recently started
		// residential row valid on the date.
		List<WeighingCategoryPerCustomer> found = query("where W.CUSTOMER_ID = ? and W.RESIDENTIAL = 'Y' and " + ACTIVE_ON + "order by W.DATEACTIVE desc",
				customerID, deliveryDate, deliveryDate);
		// If no row matches, or the matching row has no category, the method returns null.
		if ( found.isEmpty() || found.get(0).getWeighingCategory() == null )
			return null;
		WeighingCategory weighingCategory = found.get(0).getWeighingCategory();
		genericLoadInfo(weighingCategory);
		return weighingCategory;
	}

	/** The customer's row of the category valid on the date (the latest started); null when none. */
	@Override
	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer(long customerID, long weighingCategoryID, Date date) throws ServerArchipelException
	{
		// The latest DATEACTIVE comes first, so when valid periods overlap the most recently
		// started row wins.
		List<WeighingCategoryPerCustomer> found = query("where W.CUSTOMER_ID = ? and W.WEIGHINGCATEGORY_ID = ? and " + ACTIVE_ON + "order by W.DATEACTIVE desc",
				customerID, weighingCategoryID, date, date);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Whether no other category row of the customer has the EAN number. */
	@Override
	public boolean isEANNumberUnique(long customerID, long weighingCategoryPerCustomerID, long eanNumber) throws ServerArchipelException
	{
		// The row itself is excluded by its id, so an unchanged row does not count against itself.
		// An empty result means the number is unique.
		return query("where W.CUSTOMER_ID = ? and W.EANNUMBER = ? and W.WEIGHINGCATEGPERCUSTOMER_ID <> ?", customerID, eanNumber, weighingCategoryPerCustomerID)
				.isEmpty();
	}

	/** Loads the weighing category and, withPrices, the weight price and discount valid today. */
	@Override
	public void loadWeighingCategoryPerCustomerDetails(WeighingCategoryPerCustomer weighingCategoryPerCustomer, boolean withPrices) throws ServerArchipelException
	{
		loadWeighingCategory(weighingCategoryPerCustomer);
		if ( withPrices )
		{
			// The price and the discount are both looked up for the same date.
			Date today = today();
			weighingCategoryPerCustomer.setCurrentPrice(PRICETYPE_WEIGHT, pricesPDHelper.findPrice(PRICETYPE_WEIGHT, weighingCategoryPerCustomer, today, false));
			weighingCategoryPerCustomer.setCurrentDiscount(PRICETYPE_WEIGHT, pricesPDHelper.findDiscount(PRICETYPE_WEIGHT, weighingCategoryPerCustomer, today));
		}
	}

	/** Ends the customer's categories still valid after the date on that date, and says how many in the progress. */
	@Override
	public void setWeighingCategoryPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Only rows that are still open or end after the date are changed; rows ending on or
			// before it are untouched. With inactiveDate 30 Jun, a row ending 31 Dec becomes 30
			// Jun, while a row ending 15 Jun stays as it is.
			stmt = Transaction.getConnection().prepareStatement("update WEIGHINGCATEGPERCUSTOMER set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where CUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)");
			stmt.setDate(1, inactiveDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, customer.getID());
			stmt.setDate(5, inactiveDate);
			int count = stmt.executeUpdate();
			// Progress reporting is optional. The count is the number of rows the update changed.
			if ( proxyPL != null )
				proxyPL.setMessage("Weighing categories per customer set inactive: " + count);
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// The statement is closed whether or not the update or the handler threw.
			DbUtils.close(stmt);
		}
	}
}
