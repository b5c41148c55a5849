/*
 * Loads the code of a division by id through the LOAD statement; the other fields set in the
 * constructor name the table and its key column.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.Division;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** The divisions business units belong to (DIVISION), with their code. */
@Repository
public class PDDivision extends PersistenceDelegate<Division> implements IPDDivision
{
	public PDDivision()
	{
		LOAD = "select CODE from DIVISION where DIVISION_ID = ?";
		TABLENAME = "DIVISION";
		TABLENAME_ID = "DIVISION_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Division po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// An unknown division id is raised as an SQLException with the NO_DATA_FOUND code.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCode(rs.getString(1));
		}
	}
}
