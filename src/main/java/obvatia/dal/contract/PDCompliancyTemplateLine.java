package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Reads the lines of the compliancy templates (COMPLIANCYTEMPLATELINE). */
@Repository
public class PDCompliancyTemplateLine implements IPDCompliancyTemplateLine
{
	/** the compliancy rule (0 to 2) of a line that only a user of the contract's maintenance group may change */
	public static final int RULE_RESTRICTED_TO_MAINTENANCE_USER = 2;

	private static final String SQL_RESTRICTED = "select count(1) from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATE_ID = ? and COMPLIANCYRULE = ?";

	@Override
	public boolean isCompliancyTemplateLineRestrictedToMaintUser(long templateID) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SQL_RESTRICTED))
		{
			stmt.setLong(1, templateID);
			stmt.setInt(2, RULE_RESTRICTED_TO_MAINTENANCE_USER);
			try (ResultSet rs = stmt.executeQuery())
			{
				// count(1) always yields one row, so the answer is true as soon as one line of the
				// template has rule 2.
				return rs.next() && rs.getInt(1) > 0;
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only when handle returns instead of throwing; a failed query then counts as
			// not restricted.
			return false;
		}
	}
}
