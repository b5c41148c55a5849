/*
 * Stores and loads consignment notes in the CONSIGNMENTNOTE table. Before a new note is created,
 * actionsBeforeCreatePO gives it a number from a sequence named after its business unit's code,
 * loading that code through pdBusinessUnit when it is missing. The constructor sets the inherited
 * SQL texts. create and store fill their parameters through bind, and loadInfo and query read rows
 * through read, so COLUMNS, bind and read must keep one column order.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.Route;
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

/** Persistence of consignment notes (CONSIGNMENTNOTE): the notes that group the delivery notes of a customer shipment. */
@Repository
public class PDConsignmentNote extends PersistenceDelegate<ConsignmentNote> implements IPDConsignmentNote
{
	/**
	 * Column 1 is the id and columns 2 to 14 follow in this order; changing it means changing
	 * bind, read and getParams(14).
	 */
	private static final String COLUMNS = "CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, DELIVERYDATE, BUSINESSUNIT_ID, CUSTOMER_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, ROUTE_ID, STOPNUMBER, EXTERNALORDERNUMBER, EDISTATUS, EMAILSTATUS, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from CONSIGNMENTNOTE ";

	/**
	 * Used only to load the business unit code that names the number sequence.
	 */
	private obvatia.dal.plant.IPDBusinessUnit pdBusinessUnit;

	public PDConsignmentNote()
	{
		CREATE = "insert into CONSIGNMENTNOTE (" + COLUMNS + ") values (" + getParams(14) + ")";
		// The id is the 14th parameter, after the 13 columns bind sets.
		STORE = "update CONSIGNMENTNOTE set CONSIGNMENTNOTENUMBER = ?, DELIVERYDATE = ?, BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, DEPARTMENT_ID = ?, DELIVERYPOINT_ID = ?, ROUTE_ID = ?, STOPNUMBER = ?, EXTERNALORDERNUMBER = ?, EDISTATUS = ?, EMAILSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONSIGNMENTNOTE_ID = ?";
		REMOVE = "delete from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?";
		LOAD = SELECT + "where CONSIGNMENTNOTE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ? for update";
	}

	/** A note without a number takes the next one of its business unit's sequence SEQ_CONSIGNMENT_ and its code. */
	@Override
	protected void actionsBeforeCreatePO(ConsignmentNote po) throws ServerArchipelException
	{
		// A note that already has a number keeps it. A note without a business unit is created
		// without a new number, so 0 is stored.
		if ( po.getNoteNumber() > 0 || po.getBusinessUnit() == null )
			return;
		// The sequence name needs the code, so a unit loaded without it is completed first.
		if ( po.getBusinessUnit().getCode() == null )
			pdBusinessUnit.loadBuCodeAndPlant(po.getBusinessUnit());
		// A business unit with code "AB" draws from the sequence SEQ_CONSIGNMENT_AB, so each
		// business unit numbers its notes on its own.
		po.setNoteNumber(getSequenceNextVal("SEQ_CONSIGNMENT_" + po.getBusinessUnit().getCode()));
	}

	@Override
	public long create(PreparedStatement stmt, ConsignmentNote po, long sysUserID) throws Exception
	{
		// The id is taken before binding because it fills parameter 1.
		long id = getTableNextID(Transaction.getConnection(), "CONSIGNMENTNOTE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ConsignmentNote po, long sysUserID) throws Exception
	{
		// bind from 1 returns 14, the index of the id in the where clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// Zero rows updated means no note with that id, raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, ConsignmentNote po, long sysUserID) throws SQLException
	{
		// Starting at 2 for create this returns 15; starting at 1 for store it returns 14.
		stmt.setLong(idx++, po.getNoteNumber());
		stmt.setDate(idx++, po.getDeliveryDate());
		setID(stmt, idx++, po.getBusinessUnit());
		setID(stmt, idx++, po.getCustomer());
		setID(stmt, idx++, po.getDepartment());
		setID(stmt, idx++, po.getDeliveryPoint());
		setID(stmt, idx++, po.getRoute());
		stmt.setInt(idx++, po.getStopNumber());
		stmt.setString(idx++, po.getExternalOrder());
		stmt.setInt(idx++, po.getEdiStatus());
		stmt.setInt(idx++, po.getEmailStatus());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is always the server's current time at the write.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// References that are null or have an id of 0 or below are written as SQL NULL.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ConsignmentNote po) throws Exception
	{
		// Closes only the result set; the caller owns the statement. A missing row raises
		// NO_DATA_FOUND.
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
	private static void read(ResultSet rs, ConsignmentNote po) throws SQLException
	{
		// Starts at 2 because the id is already known; key columns that read as 0 (SQL NULL) give
		// null references.
		int idx = 2;
		long id;
		po.setNoteNumber(rs.getLong(idx++));
		po.setDeliveryDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		po.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(idx++);
		po.setCustomer(id > 0 ? new Customer(id) : null);
		id = rs.getLong(idx++);
		po.setDepartment(id > 0 ? new Department(id) : null);
		id = rs.getLong(idx++);
		po.setDeliveryPoint(id > 0 ? new DeliveryPoint(id) : null);
		id = rs.getLong(idx++);
		po.setRoute(id > 0 ? new Route(id) : null);
		po.setStopNumber(rs.getInt(idx++));
		po.setExternalOrder(rs.getString(idx++));
		po.setEdiStatus(rs.getInt(idx++));
		po.setEmailStatus(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<ConsignmentNote> query(String sql, Object... params) throws ServerArchipelException
	{
		// Binds the parameters in order with setObject. After a handled SQL error the rows read so
		// far are returned.
		ArrayList<ConsignmentNote> result = new ArrayList<>();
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
				ConsignmentNote po = new ConsignmentNote(rs.getLong(1));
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
}
