package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	private Map<Long, Double> getRouteControlProcessedPNPercetange(long plantID, boolean servicedPlant)
			throws ServerArchipelException {

		Map<Long, Double> routeControlPnPercentage = new HashMap<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			long packingNoteStatusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			long packingNoteStatusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			
			// The ratio is completed packing notes over all non-cancelled ones per route control,
			// e.g. 3 completed of 4 gives 0.75. Both status IDs are concatenated into the SQL text
			// rather than bound, so the text changes with the looked-up values.
			String sqlStatement = "select RC.ROUTECONTROL_ID,\r\n"
					+ "       sum(case when PN.STATUS_ID = " 
						+ packingNoteStatusCompleted + " then 1 else 0 end) / count(*)\r\n"
					+ "  from ROUTECONTROL RC\r\n" 
					+ "  join ROUTE R\r\n" 
					+ "    on RC.ROUTE_ID = R.ROUTE_ID\r\n"
					+ "  join STOP SP\r\n" 
					+ "    on RC.ROUTECONTROL_ID = SP.ROUTECONTROL_ID\r\n" 
					+ "  join PACKINGNOTE PN\r\n"
					+ "    on SP.STOP_ID = PN.STOP_ID\r\n"
					+ (servicedPlant 
							? "join ROUTECONTROLINTERNALBU RBU on RBU.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
							+ "\t\t\t\tand RBU.INTERNALPROCESSINGBU_ID = ?\r\n" : "")
					+ "   where R.PLANT_ID = ?\r\n" 
					+ "   and PN.STATUS_ID != " + packingNoteStatusCancelled
					+ "\r\n   and SP.STATUS not in ( 1 , 2 ) \r\n"
					+ (servicedPlant
							? "and exists\r\n"
									+ "      (select 1\r\n"
									+ "               from CUSTOMERACTIVITIES CA\r\n"
									+ "              where CA.CUSTOMER_ID = SP.CUSTOMER_LINK_ID\r\n"
									+ "                and CA.INTERNALPROCESSINGBU_ID = ?)\r\n"
							: "")
					+ (servicedPlant ? " and RBU.PACKINGSTATUS " : "and RC.PACKINGSTATUS ") + " = 3\r\n"
					+ " group by RC.ROUTECONTROL_ID";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			if (servicedPlant) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			// Placeholder order follows the SQL text: with servicedPlant the business unit join
			// parameter comes first, then the plant, then the business unit in the exists
			// subquery; without it the plant is the only parameter at index 1.
			stmt.setLong (index, plantID);
			if (servicedPlant) {
				++index;
				stmt.setLong(index, getSession().getCurrentBusinessUnit().getID());
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				routeControlPnPercentage.put(rs.getLong(1), rs.getDouble(2));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeControlPnPercentage;
	}

	/**
	 * Removes by Integer object rather than by int position, so these are column indices being
	 * dropped from the list, not list offsets.
	 */
	private void removeSelectionCriteriaVisibleColumns(SelectionCriteria sc) {
		sc.getVisibleColumns().remove(Integer.valueOf(2));
		sc.getVisibleColumns().remove(Integer.valueOf(49));
		sc.getVisibleColumns().remove(Integer.valueOf(9));
		sc.getVisibleColumns().remove(Integer.valueOf(10));
		sc.getVisibleColumns().remove(Integer.valueOf(8));
		sc.getVisibleColumns().remove(Integer.valueOf(7));
		sc.getVisibleColumns().remove(Integer.valueOf(6));
		sc.getVisibleColumns().remove(Integer.valueOf(4));
		sc.getVisibleColumns().remove(Integer.valueOf(44));
		sc.getVisibleColumns().remove(Integer.valueOf(31));
		sc.getVisibleColumns().remove(Integer.valueOf(82));
		sc.getVisibleColumns().remove(Integer.valueOf(81));
	}
	
	/**
	 * Some visible columns pull in their companion count columns, e.g. column 58 adds 56 and 57;
	 * columns 69 to 79 are always added regardless of the current selection.
	 */
	private void addSelectionCriteriaVisibleColumns(SelectionCriteria sc) {
		
		if (sc.getVisibleColumns().contains(58)) {
			addVisibleColumnToSelectionCriteria(sc, 56);
			addVisibleColumnToSelectionCriteria(sc, 57);
		}
		if (sc.getVisibleColumns().contains(61)) {
			addVisibleColumnToSelectionCriteria(sc, 59);
			addVisibleColumnToSelectionCriteria(sc, 60);
		}
		if (sc.getVisibleColumns().contains(64)) {
			addVisibleColumnToSelectionCriteria(sc, 62);
			addVisibleColumnToSelectionCriteria(sc, 60);
		}
		
		addVisibleColumnToSelectionCriteria(sc, 69);
		addVisibleColumnToSelectionCriteria(sc, 70);
		addVisibleColumnToSelectionCriteria(sc, 71);
		addVisibleColumnToSelectionCriteria(sc, 72);
		addVisibleColumnToSelectionCriteria(sc, 73);
		addVisibleColumnToSelectionCriteria(sc, 74);
		addVisibleColumnToSelectionCriteria(sc, 75);
		addVisibleColumnToSelectionCriteria(sc, 76);
		addVisibleColumnToSelectionCriteria(sc, 77);
		addVisibleColumnToSelectionCriteria(sc, 78);
		addVisibleColumnToSelectionCriteria(sc, 79);
	}
	
	/**
	 * Adds only when absent, so repeated calls, such as 60 requested by both 61 and 64, leave a
	 * single entry.
	 */
	private void addVisibleColumnToSelectionCriteria(SelectionCriteria sc, int visibleColum) {
		if (!sc.getVisibleColumns().contains(visibleColum)) {
			sc.getVisibleColumns().add(visibleColum);
		}
	}
	
	/**
	 * Compares the driving date of the Route Control with the delivery dates of the matching unassigned
	 * packing notes.
	 * 
	 * @return 0 if no matching packing note exists, 2 if at least one has a delivery date on or before
	 *         the driving date, 1 otherwise
	 */
	private int getDnNotAssignedForRouteControl (long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "with PNINFO as \n" +
				" (select P.DELIVERYPOINT_ID, P.DELIVERYDATE, BU.PLANT_ID \n" +
		        "    from PACKINGNOTE P, BUSINESSUNIT BU \n" +
		        "   where P.ROUTECONTROL_ID is null \n" +
		        "     and P.STOP_ID is null \n" +
		        "     and P.INVOICESTATUS = 0 \n" +
		        "     and P.STATUS_ID in (select ST.STATUS_ID from STATUS ST where ST.STATUSTYPE = ? and ST.CODE in (?, ?, ?)) \n" +
		        "     and P.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID) \n" +
				"select max(case \n" +
		        "             when (RC.DRIVINGDATE > PN.DELIVERYDATE) then 1 \n" +
		        "             when (RC.DRIVINGDATE < PN.DELIVERYDATE) then -1 \n" +
		        "             else 0 \n" +
		        "           end) \n" +
		        "  from ROUTECONTROL RC, STOP S, PNINFO PN \n" +
		        " where RC.ROUTECONTROL_ID = ? \n" +
		        "   and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n" +
		        "   and (S.STATUS = 0 or S.STATUS = 3) \n" +
		        "   and exists (select 1 from DELIVERYPOINT DP where DP.CUSTOMER_ID = S.CUSTOMER_LINK_ID and DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID) \n" +
		        "   and PN.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID \n" +
		        "   and RC.PLANT_ID = PN.PLANT_ID \n" +
		        "   and (RC.DRIVINGDATE >= PN.DELIVERYDATE or RC.DRIVINGDATE >= ?) \n";

		try {

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Binding order matches the placeholders: status type, three status codes, the route
			// control ID, then the current date.
			stmt.setString(index ++, "PN");
			stmt.setString(index ++, "10");
			stmt.setString(index ++, "20");
			stmt.setString(index ++, "30");

			stmt.setLong  (index ++, routeControlID);
			
			// The last placeholder is today's date, so a route control driving today or later also
			// matches packing notes whose delivery date lies after the driving date.
			stmt.setDate  (index ++, new Date(System.currentTimeMillis()));

			rs = stmt.executeQuery();

			if (rs.next()) {
				int dnNotAssigned = rs.getInt(1);
				// max() over an empty row set is SQL NULL, so wasNull distinguishes "no matching
				// packing note" (falls through to 0) from a real comparison result; getInt alone
				// would read NULL as 0 and wrongly return 2.
				if (!rs.wasNull()) {
					// The case expression yields 1, 0 or -1 per packing note, so max >= 0 means at
					// least one delivery date is on or before the driving date (result 2); a max
					// of -1 means all are later (result 1).
					return dnNotAssigned >= 0 ? 2 : 1;
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Also reached when the query fails and the handler does not throw, so 0 covers both
		// "nothing found" and a handled error.
		return 0;
	}

	/**
	 * This function checks if there are unassigned Delivery Notes related to the Route Control Stops
	 * 
	 * @param rclist list of Route Controls
	 * @throws ServerArchipelException
	 * @return true if at least one Route Control has an unassigned delivery note, false otherwise 
	 */
	@Override
	public boolean calculateDnNotLinked(ArrayList<RouteControl> rclist) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		boolean notLinked = false;

			// One placeholder is generated per list entry, so the bind loop below must set exactly
			// rclist.size() values in the same order as the list.
			String sqlStatement =
					"select RC.ROUTECONTROL_ID, F_ASSIGNEDDN(RC.ROUTECONTROL_ID)\n" + 
					"from ROUTECONTROL rc\n" + 
					"where " + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", rclist.size());

			List<Long> routeControlIDList =  rclist.stream().map(PersistentObject::getID).collect(Collectors.toList());
			
			try {
				stmt = con.prepareStatement(sqlStatement);			
			
			for (int i=0; i<routeControlIDList.size();i++) {
				stmt.setLong(idx++, routeControlIDList.get(i));
			}
			
			rs = stmt.executeQuery();
			
			while (rs.next())	{			
				// Rows are matched back through indexOf with a RouteControl built from the ID,
				// which relies on RouteControl equality by ID; a row whose ID is not in the list
				// would give index -1 and make get fail.
				rclist.get(rclist.indexOf (new RouteControl(rs.getLong(1))))
				  .setDnNotAssigned(rs.getInt (2) > 0);
				 // Any route control with a positive count makes the overall result true, while
				 // each entry's own flag is still set individually.
				 if (rs.getInt (2) >0) {
					notLinked = true;
				 }
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return notLinked;
	}
	
	/**
	 * This method checks if there are unassigned Delivery Notes related to a single Route Control
	 * 
	 * @param routeControl The single Route Control
	 * @throws ServerArchipelException
	 */
	@Override
	public void calculateDnNotLinkedForOneRoute(RouteControl routeControl) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement =
				"select F_ASSIGNEDDN(RC.ROUTECONTROL_ID)\r\n" + 
				"  from ROUTECONTROL RC\r\n" + 
				" where RC.ROUTECONTROL_ID = ?";
	
		try {
			stmt = con.prepareStatement(sqlStatement);	

			stmt.setLong(1, routeControl.getID());
			
			rs = stmt.executeQuery();
			
			// The flag is only ever set to true here; an earlier true value is never reset to
			// false when the count is zero or no row comes back.
			if (rs.next() && rs.getInt (1) > 0)	{			
				 routeControl.setDnNotAssigned(true);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public String getDBColumnNameByIndex(int index) {

		long languageID = getSession().getCurrentLanguage().getID();
		
		// Indices with no case here, such as 31, 48 or 58, fall to the default and map to an empty
		// string.
		switch (index) {
		case 0:
			return "A.DRIVINGDATE";
		case 1:
			return "TO_CHAR(A.DRIVINGDATE, 'D')";
		case 2:
			return "ROUTE.ROUTENUMBER";
		case 3:
			return "DEPOT.CODE";
		case 4:
			return "A.PACKINGSTATUS";
		case 5:
			return "A.PACKINGDEADLINE";
		case 6:
			return "A.SETTLEMENTSTATUS";
		case 7:
			return "A.SOILCOUNTSTATUS";
		case 8:
			return "A.INVOICESGENERATED";
		case 9:
			return "A.ROUTELISTPRINTED";
		case 10:
			return "A.SOILTICKETSPRINTED";
		case 11:
			return "A.DRIVERNUMBER";
		case 12:
			return "A.STARTTIME";
		case 13:
			return "A.RETURNDATE";
		case 14:
			return "A.RETURNTIME";
		case 15:
			return "A.TOTALCHARGEPREBILLED";
		case 16:
			return "A.TOTALCHARGEMINUSADJ";
		case 17:
			return "A.TOTALCHARGEPLUSADJ";
		case 18:
			return "A.TOTALCHARGEUNDELIVERED";
		case 19:
			return "A.TOTALCHARGEPAYTHISAMNT";
		case 20:
			return "A.TOTALCHARGECOLLECTIONS";
		case 21:
			return "A.TOTALCODPREBILLED";
		case 22:
			return "A.TOTALCODMINUSADJ";
		case 23:
			return "A.TOTALCODPLUSADJ";
		case 24:
			return "A.TOTALCODUNDELIVERED";
		case 25:
			return "A.TOTALCODPAYTHISAMNT";
		case 26:
			return "A.TOTALCODDELAYED";
		case 27:
			return "A.TOTALCASHCOLLECTED";
		case 28:
			return "A.VOUCHERAMOUNT";
		case 29:
			return "A.OVERAGEAMOUNT";
		case 30:
			return "A.ORIGINALDRIVINGDATE";
		case 32:
			return "A.SYSTEMUSER_ID";
		case 33:
			return "A.TIMESTAMP";
		case 34:
			return "A.STARTMILEAGE";
		case 35:
			return "A.ENDMILEAGE";
		case 38:
			return "A.ROUTESETTLEMENTPRINTED";
		case 39:
			return "A.ACTIVESTOCKCOMPLETED";
		case 40:
			return "A.EXPORTDATE";
		case 41:
			return "A.BULKPUTUPROUTECOMPLETED";
		case 42:
			return "A.SAFETYREMARKS";
		case 43:
			return "A.TRUCKCODE";
		case 44:
			return "ROUTE.DESCRIPTION";
		case 45:
			return "DS.CODE";		
		case 46:
			return getCFsDescriptionSubSelect("DS.DELIVERYSCHEME_ID", "DELIVERYSCHEME", String.valueOf(languageID));
		case 47:
			return "A.DELIVERYNOTESPRINTED";
		case 49:
			return "ROUTE.SPAREROUTE";
		case 50:
			return "(select count(*) from stop st"+
					" left outer join routestop rs on st.routestop_id = rs.routestop_id"+ 
					" where st.RouteControl_ID = a.routecontrol_id"+ 
					" and st.status in (0, 3, 4)"+
					" and (nvl(st.routestop_id, 0) = 0"+ 
					" or rs.stoptype <> 1) )"
					+ " "
					;
		case 51:
			return "(select count(*) from stop st"+
					" left outer join routestop rs on st.routestop_id = rs.routestop_id"+  
					" where st.RouteControl_ID = a.routecontrol_id"+ 
					" and st.status in (0, 3, 4)"+
					" and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 )"+ 
					" and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) )"
					+ " "
					;
		// A route control whose counted stops total zero yields 0 instead of dividing by zero;
		// otherwise this is the percentage of started stops, e.g. 3 of 4 gives 75.
		case 52:
			return " ( select case"+
						" when  (select count(*) from stop st "+ 
						"   left outer join routestop rs on st.routestop_id = rs.routestop_id "+ 
						"   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "+
						"   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) )"
											+"  = 0 then 0 "+
						" else"
						+" (  100 * "
						+ "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id"+ 
						" where st.RouteControl_ID = a.routecontrol_id"+
						" and st.status in (0, 3, 4)"+
						" and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 )"+ 
						" and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) )"+ 
						"  /  "+ 	
							"(select count(*) from stop st "+ 
							"   left outer join routestop rs on st.routestop_id = rs.routestop_id "+ 
							"   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "+
							"   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) )"
						+"  ) "
					+" end from dual) "
				;

		case 53:
			return "A.SORTINGSTATUS";
		// Gives 1 when every stop has unloading status 1, 3 when every stop has status 3, and 2
		// for a mix; a route control with no stops satisfies the first test and yields 1.
		case 54:
			return " (select case\n"+
					"         when (select count(*)\n"+
					"                  from stop s\n"+
					"                 where s.unloadingstatus <> 1\n"+
					"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"+
					"          1\n"+
					"          when (select count(*)\n"+
					"                  from stop s\n"+
					"                 where s.unloadingstatus <> 3\n"+
					"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"+
					"          3\n"+
					"          else\n"+
					"          2\n"+
					"       end from dual) ";
		// Same three-way rule as the unloading status above, applied to the stops' sorting status.
		case 55:
			return " (select case\n"+
					"         when (select count(*)\n"+
					"                  from stop s\n"+
					"                 where s.sortingstatus <> 1\n"+
					"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"+
					"          1\n"+
					"          when (select count(*)\n"+
					"                  from stop s\n"+
					"                 where s.sortingstatus <> 3\n"+
					"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"+
					"          3\n"+
					"          else\n"+
					"          2\n"+
					"       end from dual) ";

		case 56:
			return " (select count(bt.bagtag_id)\n" +
				"  from bagtag bt, packingnote pn\n" +
				" where bt.packingnote_id = pn.packingnote_id\n" +
				"   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N')" +
				" ";
		case 57:
			return " (select count(bt.bagtag_id)\n" +
				"  from bagtag bt, packingnote pn\n" +
				" where bt.packingnote_id = pn.packingnote_id\n" +
				"   and pn.routecontrol_id = A.routecontrol_id\n" +
					"   and pn.status_id = " +
					"(select status_id\n" +
					"                         from status\n" +
					"                        where statustype = 'PN'\n" +
					"                          and code = '30') and bt.extrabag = 'N')"
					+" ";
		case 59:
			return " (select count(*)\n"+
			"  from bagtag bt, stop s\n"+
			" where bt.pickupstop_id = s.stop_id\n"+
			"   and s.routecontrol_id = A.routecontrol_id) "
			;
		case 60:
			return " (select count(*)\n"+
			"  from bagtag bt, stop s\n"+
			" where bt.pickupstop_id = s.stop_id\n"+
			"   and s.routecontrol_id = A.routecontrol_id\n"+
			"   and bt.status = 1) "
			;
		case 62:
			return " (select count(*)\n"+
			"  from bagtag bt, stop s\n"+
			" where bt.stop_id = s.stop_id\n"+
			"   and s.routecontrol_id = A.routecontrol_id) "
			;
		case 63:
			return " (select count(*)\n"+
			"  from bagtag bt, stop s\n"+
			" where bt.stop_id = s.stop_id\n"+
			"   and s.routecontrol_id = A.routecontrol_id\n"+
			"   and bt.status = 1) "
			;
		case 65:
			return "MNG.EMPLOYEENUMBER";
		case 66:
			return "MNG.NAME";
		case 68:
			return "A.PACKINGNOTEGENERATION";
		case 71:
			return "A.EXPENSEPARKING";
		case 72:
			return "A.EXPENSETOLLS";
		case 73:
			return "A.EXPENSEFUEL";
		case 74:
			return "A.EXPENSEREPAIR";
		case 75:
			return "A.EXPENSEFOOD";
		case 76:
			return "A.EXPENSELODGING";
		case 77:
			return "A.VOUCHERAMOUNT";
		case 79:
			return "A.RAANDROIDVERSION";
		case 80:
			return "A.EMAILSTATUSCNTUSAGERPT";
		case 82:
			return "A.RELIEFDRIVER";
		case 83:
			return "ROUTE.STARTTIME";
		case 84:
			return "ROUTE.ENDTIME";
		// The language ID is concatenated into the SQL rather than bound, since this method
		// returns a column expression and not a statement.
		case 86:
			return "(select DD.CODE from DAY_DESC DD where A.PACKINGDAY_ID = DD.DAY_ID and DD.LANGUAGE_ID = "+languageID+")";
		case 87:
			return getCFsDescriptionSubSelect("A.PACKINGDAY_ID", "DAY", String.valueOf(languageID));
		case 89:
			return "ROUTE.ROUTECODE";
		case 90:
			return "A.RETURNSTATUS";
		case 91:
			return "RCEI.BULKPACKINGSTATUS";
		case 92:
			return "RCEI.BULKPACKINGSTART";
		case 93:
			return "RCEI.BULKPACKINGEND";
		case 94:
			return "RCEI.BULKPACKEDSYSTEMUSER_ID";
		case 95:
			return "RCEI.TRUCKLOADSTATUS";
		case 96:
			return "RCEI.TRUCKLOADSTARTTIMESTAMP";
		case 97:
			return "RCEI.TRUCKLOADENDTIMESTAMP";
		case 98:
			return "RCEI.TRUCKLOADEDSYSTEMUSER_ID";
		case 108:
			return "A.SETTLEMENTORIGIN";
		case 109:
			return " (select max(STARTDOWNLOADTIMESTAMP)" + 
			"       from ROUTECONTROLRADOWNLOAD" + 
			"      where ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
		// Picks the end timestamp of the download with the latest start; if several downloads
		// share that start, the scalar subquery returns more than one row and the query fails.
		case 110:
			return " (select ENDDOWNLOADTIMESTAMP" + 
			"        from ROUTECONTROLRADOWNLOAD" + 
			"       where ROUTECONTROL_ID = A.ROUTECONTROL_ID" + 
			"         and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP)" + 
			"                                         from ROUTECONTROLRADOWNLOAD" + 
			"                                        where ROUTECONTROL_ID = A.ROUTECONTROL_ID)) ";
		case 111:
			return " (select count(ROUTECONTROLRADOWNLOAD_ID)" + 
			"        from ROUTECONTROLRADOWNLOAD" + 
			"       where ROUTECONTROL_ID = A.ROUTECONTROL_ID" + 
			"       group by ROUTECONTROL_ID) ";
		case 112:
			return " (select RCEI2.FINALIZATIONSTATUS" + 
			"        from ROUTECONTROLEXTRAINFO RCEI2" + 
			"       where RCEI2.ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
		case 113:
			return getRecentStartFinalizationTimestamp("A");
		case 114:
			return getRecentEndFinalizationTimestamp("A");
		default:
			return "";
		}
	}
	
}
