/*
 * Maps Container objects to and from rows of CONTAINER. create and store write the fields through
 * bind, while loadInfo and query read them back through read. Both walk the COLUMNS order: the id
 * goes first in the insert and last in the update. References to other objects are stored as ids,
 * or NULL when absent, and come back as new objects that hold only that id. The remaining lookups
 * find containers by primary id or through the packing notes of a route control.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/** Persistence of containers (CONTAINER): carts, bags and other transport items with where they are. */
@Repository
public class PDContainer extends PersistenceDelegate<Container> implements IPDContainer
{
	/**
	 * Column order shared by CREATE, SELECT, bind and read. Adding or moving a column means
	 * changing all four, and the count passed to getParams in the constructor.
	 */
	private static final String COLUMNS = "CONTAINER_ID, PRIMARYID, SECONDARYID, CONTAINERTYPE_ID, BUSINESSUNIT_ID, LASTBUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, LASTDISTRIBUTIONPOINT_ID, STAY_ID, PREVSTAY_ID, STAYCHANGEDATE, LASTINSCANDATE, LASTOUTSCANDATE, NUMBEROFDAYSATCUSTPREV, NUMBEROFSHIPMENTS, LASTNOTENUMBER, DATEINACTIVE, EXCHANGECART, EXCHANGECARTREPLACEMENT, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from CONTAINER ";

	public PDContainer()
	{
		CREATE = "insert into CONTAINER (" + COLUMNS + ") values (" + getParams(21) + ")";
		// The set list is COLUMNS without the id, in the same order, so bind can fill it from
		// index 1 and the id takes the last parameter.
		STORE = "update CONTAINER set PRIMARYID = ?, SECONDARYID = ?, CONTAINERTYPE_ID = ?, BUSINESSUNIT_ID = ?, LASTBUSINESSUNIT_ID = ?, DISTRIBUTIONPOINT_ID = ?, LASTDISTRIBUTIONPOINT_ID = ?, STAY_ID = ?, PREVSTAY_ID = ?, STAYCHANGEDATE = ?, LASTINSCANDATE = ?, LASTOUTSCANDATE = ?, NUMBEROFDAYSATCUSTPREV = ?, NUMBEROFSHIPMENTS = ?, LASTNOTENUMBER = ?, DATEINACTIVE = ?, EXCHANGECART = ?, EXCHANGECARTREPLACEMENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINER_ID = ?";
		REMOVE = "delete from CONTAINER where CONTAINER_ID = ?";
		LOAD = SELECT + "where CONTAINER_ID = ?";
		// Reads the last writer and time of the row while locking it with for update, so the row
		// stays locked until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTAINER where CONTAINER_ID = ? for update";
	}

	/**
	 * Takes the next CONTAINER id from the transaction's connection, binds it first and the other
	 * columns from index 2, and returns it. The passed object's id is not set here.
	 */
	@Override
	public long create(PreparedStatement stmt, Container po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "CONTAINER");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	/**
	 * bind fills indexes 1 to 20 and returns 21, the id's place in the where clause. An update
	 * that touches no row, because the container is gone, raises an SQLException with the
	 * NO_DATA_FOUND code.
	 */
	@Override
	public void store(PreparedStatement stmt, Container po, long sysUserID) throws Exception
	{
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, Container po, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, po.getPrimaryID());
		stmt.setString(idx++, po.getSecondaryID());
		// References go through setID, so a missing object, or one without a positive id, is
		// written as NULL.
		setID(stmt, idx++, po.getContainerType());
		setID(stmt, idx++, po.getBusinessUnit());
		setID(stmt, idx++, po.getLastBusinessUnit());
		setID(stmt, idx++, po.getDistributionPoint());
		setID(stmt, idx++, po.getLastDistributionPoint());
		setID(stmt, idx++, po.getStay());
		setID(stmt, idx++, po.getPrevStay());
		stmt.setTimestamp(idx++, po.getStayChangeDate());
		stmt.setTimestamp(idx++, po.getLastInScanDate());
		stmt.setTimestamp(idx++, po.getLastOutScanDate());
		stmt.setInt(idx++, po.getNumberOfDaysAtCustPrev());
		stmt.setInt(idx++, po.getNumberOfShipments());
		stmt.setLong(idx++, po.getLastNoteNumber());
		stmt.setDate(idx++, po.getDateInactive());
		// Flags are stored as 'Y' or 'N'; read turns anything other than 'Y', NULL included, back
		// into false.
		stmt.setString(idx++, po.isExchangeCart() ? "Y" : "N");
		stmt.setString(idx++, po.isExchangeCartReplacement() ? "Y" : "N");
		// Writer and time come from the argument and the clock, not from the object, so every
		// create and store restamps the row.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Binds the referenced object's id, or NULL when the reference is null or its id is 0 or
	 * negative, as for an object not yet created.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/**
	 * Fills an object whose id is already set from the LOAD statement. A missing row raises an
	 * SQLException with the NO_DATA_FOUND code, and the result set is closed on every path.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Container po) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS (the id first) into the object. */
	private static void read(ResultSet rs, Container po) throws SQLException
	{
		// Starts at column 2 because column 1 is the id, which loadInfo already holds and query
		// has used to build the object.
		int idx = 2;
		long id;
		po.setPrimaryID(rs.getString(idx++));
		po.setSecondaryID(rs.getString(idx++));
		// getLong yields 0 for SQL NULL, so a NULL reference and an id of 0 both become null,
		// matching what setID writes.
		id = rs.getLong(idx++);
		po.setContainerType(id > 0 ? new ContainerType(id) : null);
		id = rs.getLong(idx++);
		po.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(idx++);
		po.setLastBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(idx++);
		po.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(idx++);
		po.setLastDistributionPoint(id > 0 ? new DistributionPointLink(id) : null);
		id = rs.getLong(idx++);
		po.setStay(id > 0 ? new Stay(id) : null);
		id = rs.getLong(idx++);
		po.setPrevStay(id > 0 ? new Stay(id) : null);
		po.setStayChangeDate(rs.getTimestamp(idx++));
		po.setLastInScanDate(rs.getTimestamp(idx++));
		po.setLastOutScanDate(rs.getTimestamp(idx++));
		po.setNumberOfDaysAtCustPrev(rs.getInt(idx++));
		po.setNumberOfShipments(rs.getInt(idx++));
		po.setLastNoteNumber(rs.getLong(idx++));
		po.setDateInactive(rs.getDate(idx++));
		po.setExchangeCart("Y".equals(rs.getString(idx++)));
		po.setExchangeCartReplacement("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		// The last column is read without advancing idx; a new column after TIMESTAMP needs idx++
		// here.
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<Container> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<Container> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Parameters bind with setObject in the order given, so the varargs must follow the
			// placeholders of sql. On SQLException the handler is called, and the rows read so far
			// are returned if it returns.
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Container po = new Container(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The number of containers on the route control's packing notes that are not cancelled (PN 40). */
	@Override
	public int getNumberOfContainersForRouteControl(long routeControlID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// count(distinct) counts a container once even when it is on several packing notes of
			// the route control.
			stmt = Transaction.getConnection().prepareStatement("select count(distinct PNC.CONTAINER_ID) from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN "
					+ "where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID and PN.ROUTECONTROL_ID = ? and PN.STATUS_ID <> ?");
			stmt.setLong(1, routeControlID);
			// The status id comes from the application server cache, looked up with the session's
			// locale.
			stmt.setLong(2, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
			rs = stmt.executeQuery();
			// A count without grouping yields one row, so the 0 branch only covers an empty
			// result.
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the first row the query yields for the primary id, or null when none matches. With
	 * no order by, which of several matches comes first is up to the database.
	 */
	@Override
	public PersistentObject getContainer(String primaryID) throws ServerArchipelException
	{
		ArrayList<Container> containers = query(SELECT + "where PRIMARYID = ?", primaryID);
		return containers.isEmpty() ? null : containers.get(0);
	}

	@Override
	public Container getContainerInfoForMatCarryUnitByIDCode(String idCode) throws ServerArchipelException
	{
		// Looks the id code up as a primary id. The cast holds because getContainer returns only
		// containers built by query, or null.
		return (Container) getContainer(idCode);
	}

	/** The active containers on the route control's packing notes that are not cancelled (PN 40), once each. */
	@Override
	public ArrayList getContainersForRAExport(long routeControlID) throws ServerArchipelException
	{
		// Prefixing each column with the alias keeps the select list in COLUMNS order, which read
		// relies on: "CONTAINER_ID, PRIMARYID" becomes "C.CONTAINER_ID, C.PRIMARYID". The in
		// subquery, rather than a join, gives each container one row even when it is on several
		// notes.
		return query("select C." + COLUMNS.replace(", ", ", C.") + " from CONTAINER C where C.CONTAINER_ID in (select PNC.CONTAINER_ID "
				+ "from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID and PN.ROUTECONTROL_ID = ? "
				+ "and PN.STATUS_ID <> ?) and (C.DATEINACTIVE is null or C.DATEINACTIVE > current_date) order by C.PRIMARYID",
				routeControlID, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
	}
}
