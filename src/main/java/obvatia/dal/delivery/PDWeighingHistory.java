/*
 * Maps weighing history rows to and from WEIGHINGHISTORY. It also finds the single row for a given
 * customer, department, distribution point, weighing category, day and processing business unit.
 * create and store share bind for the fourteen columns after the id, while loadInfo and query
 * share read, which starts at column 2. getUnique passes a filtered SELECT to query and keeps at
 * most one result.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/** Persistence of the weighing history (WEIGHINGHISTORY): the soil and clean weights per customer, department, distribution point, weighing category, day and processing unit. */
@Repository
public class PDWeighingHistory extends PersistenceDelegate<WeighingHistory> implements IPDWeighingHistory
{
	/**
	 * bind and read both follow this order, so a new column must go in at the same position in all
	 * three.
	 */
	private static final String COLUMNS = "WEIGHINGHISTORY_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, WEIGHINGCATEGORY_LINK_ID, WEIGHINGDATE, DAYNUMBER, WEEK, YEAR, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, SOILWEIGHT, CLEANWEIGHT, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from WEIGHINGHISTORY ";

	public PDWeighingHistory()
	{
		// create binds the id at 1 and bind fills placeholders 2 to 15.
		CREATE = "insert into WEIGHINGHISTORY (" + COLUMNS + ") values (" + getParams(15) + ")";
		STORE = "update WEIGHINGHISTORY set CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, WEIGHINGCATEGORY_LINK_ID = ?, WEIGHINGDATE = ?, DAYNUMBER = ?, WEEK = ?, YEAR = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, SOILWEIGHT = ?, CLEANWEIGHT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGHISTORY_ID = ?";
		REMOVE = "delete from WEIGHINGHISTORY where WEIGHINGHISTORY_ID = ?";
		LOAD = SELECT + "where WEIGHINGHISTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEIGHINGHISTORY where WEIGHINGHISTORY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, WeighingHistory po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGHISTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeighingHistory po, long sysUserID) throws Exception
	{
		// bind fills 1 to 14 and returns 15, which is the WEIGHINGHISTORY_ID placeholder of STORE.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// Zero rows updated means the id is unknown, and that is reported with NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, WeighingHistory po, long sysUserID) throws SQLException
	{
		setID(stmt, idx++, po.getCustomerLink());
		setID(stmt, idx++, po.getDepartmentLink());
		setID(stmt, idx++, po.getDistributionPointLink());
		setID(stmt, idx++, po.getWeighingCategoryLink());
		stmt.setDate(idx++, po.getWeighingDate());
		stmt.setInt(idx++, po.getDayNumber());
		stmt.setInt(idx++, po.getWeek());
		stmt.setInt(idx++, po.getYear());
		// The processing and invoicing units are separate references; either may be absent and is
		// then stored as null.
		setID(stmt, idx++, po.getProcessBusinessUnit());
		setID(stmt, idx++, po.getInvoiceBusinessUnit());
		stmt.setDouble(idx++, po.getSoilWeight());
		stmt.setDouble(idx++, po.getCleanWeight());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// An absent reference or an id of 0 or below binds null. read turns that null back into a
		// null reference, because getLong returns it as 0.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingHistory po) throws Exception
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
	private static void read(ResultSet rs, WeighingHistory po) throws SQLException
	{
		// Column 1, the id, is skipped because the caller already has it on the object.
		int idx = 2;
		long id;
		id = rs.getLong(idx++);
		po.setCustomerLink(id > 0 ? new CustomerLink(id) : null);
		id = rs.getLong(idx++);
		po.setDepartmentLink(id > 0 ? new DepartmentLink(id) : null);
		id = rs.getLong(idx++);
		po.setDistributionPointLink(id > 0 ? new DistributionPointLink(id) : null);
		id = rs.getLong(idx++);
		po.setWeighingCategoryLink(id > 0 ? new WeighingCategoryLink(id) : null);
		po.setWeighingDate(rs.getDate(idx++));
		po.setDayNumber(rs.getInt(idx++));
		po.setWeek(rs.getInt(idx++));
		po.setYear(rs.getInt(idx++));
		id = rs.getLong(idx++);
		po.setProcessBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(idx++);
		po.setInvoiceBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		po.setSoilWeight(rs.getDouble(idx++));
		po.setCleanWeight(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<WeighingHistory> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<WeighingHistory> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Placeholders are 1-based, so argument i binds to i + 1, by its Java type through
			// setObject.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The id from column 1 goes into the constructor, so read only fills the rest.
				WeighingHistory po = new WeighingHistory(rs.getLong(1));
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
		// The list is empty when nothing matches, or after a failure that the handler does not
		// rethrow.
		return result;
	}

	@Override
	public PersistentObject getUnique(long customerID, long departmentID, long distributionPointID, long weighingCategoryID, Date weighingDate,
			long processBusinessUnitID) throws ServerArchipelException
	{
		// trunc drops the time of day from WEIGHINGDATE, so a row weighed at any hour of the given
		// day matches. An id argument of 0 compares the column with 0, so a row stored with that
		// reference null, as bind writes it for an id of 0, is never found.
		ArrayList<WeighingHistory> rows = query(SELECT + "where CUSTOMER_LINK_ID = ? and DEPARTMENT_LINK_ID = ? and DISTRIBUTIONPOINT_LINK_ID = ? "
				+ "and WEIGHINGCATEGORY_LINK_ID = ? and trunc(WEIGHINGDATE) = ? and PROCESSBUSINESSUNIT_ID = ?", customerID, departmentID, distributionPointID,
				weighingCategoryID, weighingDate, processBusinessUnitID);
		// If several rows match, the first one the database returns is used.
		return rows.isEmpty() ? null : rows.get(0);
	}
}
