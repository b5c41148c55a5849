package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.EDIInfo;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the EDI settings a customer refers to (table EDIINFO): the customer's load reads the row it refers to. */
@Repository
public class PDEDIInfo extends PersistenceDelegate<EDIInfo> implements IPDEDIInfo
{
	public PDEDIInfo()
	{
		// The id is selected but never read back; loadInfo fills only the user and timestamp, from
		// columns 2 and 3.
		LOAD = "select EDIINFO_ID, SYSTEMUSER_ID, TIMESTAMP from EDIINFO where EDIINFO_ID = ?";
		TABLENAME = "EDIINFO";
		TABLENAME_ID = "EDIINFO_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EDIInfo po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is raised as an SQLException carrying NO_DATA_FOUND, so callers can
			// tell it apart from other database errors.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
	}
}
