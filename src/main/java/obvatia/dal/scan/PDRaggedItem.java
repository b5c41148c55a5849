/*
 * Maps ragged items to their table and looks them up by an id code that may match PRIMARYID or
 * SECONDARYID. create and store share bind and the 17 COLUMNS. The single-id lookups go through
 * firstID, which binds the code to every parameter and returns the lowest matching id, or a
 * default chosen by each method. findWithWearerEmployment uses a join to find the newest matching
 * item with its employment, then loads the item's own columns with loadInfo and puts the
 * employment back on it afterwards.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Garments ragged (taken out of use) that are known by their id codes (RAGGEDITEM). */
@Repository
public class PDRaggedItem extends PersistenceDelegate<RaggedItem> implements IPDRaggedItem
{
	/**
	 * The 17 data columns in the order bind writes them and loadInfo reads them; the id is not
	 * among them.
	 */
	private static final String COLUMNS = "PRIMARYID, SECONDARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
			+ "DISTRIBUTIONPOINT_LINK_ID, LASTDISTRIBUTIONPOINT_LINK_ID, WEAREREMPLOYMENT_LINK_ID, LASTWEAREREMPLOYMENT_LINK_ID, POOLITEM, "
			+ "RESIDUALVALUE, RESVALUECHARGED, RESIDUALVALUEPERCENTAGE, REPLACEMENTWORKORDER_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDRaggedItem()
	{
		// One marker for the id and 17 for COLUMNS, 18 in all.
		CREATE = "insert into RAGGEDITEM (RAGGEDITEM_ID, " + COLUMNS + ") values (?" + ", ?".repeat(17) + ")";
		STORE = "update RAGGEDITEM set PRIMARYID = ?, SECONDARYID = ?, BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, PRODUCT_LINK_ID = ?, "
				+ "SIZEDEFINITION_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, LASTDISTRIBUTIONPOINT_LINK_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, "
				+ "LASTWEAREREMPLOYMENT_LINK_ID = ?, POOLITEM = ?, RESIDUALVALUE = ?, RESVALUECHARGED = ?, RESIDUALVALUEPERCENTAGE = ?, "
				+ "REPLACEMENTWORKORDER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RAGGEDITEM_ID = ?";
		LOAD = "select " + COLUMNS + " from RAGGEDITEM where RAGGEDITEM_ID = ?";
		REMOVE = "delete from RAGGEDITEM where RAGGEDITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, RaggedItem ri, long sysUserID) throws Exception
	{
		// The id goes in parameter 1, ahead of the 17 values that bind fills from position 2.
		long id = getTableNextID("RAGGEDITEM");
		stmt.setLong(1, id);
		bind(stmt, 2, ri, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RaggedItem ri, long sysUserID) throws Exception
	{
		// bind fills positions 1 to 17 and returns 18, where the where-clause id goes.
		int idx = bind(stmt, 1, ri, sysUserID);
		stmt.setLong(idx, ri.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the COLUMNS values from idx on and returns the next free position; SYSTEMUSER_ID and
	 * TIMESTAMP get the writing user and the current time.
	 */
	private static int bind(PreparedStatement stmt, int idx, RaggedItem ri, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, ri.getPrimaryID());
		stmt.setString(idx++, ri.getSecondaryID());
		setID(stmt, idx++, ri.getBusinessUnit());
		setID(stmt, idx++, ri.getCustomer());
		setID(stmt, idx++, ri.getProductLink());
		setID(stmt, idx++, ri.getSizeDefinitionLink());
		setID(stmt, idx++, ri.getDistributionPointLink());
		setID(stmt, idx++, ri.getLastDistributionPointLink());
		setID(stmt, idx++, ri.getWearerEmploymentLink());
		setID(stmt, idx++, ri.getLastWearerEmpLink());
		stmt.setInt(idx++, ri.getPoolItem());
		stmt.setDouble(idx++, ri.getResidualValue());
		stmt.setDouble(idx++, ri.getResValueCharged());
		stmt.setDouble(idx++, ri.getResidualValuePercentage());
		// The replacement work order id is written as given, 0 included, unlike the references
		// above.
		stmt.setLong(idx++, ri.getReplacementWorkOrderID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * A missing reference, or one with id 0 or below, is written as NULL; loadInfo maps NULL, read
	 * as 0, back to a null reference.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RaggedItem ri) throws Exception
	{
		stmt.setLong(1, ri.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD selects only COLUMNS, so the values start at column 1.
			int idx = 1;
			long id;
			ri.setPrimaryID(rs.getString(idx++));
			ri.setSecondaryID(rs.getString(idx++));
			ri.setBusinessUnit((id = rs.getLong(idx++)) > 0 ? new BusinessUnit(id) : null);
			ri.setCustomer((id = rs.getLong(idx++)) > 0 ? new Customer(id) : null);
			ri.setProductLink((id = rs.getLong(idx++)) > 0 ? new ProductLink(id) : null);
			ri.setSizeDefinitionLink((id = rs.getLong(idx++)) > 0 ? new SizeDefinitionLink(id) : null);
			ri.setDistributionPointLink((id = rs.getLong(idx++)) > 0 ? new DistributionPointLink(id) : null);
			ri.setLastDistributionPointLink((id = rs.getLong(idx++)) > 0 ? new DistributionPointLink(id) : null);
			ri.setWearerEmploymentLink((id = rs.getLong(idx++)) > 0 ? new WearerEmploymentLink(id) : null);
			ri.setLastWearerEmpLink((id = rs.getLong(idx++)) > 0 ? new WearerEmploymentLink(id) : null);
			ri.setPoolItem(rs.getInt(idx++));
			ri.setResidualValue(rs.getDouble(idx++));
			ri.setResValueCharged(rs.getDouble(idx++));
			ri.setResidualValuePercentage(rs.getDouble(idx++));
			ri.setReplacementWorkOrderID(rs.getLong(idx++));
			ri.setSystemUserID(rs.getLong(idx++));
			ri.setTimestamp(rs.getTimestamp(idx++));
		}
	}

	/**
	 * Runs the query with the id code bound to every parameter it has, so queries with one or two
	 * markers both work. It returns column 1 of the first row, or none when there is no row; after
	 * an error is handled it also returns none.
	 */
	private long firstID(String sql, String idCode, long none) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 1; i <= stmt.getParameterMetaData().getParameterCount(); i++ )
				stmt.setString(i, idCode);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : none;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return none;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** "code | description" of the business unit of the ragged item with the id code; "<multiple>" when several match; null when none. */
	@Override
	public String getBusinessUnitInformationForRaggedItem(String idCode) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select BU.CODE, BU.DESCRIPTION from RAGGEDITEM RI, BUSINESSUNIT BU "
					+ "where (RI.PRIMARYID = ? or RI.SECONDARYID = ?) and BU.BUSINESSUNIT_ID = RI.BUSINESSUNIT_ID");
			stmt.setString(1, idCode);
			stmt.setString(2, idCode);
			rs = stmt.executeQuery();
			// Each row overwrites the text, so with a single row it is that row's code and
			// description; the row count decides whether several were found.
			String result = null;
			int rows = 0;
			while ( rs.next() )
			{
				rows++;
				result = rs.getString(1) + " | " + rs.getString(2);
			}
			// Two or more rows give the resource text Multiple in lower case between angle
			// brackets.
			return rows > 1 ? "<" + getResourceBundle().getString("Multiple").toLowerCase() + ">" : result;
		}
		catch ( SQLException e )
		{
			// Errors are only logged, and the caller gets null, just as for no match.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long getRaggedItemIDByCode(String idCode) throws ServerArchipelException
	{
		// The lowest id with the code as primary id, or 0 when there is none.
		return firstID("select RAGGEDITEM_ID from RAGGEDITEM where PRIMARYID = ? order by RAGGEDITEM_ID", idCode, 0);
	}

	@Override
	public long getRaggedItemIDbySecondaryIDIfExists(String idCode) throws ServerArchipelException
	{
		// The lowest id with the code as secondary id, or 0 when there is none.
		return firstID("select RAGGEDITEM_ID from RAGGEDITEM where SECONDARYID = ? order by RAGGEDITEM_ID", idCode, 0);
	}

	/** The ragged item known by the id code as primary or secondary id; -1 when none. */
	@Override
	public long getUniqueItemID(String idCode) throws ServerArchipelException
	{
		// Both markers take the same code, and the lowest matching id is returned.
		return firstID("select RAGGEDITEM_ID from RAGGEDITEM where PRIMARYID = ? or SECONDARYID = ? order by RAGGEDITEM_ID", idCode, -1);
	}

	/** True when a ragged item with the id code belongs to the session's business unit. */
	@Override
	public boolean isCurrentBusinessUnitForRaggedItem(String idCode) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(
					"select 1 from RAGGEDITEM where (PRIMARYID = ? or SECONDARYID = ?) and BUSINESSUNIT_ID = ?");
			stmt.setString(1, idCode);
			stmt.setString(2, idCode);
			// The business unit comes from the session, so the answer depends on the calling
			// session.
			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			// Any matching row is enough; its content is not read.
			return rs.next();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The ragged item with the id code (primary or secondary) of the business unit, with its (last) wearer employment; null when none. */
	public RaggedItem getRaggedItem(String idCode, long businessUnitID) throws ServerArchipelException
	{
		return findWithWearerEmployment("RI.BUSINESSUNIT_ID = ?", idCode, businessUnitID);
	}

	/** The ragged item with the id code (primary or secondary) of the customer, with its (last) wearer employment; null when none. */
	public RaggedItem getRaggedItemForCustomer(String idCode, long customerID) throws ServerArchipelException
	{
		return findWithWearerEmployment("RI.CUSTOMER_ID = ?", idCode, customerID);
	}

	/** The latest ragged item with the id code meeting the condition; its wearer employment is the current one, else the last one. */
	private RaggedItem findWithWearerEmployment(String condition, String idCode, long conditionID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RaggedItem ri = null;
		try
		{
			// condition is pasted into the text and must hold one marker, which is bound third.
			// The join takes the current employment, else the last one, and drops items with
			// neither. Sorting by id descending makes the newest item the first row, and only that
			// row is used.
			stmt = Transaction.getConnection().prepareStatement("select RI.RAGGEDITEM_ID, WE.WEAREREMPLOYMENT_ID, WE.WEARER_ID, WE.SEQUENCENUMBER "
					+ "from RAGGEDITEM RI, WEAREREMPLOYMENT WE where (RI.PRIMARYID = ? or RI.SECONDARYID = ?) and " + condition
					+ " and WE.WEAREREMPLOYMENT_ID = NVL(RI.WEAREREMPLOYMENT_LINK_ID, RI.LASTWEAREREMPLOYMENT_LINK_ID) order by RI.RAGGEDITEM_ID desc");
			stmt.setString(1, idCode);
			stmt.setString(2, idCode);
			stmt.setLong(3, conditionID);
			rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			ri = new RaggedItem(rs.getLong(1));
			WearerEmployment we = new WearerEmployment(rs.getLong(2));
			// The wearer and sequence number from the join are set on the employment, so callers
			// get them without a further load.
			we.setWearer(new Wearer(rs.getLong(3)));
			we.setSequenceNumber(rs.getShort(4));
			ri.setWearerEmployment(we);
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// The employment is kept aside and set again after loadInfo, so the returned item carries
		// the employment found by the join together with its loaded columns.
		WearerEmployment we = ri.getWearerEmployment();
		// loadInfo runs only after the finally block has closed this statement.
		loadInfo(ri);
		ri.setWearerEmployment(we);
		return ri;
	}
}
