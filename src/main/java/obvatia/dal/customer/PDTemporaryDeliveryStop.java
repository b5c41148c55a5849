package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the temporary stops of the deliveries of a standard delivery line (table
 * TEMPORARYDELIVERYSTOP, children of the line): a period by dates, by weeks of every year, or by
 * weeks of given years; the stop's flags tell which of them it holds.
 */
@Repository
public class PDTemporaryDeliveryStop extends PDPOChild<TemporaryDeliveryStop> implements IPDTemporaryDeliveryStop
{
	/**
	 * Column order here fixes the positions read() uses. The three flag columns are not selected
	 * because bind() derives them from the fields on every write.
	 */
	private static final String SELECT = "select TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPSTARTYEAR, "
			+ "TEMPSTOPSTARTWEEKFORYEAR, TEMPORARYSTOPENDYEAR, TEMPSTOPENDWEEKFORYEAR, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP from TEMPORARYDELIVERYSTOP ";
	/** the stops of the lines of a customer's product, size and finishing method (4 parameters) */
	private static final String OF_CUSTOMER_PRODUCT = "from TEMPORARYDELIVERYSTOP T join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERYLINE_ID = T.STANDARDDELIVERYLINE_ID "
			+ "join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
			+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID "
			+ "where DP.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? ";

	public PDTemporaryDeliveryStop()
	{
		// Same column order as STORE (line first, stop id last), so one bind() serves insert and
		// update; 15 placeholders.
		CREATE = "insert into TEMPORARYDELIVERYSTOP (STANDARDDELIVERYLINE_ID, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPSTARTYEAR, TEMPSTOPSTARTWEEKFORYEAR, "
				+ "TEMPORARYSTOPENDYEAR, TEMPSTOPENDWEEKFORYEAR, STARTDATE, ENDDATE, TEMPSTOPRENTFORWEEK, TEMPSTOPRENTFORYEARWEEK, TEMPSTOPRENTFORDATE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "TEMPORARYDELIVERYSTOP_ID) values (" + getParams(15) + ")";
		LOAD = SELECT + "where TEMPORARYDELIVERYSTOP_ID = ?";
		STORE = "update TEMPORARYDELIVERYSTOP set STANDARDDELIVERYLINE_ID = ?, TEMPORARYSTOPSTARTWEEK = ?, TEMPORARYSTOPENDWEEK = ?, TEMPORARYSTOPSTARTYEAR = ?, "
				+ "TEMPSTOPSTARTWEEKFORYEAR = ?, TEMPORARYSTOPENDYEAR = ?, TEMPSTOPENDWEEKFORYEAR = ?, STARTDATE = ?, ENDDATE = ?, TEMPSTOPRENTFORWEEK = ?, "
				+ "TEMPSTOPRENTFORYEARWEEK = ?, TEMPSTOPRENTFORDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TEMPORARYDELIVERYSTOP_ID = ?";
		REMOVE = "delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?";
		TABLENAME = "TEMPORARYDELIVERYSTOP";
		TABLENAME_ID = "TEMPORARYDELIVERYSTOP_ID";
	}

	/** The standard delivery line of the stop; -1 for a stop without one. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		StandardDeliveryLine sdl = ((TemporaryDeliveryStop) po).getStandardDeliveryLine();
		// The -1 is passed on as parentID and bound as STANDARDDELIVERYLINE_ID.
		return sdl == null ? -1 : sdl.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, TemporaryDeliveryStop po, long sysUserID) throws Exception
	{
		// The id is taken before binding because bind() sets it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "TEMPORARYDELIVERYSTOP"));
		bind(stmt, parentID, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, TemporaryDeliveryStop po, long sysUserID) throws Exception
	{
		bind(stmt, parentID, po, sysUserID);
		// No row updated means the stop no longer exists, reported as no data found.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public long create(PreparedStatement stmt, TemporaryDeliveryStop po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, TemporaryDeliveryStop po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	/** Binds the line's id, the fields, the flags of the periods it holds, then the stop's id. */
	private static void bind(PreparedStatement stmt, long sdlID, TemporaryDeliveryStop po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, sdlID);
		stmt.setInt(i++, po.getTemporaryStopStartWeek());
		stmt.setInt(i++, po.getTemporaryStopEndWeek());
		stmt.setInt(i++, po.getTemporaryStopStartYear());
		stmt.setInt(i++, po.getTempStopStartWeekForYear());
		stmt.setInt(i++, po.getTemporaryStopEndYear());
		stmt.setInt(i++, po.getTempStopEndWeekForYear());
		stmt.setDate(i++, po.getStartDate());
		stmt.setDate(i++, po.getEndDate());
		// A flag is derived from its field on every write, so it cannot drift from the data. A
		// zero week, zero year or null date means that kind of period is not held. Several flags
		// can be 'Y' at once.
		stmt.setString(i++, po.getTemporaryStopStartWeek() != 0 ? "Y" : "N");
		stmt.setString(i++, po.getTemporaryStopStartYear() != 0 ? "Y" : "N");
		stmt.setString(i++, po.getStartDate() != null ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		// The timestamp is the time of writing, not the object's own timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static TemporaryDeliveryStop read(ResultSet rs, TemporaryDeliveryStop po) throws SQLException
	{
		po.setID(rs.getLong(1));
		// Only the line's id is set; the line itself is not loaded.
		po.setStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(2)));
		po.setTemporaryStopStartWeek(rs.getInt(3));
		po.setTemporaryStopEndWeek(rs.getInt(4));
		po.setTemporaryStopStartYear(rs.getInt(5));
		po.setTempStopStartWeekForYear(rs.getInt(6));
		po.setTemporaryStopEndYear(rs.getInt(7));
		po.setTempStopEndWeekForYear(rs.getInt(8));
		po.setStartDate(rs.getDate(9));
		po.setEndDate(rs.getDate(10));
		po.setSystemUserID(rs.getLong(11));
		po.setTimestamp(rs.getTimestamp(12));
		po.setDbFlag('X');
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TemporaryDeliveryStop po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** The stops of the standard delivery line, in the order they were created. */
	@Override
	public ArrayList<TemporaryDeliveryStop> loadAll(long standardDeliveryLineID) throws ServerArchipelException
	{
		return PDQueries.query(SELECT + "where STANDARDDELIVERYLINE_ID = ? order by TEMPORARYDELIVERYSTOP_ID", rs -> read(rs, new TemporaryDeliveryStop()),
				standardDeliveryLineID);
	}

	/** The ids of the stops by dates of the customer's lines of the product, size and finishing method whose period overlaps the given one. */
	@Override
	public ArrayList getOverlappingTemporaryDelStops(long customerID, long productID, long sizeID, long finishingMethodID, Date startDate, Date endDate)
			throws ServerArchipelException
	{
		// Overlap test: a stored start on or before the new end, and a stored end on or after the
		// new start. That is why endDate is bound before startDate. Stored 1–10 March against new
		// 10–20 March overlaps, since a shared day counts. Rows with null dates never match.
		return PDQueries.query("select T.TEMPORARYDELIVERYSTOP_ID " + OF_CUSTOMER_PRODUCT + "and T.STARTDATE <= ? and T.ENDDATE >= ? order by T.TEMPORARYDELIVERYSTOP_ID",
				rs -> rs.getLong(1), customerID, productID, sizeID, finishingMethodID, endDate, startDate);
	}

	@Override
	public void removeOverlappingTempStops(ArrayList temporaryDeliveryStopIDs) throws ServerArchipelException
	{
		// An empty list returns early because "in ()" is not valid SQL.
		if ( temporaryDeliveryStopIDs == null || temporaryDeliveryStopIDs.isEmpty() )
			return;
		// One placeholder per id, e.g. three ids give "?, ?, ?".
		PDQueries.update("delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID in (" + String.join(", ", Collections.nCopies(temporaryDeliveryStopIDs.size(), "?"))
				+ ")", temporaryDeliveryStopIDs.toArray());
	}

	/** The stops take the new period. */
	@Override
	public void updateOverlappingTempDelStops(ArrayList temporaryDeliveryStopIDs, Date startDate, Date endDate) throws ServerArchipelException
	{
		// One update per id. Every stop gets the same dates and the current user, each with its
		// own timestamp.
		for ( Object id : temporaryDeliveryStopIDs)
			PDQueries.update("update TEMPORARYDELIVERYSTOP set STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TEMPORARYDELIVERYSTOP_ID = ?", startDate,
					endDate, getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
	}

	/** Whether a stop by dates of the customer's lines of the product, size and finishing method (at the distribution point; -1 any) covers the date. */
	@Override
	public boolean hasTempDelStopForRent(long customerID, long productID, long sizeID, long finishingMethodID, long distributionPointID, Date date)
			throws ServerArchipelException
	{
		// distributionPointID is bound twice, once for the -1 test and once for the match.
		// Parameter order must follow the placeholders.
		return PDQueries.queryLong("select count(*) " + OF_CUSTOMER_PRODUCT + "and (? = -1 or DP.DISTRIBUTIONPOINT_ID = ?) and T.STARTDATE <= ? and T.ENDDATE >= ?", 0,
				customerID, productID, sizeID, finishingMethodID, distributionPointID, distributionPointID, date, date) > 0;
	}

	/** Whether a stop by dates of the distribution point's lines of the product, size and finishing method covers the date. */
	@Override
	public boolean hasTemporaryDeliveryStop(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date) throws ServerArchipelException
	{
		// The point is matched on PRODUCTLISTPERDISTRIBPOINT directly, so no join to
		// DISTRIBUTIONPOINT and no customer filter is needed.
		return PDQueries.queryLong("select count(*) from TEMPORARYDELIVERYSTOP T join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERYLINE_ID = T.STANDARDDELIVERYLINE_ID "
				+ "join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "where PLPDP.DISTRIBUTIONPOINT_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? "
				+ "and T.STARTDATE <= ? and T.ENDDATE >= ?", 0, distributionPointID, productID, sizeDefinitionID, finishingMethodID, date, date) > 0;
	}
}
