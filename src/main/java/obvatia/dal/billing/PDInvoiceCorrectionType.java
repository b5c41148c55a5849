/*
 * Maps invoice correction types to table INVOICECORRECTIONTYPE. The loader fills only the user and
 * timestamp of a type, found by its id. swapSequence exchanges the sequence numbers of two types
 * in a single update statement.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The types of invoice corrections (table INVOICECORRECTIONTYPE), shown in the order of their sequence numbers. */
@Repository
public class PDInvoiceCorrectionType extends PersistenceDelegate<InvoiceCorrectionType> implements IPDInvoiceCorrectionType
{
	public PDInvoiceCorrectionType()
	{
		LOAD = "select INVOICECORRECTIONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ?";
		REMOVE = "delete from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ?";
		// The for update clause locks the row while its user and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ? for update";
		TABLENAME = "INVOICECORRECTIONTYPE";
		TABLENAME_ID = "INVOICECORRECTIONTYPE_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceCorrectionType po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// An id with no row becomes an SQLException carrying NO_DATA_FOUND, so the object is
			// never left half filled.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the id the object already holds, so reading starts at column 2.
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** The first two types of the list change places in the order: each takes the other's sequence number. */
	@Override
	public void swapSequence(ArrayList invCorrectionTypes) throws ServerArchipelException
	{
		// A null list or one with fewer than two types changes nothing; entries after the second
		// are ignored.
		if ( invCorrectionTypes == null || invCorrectionTypes.size() < 2 )
			return;
		long first = ((PersistentObject) invCorrectionTypes.get(0)).getID();
		long second = ((PersistentObject) invCorrectionTypes.get(1)).getID();
		// Each of the two rows takes the other's SEQUENCE through the correlated subquery. Both
		// values come from the same statement, so no temporary number is needed: types 10
		// (sequence 3) and 11 (sequence 5) end as 10 with 5 and 11 with 3.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update INVOICECORRECTIONTYPE T set SEQUENCE = (select O.SEQUENCE "
				+ "from INVOICECORRECTIONTYPE O where O.INVOICECORRECTIONTYPE_ID = case when T.INVOICECORRECTIONTYPE_ID = ? then ? else ? end), "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where T.INVOICECORRECTIONTYPE_ID in (?, ?)"))
		{
			// Parameters 1 to 3 make the case read "when the row is first then second else first".
			stmt.setLong(1, first);
			stmt.setLong(2, second);
			stmt.setLong(3, first);
			stmt.setLong(4, getSysUserID());
			stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(6, first);
			stmt.setLong(7, second);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
