/*
 * Persists soil counts with their lines and splits counted quantities over sizes. The parent runs
 * the CREATE, STORE and REMOVE statements set here and calls the hooks: after create and after
 * store, the lines are saved through pdSoilCountLine, and before remove they are deleted. bind and
 * read share one column order with CREATE, STORE and SELECT, and links with no id are stored as
 * NULL and read back as null. getSoilLinesSizeRatio rewrites the lines' counts in place, using
 * sizeHistory for weights. getOrCreateSoilCountForBagTagScan finds or creates a count with find
 * and create, then loads its lines.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Soil counts (SOILCOUNT): the pick-up counted at a distribution point on a date by a process
 * business unit, optionally for a bag tag and stop; its lines are stored with it (PDSoilCountLine).
 */
@Repository
public class PDSoilCount extends PersistenceDelegate<SoilCount> implements IPDSoilCount
{
	private static final String SELECT = "select SC.SOILCOUNT_ID, SC.DISTRIBUTIONPOINT_LINK_ID, SC.STOP_ID, SC.BAGTAG_ID, SC.COUNTDATE, SC.LASTDELIVERYDATE, "
			+ "SC.PROCESSBUSINESSUNIT_ID, SC.SYSTEMUSER_ID, SC.TIMESTAMP from SOILCOUNT SC ";

	private IPDSoilCountLine pdSoilCountLine;
	private IPDProductSize pdProductSize;

	public PDSoilCount()
	{
		// The nine placeholders follow bind's order, with the id last to match STORE's where
		// clause.
		CREATE = "insert into SOILCOUNT (DISTRIBUTIONPOINT_LINK_ID, STOP_ID, BAGTAG_ID, COUNTDATE, LASTDELIVERYDATE, PROCESSBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP, "
				+ "SOILCOUNT_ID) values (" + getParams(9) + ")";
		LOAD = SELECT + "where SC.SOILCOUNT_ID = ?";
		STORE = "update SOILCOUNT set DISTRIBUTIONPOINT_LINK_ID = ?, STOP_ID = ?, BAGTAG_ID = ?, COUNTDATE = ?, LASTDELIVERYDATE = ?, PROCESSBUSINESSUNIT_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNT_ID = ?";
		REMOVE = "delete from SOILCOUNT where SOILCOUNT_ID = ?";
		// Selects the row's user and timestamp with "for update", which locks the row for the
		// current transaction.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILCOUNT where SOILCOUNT_ID = ? for update";
		TABLENAME = "SOILCOUNT";
		TABLENAME_ID = "SOILCOUNT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, SoilCount soilCount, long sysUserID) throws Exception
	{
		// The id is set before binding because bind writes it as the last parameter.
		soilCount.setID(getTableNextID(Transaction.getConnection(), "SOILCOUNT"));
		bind(stmt, soilCount, sysUserID);
		stmt.executeUpdate();
		return soilCount.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SoilCount soilCount, long sysUserID) throws Exception
	{
		bind(stmt, soilCount, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bindID(PreparedStatement stmt, int i, obvatia.bl.PersistentObject po) throws SQLException
	{
		// A missing link and an id of 0 or less are both stored as SQL NULL.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	private static void bind(PreparedStatement stmt, SoilCount soilCount, long sysUserID) throws SQLException
	{
		int i = 1;
		bindID(stmt, i++, soilCount.getDistributionPoint());
		bindID(stmt, i++, soilCount.getStop());
		bindID(stmt, i++, soilCount.getBagTag());
		stmt.setDate(i++, soilCount.getCountDate());
		stmt.setDate(i++, soilCount.getLastDeliveryDate());
		bindID(stmt, i++, soilCount.getProcessBusinessUnit());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, soilCount.getID());
	}

	private static SoilCount read(ResultSet rs, SoilCount soilCount) throws SQLException
	{
		int i = 1;
		soilCount.setID(rs.getLong(i++));
		// getLong returns 0 for a NULL column, so wasNull is what tells an empty link apart; an
		// empty link reads as null, matching bindID.
		long id = rs.getLong(i++);
		soilCount.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
		id = rs.getLong(i++);
		soilCount.setStop(rs.wasNull() ? null : new Stop(id));
		id = rs.getLong(i++);
		soilCount.setBagTag(rs.wasNull() ? null : new BagTag(id));
		soilCount.setCountDate(rs.getDate(i++));
		soilCount.setLastDeliveryDate(rs.getDate(i++));
		id = rs.getLong(i++);
		soilCount.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		soilCount.setSystemUserID(rs.getLong(i++));
		soilCount.setTimestamp(rs.getTimestamp(i));
		return soilCount;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilCount soilCount) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, soilCount.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, soilCount);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Loads the lines of the count. */
	@Override
	public void loadDetails(SoilCount soilCount) throws ServerArchipelException
	{
		soilCount.setAllSoilLines(pdSoilCountLine.loadAll(soilCount.getID()));
	}

	/** Stores the count's lines as their db flags say. */
	@Override
	protected void actionsAfterCreatePO(SoilCount soilCount) throws ServerArchipelException
	{
		// A null line list leaves the stored lines untouched.
		if ( soilCount.getAllSoilLines() != null )
			pdSoilCountLine.storeAll(soilCount.getID(), soilCount.getAllSoilLines());
	}

	@Override
	protected void actionsAfterStorePO(SoilCount soilCount) throws ServerArchipelException
	{
		// Store saves the lines the same way that create does.
		actionsAfterCreatePO(soilCount);
	}

	/** Removes the count's lines first. */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// Runs before the count row is deleted, so that no line is left referring to a removed
		// count.
		execute("delete from SOILCOUNTLINE where SOILCOUNT_ID = ?", id);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "ID":
			case "id":
				return "SOILCOUNT_ID";
			case "distributionPoint":
			case "distributionPointLink":
				return "DISTRIBUTIONPOINT_LINK_ID";
			case "countDate":
				return "COUNTDATE";
			case "processBusinessUnit":
				return "PROCESSBUSINESSUNIT_ID";
			case "bagTag":
				return "BAGTAG_ID";
			case "stop":
				return "STOP_ID";
			default:
				return null;
		}
	}

	/** The count of the same distribution point, count date and process business unit; -1 when there is none. */
	@Override
	public long getUnique(SoilCount soilCount) throws ServerArchipelException
	{
		// Without a distribution point or a count date, the parent's uniqueness check is used
		// instead.
		if ( soilCount.getDistributionPoint() == null || soilCount.getCountDate() == null )
			return super.getUnique(soilCount);
		// The business unit id is bound twice. When the count has none, -1 makes "? = -1" true, so
		// a count of any business unit matches. The lowest id among the matches wins.
		SoilCount found = find("where SC.DISTRIBUTIONPOINT_LINK_ID = ? and SC.COUNTDATE = ? and (SC.PROCESSBUSINESSUNIT_ID = ? or ? = -1) order by SC.SOILCOUNT_ID",
				soilCount.getDistributionPoint().getID(), soilCount.getCountDate(), idOf(soilCount.getProcessBusinessUnit()), idOf(soilCount.getProcessBusinessUnit()));
		return found == null ? -1 : found.getID();
	}

	private static long idOf(obvatia.bl.PersistentObject po)
	{
		return po == null ? -1 : po.getID();
	}

	/** The sizes of the product that a size breakdown line of the count is spread over (all sizes of the product, with their codes). */
	@Override
	public ArrayList getSizeRatioLines(SoilCount soilCount, long productID) throws ServerArchipelException
	{
		// The sizes are copied into a new list.
		return new ArrayList<>(pdProductSize.getAllProductSizes(productID));
	}

	/**
	 * Spreads the counted quantities of the count's size breakdown lines over their sizes, per
	 * product and finishing method: each size gets the share that the size had in the customer's
	 * earlier soil counts of the product (equal shares without history); the rounding rest goes to
	 * the size with the largest share.
	 */
	@Override
	public SoilCount getSoilLinesSizeRatio(SoilCount soilCount, long customerID) throws ServerArchipelException
	{
		// LinkedHashMap keeps the groups in the order in which their first line appears.
		Map<String, List<SoilCountLine>> groups = new LinkedHashMap<>();
		for ( Object o : soilCount.getAllSoilLines())
		{
			SoilCountLine line = (SoilCountLine) o;
			// Lines without a product or a size definition are neither grouped nor changed.
			if ( line.getProduct() == null || line.getSizeDefinition() == null )
				continue;
			// For example, product 12 without a finishing method gets the key "12/-1".
			String key = line.getProduct().getID() + "/" + (line.getFinishingMethod() == null ? -1 : line.getFinishingMethod().getID());
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(line);
		}
		for ( List<SoilCountLine> lines : groups.values())
		{
			int total = 0;
			for ( SoilCountLine line : lines)
				total += Math.max(line.getCountKeyPad(), 0);
			// A group whose total is 0 is left as it is.
			if ( total == 0 )
				continue;
			// The history is per product across all finishing methods, and the current count is
			// excluded by its id.
			Map<Long, Double> history = sizeHistory(customerID, lines.get(0).getProduct().getID(), soilCount.getID());
			double weightSum = 0;
			for ( SoilCountLine line : lines)
				weightSum += history.getOrDefault(line.getSizeDefinition().getID(), 0d);
			int given = 0;
			SoilCountLine largest = null;
			double largestWeight = -1;
			for ( SoilCountLine line : lines)
			{
				// Example: total 10, with history A=30 and B=10 and no history for C, gives
				// weights 0.75, 0.25 and 0, so 7, 2 and 0 with 1 left over. Without any history
				// each size weighs 1/3, which gives 3, 3 and 3.
				double weight = weightSum > 0 ? history.getOrDefault(line.getSizeDefinition().getID(), 0d) / weightSum : 1d / lines.size();
				int quantity = (int) Math.floor(total * weight);
				line.setCountKeyPad(quantity);
				given += quantity;
				// The strict comparison keeps the earliest line on a tie.
				if ( weight > largestWeight )
				{
					largestWeight = weight;
					largest = line;
				}
			}
			// The rounding rest goes to the largest share; in the example, A becomes 8. largest is
			// never null because each group has at least one line and every weight is above -1.
			largest.setCountKeyPad(largest.getCountKeyPad() + total - given);
		}
		return soilCount;
	}

	/** Per size, the quantity counted of the product in the customer's other soil counts. */
	private Map<Long, Double> sizeHistory(long customerID, long productID, long soilCountID) throws ServerArchipelException
	{
		Map<Long, Double> result = new HashMap<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Sums the positive counts per size over the customer's counts, linking each
			// distribution point to its customer through DISTRIBUTIONPOINT_LINK_ID.
			stmt = Transaction.getConnection().prepareStatement("select SCL.SIZEDEFINITION_LINK_ID, sum(SCL.COUNTKEYPAD) from SOILCOUNTLINE SCL "
					+ "join SOILCOUNT SC on SC.SOILCOUNT_ID = SCL.SOILCOUNT_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = SC.DISTRIBUTIONPOINT_LINK_ID "
					+ "where DP.CUSTOMER_ID = ? and SCL.PRODUCT_LINK_ID = ? and SC.SOILCOUNT_ID <> ? and SCL.COUNTKEYPAD > 0 group by SCL.SIZEDEFINITION_LINK_ID");
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, soilCountID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.put(rs.getLong(1), rs.getDouble(2));
		}
		catch ( SQLException e)
		{
			// If the handler returns, the sizes read so far are used, and equal shares apply when
			// none were read.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The soil count of the bag tag (with its lines); when there is none, one is created for the
	 * bag tag at the distribution point, counted today by the session's business unit.
	 */
	@Override
	public SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException
	{
		// When the bag tag has several counts, the one with the lowest id is used.
		SoilCount soilCount = find("where SC.BAGTAG_ID = ? order by SC.SOILCOUNT_ID", bagTagID);
		if ( soilCount == null )
		{
			soilCount = new SoilCount();
			soilCount.setBagTag(new BagTag(bagTagID));
			soilCount.setDistributionPoint(new DistributionPoint(distributionPointID));
			soilCount.setCountDate(new Date(System.currentTimeMillis()));
			Session session = ServerSessionMgr.getCurrentSession();
			// Without a session, the business unit is null and is stored as NULL.
			soilCount.setProcessBusinessUnit(session != null ? session.getCurrentBusinessUnit() : null);
			create(soilCount);
			// The new count is reloaded from the row just created.
			loadInfo(soilCount);
		}
		loadDetails(soilCount);
		return soilCount;
	}

	private SoilCount find(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Only the first row is read.
			return rs.next() ? read(rs, new SoilCount()) : null;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// If the handler returns, null makes getUnique answer -1 and makes
			// getOrCreateSoilCountForBagTagScan create a new count.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private void execute(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
