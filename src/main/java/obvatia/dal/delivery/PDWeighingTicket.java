/*
 * Maps weighing tickets to and from WEIGHINGTICKET and keeps their lines in step through a line
 * delegate. create and store share bind for the fifteen columns after the id, while loadInfo and
 * query share read. After a ticket is created or stored, the overridden hooks write its lines
 * according to each line's db flag. For invoicing, getNotInvoicedTickets picks tickets without an
 * invoice header, and setWeighingTicketsToInvoiced fills that header in, a column the insert and
 * update here never write.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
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
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence of weighing tickets (WEIGHINGTICKET) with their lines: the weighed soil or clean linen of a customer. */
@Repository
public class PDWeighingTicket extends PersistenceDelegate<WeighingTicket> implements IPDWeighingTicket
{
	/**
	 * INVOICEHEADER_ID is not in this list, so CREATE and STORE leave it alone; only
	 * setWeighingTicketsToInvoiced writes it.
	 */
	private static final String COLUMNS = "WEIGHINGTICKET_ID, TICKETNUMBER, CUSTOMER_ID, EMPLOYEE_ID, WEIGHINGDATE, DELIVERYDATE, LASTINDATE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, ORIGIN, STATUS_ID, SOILTICKET, TRANSFER, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from WEIGHINGTICKET ";

	public PDWeighingTicket()
	{
		// create binds the id at 1 and bind fills placeholders 2 to 16.
		CREATE = "insert into WEIGHINGTICKET (" + COLUMNS + ") values (" + getParams(16) + ")";
		STORE = "update WEIGHINGTICKET set TICKETNUMBER = ?, CUSTOMER_ID = ?, EMPLOYEE_ID = ?, WEIGHINGDATE = ?, DELIVERYDATE = ?, LASTINDATE = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, INTERNALPROCESSINGBU_ID = ?, ORIGIN = ?, STATUS_ID = ?, SOILTICKET = ?, TRANSFER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGTICKET_ID = ?";
		REMOVE = "delete from WEIGHINGTICKET where WEIGHINGTICKET_ID = ?";
		LOAD = SELECT + "where WEIGHINGTICKET_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEIGHINGTICKET where WEIGHINGTICKET_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, WeighingTicket po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGTICKET");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeighingTicket po, long sysUserID) throws Exception
	{
		// bind fills 1 to 15 and returns 16, which is the WEIGHINGTICKET_ID placeholder of STORE.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, WeighingTicket po, long sysUserID) throws SQLException
	{
		stmt.setLong(idx++, po.getTicketNumber());
		setID(stmt, idx++, po.getCustomer());
		setID(stmt, idx++, po.getEmployee());
		stmt.setDate(idx++, po.getWeighingDate());
		stmt.setDate(idx++, po.getDeliveryDate());
		stmt.setDate(idx++, po.getLastInDate());
		setID(stmt, idx++, po.getProcessBU());
		setID(stmt, idx++, po.getInvoiceBU());
		setID(stmt, idx++, po.getInternalProcessingBu());
		stmt.setInt(idx++, po.getOrigin());
		setID(stmt, idx++, po.getStatus());
		// Both flags are stored as 'Y' or 'N'. read treats anything but 'Y', null included, as
		// false, and getNotInvoicedTickets binds the same letters.
		stmt.setString(idx++, po.isSoilTicket() ? "Y" : "N");
		stmt.setString(idx++, po.isTransfer() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing reference or an id of 0 or below binds null, which read maps back to a null
		// reference because getLong returns it as 0.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingTicket po) throws Exception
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
	private static void read(ResultSet rs, WeighingTicket po) throws SQLException
	{
		int idx = 2;
		long id;
		po.setTicketNumber(rs.getLong(idx++));
		id = rs.getLong(idx++);
		po.setCustomer(id > 0 ? new Customer(id) : null);
		id = rs.getLong(idx++);
		po.setEmployee(id > 0 ? new Employee(id) : null);
		po.setWeighingDate(rs.getDate(idx++));
		po.setDeliveryDate(rs.getDate(idx++));
		po.setLastInDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		po.setProcessBU(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(idx++);
		po.setInvoiceBU(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(idx++);
		po.setInternalProcessingBu(id > 0 ? new BusinessUnit(id) : null);
		po.setOrigin(rs.getInt(idx++));
		id = rs.getLong(idx++);
		po.setStatus(id > 0 ? new Status(id) : null);
		po.setSoilTicket("Y".equals(rs.getString(idx++)));
		po.setTransfer("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<WeighingTicket> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<WeighingTicket> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Argument i goes to placeholder i + 1 and is bound by its Java type.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WeighingTicket po = new WeighingTicket(rs.getLong(1));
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
		// The list is empty when nothing matches, or after a failure the handler does not rethrow.
		return result;
	}

	private PDWeighingTicketLine pdWeighingTicketLine;

	@Override
	public void loadDetails(WeighingTicket po) throws ServerArchipelException
	{
		// The loaded lines replace whatever line list the ticket held before.
		po.setWeighingTicketLines(pdWeighingTicketLine.loadAllForTicket(po.getID()));
	}

	@Override
	public void loadDetailsForMaintain(WeighingTicket weighingTicket) throws ServerArchipelException
	{
		// Once the lines are in, each line's distribution point is filled in place; lines without
		// one are left as they are.
		loadDetails(weighingTicket);
		for (WeighingTicketLine line : weighingTicket.getWeighingTicketLines())
		{
			if (line.getDistributionPoint() != null)
				genericLoadInfo(line.getDistributionPoint());
		}
	}

	@Override
	protected void actionsAfterCreatePO(WeighingTicket po) throws ServerArchipelException
	{
		// The base hook runs first and then the lines are written. Each line takes the ticket's
		// id, so the ticket must have its id by this point.
		super.actionsAfterCreatePO(po);
		storeLines(po);
	}

	@Override
	protected void actionsAfterStorePO(WeighingTicket po) throws ServerArchipelException
	{
		super.actionsAfterStorePO(po);
		storeLines(po);
	}

	/** Writes the ticket's lines as their db flags say ('I' create, 'U' store, 'D' remove). */
	private void storeLines(WeighingTicket po) throws ServerArchipelException
	{
		if (po.getWeighingTicketLines() == null)
			return;
		// Going through the iterator lets a removed line be dropped from the list during the loop.
		for (Iterator<WeighingTicketLine> it = po.getWeighingTicketLines().iterator(); it.hasNext();)
		{
			WeighingTicketLine line = it.next();
			// Every line gets the ticket's id whatever its flag, so lines added to a new ticket
			// point to it.
			line.setWeighingTicketID(po.getID());
			switch (line.getDbFlag())
			{
				case 'I':
					line.setID(pdWeighingTicketLine.create(line));
					// Flag 'X' marks the line as written. A later create or store of the ticket
					// then sends it to the default branch instead of inserting it again.
					line.setDbFlag('X');
					break;
				case 'U':
					pdWeighingTicketLine.store(line);
					line.setDbFlag('X');
					break;
				case 'D':
					pdWeighingTicketLine.remove(line.getID());
					// The row is gone, so the line leaves the list too; otherwise it would keep
					// its 'D' flag and a later pass would try to remove it again.
					it.remove();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public long getDeliveryNoteNumber(long weighingTicketID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// max always yields one row. When the ticket has no packing note the result is null,
			// which getLong returns as 0, so 0 means no note.
			stmt = Transaction.getConnection().prepareStatement("select max(NOTENUMBER) from PACKINGNOTE where WEIGHINGTICKET_ID = ?");
			stmt.setLong(1, weighingTicketID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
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

	/** Tickets of the invoice business unit not linked to an invoice, weighed up to the invoice date. */
	@Override
	public List<WeighingTicket> getNotInvoicedTickets(long customerID, long statusID, boolean soil, long businessUnitID, Date invoiceDate, boolean withLines)
			throws ServerArchipelException
	{
		// The soil flag is bound as the same 'Y' or 'N' that bind stores. trunc drops the time of
		// day, so tickets weighed at any time on the invoice date are included, ordered by date
		// and then ticket number.
		ArrayList<WeighingTicket> tickets = query(SELECT + "where CUSTOMER_ID = ? and STATUS_ID = ? and SOILTICKET = ? and INVOICEBUSINESSUNIT_ID = ? "
				+ "and INVOICEHEADER_ID is null and trunc(WEIGHINGDATE) <= ? order by WEIGHINGDATE, TICKETNUMBER", customerID, statusID, soil ? "Y" : "N",
				businessUnitID, invoiceDate);
		if (withLines)
		{
			for (WeighingTicket ticket : tickets)
				loadDetails(ticket);
		}
		return tickets;
	}

	@Override
	public void setWeighingTicketsToInvoiced(ArrayList<WeighingTicket> weighingTickets, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// A null list does nothing. With at least one ticket, the header must not be null, because
		// its id is read for each ticket.
		if (weighingTickets == null)
			return;
		for (WeighingTicket ticket : weighingTickets)
			updateColumn("WEIGHINGTICKET", "INVOICEHEADER_ID", ticket.getID(), Long.valueOf(invoiceHeader.getID()), Types.NUMERIC);
	}
}
