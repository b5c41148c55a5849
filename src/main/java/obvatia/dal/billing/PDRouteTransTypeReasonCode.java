/*
 * Reads the reason codes linked to route transaction types. The three list methods build only
 * their where and order text and pass it to reasonCodes, which prefixes REASON_COLUMNS, binds the
 * language as parameter 1 and binds the caller's values from parameter 2 on.
 * getReasonCodeIDsPerRTTypes runs its own in-list query and keeps one code per type.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ReasonCodeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The reason codes that route transaction types may be given (ROUTETRANSTYPEREASONCODE, in
 * sequence number order), with their descriptions in the session's language.
 */
@Repository
public class PDRouteTransTypeReasonCode implements IPDRouteTransTypeReasonCode
{
	/**
	 * The left join keeps every reason code even when it has no description in the language, in
	 * which case its description is null; the text ends in a space so a where clause can follow.
	 */
	private static final String REASON_COLUMNS = "select RC.REASONCODE_ID, RC.CODE, RCD.DESCRIPTION from REASONCODE RC"
			+ " left join REASONCODE_DESC RCD on RCD.REASONCODE_ID = RC.REASONCODE_ID and RCD.LANGUAGE_ID = ? ";

	/** Per route transaction type of the list, the first reason code of the type; types without one are left out. */
	@Override
	public Map<Integer, Long> getReasonCodeIDsPerRTTypes(List<Integer> routeTransactionTypeIDs) throws ServerArchipelException
	{
		// A LinkedHashMap keeps the types in the ascending type order of the query.
		Map<Integer, Long> result = new LinkedHashMap<>();
		// A null or empty list returns an empty map without querying.
		if ( routeTransactionTypeIDs == null || routeTransactionTypeIDs.isEmpty() )
			return result;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select RTR.ROUTETRANSACTIONTYPE_ID, RTR.REASONCODE_ID from ROUTETRANSTYPEREASONCODE RTR where "
					+ PersistenceDelegate.prepareConditionsForSqlInSplitted("RTR.ROUTETRANSACTIONTYPE_ID", routeTransactionTypeIDs.size())
					+ " order by RTR.ROUTETRANSACTIONTYPE_ID, RTR.SEQUENCENUMBER, RTR.REASONCODE_ID");
			// The type ids are bound to parameters 1 to n in list order, matching the count given
			// to the in-list builder.
			for ( int i = 0; i < routeTransactionTypeIDs.size(); i++)
				stmt.setLong(i + 1, routeTransactionTypeIDs.get(i));
			rs = stmt.executeQuery();
			// putIfAbsent keeps only the first row of each type, which by the ordering has the
			// lowest SEQUENCENUMBER, and then the lowest REASONCODE_ID. For example, type 7 with
			// rows (sequence 1, code 40) and (sequence 2, code 12) maps to 40.
			while ( rs.next() )
				result.putIfAbsent(rs.getInt(1), rs.getLong(2));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The reason codes not yet given to the route transaction type, by code. */
	@Override
	public List<ReasonCode> getAvailableReasonCodesForRouteTrans(long routeTransactionTypeID) throws ServerArchipelException
	{
		// Codes linked only to other route transaction types are still returned.
		return reasonCodes("where not exists (select 1 from ROUTETRANSTYPEREASONCODE RTR where RTR.REASONCODE_ID = RC.REASONCODE_ID"
				+ " and RTR.ROUTETRANSACTIONTYPE_ID = ?) order by RC.CODE", routeTransactionTypeID);
	}

	/** The reason codes of the route transaction type, by sequence number. */
	@Override
	public List<ReasonCode> getReasonCodesForSpecificRouteTransactionType(long routeTransactionTypeID) throws ServerArchipelException
	{
		return reasonCodes("join ROUTETRANSTYPEREASONCODE RTR on RTR.REASONCODE_ID = RC.REASONCODE_ID where RTR.ROUTETRANSACTIONTYPE_ID = ?"
				+ " order by RTR.SEQUENCENUMBER, RC.CODE", routeTransactionTypeID);
	}

	/** The reason codes given to any route transaction type, once each, for the route assistant. */
	@Override
	public List<ReasonCodeDTO> getAllTransTypeReasonCodesForRA() throws ServerArchipelException
	{
		List<ReasonCodeDTO> result = new ArrayList<>();
		// Using exists rather than a join returns each code once, even when it is linked to
		// several types.
		for ( ReasonCode rc : reasonCodes("where exists (select 1 from ROUTETRANSTYPEREASONCODE RTR where RTR.REASONCODE_ID = RC.REASONCODE_ID) order by RC.CODE"))
		{
			ReasonCodeDTO dto = new ReasonCodeDTO();
			dto.setReasonCode_ID(rc.getID());
			dto.setCode(rc.getCode());
			dto.setDescription(rc.getDescription());
			result.add(dto);
		}
		return result;
	}

	private List<ReasonCode> reasonCodes(String where, Object... params) throws ServerArchipelException
	{
		List<ReasonCode> result = new ArrayList<>();
		Session session = ServerSessionMgr.getCurrentSession();
		// Without a session or a current language, -1 is bound as the language id instead.
		long languageID = session != null && session.getCurrentLanguage() != null ? session.getCurrentLanguage().getID() : -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(REASON_COLUMNS + where);
			stmt.setLong(1, languageID);
			// Caller values start at index 2, because parameter 1 is always the language of the
			// left join.
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 2, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				ReasonCode rc = new ReasonCode(rs.getLong(1));
				rc.setCode(rs.getString(2));
				rc.setDescription(rs.getString(3));
				result.add(rc);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
