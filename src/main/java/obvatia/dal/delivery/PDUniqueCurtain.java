/*
 * Maps unique curtains to and from UNIQUECURTAIN rows, looks one up by its PRIMARYID and records
 * its out-scan. create and store share bind for every column after the id. loadInfo and query
 * share read, which starts at the second column because the id is already known. getCurtain goes
 * through query and then completes the found curtain's distribution point and weighing category
 * through the two delegate fields. processOutscan writes with its own statement and touches only
 * the location, scan and audit columns.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/** Persistence of unique curtains (UNIQUECURTAIN): curtains identified by their code, with size and weight. */
@Repository
public class PDUniqueCurtain extends PersistenceDelegate<UniqueCurtain> implements IPDUniqueCurtain
{
	/**
	 * The one column list serves both CREATE and SELECT, so bind and read must follow its order.
	 */
	private static final String COLUMNS = "UNIQUECURTAIN_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, WEIGHINGCATEGORY_ID, LENGTH, WIDTH, WEIGHT, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from UNIQUECURTAIN ";

	private IPDDistributionPoint pdDistributionPoint;
	private IPDWeighingCategory pdWeighingCategory;

	public PDUniqueCurtain()
	{
		// There are ten placeholders: create binds the id at 1 and bind fills 2 to 10.
		CREATE = "insert into UNIQUECURTAIN (" + COLUMNS + ") values (" + getParams(10) + ")";
		STORE = "update UNIQUECURTAIN set PRIMARYID = ?, BUSINESSUNIT_ID = ?, DISTRIBUTIONPOINT_ID = ?, WEIGHINGCATEGORY_ID = ?, LENGTH = ?, WIDTH = ?, WEIGHT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUECURTAIN_ID = ?";
		REMOVE = "delete from UNIQUECURTAIN where UNIQUECURTAIN_ID = ?";
		LOAD = SELECT + "where UNIQUECURTAIN_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from UNIQUECURTAIN where UNIQUECURTAIN_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueCurtain po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "UNIQUECURTAIN");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueCurtain po, long sysUserID) throws Exception
	{
		// bind fills 1 to 9 and returns 10, which is the UNIQUECURTAIN_ID placeholder of STORE.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No row updated means the id is unknown, and that is reported with NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, UniqueCurtain po, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, po.getPrimaryID());
		setID(stmt, idx++, po.getBusinessUnit());
		setID(stmt, idx++, po.getDistributionPoint());
		setID(stmt, idx++, po.getWeighingCategory());
		stmt.setInt(idx++, po.getLength());
		stmt.setInt(idx++, po.getWidth());
		stmt.setDouble(idx++, po.getWeight());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing reference or an id of 0 or below binds null. read maps that null back to a
		// null reference, since getLong returns it as 0.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueCurtain po) throws Exception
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
	private static void read(ResultSet rs, UniqueCurtain po) throws SQLException
	{
		// Column 1 is skipped because loadInfo's object already has its id and query builds the
		// object from it.
		int idx = 2;
		long id;
		po.setPrimaryID(rs.getString(idx++));
		id = rs.getLong(idx++);
		po.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(idx++);
		po.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(idx++);
		po.setWeighingCategory(id > 0 ? new WeighingCategory(id) : null);
		po.setLength(rs.getInt(idx++));
		po.setWidth(rs.getInt(idx++));
		po.setWeight(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<UniqueCurtain> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<UniqueCurtain> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// JDBC indexes from 1, so the i-th argument goes to placeholder i + 1, and setObject
			// binds it by its Java type.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				UniqueCurtain po = new UniqueCurtain(rs.getLong(1));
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
		// The list is empty when nothing matches, and also after a failure that the handler does
		// not rethrow.
		return result;
	}

	@Override
	public UniqueCurtain getCurtain(String idCode) throws ServerArchipelException
	{
		// If several rows share the code, only the first is returned and completed.
		ArrayList<UniqueCurtain> curtains = query(SELECT + "where PRIMARYID = ?", idCode);
		if (curtains.isEmpty())
			return null;
		// the out-scan's note takes the point's remark, delivery point and department, its container the category's unit
		if (curtains.get(0).getDistributionPoint() != null)
			pdDistributionPoint.loadRelatedInfo(curtains.get(0).getDistributionPoint());
		// The distribution point gets only its related info, but the weighing category is loaded
		// in full.
		if (curtains.get(0).getWeighingCategory() != null)
			pdWeighingCategory.load(curtains.get(0).getWeighingCategory());
		return curtains.get(0);
	}

	/** The curtain leaves the plant now: at the distribution point (-1: it keeps its own, by which a scan again finds its note). */
	@Override
	public void processOutscan(long uniqueCurtainID, long distributionPointID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("update UNIQUECURTAIN set DISTRIBUTIONPOINT_ID = coalesce(?, DISTRIBUTIONPOINT_ID), LASTOUTSCANDATE = ?, SYSTEMUSER_ID = ?, "
					+ "TIMESTAMP = ? where UNIQUECURTAIN_ID = ?");
			// Any id of 0 or below binds null, and coalesce then leaves the stored
			// DISTRIBUTIONPOINT_ID as it is.
			if (distributionPointID > 0)
				stmt.setLong(1, distributionPointID);
			else
				stmt.setNull(1, Types.NUMERIC);
			// One instant serves as both the scan date and the row timestamp, so the two are
			// always equal.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(2, now);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, now);
			stmt.setLong(5, uniqueCurtainID);
			// An unknown curtain id updates no row and raises no error.
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
