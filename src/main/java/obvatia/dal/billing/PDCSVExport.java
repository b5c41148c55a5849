/*
 * Hands out export session numbers by reading the next value of the SEQ_CSVEXPORTSESSIONNO
 * sequence through the current transaction's connection.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The numbers of the CSV export sessions whose lines CSVEXPORTLINE holds (sequence SEQ_CSVEXPORTSESSIONNO). */
@Repository
public class PDCSVExport implements IPDCSVExport
{
	/** A new export session number. */
	@Override
	public long getCsvExportSessionNo() throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Each call advances the sequence and returns the value drawn. If the exception
			// handler returns after an SQL failure, -1 is returned.
			stmt = Transaction.getConnection().prepareStatement("select SEQ_CSVEXPORTSESSIONNO.nextval from DUAL");
			rs = stmt.executeQuery();
			rs.next();
			return rs.getLong(1);
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
