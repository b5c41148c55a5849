package obvatia.dal.delivery;

import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

	/**
	 * Builds one row per invoice header with its plant and depot. The max over DATEACTIVE lets the
	 * group by fold several matching route stops into one row. The depot join is outer, so depot
	 * columns may be null.
	 */
	private static String getSqlPlantDepotDTOByInvoiceHeaderList(List<Long> invoiceHeaderIds, boolean isActive) {
		return "select IH.INVOICEHEADER_ID, R.PLANT_ID, P.CODE, P.ADDRESS_ID, P.LANGUAGE_ID, L.CODE, P.COUNTRY_ID, C.DESCRIPTION, "
				+ "       R.DEPOT_ID, D.CODE, D.DESCRIPTION, D.ADDRESS_ID, "
				+ "       max(RS.DATEACTIVE)   from ROUTESTOP RS"
				+ "   join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID"
				+ "   join INVOICEHEADER IH on IH.DELTOCUSTOMER_LINK_ID = RS.CUSTOMER_ID"
				+ "   left join DEPOT D on D.DEPOT_ID = R.DEPOT_ID"
				+ "   join PLANT P on P.PLANT_ID = R.PLANT_ID"
				+ "   join COUNTRY C on C.COUNTRY_ID = P.COUNTRY_ID"
				+ "   join LANGUAGES L on L.LANGUAGE_ID = P.LANGUAGE_ID  where "
				+ prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeaderIds,
						invoiceHeaderIds.size())
				+ (isActive ? " and RS.DATEACTIVE <= sysdate and RS.DATEINACTIVE > sysdate " : "")
				+ "   group by IH.INVOICEHEADER_ID, R.PLANT_ID, P.CODE, P.ADDRESS_ID, P.LANGUAGE_ID, L.CODE, P.COUNTRY_ID, C.DESCRIPTION, "
				+ "       R.DEPOT_ID, D.CODE, D.DESCRIPTION, D.ADDRESS_ID";
	}

	@Override
	public void updateStopNumberForFutureRouteControls(final long routeStopID,
			final long stopID, final Date drivingDate, final long newStopNumber)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Updates the STOP rows of one route stop on every route control of the same route as
			// the given stop, dated strictly after the driving date. The subquery must yield at
			// most one route, so the stop id has to belong to a single route control.
			String sqlStatement = "update (select S.*\r\n"
					+ "          from STOP S\r\n"
					+ "         inner join ROUTECONTROL RC\r\n"
					+ "            on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
					+ "         where S.ROUTESTOP_ID = ?\r\n"
					+ "           and RC.ROUTE_ID =\r\n"
					+ "               (select ROUTECONTROL.ROUTE_ID\r\n"
					+ "                  from ROUTECONTROL\r\n"
					+ "                 inner join STOP\r\n"
					+ "                    on ROUTECONTROL.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID\r\n"
					+ "                   and STOP.STOP_ID = ?)\r\n"
					+ "           and RC.DRIVINGDATE > ?) ST\r\n"
					+ "\t\tset ST.STOPNUMBER = ?, \r\n"
					+ "\t\t\t\tST.SYSTEMUSER_ID = ?,\r\n"
					+ "\t\t\t\tST.TIMESTAMP = ?";
			stmt = con.prepareStatement(sqlStatement);
			// Binding order must follow the placeholder order in the SQL text.
			int index = 1;
			stmt.setLong(index++, routeStopID);
			stmt.setLong(index++, stopID);
			stmt.setDate(index++, drivingDate);
			stmt.setLong(index++, newStopNumber);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			// The last bind uses index without incrementing it, since no placeholder follows.
			stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (Exception ex) {
			// Any failure, including a failed prepare, goes to the server exception handler. The
			// statement is still closed in finally.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
