package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Reads the translation of a card gateway response code (table RESPONSECODETRANSLATION): its
 * DESCRIPTION or its REMARK.
 */
@Repository
public class PDResponseCodeTranslation implements IPDResponseCodeTranslation
{
	/** The field (DESCRIPTION or REMARK) of the response code's translation; null when the code has none. */
	public String getFieldByCode(String field, int responseCode) throws ServerArchipelException
	{
		// The field name goes into the SQL text rather than being bound, so only these two column
		// names get past; any other value throws before a connection is taken.
		if ( !"DESCRIPTION".equalsIgnoreCase(field) && !"REMARK".equalsIgnoreCase(field) )
			throw new ServerArchipelException("No response code translation field " + field);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select " + field.toUpperCase() + " from RESPONSECODETRANSLATION where RESPONSECODE = ?");
			stmt.setInt(1, responseCode);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Only the result set and statement are closed; the connection comes from Transaction
			// and stays open.
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns instead of throwing.
		return null;
	}
}
