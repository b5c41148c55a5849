package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * The appendixes invoices can have (table INVOICEAPPENDIXDEFINITION): each for every company or only
 * for the company of its customer code, and only with its module when it names one.
 */
@Repository
public class PDInvoiceAppendixDefinition extends PersistenceDelegate<InvoiceAppendixDefinition> implements IPDInvoiceAppendixDefinition
{
	public PDInvoiceAppendixDefinition()
	{
		LOAD = "select INVOICEAPPENDIXDEFINITION_ID, CUSTOMERCODE, MODULE, SYSTEMUSER_ID, TIMESTAMP from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ?";
		REMOVE = "delete from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ?";
		TABLENAME = "INVOICEAPPENDIXDEFINITION";
		TABLENAME_ID = "INVOICEAPPENDIXDEFINITION_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceAppendixDefinition po) throws Exception
	{
		// Only the id is bound; column 1 repeats it and is not read. A missing row throws an
		// SQLException carrying NO_DATA_FOUND as its vendor code, so the method never returns with
		// the fields left unset.
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCustomerCode(rs.getString(2));
			po.setModule(rs.getString(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		}
	}
}
