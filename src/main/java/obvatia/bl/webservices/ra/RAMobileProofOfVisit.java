package obvatia.bl.webservices.ra;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/**
 * The proof of visit of the route assistant: a stored stop transaction of the route controls
 * whose first string is the proof-of-visit barcode of the stop's delivery point proves the
 * visit; it is written to the history once per stop and barcode.
 */
@Service
@Scope("prototype")
public class RAMobileProofOfVisit extends RouteAssistantMobileBasicWS
{
	/** Stores the proofs of visit of the route controls; a failure is written to the log, as for the other stop transactions. */
	public void processPovTransactions(List<Long> routeControlIDs)
	{
		// Without route control IDs no query is built, because an IN list with no placeholders
		// would not be valid SQL.
		if (routeControlIDs == null || routeControlIDs.isEmpty())
			return;
		try
		{
			// Null IDs are dropped so the number of "?" marks matches the bound values. For
			// example, [5, null, 7] gives "?, ?" bound to 5 and 7.
			Object[] ids = routeControlIDs.stream().filter(id -> id != null).toArray();
			String marks = java.util.Collections.nCopies(ids.length, "?").stream().collect(Collectors.joining(", "));
			// Grouping by stop and barcode with min(PDACREATIONTIMESTAMP) gives one row per stop
			// and barcode, dated by the earliest matching transaction. The not exists clause keeps
			// pairs that are already in the history from being written again.
			List<Object[]> visits = GarmentJdbc.queryList("select RT.STOP_ID, min(RT.PDACREATIONTIMESTAMP), RT.STRINGVALUE1 from ROUTETRANSACTION RT, STOP S, DELIVERYPOINT DP"
					+ " where RT.ROUTECONTROL_ID in (" + marks + ") and S.STOP_ID = RT.STOP_ID and DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID"
					+ " and DP.SIGNATUREBARCODE is not null and RT.STRINGVALUE1 = DP.SIGNATUREBARCODE"
					+ " and not exists (select 1 from PROOFOFVISITHISTORY P where P.STOP_ID = RT.STOP_ID and P.BARCODE = RT.STRINGVALUE1)"
					+ " group by RT.STOP_ID, RT.STRINGVALUE1", rs -> new Object[] { rs.getLong(1), rs.getTimestamp(2), rs.getString(3) }, ids);
			for (Object[] visit : visits)
			{
				// Every history row gets a new ID, is marked scanned 'Y', and records the current
				// session user rather than the device user.
				GarmentJdbc.update("insert into PROOFOFVISITHISTORY (PROOFOFVISITHISTORY_ID, STOP_ID, VISITDATETIME, BARCODE, SCANNED, SYSTEMUSER_ID, TIMESTAMP)"
						+ " values (?, ?, ?, ?, ?, ?, ?)", GarmentJdbc.nextID("PROOFOFVISITHISTORY"), visit[0], visit[1], visit[2], "Y",
						obvatia.bl.session.ServerSessionMgr.getCurrentSysUserID(), new java.sql.Timestamp(System.currentTimeMillis()));
			}
			writeMessage("Proof of visit stored for " + visits.size() + " stops", 2);
		}
		catch (ServerArchipelException e)
		{
			// The failure is only logged and not rethrown, so the caller's stop processing goes
			// on. History rows inserted before the failure remain.
			writeError("Error storing the proof of visit: " + e.getMessage());
		}
	}
}
