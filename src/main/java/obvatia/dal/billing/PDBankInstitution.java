/*
 * Lists bank institutions and checks that they exist, working by id only: every object built here
 * carries just its id. The query helper builds a select over BANKINSTITUTION with an optional
 * where clause, ordered by id. The combo list and the default-institution lookup both go through
 * that helper.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.BankInstitution;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** The bank institutions (BANKINSTITUTION); the laundry's own is the one whose LAUNDRYBANKACCOUNT is 'Y'. */
@Repository
public class PDBankInstitution extends PersistenceDelegate<BankInstitution> implements IPDBankInstitution
{
	public PDBankInstitution()
	{
		// LOAD selects only the id, so loading the object serves as an existence check.
		LOAD = "select BANKINSTITUTION_ID from BANKINSTITUTION where BANKINSTITUTION_ID = ?";
		REMOVE = "delete from BANKINSTITUTION where BANKINSTITUTION_ID = ?";
		TABLENAME = "BANKINSTITUTION";
		TABLENAME_ID = "BANKINSTITUTION_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BankInstitution po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row raises NO_DATA_FOUND; no field is read into the object.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private ArrayList<BankInstitution> query(String where, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<BankInstitution> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Without a where clause every row is listed; ordering by id puts the lowest id first.
			stmt = Transaction.getConnection().prepareStatement("select BANKINSTITUTION_ID from BANKINSTITUTION" + (where != null ? " where " + where : "")
					+ " order by BANKINSTITUTION_ID");
			if ( sc != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(new BankInstitution(rs.getLong(1)));
		}
		catch ( SQLException e)
		{
			// Only SQLException reaches the handler, and the finally block closes the statement
			// and result set.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		// The criteria are bound only when getSQLWhere produced a clause, so no variables are
		// bound to a statement that has no placeholders.
		return query(where, where != null ? sc : null);
	}

	/** The laundry's own bank institution; null when none is marked. */
	@Override
	public BankInstitution getDefaultLaundryBankInstitution() throws ServerArchipelException
	{
		// When several rows are marked Y, the one with the lowest id is returned.
		ArrayList<BankInstitution> found = query("LAUNDRYBANKACCOUNT = 'Y'", null);
		return found.isEmpty() ? null : found.get(0);
	}
}
