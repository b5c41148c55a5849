/*
 * Loads department rooms by id. Only the LOAD query is defined here, and loadInfo copies the room
 * number and the user and timestamp fields from that row onto the room.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the rooms of a customer's departments that residents live in (table DEPARTMENTROOM). */
@Repository
public class PDDepartmentRoom extends PersistenceDelegate<DepartmentRoom> implements IPDDepartmentRoom
{
	public PDDepartmentRoom()
	{
		// Columns are read by position: 1 room number, 2 user, 3 timestamp.
		LOAD = "select ROOMNUMBER, SYSTEMUSER_ID, TIMESTAMP from DEPARTMENTROOM where DEPARTMENTROOM_ID = ?";
		TABLENAME = "DEPARTMENTROOM";
		TABLENAME_ID = "DEPARTMENTROOM_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DepartmentRoom po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// An unknown id fails with NO_DATA_FOUND instead of leaving the room's fields unset.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setRoomNumber(rs.getString(1));
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
	}
}
