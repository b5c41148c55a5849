/*
 * Loads clients and, for residents, the department room from CLIENTRESIDENT, using an outer join
 * so plain clients load with the same query. getClientByID first counts CLIENTRESIDENT rows to
 * choose between ClientResident and Client, then calls loadInfo on the new object.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.customer.PDQueries;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of a customer's clients (table CLIENT); a resident (CLIENTRESIDENT) with the room of the department it lives in. */
@Repository
public class PDClient extends PersistenceDelegate<Client> implements IPDClient
{
	public PDClient()
	{
		LOAD = "select C.CLIENTNUMBER, C.NAME, C.FIRSTNAME, C.SYSTEMUSER_ID, C.TIMESTAMP, CR.CLIENT_ID, CR.DEPARTMENTROOM_ID from CLIENT C "
				+ "left outer join CLIENTRESIDENT CR on CR.CLIENT_ID = C.CLIENT_ID where C.CLIENT_ID = ?";
		TABLENAME = "CLIENT";
		TABLENAME_ID = "CLIENT_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Client po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("Client " + po.getID() + " not found", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setClientNumber(rs.getLong(1));
			po.setName(rs.getString(2));
			po.setFirstName(rs.getString(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			// Only resident objects take the room; a plain Client ignores columns 6 and 7 even
			// when a resident row exists.
			if ( po instanceof ClientResident )
			{
				// wasNull separates no room, or no resident row, from a real id, so a NULL room
				// gives no room rather than room 0.
				long roomID = rs.getLong(7);
				((ClientResident) po).setDepartmentRoom(rs.wasNull() ? null : new DepartmentRoom(roomID));
			}
		}
	}

	/** The client, as a resident (with its department room) when it is one; NoDataFoundException when it no longer exists. */
	@Override
	public Client getClientByID(long clientID) throws ServerArchipelException
	{
		// Any count above 0 makes the object a ClientResident.
		boolean resident = PDQueries.queryLong("select count(*) from CLIENTRESIDENT where CLIENT_ID = ?", 0, clientID) > 0;
		Client client = resident ? new ClientResident(clientID) : new Client(clientID);
		loadInfo(client);
		return client;
	}
}
