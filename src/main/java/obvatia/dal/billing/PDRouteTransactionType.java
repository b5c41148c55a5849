/*
 * Loads route transaction types read-only. Only LOAD is set here, and loadInfo binds the session's
 * language and the type id to it, then copies the four selected columns onto the type. loadAll
 * lists the ids of one category and passes each new id-only type to the single-argument loadInfo
 * of the parent class to fill in.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.session.Session;
import obvatia.dal.PDPOChild;
import obvatia.dal.customer.PDQueries;
import obvatia.exceptions.ServerArchipelException;

/**
 * The types of route transactions (ROUTETRANSACTIONTYPE): approval rules and the description in the session's language;
 * children of their category (ROUTETRANSACTIONCATEGORY_ID, e.g. 2 orders), as the billing manager loads them.
 */
@Repository
public class PDRouteTransactionType extends PDPOChild<RouteTransactionType> implements IPDRouteTransactionType
{
	public PDRouteTransactionType()
	{
		// The subquery picks the description row for the language bound as the first parameter;
		// when there is no such row, the fourth column is null.
		LOAD = "select T.FACTORYDESCRIPTION, T.APPROVEMANUALLY_YN, T.ALLOWMANUALAPPROVAL_YN, (select D.DESCRIPTION from ROUTETRANSACTIONTYPE_DESC D"
				+ " where D.ROUTETRANSACTIONTYPE_ID = T.ROUTETRANSACTIONTYPE_ID and D.LANGUAGE_ID = ?) from ROUTETRANSACTIONTYPE T where T.ROUTETRANSACTIONTYPE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteTransactionType type) throws Exception
	{
		Session session = getSession();
		// Without a session or a current language, -1 is bound, so a description is found only if
		// a description row has language id -1.
		stmt.setLong(1, session != null && session.getCurrentLanguage() != null ? session.getCurrentLanguage().getID() : -1);
		stmt.setLong(2, type.getID());
		try (ResultSet rs = reload(stmt, type))
		{
			type.setFactoryDescription(rs.getString(1));
			// Only the exact string "Y" reads as true; null, "N" or "y" read as false.
			type.setApproveManually_YN("Y".equals(rs.getString(2)));
			type.setAllowManualApproval_YN("Y".equals(rs.getString(3)));
			String description = rs.getString(4);
			// Without a description in the language, the factory description is shown instead.
			type.setDescription(description != null ? description : rs.getString(1));
		}
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// Returns -1 for every object, whatever it is.
		return -1;
	}

	/** The types of the category, by id. */
	@Override
	public ArrayList<RouteTransactionType> loadAll(long categoryID) throws ServerArchipelException
	{
		// Each row yields only an id, in id order; the loop below fills in the rest.
		ArrayList<RouteTransactionType> types = PDQueries.query("select ROUTETRANSACTIONTYPE_ID from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONCATEGORY_ID = ?"
				+ " order by ROUTETRANSACTIONTYPE_ID", rs -> new RouteTransactionType(rs.getLong(1)), categoryID);
		for ( RouteTransactionType type : types)
			loadInfo(type);
		return types;
	}
}
