/*
 * Writes, reads and deletes the single adjustment row of an invoice line, keyed by INVOICELINE_ID.
 * create and store share bind, which fills seven value placeholders with the id last, matching
 * both the insert's column list and the update's where clause. create then binds the id again at
 * position 8 for the not-exists guard. read maps the six loaded columns, and loadAll reuses LOAD
 * to return a line's row as a list.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the adjustment of an invoice line by a one-time order at the stop (table
 * INVOICELINEADJUST): one row a line, keyed by the invoice line's id, which is the adjustment's
 * and its parent's.
 */
@Repository
public class PDInvoiceLineAdjust extends PDPOChild<InvoiceLineAdjust> implements IPDInvoiceLineAdjust
{
	public PDInvoiceLineAdjust()
	{
		// a line has one adjustment: a second create finds the row and fails as a duplicate
		CREATE = "insert into INVOICELINEADJUST (QUANTITY, REASONCODE_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, INVOICELINE_ID) "
				+ "select ?, ?, ?, ?, ?, ?, ? from DUAL where not exists (select 1 from INVOICELINEADJUST where INVOICELINE_ID = ?)";
		LOAD = "select QUANTITY, REASONCODE_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP from INVOICELINEADJUST where INVOICELINE_ID = ?";
		STORE = "update INVOICELINEADJUST set QUANTITY = ?, REASONCODE_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ?";
		REMOVE = "delete from INVOICELINEADJUST where INVOICELINE_ID = ?";
		TABLENAME = "INVOICELINEADJUST";
		TABLENAME_ID = "INVOICELINE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineAdjust po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Position 8 is the subquery's INVOICELINE_ID; without it the statement keeps an unbound
		// placeholder.
		stmt.setLong(8, po.getID());
		// Zero rows inserted means the guard found an existing row, which is reported with the
		// DUP_VAL_ON_INDEX vendor code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("Invoice line " + po.getID() + " has its adjustment", "", ExceptionHandlerServer.DUP_VAL_ON_INDEX);
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineAdjust po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero rows updated means no adjustment exists for this line id.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, InvoiceLineAdjust po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, po.getQuantity());
		if ( po.getReasonCode() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getReasonCode().getID());
		stmt.setDate(i++, po.getStartDate());
		stmt.setDate(i++, po.getEndDate());
		stmt.setLong(i++, sysUserID);
		// Every write stamps the current time instead of keeping the object's timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineAdjust po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	private static void read(ResultSet rs, InvoiceLineAdjust po) throws SQLException
	{
		po.setQuantity(rs.getLong(1));
		// A null reason code column becomes a null reference, which mirrors bind's setNull for a
		// missing reason code.
		long reasonCodeID = rs.getLong(2);
		po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		po.setStartDate(rs.getDate(3));
		po.setEndDate(rs.getDate(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// The adjustment's own id is the parent invoice line's id, so it also serves as the parent
		// id.
		return po.getID();
	}

	/** The adjustment of the invoice line, if it has one. */
	@Override
	public ArrayList<InvoiceLineAdjust> loadAll(long invoiceLineID) throws ServerArchipelException
	{
		ArrayList<InvoiceLineAdjust> adjustments = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(LOAD))
		{
			stmt.setLong(1, invoiceLineID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next())
				{
					// LOAD does not select the key, so each adjustment is built with the line id
					// passed in; the list is empty when the line has no adjustment.
					InvoiceLineAdjust adjustment = new InvoiceLineAdjust(invoiceLineID);
					read(rs, adjustment);
					adjustments.add(adjustment);
				}
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return adjustments;
	}
}
