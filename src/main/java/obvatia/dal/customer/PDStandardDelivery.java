package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the standard deliveries of the distribution points (table STANDARDDELIVERY); a
 * point can have several, numbered by SEQUENCENUMBER (a new one takes the point's next number).
 * The lines (STANDARDDELIVERYLINE) are IPDStandardDeliveryLine's, removed with their standard delivery.
 */
@Repository
public class PDStandardDelivery extends PersistenceDelegate<StandardDelivery> implements IPDStandardDelivery
{
	/**
	 * read takes these columns by position in this order.
	 */
	private static final String SELECT = "select SD.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, SD.TRANSPORTARTICLE_ID, SD.SYSTEMUSER_ID, SD.TIMESTAMP "
			+ "from STANDARDDELIVERY SD ";
	/** the customer's standard deliveries: the caller adds the filters on DP and DE */
	private static final String OF_CUSTOMER = "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID "
			+ "join DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID where DE.CUSTOMER_ID = ? ";
	/** the columns of dynamicGetCollection, by visible column index */
	private static final String[] DETAIL_COLUMNS = { "DE.DEPARTMENTNUMBER", "DE.DESCRIPTION", "DP.DISTRIBUTIONPOINTNUMBER", "DP.DESCRIPTION", "SD.SEQUENCENUMBER",
			"P.CODE", "SZ.CODE", "FM.CODE", "SDL.DATEACTIVE", "SDL.DATEINACTIVE", "SDL.FIXEDRENTQUANTITY", "SDL.LOCATION" };

	private IPDDistributionPoint pdDistributionPoint;
	private IPDDepartment pdDepartment;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;

	public PDStandardDelivery()
	{
		// The sequence number is computed in the insert as the point's highest number plus one.
		// For a point with 1, 2 and 5, the new one gets 6; the gaps are not reused. The first
		// delivery of a point gets 1. STORE leaves it unchanged.
		CREATE = "insert into STANDARDDELIVERY (DISTRIBUTIONPOINT_ID, TRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP, SEQUENCENUMBER, STANDARDDELIVERY_ID) "
				+ "values (?, ?, ?, ?, (select coalesce(max(S.SEQUENCENUMBER), 0) + 1 from STANDARDDELIVERY S where S.DISTRIBUTIONPOINT_ID = ?), ?)";
		LOAD = SELECT + "where SD.STANDARDDELIVERY_ID = ?";
		STORE = "update STANDARDDELIVERY set DISTRIBUTIONPOINT_ID = ?, TRANSPORTARTICLE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STANDARDDELIVERY_ID = ?";
		REMOVE = "delete from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STANDARDDELIVERY where STANDARDDELIVERY_ID = ? for update";
		TABLENAME = "STANDARDDELIVERY";
		TABLENAME_ID = "STANDARDDELIVERY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StandardDelivery sd, long sysUserID) throws Exception
	{
		sd.setID(getTableNextID(Transaction.getConnection(), "STANDARDDELIVERY"));
		int i = bind(stmt, sd, sysUserID);
		// The point is bound a second time for the sequence subquery (parameter 5). With a null
		// point the subquery matches nothing, so the number becomes 1.
		stmt.setObject(i++, idOf(sd.getDistributionPoint()));
		stmt.setLong(i, sd.getID());
		stmt.executeUpdate();
		return sd.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StandardDelivery sd, long sysUserID) throws Exception
	{
		int i = bind(stmt, sd, sysUserID);
		// The ID is parameter 5, after the four that bind fills.
		stmt.setLong(i, sd.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** The lines go with their standard delivery (each with its amounts and temporary stops). */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// Each line is removed through its own delegate, so its amounts and stops go with it.
		for ( StandardDeliveryLine sdl : pdStandardDeliveryLine.loadAll(id))
			pdStandardDeliveryLine.remove(sdl);
	}

	private static Long idOf(obvatia.bl.PersistentObject po)
	{
		// A missing reference is written as SQL NULL. read turns the resulting 0 from getLong back
		// into null.
		return po == null ? null : po.getID();
	}

	/** Binds the columns CREATE and STORE share and answers the next parameter index. */
	private static int bind(PreparedStatement stmt, StandardDelivery sd, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setObject(i++, idOf(sd.getDistributionPoint()));
		stmt.setObject(i++, idOf(sd.getTransportArticle()));
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static StandardDelivery read(ResultSet rs, StandardDelivery sd) throws SQLException
	{
		int i = 1;
		sd.setID(rs.getLong(i++));
		long distributionPointID = rs.getLong(i++);
		// A NULL point reads as 0. An already attached point with the same ID is kept, so data
		// loaded into it survives a reload.
		if ( distributionPointID == 0 )
			sd.setDistributionPoint(null);
		else if ( sd.getDistributionPoint() == null || sd.getDistributionPoint().getID() != distributionPointID )
			sd.setDistributionPoint(new DistributionPoint(distributionPointID));
		long transportArticleID = rs.getLong(i++);
		// The transport article is always replaced by a fresh object holding only its ID.
		sd.setTransportArticle(transportArticleID == 0 ? null : new TransportArticle(transportArticleID));
		sd.setSystemUserID(rs.getLong(i++));
		sd.setTimestamp(rs.getTimestamp(i));
		return sd;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StandardDelivery sd) throws Exception
	{
		stmt.setLong(1, sd.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, sd);
		}
	}

	private ArrayList<StandardDelivery> query(String rest, Object... params) throws ServerArchipelException
	{
		ArrayList<StandardDelivery> deliveries = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + rest);
			// Parameters are bound in the order given, starting at index 1.
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				deliveries.add(read(rs, new StandardDelivery()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return deliveries;
	}

	private List<Long> queryLongs(String sql, Object... params) throws ServerArchipelException
	{
		List<Long> values = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				values.add(rs.getLong(1));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return values;
	}

	/** The sequence numbers (Byte) of the point's standard deliveries, ascending. */
	@Override
	public ArrayList getAllSequences(long distributionPointID) throws ServerArchipelException
	{
		ArrayList<Byte> sequences = new ArrayList<>();
		for ( long sequence : queryLongs("select SD.SEQUENCENUMBER from STANDARDDELIVERY SD where SD.DISTRIBUTIONPOINT_ID = ? order by SD.SEQUENCENUMBER",
				distributionPointID))
			sequences.add((byte) sequence);
		return sequences;
	}

	/** The point's standard delivery with the sequence number; null when it has none. */
	@Override
	public StandardDelivery getDeliveryStandard(long distributionPointID, byte sequence) throws ServerArchipelException
	{
		// The sequence is bound as int.
		List<StandardDelivery> found = query("where SD.DISTRIBUTIONPOINT_ID = ? and SD.SEQUENCENUMBER = ?", distributionPointID, (int) sequence);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The id of the point's standard delivery with the lowest sequence number; 0 when it has none. */
	@Override
	public long getDeliveryStandardForDistributionPoint(long distributionPointID) throws ServerArchipelException
	{
		// Ties on sequence number fall back to the ID, so the same delivery is always picked.
		List<Long> ids = queryLongs("select SD.STANDARDDELIVERY_ID from STANDARDDELIVERY SD where SD.DISTRIBUTIONPOINT_ID = ? order by SD.SEQUENCENUMBER, SD.STANDARDDELIVERY_ID",
				distributionPointID);
		return ids.isEmpty() ? 0 : ids.get(0);
	}

	/** The standard delivery with its distribution point's own row. */
	@Override
	public StandardDelivery getStandardDeliveryMinInfoForWeb(long standardDeliveryID) throws ServerArchipelException
	{
		StandardDelivery sd = new StandardDelivery(standardDeliveryID);
		loadInfo(sd);
		if ( sd.getDistributionPoint() != null )
			pdDistributionPoint.loadInfo(sd.getDistributionPoint());
		return sd;
	}

	/**
	 * Loads the standard delivery, its distribution point with the department and its lines (as
	 * histories); the customer is the point's, passed by the caller for its selection only.
	 */
	@Override
	public void loadDetailsForConsumptionPoint(StandardDelivery standardDelivery, long customerID) throws ServerArchipelException
	{
		loadInfo(standardDelivery);
		if ( standardDelivery.getDistributionPoint() != null )
		{
			pdDistributionPoint.loadInfo(standardDelivery.getDistributionPoint());
			if ( standardDelivery.getDistributionPoint().getDepartment() != null )
				pdDepartment.loadInfo(standardDelivery.getDistributionPoint().getDepartment());
		}
		standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryLine.loadAll(standardDelivery.getID()));
	}

	/** Loads the line with its standard delivery, distribution point and department (for BDE), and answers it. */
	@Override
	public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine standardDeliveryLine) throws ServerArchipelException
	{
		pdStandardDeliveryLine.loadInfo(standardDeliveryLine);
		StandardDelivery sd = standardDeliveryLine.getStandardDelivery();
		if ( sd != null )
		{
			loadInfo(sd);
			if ( sd.getDistributionPoint() != null )
			{
				pdDistributionPoint.loadInfo(sd.getDistributionPoint());
				if ( sd.getDistributionPoint().getDepartment() != null )
					pdDepartment.loadInfo(sd.getDistributionPoint().getDepartment());
			}
		}
		return standardDeliveryLine;
	}

	/** The number of the customer's other standard deliveries with the combined transportation number. */
	@Override
	public int noOfCPSameCombinedTransportationNr(long customerID, int combinedTransportationNr, long standardDeliveryID) throws ServerArchipelException
	{
		// A count always returns one row. The delivery itself is excluded by its ID. The
		// parameters are customer, combined transportation number, then ID.
		return queryLongs("select count(*) from STANDARDDELIVERY SD " + OF_CUSTOMER + "and SD.COMBINEDTRANSPORTATIONNR = ? and SD.STANDARDDELIVERY_ID <> ?",
				customerID, combinedTransportationNr, standardDeliveryID).get(0).intValue();
	}

	@Override
	public ArrayList<StandardDelivery> getCollection(long customerID, boolean onlyActive) throws ServerArchipelException
	{
		// Web user -1 switches off the web user's department filter.
		return getCollection(customerID, onlyActive, false, -1, -1);
	}

	/** The filters of the customer's standard deliveries after OF_CUSTOMER; binds customerID, webUserID, webUserID, customerID. */
	private static String filters(boolean onlyActive, boolean activeDeps)
	{
		// With webUserID -1, every department of the customer matches. Otherwise only the
		// departments linked to that web user for this customer match.
		return (onlyActive ? "and DP.ACTIVE = 'Y' " : "") + (activeDeps ? "and DE.ACTIVE = 'Y' " : "")
				+ "and (? = -1 or DE.DEPARTMENT_ID in (select WD.DEPARTMENT_ID from WEBUSERDEPARTMENT WD join WEBUSERCUSTOMER WC "
				+ "on WC.WEBUSERCUSTOMER_ID = WD.WEBUSERCUSTOMER_ID where WC.WEBUSER_ID = ? and WC.CUSTOMER_ID = ?)) ";
	}

	/** The standard deliveries with their points' rows, by department, point and sequence. */
	@Override
	public ArrayList<StandardDelivery> getCollection(long customerID, boolean onlyActive, boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException
	{
		ArrayList<StandardDelivery> deliveries = query(OF_CUSTOMER + filters(onlyActive, activeDeps)
				+ "order by DE.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER, SD.SEQUENCENUMBER", customerID, webUserID, webUserID, customerID);
		// Each point is loaded with its own query. A point shared by several deliveries is a
		// separate object on each and is loaded each time.
		for ( StandardDelivery sd : deliveries)
			if ( sd.getDistributionPoint() != null )
				pdDistributionPoint.loadInfo(sd.getDistributionPoint());
		return deliveries;
	}

	@Override
	public String getDBColumnNameByIndex(int index)
	{
		// Any index outside DETAIL_COLUMNS gives null.
		return index >= 0 && index < DETAIL_COLUMNS.length ? DETAIL_COLUMNS[index] : null;
	}

	/**
	 * One row per standard delivery line of the customer's standard deliveries that matches the
	 * criteria (onlyActive: lines active today of active points): an Object[] of the line id and the
	 * values of the visible columns (indexes of DETAIL_COLUMNS, ascending). A count select answers
	 * the number of lines (one Long).
	 */
	@Override
	public List dynamicGetCollection(long customerID, boolean onlyActive, boolean activeDeps, long webUserID, int fromWeb, SelectionCriteria sc, String visibleColumns)
			throws ServerArchipelException
	{
		// Visible indexes are collected in ascending order, so the row values follow the order of
		// DETAIL_COLUMNS.
		List<Integer> visible = new ArrayList<>();
		for ( int i = 0; i < DETAIL_COLUMNS.length; i++)
			if ( isVisibleCol(visibleColumns, i) )
				visible.add(i);
		// The left joins keep lines without a product list entry; their product, size and
		// finishing codes come back null.
		String fromWhere = "from STANDARDDELIVERYLINE SDL join STANDARDDELIVERY SD on SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID "
				+ "left join PRODUCTLISTPERDISTRIBPOINT PD on PD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "left join PRODUCT P on P.PRODUCT_ID = PD.PRODUCT_ID left join SIZEDEFINITION SZ on SZ.SIZEDEFINITION_ID = PD.SIZEDEFINITION_ID "
				+ "left join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PD.FINISHINGMETHOD_ID " + OF_CUSTOMER + filters(onlyActive, activeDeps)
				+ (onlyActive ? "and SDL.DATEACTIVE <= current_date and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= current_date) " : "");
		String sqlWhere = getSQLWhere(sc);
		// The criteria come after the fixed filters, so their bind variables start at index 5,
		// after the four fixed ones.
		if ( sqlWhere != null )
			fromWhere += "and " + sqlWhere + " ";
		StringBuilder select = new StringBuilder("select SDL.STANDARDDELIVERYLINE_ID");
		for ( int index : visible)
			select.append(", ").append(DETAIL_COLUMNS[index]);
		select.append(" ").append(fromWhere);
		List<Object> rows = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Without criteria the order is fixed. With criteria the helper builds the final
			// statement from the same select and fromWhere.
			String sql = sc == null ? select + "order by DE.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER, SD.SEQUENCENUMBER, SDL.STANDARDDELIVERYLINE_ID"
					: persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null, "SDL.STANDARDDELIVERYLINE_ID", this, select.toString());
			stmt = Transaction.getConnection().prepareStatement(sql);
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, webUserID);
			stmt.setLong(i++, webUserID);
			stmt.setLong(i++, customerID);
			if ( sqlWhere != null )
				doBindVariables(i, stmt, sc);
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			if ( isCountSelect(sc) )
			{
				// A count answers one Long, or 0 when no row comes back.
				rows.add(rs.next() ? rs.getLong(1) : 0L);
				return rows;
			}
			while ( rs.next() )
			{
				// Column 1 is the line ID, so a row has one more value than there are visible
				// columns. With visible {0, 4} a row is [ID, DEPARTMENTNUMBER, SEQUENCENUMBER].
				Object[] row = new Object[visible.size() + 1];
				for ( int c = 0; c < row.length; c++)
					row[c] = rs.getObject(c + 1);
				rows.add(row);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rows;
	}
}
