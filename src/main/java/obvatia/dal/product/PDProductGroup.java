/*
 * Reads and writes product groups in PRODUCTGROUP, with their descriptions per language in
 * PRODUCTGROUP_DESC through a description helper bound to that table after construction. The
 * constructor fills the base class's statements; create and store share bindFields, whose column
 * order fits both the insert after its id and the update before its where clause. loadInfo and the
 * lookups by group or by product reuse readMinimal for id, code and activity, and the helpers
 * selectProductGroup and selectString return null when no row matches.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ProductGroup (PRODUCTGROUP, descriptions in PRODUCTGROUP_DESC). */
@Repository
public final class PDProductGroup extends PersistenceDelegate<ProductGroup> implements IPDProductGroup
{
	/**
	 * The order of these columns fixes the bind order in create and the read positions in loadInfo
	 * and readMinimal.
	 */
	private static final String COLUMNS = "PRODUCTGROUP_ID, CODE, ACTIVITY_ID, FIXEDSTOCKROOM, PRICECHECK, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Bound to PRODUCTGROUP_DESC in initialize; description loads and stores rely on that call
	 * having run.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDProductGroup(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into PRODUCTGROUP (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PRODUCTGROUP set CODE = ?, ACTIVITY_ID = ?, FIXEDSTOCKROOM = ?, PRICECHECK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTGROUP_ID = ?";
		LOAD = "select " + COLUMNS + " from PRODUCTGROUP where PRODUCTGROUP_ID = ?";
		REMOVE = "delete from PRODUCTGROUP where PRODUCTGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTGROUP where PRODUCTGROUP_ID = ? for update";
	}

	@PostConstruct
	public void initialize()
	{
		// Runs once after injection, before any create, store or load uses the helper.
		pdDescriptionObject.initialize("PRODUCTGROUP_DESC");
	}

	/** The column of a product group property, for selections on it. */
	public static String getDBColumnByPropertyName(String propertyName)
	{
		// Only the id property (ID or id) and code map to columns; any other name throws
		// IllegalArgumentException.
		if ( "ID".equals(propertyName) || "id".equals(propertyName) )
			return "PRODUCTGROUP.PRODUCTGROUP_ID";
		else if ( "code".equals(propertyName) )
			return "PRODUCTGROUP.CODE";
		else
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		return getDBColumnByPropertyName(property);
	}

	@Override
	public long create(PreparedStatement stmt, ProductGroup productGroup, long sysUserID) throws Exception
	{
		// The id is drawn as the table's next id on the transaction's connection and set on the
		// group before binding, so the descriptions stored below are keyed by it.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTGROUP");
		productGroup.setID(id);
		stmt.setLong(1, id);
		// bindFields starts at index 2, after the id, and fills the six remaining placeholders.
		bindFields(stmt, productGroup, sysUserID, 2);
		stmt.executeUpdate();
		// Descriptions are written after the row, in the same call.
		pdDescriptionObject.storeDescriptions(id, sysUserID, productGroup.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductGroup productGroup, long sysUserID) throws Exception
	{
		// bindFields fills the six set columns from index 1 and returns 7, the index of the id in
		// the where clause.
		int index = bindFields(stmt, productGroup, sysUserID, 1);
		stmt.setLong(index, productGroup.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(productGroup.getID(), sysUserID, productGroup.getAllDescriptions());
	}

	/**
	 * Binds code, activity, fixed stockroom, price check, user and time from index on, and returns
	 * the next free index, so a caller starting at 1 or 2 can continue after it.
	 */
	private static int bindFields(PreparedStatement stmt, ProductGroup productGroup, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, productGroup.getCode());
		if ( productGroup.getActivity() != null )
			stmt.setLong(index++, productGroup.getActivity().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// Stored as Y or N; loadInfo reads any value other than Y as false.
		stmt.setString(index++, productGroup.isFixedStockroom() ? "Y" : "N");
		stmt.setInt(index++, productGroup.getPriceCheck());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductGroup productGroup) throws Exception
	{
		stmt.setLong(1, productGroup.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// No row for the id raises NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Columns 1 to 3 are read by readMinimal, the others by their position in COLUMNS.
			readMinimal(rs, productGroup);
			productGroup.setFixedStockroom("Y".equals(rs.getString(4)));
			productGroup.setPriceCheck(rs.getInt(5));
			productGroup.setSystemUserID(rs.getLong(6));
			productGroup.setTimestamp(rs.getTimestamp(7));
		}
		// Descriptions are loaded after the result set is closed.
		productGroup.setAllDescriptions(pdDescriptionObject.loadDescriptions(productGroup.getID()));
	}

	/** Reads id, code and activity from the first three columns. */
	private static void readMinimal(ResultSet rs, ProductGroup productGroup) throws SQLException
	{
		productGroup.setID(rs.getLong(1));
		productGroup.setCode(rs.getString(2));
		long activityID = rs.getLong(3);
		// getLong returns 0 for NULL, so wasNull is what tells a missing activity apart from an
		// activity with id 0.
		productGroup.setActivity(rs.wasNull() ? null : new Activity(activityID));
	}

	@Override
	public ArrayList<DescriptionObject> getAllDescriptions(long productGroupID) throws ServerArchipelException
	{
		try
		{
			return pdDescriptionObject.loadDescriptions(productGroupID);
		}
		catch ( Exception e)
		{
			// The failure goes to the handler; if the handler returns without throwing, an empty
			// list is returned.
			ExceptionHandlerServer.handle(e);
			return new ArrayList<>();
		}
	}

	@Override
	public String getDescription(long productGroupID, long languageID) throws ServerArchipelException
	{
		return selectString("select DESCRIPTION from PRODUCTGROUP_DESC where PRODUCTGROUP_ID = ? and LANGUAGE_ID = ?", productGroupID, languageID);
	}

	@Override
	public ProductGroup getMinimalProductGroupInfo(long productGroupID) throws ServerArchipelException
	{
		return selectProductGroup("select PRODUCTGROUP_ID, CODE, ACTIVITY_ID from PRODUCTGROUP where PRODUCTGROUP_ID = ?", productGroupID);
	}

	@Override
	public String getProductGroupCode(long productID) throws ServerArchipelException
	{
		// -1 leaves the second parameter unbound, since this query has a single placeholder.
		return selectString("select PG.CODE from PRODUCT P, PRODUCTGROUP PG where P.PRODUCT_ID = ? and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID", productID, -1);
	}

	@Override
	public ProductGroup getProductGroupForProduct(long productID) throws ServerArchipelException
	{
		return selectProductGroup("select PG.PRODUCTGROUP_ID, PG.CODE, PG.ACTIVITY_ID from PRODUCT P, PRODUCTGROUP PG "
				+ " where P.PRODUCT_ID = ? and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID", productID);
	}

	/** The product group of the first row of the statement bound with the id; null when there is none. */
	private ProductGroup selectProductGroup(String sql, long id) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if ( rs.next() )
			{
				ProductGroup productGroup = new ProductGroup();
				// Only the first row is read; the query must return id, code and activity as its
				// first three columns.
				readMinimal(rs, productGroup);
				return productGroup;
			}
		}
		catch ( Exception e)
		{
			// If the handler returns without throwing, the method falls through to null, the same
			// result as no row.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** The first column of the first row, bound with one id (or two when second is not negative); null when there is none. */
	private String selectString(String sql, long first, long second) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, first);
			// A negative second means the query has one placeholder; getDescription binds group
			// and language, while getProductGroupCode passes -1.
			if ( second >= 0 )
				stmt.setLong(2, second);
			rs = stmt.executeQuery();
			if ( rs.next() )
				return rs.getString(1);
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
