/*
 * Loads one activity row by id into the given object. The object keeps its own id, since LOAD does
 * not select the key column.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * The activity of an invoice line per processing business unit, year and week (table
 * INVOICELINEACTIVITY), read with the line's activities; PDInvoiceLine writes the rows.
 */
@Repository
public class PDInvoiceLineActivity extends PersistenceDelegate<InvoiceLineActivity>
{
	public PDInvoiceLineActivity()
	{
		TABLENAME = "INVOICELINEACTIVITY";
		TABLENAME_ID = "INVOICELINEACTIVITY_ID";
		LOAD = "select INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, YEAR, WEEK, BILLEDQTY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP "
				+ "from INVOICELINEACTIVITY where INVOICELINEACTIVITY_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineActivity po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Null line or business unit columns become null references rather than objects with
			// id 0, which is what getLong alone would give.
			long invoiceLineID = rs.getLong(1);
			po.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(invoiceLineID));
			long businessUnitID = rs.getLong(2);
			po.setProcessingBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			// Year, week, quantity and amount read as 0 when their columns are null, since getInt
			// and getDouble do not signal nulls here.
			po.setYear(rs.getInt(3));
			po.setWeek(rs.getInt(4));
			po.setBilledQty(rs.getDouble(5));
			po.setAmount(rs.getDouble(6));
			po.setSystemUserID(rs.getLong(7));
			po.setTimestamp(rs.getTimestamp(8));
		}
	}
}
