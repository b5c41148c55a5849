package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * Persistence of the adjustment of an invoice line by a one-time order at the stop (table
 * INVOICELINEADJUST): one row a line, keyed by the invoice line's id, which is the adjustment's.
 */
@Repository
public class PDInvoiceLineAdjust extends PersistenceDelegate<InvoiceLineAdjust> implements IPDInvoiceLineAdjust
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
		stmt.setLong(8, po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("Invoice line " + po.getID() + " has its adjustment", "", ExceptionHandlerServer.DUP_VAL_ON_INDEX);
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineAdjust po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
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
			po.setQuantity(rs.getLong(1));
			long reasonCodeID = rs.getLong(2);
			po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
			po.setStartDate(rs.getDate(3));
			po.setEndDate(rs.getDate(4));
			po.setSystemUserID(rs.getLong(5));
			po.setTimestamp(rs.getTimestamp(6));
		}
	}
}
