/*
 * Finds the standard size billing group, the one whose STANDARD column is 'Y'. If several rows
 * qualify, the order by id makes the lowest id the one returned.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Reads size billing groups (SIZEBILLINGGROUP). */
@Repository
public class PDSizeBillingGroup implements IPDSizeBillingGroup
{
	private static final String SQL_STANDARD = "select SIZEBILLINGGROUP_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from SIZEBILLINGGROUP where STANDARD = 'Y' order by SIZEBILLINGGROUP_ID";

	@Override
	public SizeBillingGroup getStandardSizeBillingGroup() throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SQL_STANDARD); ResultSet rs = stmt.executeQuery())
		{
			// No standard group gives null.
			if ( !rs.next() )
				return null;
			SizeBillingGroup group = new SizeBillingGroup(rs.getLong(1));
			group.setCode(rs.getString(2));
			// Set directly to true because the query only returns rows with STANDARD = 'Y'.
			group.setStandard(true);
			group.setSystemUserID(rs.getLong(3));
			group.setTimestamp(rs.getTimestamp(4));
			return group;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
}
