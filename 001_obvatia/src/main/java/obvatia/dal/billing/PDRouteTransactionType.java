package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.session.Session;
import obvatia.dal.PersistenceDelegate;

/** The types of route transactions (ROUTETRANSACTIONTYPE): approval rules and the description in the session's language. */
@Repository
public class PDRouteTransactionType extends PersistenceDelegate<RouteTransactionType> implements IPDRouteTransactionType
{
	public PDRouteTransactionType()
	{
		LOAD = "select T.FACTORYDESCRIPTION, T.APPROVEMANUALLY_YN, T.ALLOWMANUALAPPROVAL_YN, (select D.DESCRIPTION from ROUTETRANSACTIONTYPE_DESC D"
				+ " where D.ROUTETRANSACTIONTYPE_ID = T.ROUTETRANSACTIONTYPE_ID and D.LANGUAGE_ID = ?) from ROUTETRANSACTIONTYPE T where T.ROUTETRANSACTIONTYPE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteTransactionType type) throws Exception
	{
		Session session = getSession();
		stmt.setLong(1, session != null && session.getCurrentLanguage() != null ? session.getCurrentLanguage().getID() : -1);
		stmt.setLong(2, type.getID());
		try (ResultSet rs = reload(stmt, type))
		{
			type.setFactoryDescription(rs.getString(1));
			type.setApproveManually_YN("Y".equals(rs.getString(2)));
			type.setAllowManualApproval_YN("Y".equals(rs.getString(3)));
			String description = rs.getString(4);
			type.setDescription(description != null ? description : rs.getString(1));
		}
	}
}
