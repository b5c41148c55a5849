/*
 * Maps weighing ticket lines to and from the WEIGHINGTICKETLINE table. The constructor fills the
 * base class's SQL strings, create and store write values through the shared bind, and loadInfo
 * and query read rows back through read. bind, read and the SQL strings all follow the column
 * order of COLUMNS, so they must change together. References to department, distribution point,
 * weighing category, container and container type are stored as ids: they are written as NULL when
 * absent or not positive, and read back as null when the id is 0. The two finders join
 * WEIGHINGTICKET to filter on ticket fields.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence of the lines of weighing tickets (WEIGHINGTICKETLINE): one weighed container each. */
@Repository
public class PDWeighingTicketLine extends PersistenceDelegate<WeighingTicketLine> implements IPDWeighingTicketLine
{
	/**
	 * The id comes first and the 14 columns that bind writes follow in the same order; read also
	 * relies on this order.
	 */
	private static final String COLUMNS = "WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, WEIGHINGCATEGORY_ID, CONTAINER_ID, CONTAINERTYPE_ID, GROSSWEIGHT, TAREWEIGHT, SOILPORTION, WEIGHTDECIMALS, WEIGHINGSEQUENCENR, WEIGHINGTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from WEIGHINGTICKETLINE ";

	public PDWeighingTicketLine()
	{
		// getParams(15) must give one placeholder per column, and COLUMNS has 15.
		CREATE = "insert into WEIGHINGTICKETLINE (" + COLUMNS + ") values (" + getParams(15) + ")";
		// The set list is the order bind uses from index 1, so bind fills parameters 1 to 14 and
		// store puts the id at 15.
		STORE = "update WEIGHINGTICKETLINE set WEIGHINGTICKET_ID = ?, DEPARTMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, WEIGHINGCATEGORY_ID = ?, CONTAINER_ID = ?, CONTAINERTYPE_ID = ?, GROSSWEIGHT = ?, TAREWEIGHT = ?, SOILPORTION = ?, WEIGHTDECIMALS = ?, WEIGHINGSEQUENCENR = ?, WEIGHINGTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGTICKETLINE_ID = ?";
		REMOVE = "delete from WEIGHINGTICKETLINE where WEIGHINGTICKETLINE_ID = ?";
		LOAD = SELECT + "where WEIGHINGTICKETLINE_ID = ?";
		// Locks the row and reads the two columns that bind rewrites on every create and store:
		// the acting system user and the time of writing.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEIGHINGTICKETLINE where WEIGHINGTICKETLINE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, WeighingTicketLine po, long sysUserID) throws Exception
	{
		// The id is fetched before binding because it fills parameter 1; bind then starts at 2 and
		// ends at 15.
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGTICKETLINE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeighingTicketLine po, long sysUserID) throws Exception
	{
		// bind(stmt, 1, ...) fills 1 to 14 and returns 15, the index of the where clause's id.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No row updated means the id is not in the table; this is reported as an SQLException
		// carrying NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, WeighingTicketLine po, long sysUserID) throws SQLException
	{
		stmt.setLong(idx++, po.getWeighingTicketID());
		setID(stmt, idx++, po.getDepartment());
		setID(stmt, idx++, po.getDistributionPoint());
		setID(stmt, idx++, po.getWeighingCategory());
		setID(stmt, idx++, po.getContainer());
		setID(stmt, idx++, po.getContainerType());
		stmt.setDouble(idx++, po.getGrossWeight());
		stmt.setDouble(idx++, po.getTareWeight());
		stmt.setDouble(idx++, po.getSoilPortion());
		stmt.setInt(idx++, po.getWeightDecimals());
		stmt.setString(idx++, po.getWeighingSequenceNr());
		stmt.setTimestamp(idx++, po.getWeighingTimestamp());
		stmt.setLong(idx++, sysUserID);
		// The row's TIMESTAMP is always the current time, not a value taken from the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing reference and an id of 0 or less both become a NUMERIC NULL. Because getLong
		// reads NULL as 0, read turns it back into null.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingTicketLine po) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// An id with no row ends in the same NO_DATA_FOUND SQLException that store uses.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS (the id first) into the object. */
	private static void read(ResultSet rs, WeighingTicketLine po) throws SQLException
	{
		// Column 1 is the id, which the caller has already set on the object, so reading starts at
		// column 2.
		int idx = 2;
		long id;
		po.setWeighingTicketID(rs.getLong(idx++));
		id = rs.getLong(idx++);
		po.setDepartment(id > 0 ? new Department(id) : null);
		id = rs.getLong(idx++);
		po.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(idx++);
		po.setWeighingCategory(id > 0 ? new WeighingCategory(id) : null);
		id = rs.getLong(idx++);
		po.setContainer(id > 0 ? new Container(id) : null);
		id = rs.getLong(idx++);
		po.setContainerType(id > 0 ? new ContainerType(id) : null);
		po.setGrossWeight(rs.getDouble(idx++));
		po.setTareWeight(rs.getDouble(idx++));
		po.setSoilPortion(rs.getDouble(idx++));
		po.setWeightDecimals(rs.getInt(idx++));
		po.setWeighingSequenceNr(rs.getString(idx++));
		po.setWeighingTimestamp(rs.getTimestamp(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		// The last of the 15 columns, so the index is not advanced.
		po.setTimestamp(rs.getTimestamp(idx));
		po.setDbFlag('X');
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<WeighingTicketLine> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<WeighingTicketLine> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The object is built from the id in column 1 before read fills in the rest.
				WeighingTicketLine po = new WeighingTicketLine(rs.getLong(1));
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

	/** The lines of the weighing ticket. */
	public ArrayList<WeighingTicketLine> loadAllForTicket(long weighingTicketID) throws ServerArchipelException
	{
		// Ordered by line id, so lines come back in the order their ids were issued.
		return query(SELECT + "where WEIGHINGTICKET_ID = ? order by WEIGHINGTICKETLINE_ID", weighingTicketID);
	}

	/** The net weight (gross minus tare, rounded) of the container's last line on a clean ticket as number2, the number of such lines as number. */
	@Override
	public DTONumber2 getCleanReturnWeight(long containerID) throws ServerArchipelException
	{
		// Every column is qualified with WTL because WEIGHINGTICKET also has WEIGHINGTICKET_ID.
		// The descending order puts the latest weighing first, and the higher line id wins a tie.
		// Only tickets with SOILTICKET 'N' count.
		ArrayList<WeighingTicketLine> lines = query("select WTL." + COLUMNS.replace(", ", ", WTL.") + " from WEIGHINGTICKETLINE WTL, WEIGHINGTICKET WT "
				+ "where WT.WEIGHINGTICKET_ID = WTL.WEIGHINGTICKET_ID and WT.SOILTICKET = 'N' and WTL.CONTAINER_ID = ? "
				+ "order by WTL.WEIGHINGTIMESTAMP desc, WTL.WEIGHINGTICKETLINE_ID desc", containerID);
		// Only the newest line gives the weight. For example, gross 52.6 and tare 12.3 give 40.3,
		// which rounds to 40. With no lines the weight is 0.
		long weight = lines.isEmpty() ? 0 : Math.round(lines.get(0).getGrossWeight() - lines.get(0).getTareWeight());
		return new DTONumber2(containerID, lines.size(), weight);
	}

	/** The lines of the customer's tickets that getNotInvoicedTickets selects (withLines aside). */
	@Override
	public List<WeighingTicketLine> getLinesToInvoice(long customerID, long statusID, boolean soil, long businessUnitID, Date invoiceDate)
			throws ServerArchipelException
	{
		// soil is stored as 'Y' or 'N'. A null INVOICEHEADER_ID keeps only tickets not yet
		// invoiced. trunc drops the time of day, so any weighing on the invoice date itself is
		// included.
		return query("select WTL." + COLUMNS.replace(", ", ", WTL.") + " from WEIGHINGTICKETLINE WTL, WEIGHINGTICKET WT "
				+ "where WT.WEIGHINGTICKET_ID = WTL.WEIGHINGTICKET_ID and WT.CUSTOMER_ID = ? and WT.STATUS_ID = ? and WT.SOILTICKET = ? "
				+ "and WT.INVOICEBUSINESSUNIT_ID = ? and WT.INVOICEHEADER_ID is null and trunc(WT.WEIGHINGDATE) <= ? "
				+ "order by WT.WEIGHINGDATE, WTL.WEIGHINGTICKET_ID, WTL.WEIGHINGTICKETLINE_ID", customerID, statusID, soil ? "Y" : "N", businessUnitID, invoiceDate);
	}
}
