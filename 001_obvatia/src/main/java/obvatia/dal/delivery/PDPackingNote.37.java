package obvatia.dal.delivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.response.BPADeliveryDayDTO;
import obvatia.dto.pa.PADeliveryDayDTO;
import obvatia.dto.pa.PAPackingNoteDTO;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.dto.pa.PASystemUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {
	@Override
	public List<BPADeliveryDayDTO> getDeliveryDaysForBPA(final String plantCode, final long plantDepartmentID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<BPADeliveryDayDTO> delieryDayList = new ArrayList<>();

		try {
			// The query is built in one of two shapes: with plantDepartmentID > 0 it filters
			// packing notes by department, matches packed quantities per department and reads
			// status from ROUTECONTROLBPPACKDEPT; otherwise it reads ROUTECONTROLEXTRAINFO. The
			// number of placeholders differs (4 or 6), so the binds below must follow the same
			// condition.
			final String sqlStatement = "select Z.DRIVINGDATE,\r\n" + 
					"       ROUND(sum(case\r\n" + 
					"                   when Z.PERC_PACKED >= 100 then\r\n" + 
					"                    1\r\n" + 
					"                   else\r\n" + 
					"                    0\r\n" + 
					"                 end) / count(1) * 100,\r\n" + 
					"             1) PERC_ROUTES_COMPLETED,\r\n" + 
					"       Z.COLOR\r\n" + 
					"  from (select Q.DRIVINGDATE,\r\n" + 
					"               Q.ROUTECONTROL_ID,\r\n" + 
					"               case sum(Q.TODELIVERQTY)\r\n" + 
					"                 when 0 then\r\n" + 
					"                  0\r\n" + 
					"                 else\r\n" + 
					"                  case\r\n" +
                    (plantDepartmentID > 0 ?
					"                    when RCBPD.BULKPACKINGSTATUS in (?, ?) then\r\n"
                     :
                    "                    when RCE.BULKPACKINGSTATUS in (?, ?) then\r\n") +
					"                     100\r\n" + 
					"                    else\r\n" + 
					"                     ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 2)\r\n" + 
					"                  end\r\n" + 
					"               end PERC_PACKED,\r\n" + 
					"               Q.COLOR\r\n" + 
					"        \r\n" + 
					"          from (select X.DRIVINGDATE,\r\n" + 
					"                       X.ROUTECONTROL_ID,\r\n" + 
					"                       X.CUSTOMER_ID,\r\n" + 
					"                       X.PRODUCT_ID,\r\n" + 
					"                       X.SIZEDEFINITION_ID,\r\n" + 
					"                       X.FINISHINGMETHOD_ID,\r\n" + 
					"                       X.TODELIVERQTY,\r\n" + 
					"                       \r\n" + 
					"                       LEAST(X.TODELIVERQTY,\r\n" + 
					"                             NVL((select sum(NVL(RB.QUANTITYPACKED, 0))\r\n" + 
					"                                   from ROUTECONTROLBULKPACKING RB\r\n" + 
					"                                  where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" + 
					"                                    and NVL(RB.CUSTOMER_LINK_ID, -1) =\r\n" + 
					"                                        NVL(X.CUSTOMER_ID, -1)\r\n" + 
					"                                    and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" + 
					"                                    and RB.SIZEDEFINITION_LINK_ID =\r\n" + 
					"                                        X.SIZEDEFINITION_ID\r\n" + 
					"                                    and RB.FINISHINGMETHOD_ID =\r\n" +
                    (plantDepartmentID > 0 ?
					"                                        X.FINISHINGMETHOD_ID\r\n" +
					"                                    and RB.PLANTDEPARTMENT_ID =\r\n" +
					"                                        X.PLANTDEPARTMENT_ID),\r\n"
                     :
                    "                                        X.FINISHINGMETHOD_ID),\r\n") +
					"                                 0)) PACKEDQTY, -- exclude overdeliveries by taking the least of todeliver qty and packed qty  \r\n" + 
					"                       X.COLOR\r\n" + 
					"                  from (select RC.DRIVINGDATE,\r\n" + 
					"                               RC.ROUTECONTROL_ID,\r\n" + 
					"                               case\r\n" + 
					"                                 when P.BULKPACKINGACTIVESTOCKTYPE = 1 then\r\n" + 
					"                                  C.CUSTOMER_ID\r\n" + 
					"                                 when P.BULKPACKINGACTIVESTOCKTYPE = 2 then\r\n" + 
					"                                  DECODE(C.CUSTOMERRELATED,\r\n" + 
					"                                         1,\r\n" + 
					"                                         C.CUSTOMER_ID,\r\n" + 
					"                                         2,\r\n" + 
					"                                         C.BILLTOCUSTOMER,\r\n" + 
					"                                         3,\r\n" + 
					"                                         C.MASTERACCOUNT_ID,\r\n" + 
					"                                         4,\r\n" + 
					"                                         C.COMMONCUSTOMER_ID,\r\n" + 
					"                                         5,\r\n" + 
					"                                         C.OTHERCUSTOMER_ID,\r\n" + 
					"                                         0,\r\n" + 
					"                                         null,\r\n" + 
					"                                         null)\r\n" + 
					"                                 else\r\n" + 
					"                                  null\r\n" + 
					"                               end CUSTOMER_ID,\r\n" + 
					"                               PNL.PRODUCT_ID,\r\n" + 
					"                               PNL.SIZEDEFINITION_ID,\r\n" + 
					"                               PNL.FINISHINGMETHOD_ID,\r\n" + 
					"                               sum(PNL.TOBEDELIVEREDAMOUNT) TODELIVERQTY,\r\n" + 
					"                               D.COLOR\r\n" + 
					(plantDepartmentID > 0 ?
                    "                              ,PN.PLANTDEPARTMENT_ID\r\n" : "") +
					"                          from ROUTECONTROL RC\r\n" + 
					"                          join PACKINGNOTE PN\r\n" + 
					"                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					"                          join day D\r\n" + 
					"                            on GETDAYNUMBER(RC.DRIVINGDATE) = D.DAYNUMBER\r\n" + 
					"                          join PACKINGNOTELINE PNL\r\n" + 
					"                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
					"                          join PRODUCT P\r\n" + 
					"                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
					"                          join DISTRIBUTIONPOINT DP\r\n" + 
					"                            on DP.DISTRIBUTIONPOINT_ID =\r\n" + 
					"                               PN.DISTRIBUTIONPOINT_ID\r\n" + 
					"                          join DEPARTMENT D\r\n" + 
					"                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
					"                          join CUSTOMER C\r\n" + 
					"                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + 
					"                          join PLANT PT\r\n" + 
					"                            on RC.PLANT_ID = PT.PLANT_ID\r\n" + 
					"                         where PT.CODE = ?\r\n" + 
					"                           and RC.DRIVINGDATE between trunc(sysdate) and trunc(sysdate) + 6\r\n" + 
					"                           and PNL.PUTUPTYPE in (2, 4)\r\n" + 
					"                           and RC.SETTLEMENTSTATUS = ?\r\n" +
                    (plantDepartmentID > 0 ?
					"                           and PN.PLANTDEPARTMENT_ID = ?\r\n" : "") +
					"                         group by RC.DRIVINGDATE,\r\n" + 
					"                                  RC.ROUTECONTROL_ID,\r\n" + 
					"                                  case\r\n" + 
					"                                    when P.BULKPACKINGACTIVESTOCKTYPE = 1 then\r\n" + 
					"                                     C.CUSTOMER_ID\r\n" + 
					"                                    when P.BULKPACKINGACTIVESTOCKTYPE = 2 then\r\n" + 
					"                                     DECODE(C.CUSTOMERRELATED,\r\n" + 
					"                                            1,\r\n" + 
					"                                            C.CUSTOMER_ID,\r\n" + 
					"                                            2,\r\n" + 
					"                                            C.BILLTOCUSTOMER,\r\n" + 
					"                                            3,\r\n" + 
					"                                            C.MASTERACCOUNT_ID,\r\n" + 
					"                                            4,\r\n" + 
					"                                            C.COMMONCUSTOMER_ID,\r\n" + 
					"                                            5,\r\n" + 
					"                                            C.OTHERCUSTOMER_ID,\r\n" + 
					"                                            0,\r\n" + 
					"                                            null,\r\n" + 
					"                                            null)\r\n" + 
					"                                    else\r\n" + 
					"                                     null\r\n" + 
					"                                  end,\r\n" + 
					"                                  PNL.PRODUCT_ID,\r\n" + 
					"                                  PNL.SIZEDEFINITION_ID,\r\n" + 
					"                                  PNL.FINISHINGMETHOD_ID,\r\n" +
                    "                                  D.COLOR\r\n" +
                    (plantDepartmentID > 0 ?
					"        ,PN.PLANTDEPARTMENT_ID\r\n" : "")
				    + ") X) Q\r\n" +
					(plantDepartmentID > 0 ?
				    "          left outer join ROUTECONTROLBPPACKDEPT RCBPD\r\n" +
					"            on RCBPD.ROUTECONTROL_ID = Q.ROUTECONTROL_ID\r\n" +
                    "   \t\t\t\tand RCBPD.PLANTDEPARTMENT_ID = ?" :
				    "          left outer join ROUTECONTROLEXTRAINFO RCE\r\n" +
					"            on RCE.ROUTECONTROL_ID = Q.ROUTECONTROL_ID\r\n") +
					(plantDepartmentID > 0 ?
				    "         group by Q.DRIVINGDATE, Q.ROUTECONTROL_ID, Q.COLOR, RCBPD.BULKPACKINGSTATUS) Z\r\n"
                     :
				    "         group by Q.DRIVINGDATE, Q.ROUTECONTROL_ID, Q.COLOR, RCE.BULKPACKINGSTATUS) Z\r\n") +
					" group by Z.DRIVINGDATE, Z.COLOR\r\n" + 
					" order by Z.DRIVINGDATE";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			// Placeholder order follows the SQL text: the two BULKPACKINGSTATUS values first, then
			// plant code, settlement status, and, only with a department, the two department IDs.
			// Changing the SQL layout means reordering these binds.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 4);
			stmt.setString(index++, plantCode);
			stmt.setInt(index++, 1);
            if (plantDepartmentID > 0) {
                stmt.setLong(index++, plantDepartmentID);
                // The second department ID binds the RCBPD join placeholder, which sits after the
                // PN.PLANTDEPARTMENT_ID filter in the text, so both calls keep this order; index
                // is not advanced because it is the last placeholder.
                stmt.setLong(index, plantDepartmentID);
            }

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				final BPADeliveryDayDTO bpaDeliveryDayDTO = new BPADeliveryDayDTO();
				bpaDeliveryDayDTO.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				// getInt truncates the rounded one-decimal percentage, so 66.7 is reported as 66.
				bpaDeliveryDayDTO.setPercentage(rs.getInt(index++));
				bpaDeliveryDayDTO.setDayColor(rs.getString(index++));
				delieryDayList.add(bpaDeliveryDayDTO);
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
			return delieryDayList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return delieryDayList;
	}

	@Override
	public List<BPADeliveryDayDTO> getDeliveryDaysForStepPacking(final long plantID, final int packingStep) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<BPADeliveryDayDTO> delieryDayList = new ArrayList<>();

		try {
			// Any step other than 1 uses the step 2 query.
			final String sqlStatement = packingStep == 1 ? getDeliveryDaysSQLForStep1() : getDeliveryDaysSQLForStep2();

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			// Step 1 query has four placeholders: two bulk packing TYPE values, plant ID and the
			// PACKINGSTATUS lower bound.
			if (packingStep == 1) {
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 1);
				stmt.setLong(index++, plantID);
				stmt.setInt(index, 1);
			} else {
				// Step 2 query has eleven placeholders in text order: the two TYPE triples (1, 2,
				// 3) for total and packed stop counts, plant ID, the TYPE in the not-exists check,
				// BULKPACKINGACTIVESTOCKTYPE, the excluded packing note status and the
				// PACKINGSTATUS lower bound.
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 3);
				stmt.setLong(index++, plantID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 1);
				// Packing notes with status code "40" in the "PN" group are left out of the check
				// for bulk packed lines.
				stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
				stmt.setInt(index, 1);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				final BPADeliveryDayDTO bpaDeliveryDayDTO = new BPADeliveryDayDTO();
				bpaDeliveryDayDTO.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				bpaDeliveryDayDTO.setPercentage(rs.getInt(index++));
				// Unlike getDeliveryDaysForBPA, index is not advanced after the last column
				// because the loop resets it.
				bpaDeliveryDayDTO.setDayColor(rs.getString(index));
				delieryDayList.add(bpaDeliveryDayDTO);
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
			return delieryDayList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return delieryDayList;
	}

	/**
	 * Per route, COMPLETED is 1 only when every bulk packing row of the bound type has a packed
	 * quantity; a route with no such rows counts as 0. The day percentage is completed routes over
	 * all routes for that day and colour.
	 */
	private String getDeliveryDaysSQLForStep1() {
		return "select X.DRIVINGDATE,\r\n" + 
				"       (sum(X.COMPLETED) / count(X.ROUTECONTROL_ID) * 100) PERCENTAGE,\r\n" + 
				"       X.COLOR\r\n" + 
				"  from (select RC.DRIVINGDATE,\r\n" + 
				"               RC.ROUTECONTROL_ID,\r\n" + 
				"               D.COLOR,\r\n" + 
				"               (select case\r\n" + 
				"                         when TOTAL = 0 then\r\n" + 
				"                          0\r\n" + 
				"                         when PACKED / TOTAL < 1 then\r\n" + 
				"                          0\r\n" + 
				"                         else\r\n" + 
				"                          1\r\n" + 
				"                       end                  from (select (select count(RCBP.ROUTECONTROLBULKPACKING_ID)\r\n" + 
				"                                  from ROUTECONTROLBULKPACKING RCBP\r\n" + 
				"                                 where RCBP.ROUTECONTROL_ID =\r\n" + 
				"                                       RC.ROUTECONTROL_ID\r\n" + 
				"                                   and RCBP.TYPE = ?) TOTAL,\r\n" + 
				"                               (select count(RCBP.ROUTECONTROLBULKPACKING_ID)\r\n" + 
				"                                  from ROUTECONTROLBULKPACKING RCBP\r\n" + 
				"                                 where RCBP.ROUTECONTROL_ID =\r\n" + 
				"                                       RC.ROUTECONTROL_ID\r\n" + 
				"                                   and RCBP.TYPE = ?\r\n" + 
				"                                   and RCBP.QUANTITYPACKED is not null) PACKED\r\n" + 
				"                          from DUAL)) COMPLETED\r\n" + 
				"          from ROUTECONTROL RC\r\n" + 
				"          join day D\r\n" + 
				"            on GETDAYNUMBER(RC.DRIVINGDATE) = D.DAYNUMBER\r\n" + 
				"         where RC.PLANT_ID = ?\r\n" + 
				"           and RC.DRIVINGDATE between TRUNC(sysdate) and TRUNC(sysdate) + 6\r\n" + 
				"           and exists (select 1\r\n" + 
				"                  from PACKINGNOTE PN, PACKINGNOTELINE PNL\r\n" + 
				"                 where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				"                   and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
				"                   and PNL.PUTUPTYPE in (2, 4))\r\n" + 
				"           and RC.PACKINGSTATUS > ?) X\r\n" + 
				" group by X.DRIVINGDATE, X.COLOR\r\n" + 
				" order by X.DRIVINGDATE";
	}

	/**
	 * Same per-route completion rule as step 1, counted over bulk pack stops of the three bound
	 * types instead of bulk packing rows.
	 */
	private String getDeliveryDaysSQLForStep2() {
		return "select X.DRIVINGDATE,\r\n" + 
				"       (sum(X.COMPLETED) / count(X.ROUTECONTROL_ID) * 100) PERCENTAGE,\r\n" + 
				"       X.COLOR\r\n" + 
				"  from (select RC.DRIVINGDATE,\r\n" + 
				"               RC.ROUTECONTROL_ID,\r\n" + 
				"               D.COLOR,\r\n" + 
				"               (select case\r\n" + 
				"                         when TOTAL = 0 then\r\n" + 
				"                          0\r\n" + 
				"                         when PACKED / TOTAL < 1 then\r\n" + 
				"                          0\r\n" + 
				"                         else\r\n" + 
				"                          1\r\n" + 
				"                       end\r\n" + 
				"                  from (select (select count(RCBP.ROUTECONTROLBULKPACKSTOP_ID)\r\n" + 
				"                                  from ROUTECONTROLBULKPACKSTOP RCBP\r\n" + 
				"                                 where RCBP.ROUTECONTROL_ID =\r\n" + 
				"                                       RC.ROUTECONTROL_ID\r\n" + 
				"                                   and RCBP.TYPE in (?, ?, ?)) TOTAL,\r\n" + 
				"                               (select count(RCBP.ROUTECONTROLBULKPACKSTOP_ID)\r\n" + 
				"                                  from ROUTECONTROLBULKPACKSTOP RCBP\r\n" + 
				"                                 where RCBP.ROUTECONTROL_ID =\r\n" + 
				"                                       RC.ROUTECONTROL_ID\r\n" + 
				"                                   and RCBP.TYPE in (?, ?, ?)\r\n" + 
				"                                   and RCBP.QUANTITYPACKED is not null) PACKED\r\n" + 
				"                          from DUAL)) COMPLETED\r\n" + 
				"          from ROUTECONTROL RC\r\n" + 
				"          join day D\r\n" + 
				"            on GETDAYNUMBER(RC.DRIVINGDATE) = D.DAYNUMBER\r\n" + 
				"         where RC.PLANT_ID = ?\r\n" + 
				"           and RC.DRIVINGDATE between TRUNC(sysdate) and TRUNC(sysdate) + 6\r\n" + 
				"           and (exists\r\n" + 
				"                (select 1\r\n" + 
				"                   from ROUTECONTROLBULKPACKING RCBP\r\n" + 
				"                  where RCBP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
				"                    and not exists\r\n" + 
				"                  (select 1\r\n" + 
				"                           from ROUTECONTROLBULKPACKING RCBP2\r\n" + 
				"                          where RCBP2.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
				"                            and RCBP.TYPE = ?\r\n" + 
				"                            and RCBP2.QUANTITYPACKED is null)) or not exists\r\n" + 
				"                (select 1\r\n" + 
				"                   from PACKINGNOTELINE PNL, PRODUCT P, PACKINGNOTE PN\r\n" + 
				"                  where PNL.PUTUPTYPE in (2, 4)\r\n" + 
				"                    and P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
				"                    and P.BULKPACKINGACTIVESTOCKTYPE = ?\r\n" + 
				"                    and PN.STATUS_ID <> ?\r\n" + 
				"                    and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				"                    and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID))\r\n" + 
				"           and RC.PACKINGSTATUS > ?) X\r\n" + 
				" group by X.DRIVINGDATE, X.COLOR\r\n" + 
				" order by X.DRIVINGDATE";
	}

	/**
	 * Fills the packed and parked percentages of the given day DTO in place; nothing is returned.
	 * Cancelled packing notes are left out of both the counts and the total.
	 */
	public void getDeliveryPercentagesForPA(final PADeliveryDayDTO paDeliveryDayDTO, final long packingDepartmentID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Status IDs are looked up by group "PN" and code in the session locale; codes 30, 20 and
		// 40 are used as processed, in progress and cancelled.
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		try {
			final String sqlStatement = "select sum(case\r\n" + 
					"             when PN.STATUS_ID = ? then\r\n" + 
					"              1\r\n" + 
					"             else\r\n" + 
					"              0\r\n" + 
					"           end) as PROCESSEDPN,\r\n" + 
					"       sum(case\r\n" + 
					"             when PN.PARKEDBYEMPLOYEE_ID is not null and PN.STATUS_ID = ? then\r\n" + 
					"              1\r\n" + 
					"             else\r\n" + 
					"              0\r\n" + 
					"           end) as PARKEDPN,\r\n" + 
					"       count(PN.STATUS_ID) as TOTALNUMBER\r\n" + 
					"  from PACKINGNOTE PN\r\n" + 
					" where PN.DELIVERYDATE = ?\r\n" + 
					"   and PN.PLANTDEPARTMENT_ID = ?\r\n" + 
					"   and PN.STATUS_ID != ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, statusProcessed); 
			stmt.setLong(index++, statusInProgress);
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(paDeliveryDayDTO.getDeliveryDate()));
			stmt.setLong(index++, packingDepartmentID);
			stmt.setLong(index++, statusCancelled);

			rs = stmt.executeQuery();
			// The aggregate query always returns one row; with no matching notes the total is 0,
			// and float division then yields NaN (0/0), which Math.round turns into 0.
			if (rs.next()) {
				index = 1;
				float processedPackingNote = rs.getFloat(index++);
				float parkedPackingNotes = rs.getFloat(index++);
				float totalPnNumber = rs.getFloat(index++);
				// Example: 3 processed of 7 notes gives 300/7 = 42.86, stored as 43.
				float packedPercent = (processedPackingNote * 100) / totalPnNumber;
				float parkedPercent = (parkedPackingNotes * 100) / totalPnNumber;
				// a share between 0 and 1 percent is shown as 1 instead of being rounded down to 0
				paDeliveryDayDTO.setPackedPercent(packedPercent > 0 && packedPercent < 1 ? 1 : Math.round(packedPercent));
				paDeliveryDayDTO.setParkedPercent(parkedPercent > 0 && parkedPercent < 1 ? 1 : Math.round(parkedPercent));
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Notes selectable without a question are preferred; the question variant is tried only when
	 * none is found.
	 */
	@Override
	public PAPackingNoteDTO getNextPackingNoteForPA(final PARouteControlDTO selectedRouteControl, final PASystemUserDTO currentSystemUser, int packOrderSetting) throws ServerArchipelException {
		final PAPackingNoteDTO packingNoteResponse = getNextPackingNoteNoQuestion(selectedRouteControl, currentSystemUser, packOrderSetting);
		if (packingNoteResponse != null) {
			return packingNoteResponse;
		} else {
			return getNextPackingNoteWithQuestion(selectedRouteControl, currentSystemUser, packOrderSetting);
		}
	}

}
