/*
 * Reads the tax groups whose state tax the given state suppresses. It joins the suppress table to
 * TAXGROUP and returns the groups ordered by code, with only ID and code filled.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The US tax definition's rules per state: which tax groups' state tax the state suppresses (table TAXGROUPSTATESUPPRESS). */
@Repository
public class PDTaxDefinition implements IPDTaxDefinition
{
	@Override
	public List<TaxGroup> getTaxGroupsToSuppress(States states) throws ServerArchipelException
	{
		List<TaxGroup> taxGroups = new ArrayList<>();
		// A null state returns an empty list without querying.
		if ( states == null )
			return taxGroups;
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select TG.TAXGROUP_ID, TG.CODE from TAXGROUPSTATESUPPRESS SST "
				+ "join TAXGROUP TG on TG.TAXGROUP_ID = SST.TAXGROUP_ID where SST.STATES_ID = ? and SST.SUPPRESSSTATETAX = 'Y' order by TG.CODE"))
		{
			stmt.setLong(1, states.getID());
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next())
				{
					// Only the ID and code are read, so the group's description and country stay
					// unset.
					TaxGroup taxGroup = new TaxGroup(rs.getLong(1));
					taxGroup.setCode(rs.getString(2));
					taxGroups.add(taxGroup);
				}
			}
		}
		catch ( SQLException e)
		{
			// If the handler returns instead of throwing, the method returns the groups read
			// before the error.
			ExceptionHandlerServer.handle(e);
		}
		return taxGroups;
	}
}
