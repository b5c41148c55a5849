/*
 * Persists a customer's product groups, keyed by customer and product group instead of a generated
 * id, and answers queries on them. bind and read convert the active flag between a boolean and 'Y'
 * or 'N', and loadInfo binds both key parts. getCollection builds its where clause from selection
 * criteria, with getDBColumnByProperty naming each property's column. The other methods count
 * lines of products in a group, list a customer's groups with a description in a language, delete
 * a pair and make groups inactive.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the product groups of customers (PRODUCTGROUPPERCUSTOMER): a row per customer and
 * product group, which is its key, with the customer's own code and description and whether the
 * group is active for the customer.
 */
@Repository
public class PDProductGroupPerCustomer extends PersistenceDelegate<ProductGroupPerCustomer> implements IPDProductGroupPerCustomer
{
	/**
	 * read takes the columns by position in this order, and both LOAD and getCollection use it;
	 * the trailing space lets a where or order clause follow.
	 */
	private static final String SELECT = "select PGPC.CUSTOMER_ID, PGPC.PRODUCTGROUP_ID, PGPC.CUSTOMCODE, PGPC.CUSTOMDESCRITPION, PGPC.ACTIVE "
			+ "from PRODUCTGROUPPERCUSTOMER PGPC ";

	public PDProductGroupPerCustomer()
	{
		// The key columns come last in both CREATE and STORE, so one bind fills both; neither
		// statement has a user or timestamp column.
		CREATE = "insert into PRODUCTGROUPPERCUSTOMER (CUSTOMCODE, CUSTOMDESCRITPION, ACTIVE, CUSTOMER_ID, PRODUCTGROUP_ID) values (" + getParams(5) + ")";
		LOAD = SELECT + "where PGPC.CUSTOMER_ID = ? and PGPC.PRODUCTGROUP_ID = ?";
		STORE = "update PRODUCTGROUPPERCUSTOMER set CUSTOMCODE = ?, CUSTOMDESCRITPION = ?, ACTIVE = ? where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?";
		TABLENAME = "PRODUCTGROUPPERCUSTOMER";
	}

	/** Rows are keyed by customer and product group: the object keeps its id (0 answered). */
	@Override
	public long create(PreparedStatement stmt, ProductGroupPerCustomer pgpc, long sysUserID) throws Exception
	{
		bind(stmt, pgpc);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ProductGroupPerCustomer pgpc, long sysUserID) throws Exception
	{
		bind(stmt, pgpc);
		// No updated row means the customer has no row for this product group; raised with
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ProductGroupPerCustomer pgpc) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, pgpc.getCustomCode());
		stmt.setString(i++, pgpc.getCustomDescription());
		// true is written as 'Y' and false as 'N'.
		stmt.setString(i++, pgpc.isActive() ? "Y" : "N");
		// The customer and the product group must both be set; a null one throws a
		// NullPointerException here.
		stmt.setLong(i++, pgpc.getCustomer().getID());
		stmt.setLong(i, pgpc.getProductGroup().getID());
	}

	private static ProductGroupPerCustomer read(ResultSet rs, ProductGroupPerCustomer pgpc) throws SQLException
	{
		int i = 1;
		pgpc.setCustomer(new Customer(rs.getLong(i++)));
		pgpc.setProductGroup(new ProductGroup(rs.getLong(i++)));
		pgpc.setCustomCode(rs.getString(i++));
		pgpc.setCustomDescription(rs.getString(i++));
		// Any value other than 'N', NULL included, reads as active: NULL gives true, the same
		// reading as the active filter in getAllProductGroupsPerCustomer.
		pgpc.setActive(!"N".equals(rs.getString(i)));
		return pgpc;
	}

	/** Loads the row of the object's customer and product group (never from the object cache: the rows have no id). */
	@Override
	public void loadInfo(ProductGroupPerCustomer pgpc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Prepares LOAD on the current connection; the statement is closed in finally, and any
			// exception goes to ExceptionHandlerServer.handle.
			stmt = Transaction.getConnection().prepareStatement(LOAD);
			loadInfo(stmt, pgpc);
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductGroupPerCustomer pgpc) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Customer first, then product group, in the order of LOAD's where clause.
			stmt.setLong(1, pgpc.getCustomer().getID());
			stmt.setLong(2, pgpc.getProductGroup().getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, pgpc);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Names the qualified column of each property for the criteria; any other property gives
		// null.
		switch ( property )
		{
			case "customer":
				return "PGPC.CUSTOMER_ID";
			case "productGroup":
				return "PGPC.PRODUCTGROUP_ID";
			case "customCode":
				return "PGPC.CUSTOMCODE";
			case "customDescription":
				return "PGPC.CUSTOMDESCRITPION";
			case "active":
				return "PGPC.ACTIVE";
			default:
				return null;
		}
	}

	/** The rows matching the criteria, by customer and product group. */
	@Override
	public ArrayList<ProductGroupPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// A null where means there are no criteria: the query then has no where clause and binds
		// no variables.
		String where = getSQLWhere(sc);
		ArrayList<ProductGroupPerCustomer> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where + " " : "")
					+ "order by PGPC.CUSTOMER_ID, PGPC.PRODUCTGROUP_ID");
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// Every row is read into a new object, sorted by customer and then product group.
			while ( rs.next())
				result.add(read(rs, new ProductGroupPerCustomer()));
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

	/** The number of the customer's rows of the table (a table with CUSTOMER_ID and PRODUCT_ID) for products of the group, active today or later. */
	@Override
	public long checkForActiveLines(String tableName, long customerID, long productGroupID) throws ServerArchipelException
	{
		// tableName is placed in the SQL text, so it must name a table with CUSTOMER_ID,
		// PRODUCT_ID and DATEINACTIVE; a line with no inactive date, or one of today or later,
		// counts.
		return PDQueries.queryLong("select count(*) from " + tableName + " T join PRODUCT P on P.PRODUCT_ID = T.PRODUCT_ID where T.CUSTOMER_ID = ? "
				+ "and P.PRODUCTGROUP_ID = ? and (T.DATEINACTIVE is null or T.DATEINACTIVE >= ?)", 0, customerID, productGroupID,
				new Date(System.currentTimeMillis()));
	}

	@Override
	public boolean existsProductGroupPerCustomer(long productGroupID, long customerID) throws ServerArchipelException
	{
		return PDQueries.queryLong("select count(*) from PRODUCTGROUPPERCUSTOMER where PRODUCTGROUP_ID = ? and CUSTOMER_ID = ?", 0, productGroupID,
				customerID) > 0;
	}

	/** The customer's product groups (only the active ones when asked) with code, activity and description in the language, by code. */
	@Override
	public ArrayList<ProductGroup> getAllProductGroupsPerCustomer(long customerID, long languageID, boolean onlyActive) throws ServerArchipelException
	{
		// languageID is bound before customerID, so the description sub-select, which comes first
		// in the text, must hold the first placeholder.
		return PDQueries.query("select PG.PRODUCTGROUP_ID, PG.CODE, PG.ACTIVITY_ID, " + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP")
				+ " from PRODUCTGROUPPERCUSTOMER PGPC join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID where PGPC.CUSTOMER_ID = ? "
				+ (onlyActive ? "and (PGPC.ACTIVE is null or PGPC.ACTIVE <> 'N') " : "") + "order by PG.CODE", rs -> {
					ProductGroup pg = new ProductGroup(rs.getLong(1));
					pg.setCode(rs.getString(2));
					long activityID = rs.getLong(3);
					// An activity id of 0, which is also what a NULL column reads as, leaves the
					// group without an activity.
					pg.setActivity(activityID > 0 ? new Activity(activityID) : null);
					pg.setDescription(rs.getString(4));
					return pg;
				}, languageID, customerID);
	}

	@Override
	public void removeProductGroupPerCustomer(long customerID, long productGroupID) throws ServerArchipelException
	{
		PDQueries.update("delete from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?", customerID, productGroupID);
	}

	/** Makes the customer's product groups (of the activity when one is given) inactive. */
	@Override
	public void setProductGroupPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Activity activity) throws ServerArchipelException
	{
		// With no activity the id is 0 and ? <= 0 turns the group filter off, so every group of
		// the customer becomes inactive; activity 5 limits it to groups whose activity is 5.
		long activityID = activity != null ? activity.getID() : 0;
		PDQueries.update("update PRODUCTGROUPPERCUSTOMER set ACTIVE = 'N' where CUSTOMER_ID = ? and (? <= 0 or PRODUCTGROUP_ID in "
				+ "(select PG.PRODUCTGROUP_ID from PRODUCTGROUP PG where PG.ACTIVITY_ID = ?))", customer.getID(), activityID, activityID);
	}
}
