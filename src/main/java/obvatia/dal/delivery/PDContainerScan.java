/*
 * Maps ContainerScan objects to and from CONTAINERSCAN the same way containers are mapped. bind
 * and read follow the COLUMNS order, and references are stored as ids or NULL and read back as
 * objects holding only their id. Scans of a container are also looked up by its primary id through
 * a join with CONTAINER: either the latest scan, or the first scan after a given time. A single
 * scan's previous stay can be rewritten on its own.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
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

/** Persistence of container scans (CONTAINERSCAN): each move of a container with its stay before and after. */
@Repository
public class PDContainerScan extends PersistenceDelegate<ContainerScan> implements IPDContainerScan
{
	/**
	 * Column order shared by CREATE, SELECT, bind and read; the value count in the constructor
	 * must follow it.
	 */
	private static final String COLUMNS = "CONTAINERSCAN_ID, CONTAINER_ID, TRANSACTIONTYPE_ID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, STAY_ID, PREVSTAY_ID, SCANTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from CONTAINERSCAN ";

	public PDContainerScan()
	{
		CREATE = "insert into CONTAINERSCAN (" + COLUMNS + ") values (" + getParams(10) + ")";
		// COLUMNS minus the id, in order, with the id last in the where clause.
		STORE = "update CONTAINERSCAN set CONTAINER_ID = ?, TRANSACTIONTYPE_ID = ?, BUSINESSUNIT_ID = ?, DISTRIBUTIONPOINT_ID = ?, STAY_ID = ?, PREVSTAY_ID = ?, SCANTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERSCAN_ID = ?";
		REMOVE = "delete from CONTAINERSCAN where CONTAINERSCAN_ID = ?";
		LOAD = SELECT + "where CONTAINERSCAN_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTAINERSCAN where CONTAINERSCAN_ID = ? for update";
	}

	/**
	 * Takes the next CONTAINERSCAN id, binds it first and the rest from index 2, and returns the
	 * id without setting it on the object.
	 */
	@Override
	public long create(PreparedStatement stmt, ContainerScan po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "CONTAINERSCAN");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	/**
	 * bind fills indexes 1 to 9 and returns 10, the id's place in the where clause. An update
	 * touching no row raises an SQLException with the NO_DATA_FOUND code.
	 */
	@Override
	public void store(PreparedStatement stmt, ContainerScan po, long sysUserID) throws Exception
	{
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, ContainerScan po, long sysUserID) throws SQLException
	{
		setID(stmt, idx++, po.getContainer());
		// The transaction type is bound as a plain number, so 0 is written as 0, not NULL.
		stmt.setLong(idx++, po.getTransactionTypeID());
		setID(stmt, idx++, po.getBusinessUnit());
		setID(stmt, idx++, po.getDistributionPoint());
		setID(stmt, idx++, po.getStay());
		setID(stmt, idx++, po.getPrevStay());
		// The scan time comes from the object, while the row's TIMESTAMP below is the current
		// time.
		stmt.setTimestamp(idx++, po.getScanTimestamp());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Writes NULL for a missing reference or one whose id is not positive.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContainerScan po) throws Exception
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
	private static void read(ResultSet rs, ContainerScan po) throws SQLException
	{
		// Column 1, the id, is skipped. getLong returns 0 for NULL, which turns back into a null
		// reference.
		int idx = 2;
		long id;
		id = rs.getLong(idx++);
		po.setContainer(id > 0 ? new Container(id) : null);
		po.setTransactionTypeID(rs.getLong(idx++));
		id = rs.getLong(idx++);
		po.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(idx++);
		po.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(idx++);
		po.setStay(id > 0 ? new Stay(id) : null);
		id = rs.getLong(idx++);
		po.setPrevStay(id > 0 ? new Stay(id) : null);
		po.setScanTimestamp(rs.getTimestamp(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<ContainerScan> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<ContainerScan> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Binds the varargs in order with setObject. On SQLException the handler is called,
			// and the rows read so far are returned if it returns.
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContainerScan po = new ContainerScan(rs.getLong(1));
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

	/** The last scan of the container with the primary id (its stay and previous stay); null when none. */
	@Override
	public ContainerScan getCurrentAndPreviousStay(String primaryID) throws ServerArchipelException
	{
		// Newest scan time first, with the higher scan id breaking ties between equal times, so
		// the first row is the latest scan.
		ArrayList<ContainerScan> scans = query("select CS." + COLUMNS.replace(", ", ", CS.") + " from CONTAINERSCAN CS, CONTAINER C "
				+ "where C.CONTAINER_ID = CS.CONTAINER_ID and C.PRIMARYID = ? order by CS.SCANTIMESTAMP desc, CS.CONTAINERSCAN_ID desc", primaryID);
		return scans.isEmpty() ? null : scans.get(0);
	}

	/**
	 * Returns the first scan of the container strictly after the given time, earliest first and by
	 * scan id among equal times, or null when there is none. A scan at exactly scanTimestamp is
	 * not returned. The primary id and then the Timestamp are bound, matching the placeholder
	 * order.
	 */
	@Override
	public ContainerScan getNextContainerScan(Timestamp scanTimestamp, String primaryID) throws ServerArchipelException
	{
		ArrayList<ContainerScan> scans = query("select CS." + COLUMNS.replace(", ", ", CS.") + " from CONTAINERSCAN CS, CONTAINER C "
				+ "where C.CONTAINER_ID = CS.CONTAINER_ID and C.PRIMARYID = ? and CS.SCANTIMESTAMP > ? order by CS.SCANTIMESTAMP, CS.CONTAINERSCAN_ID",
				primaryID, scanTimestamp);
		return scans.isEmpty() ? null : scans.get(0);
	}

	/**
	 * Rewrites only the PREVSTAY_ID column of the given scan, through updateColumn.
	 */
	@Override
	public void updateNextContainerScan(long containerScanID, long prevStayID) throws ServerArchipelException
	{
		updateColumn("CONTAINERSCAN", "PREVSTAY_ID", containerScanID, Long.valueOf(prevStayID), Types.NUMERIC);
	}
}
