package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dto.bpa.response.BPADeliveryDayDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	protected IPDProductListPerCustomer pdProductListPerCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/** 
	 * This method retrieves Packing notes by Stop ID and DistributionPoint ID.
	 * Cancelled and completed packing notes are ignored.
	 * 
	 * @param stopID 
	 * @param distribPointID 
	 * @return list of PackingNote
	 */
	@Override
	public List<PackingNote> getPackingNotesForColliUpdate(long stopID, long distribPointID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNote> packingNoteList = new ArrayList<PackingNote>();
		String sqlStatement = 
				  "select PN.PACKINGNOTE_ID, PN.NUMBEROFCOLLI \r\n" + 
				  "         from PACKINGNOTE PN\r\n" + 
				  "        where PN.STOP_ID = ?\r\n" + 
				  "          and PN.DISTRIBUTIONPOINT_ID = ?\r\n" +
			      "          and PN.STATUS_ID <> ?\r\n" +
			      "          and PN.STATUS_ID <> ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1; 
			// Status codes "40" (cancelled) and "30" (completed) are resolved to ids per session
			// locale; both are excluded by the two "<>" conditions.
			long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			long statusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			stmt.setLong(idx++, stopID);
			stmt.setLong(idx++, distribPointID);
			stmt.setLong(idx++, statusCancelled);
			stmt.setLong(idx, statusCompleted);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				PackingNote pn = new PackingNote(rs.getLong(idx++));
				pn.setNumberOfColli(rs.getInt(idx));
				// Only the id is known here; the distribution point and stop are new objects built
				// from the call arguments, not loaded from the row.
				pn.setDistributionPoint(new DistributionPoint(distribPointID));
				pn.setStop(new Stop(stopID));
				packingNoteList.add(pn);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns an empty list when nothing matches; if the handler does not throw, an error also
		// ends with the rows read so far.
		return packingNoteList;
	}

	@Override
	public List<Long> listOfStopIDsThatHaveASalesNote(Date drivingDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		// Only notes with status code "30" qualify.
		Status status = new Status(appServerCache.getStatusID("PN", "30", getSession().getLocale()));
		List<Long> listOfStopIDsThatHaveASalesNote = new ArrayList<>();
		try {
			sqlStatement = "select PN.STOP_ID\n" + 
			  "  from PACKINGNOTE PN\n" + 
			  "  join WORKORDER WO\n" + 
			  "    on PN.SALESNOTE_ID = WO.WORKORDER_ID\n" + 
			  "  join CUSTOMER C\n" + 
			  "    on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
			  " where PN.ORIGIN = ?\n" + 
			  "   and PN.STATUS_ID = ?\n" + 
			  "   and PN.DELIVERYDATE = ?\n" + 
			  "   and PN.PROCESSBUSINESSUNIT_ID = ?\n" + 
			  "   and PN.INVOICESTATUS = ?" +
			  "    and C.DEFAULTINVOICEBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			// Only notes whose ORIGIN is 11 and whose INVOICESTATUS is 0 (bound last) are counted.
			stmt.setInt(i++, 11);
			stmt.setLong(i++, status.getID());
			stmt.setDate(i++, drivingDate);
			// Restricted to the session's current business unit, and the customer's default
			// invoice unit must match it.
			stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(i, 0);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// A stop with several qualifying notes appears once per note; duplicates are kept.
				listOfStopIDsThatHaveASalesNote.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return listOfStopIDsThatHaveASalesNote;
	}
	
	public List<PackingNote> getNotBilledPNForBillingDaysOnly(long customerID, List<Status> statuses, long routeControlID, Date date) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		// Read once per call; it decides both the SQL text and whether the extra date bind is set.
		boolean hasAUSCUSTOM = this.systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
		// Concatenated into the SQL rather than bound, so a customer product line with this size
		// definition matches any line size.
		long specialSizeID = pdProductListPerCustomer.getSpecialSizeID();
		try {
			List<Long> statusIDs = statuses.stream().map(PersistentObject::getID).collect(Collectors.toList());
			// Placeholder order here is customer, route control, optional earliest delivery date,
			// invoice date, customer again, active date, day number; the binds below follow that
			// order, so the optional date must stay between the status list and the exists
			// subquery.
			String sqlStatement = "select PN.PACKINGNOTE_ID,\r\n" + 
					"       PN.DELIVERYDATE,\r\n" + 
					"       PN.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       DIP.COSTCENTER_ID,\r\n" + 
					"       PN.NOTENUMBER,\r\n" + 
					"       PN.NUMBEROFGARMENTSINLOCKER,\r\n" + 
					"       PN.NUMBEROFLOCKERS,\r\n" + 
					"       PN.FREEOFCHARGEREASON_ID,\r\n" + 
					"       PN.ORIGIN,\r\n" + 
					"       PN.PROCESSBUSINESSUNIT_ID,\r\n" + 
					"       PN.INVOICEBUSINESSUNIT_ID\r\n" + 
					"   from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP\r\n" + 
					"where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\r\n" + 
					"   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" + 
					"   and DEP.CUSTOMER_ID = ? \r\n" + 
					"   and PN.ROUTECONTROL_ID != ? \r\n" + 
					"   and " + prepareConditionsForSqlInSplitted("PN.STATUS_ID", statusIDs, statusIDs.size()) + "\r\n" + 
					( hasAUSCUSTOM ? "   and PN.DELIVERYDATE >= ? \r\n" : "" ) + 
					"   and exists\r\n" + 
					"(select 1 \r\n" + 
					"          from PACKINGNOTELINEDELIVINV PNLDV,\r\n" + 
					"               INVOICEHEADER           IH,\r\n" + 
					"               PACKINGNOTELINE         PNL,\r\n" + 
					"               PRODUCTLISTPERCUSTOMER  PLPC,\r\n" + 
					"               PRODUCTDELIVERYDAY PLD,\r\n" + 
					"               day \r\n" + 
					"         where IH.INVOICEDATE < ? \r\n" + 
					"           and PNLDV.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\r\n" + 
					"           and PNL.PACKINGNOTELINE_ID = PNLDV.PACKINGNOTELINE_ID\r\n" + 
					"           and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
					"           and PNL.INVOICEHEADER_ID is null\r\n" + 
					"           and PLPC.CUSTOMER_ID = ? \r\n" + 
					"           and PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
					"           and (PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID or\r\n" + 
					"               PLPC.SIZEDEFINITION_ID = " + specialSizeID + " )\r\n" + 
					"           and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
					"           and ? between PLPC.DATEACTIVE and  PLPC.DATEINACTIVE\r\n" +
					"           and PLD.PRODUCTLISTPERCUSTOMER_ID =  PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
					"           and PLD.DELIVERYTYPE = 'B'\r\n" +
					"           and PLD.DAY_ID = DAY.DAY_ID\r\n" +
					"           and DAY.DAYNUMBER = ? )\r\n" +
					" \r\n" + 
					" order by PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID\r\n" + 
					"";
			// Locks the selected packing note rows until the transaction ends, so another
			// transaction cannot bill the same notes at the same time.
			sqlStatement += " for update of PN.PACKINGNOTE_ID ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, routeControlID);
			
			// with AUSCUSTOM only notes delivered within the last 14 days are taken
			if (hasAUSCUSTOM) {
				// The date placeholder exists only when AUSCUSTOM is present, so this bind must
				// stay inside the same condition or every later index shifts by one. Example: date
				// 2024-03-15 gives a lower bound of 2024-03-01.
				stmt.setDate(index++, ABSDateUtils.getDatePlusDays(date, -14));
			}
			
			stmt.setDate(index++, date);
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, date);
			// Matched against DAY.DAYNUMBER, so only notes with a product whose delivery type 'B'
			// day falls on the weekday of the given date are returned.
			stmt.setInt(index, ABSDateUtils.getABSDayOfWeek(date));			
			rs = stmt.executeQuery();
			return getNotInvoicedNotesFromRS(rs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<>();
	}
	
	/**
	 * This method will return the printed, not invoiced notes of the given customer
	 * that are connected to other routes whose invoices were generated
	 * (DB col INVOICESGENERATED) and that are delivered on or before the given date,
	 * for the given business unit. Notes of some origins are excluded.
	 * @param customerID
	 * @param invoiceBU
	 * @param routeControlID
	 * @param date
	 * @return a list of packing notes
	 */
	private List<PackingNote> getNotInvoiceNotesLinkedToOlderRoutes(long customerID, long invoiceBU, long routeControlID, Date date) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Only printed notes (status code "30") are taken; the id is put into the SQL text rather
		// than bound.
		long printedPNStatusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		
		try {
			String sqlStatement = 
				"select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID,\n" +
				"       PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID,\n" +
				"       PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID\n" +
				"  from PACKINGNOTE       PN,  \n" +
				"       DISTRIBUTIONPOINT DIP,\n" +
				"       DEPARTMENT        DEP, \n" +
				"       ROUTECONTROL RC\n" +
				" where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
				"   and PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
				"   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
				"   and RC.ROUTECONTROL_ID != ? and RC.INVOICESGENERATED = 3   and DEP.CUSTOMER_ID = ? \n" +
				"   and PN.STATUS_ID = " + printedPNStatusID + " and PN.INVOICESTATUS = 0   and (PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ? or PN.INTERNALPROCESSINGBU_ID = ?)\n" +
				"   and PN.DELIVERYDATE <= ? \n" +
				"   and exists (SELECT 1\n" +
				"          FROM PACKINGNOTELINE PNL \n" +
				"         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n" +
				"           and nvl(PNL.INVOICEHEADER_ID, 0) = 0 \n" +
				"        UNION ALL\n" +
				"        SELECT 1\n" +
				"          FROM PACKINGNOTECONTAINER PNC \n" +
				"         WHERE PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n" +
				"           and nvl(PNC.INVOICEHEADER_ID, 0) = 0) ";
			// Notes of these origins are never picked up as older uninvoiced notes.
			sqlStatement += " and PN.ORIGIN != 5 " + 
							" and PN.ORIGIN != 6 " + 
							" and PN.ORIGIN != 11 " + 
							" and PN.ORIGIN != 12 ";
			sqlStatement += " order by PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID ";
			// Row lock as above; the notes stay locked for the rest of the transaction.
			sqlStatement += " for update of PN.PACKINGNOTE_ID ";
			stmt = con.prepareStatement(sqlStatement);
			// The same business unit id is bound three times, so a note matches if its invoice,
			// process or internal processing unit equals it.
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, invoiceBU);
			stmt.setLong(4, invoiceBU);
			stmt.setLong(5, invoiceBU);
			stmt.setDate(6, date);
			rs = stmt.executeQuery();
			return getNotInvoicedNotesFromRS(rs);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<>();		
	}
	
	@Override
	public void linkSalesOrderToPn(long salesOrderID, long packintNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Also stamps the current system user and time on the row. If no row has this id,
			// nothing is updated and no error is raised here.
			stmt = con.prepareStatement("update PACKINGNOTE set SALESNOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?");
			int idx = 1;
			stmt.setLong(idx++, salesOrderID);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx, packintNoteID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public PackingNote getTruckReplenishmentPackingNote(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote packingNote = null;
		long statusCancelled = appServerCache.getStatusID("PN", "40",
				getSession().getLocale());
		try {
			String sqlStatement =
					"select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.STOPNUMBER, PN.STOP_ID\r\n" + 
					"  from ROUTECONTROL RC, TRUCK T, STOP S, PACKINGNOTE PN\r\n" + 
					" where T.CODE = RC.TRUCKCODE\r\n" + 
					"   and RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n" + 
					"   and S.CUSTOMER_LINK_ID = T.INTERNALCUSTOMER_ID\r\n" + 
					"   and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					"   and PN.STOP_ID = S.STOP_ID\r\n" + 
					"   and PN.ORIGIN = ?\r\n" + 
					"   and RC.ROUTECONTROL_ID = ?\r\n" + 
					"   and PN.STATUS_ID != ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Origin value that marks truck replenishment notes in this query.
			stmt.setInt(index++, 20);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, statusCancelled);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				packingNote = new PackingNote(rs.getLong(index++));
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setStopNumber(rs.getInt(index++));
				packingNote.setStop(new Stop(rs.getLong(index)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNote;
	}

	@Override
	public List<BPADeliveryDayDTO> getDeliveryDaysForPackingByStop(String plantCode, long plantDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPADeliveryDayDTO> deliveryDayList = new ArrayList<BPADeliveryDayDTO>();		
		try {
			// The bind order must follow the placeholder order in the text: two bulk-packing
			// status values in the CASE, then three plant department ids when plantDepartmentID >
			// 0 (TOTAL, PACKED, outer join), the plant code, the department id again for the
			// exists clause, two put-up types and the settlement status. Changing a conditional
			// fragment means changing the matching binds below.
			String sqlStatement = 
				"select X.DRIVINGDATE,\r\n" + 
				"       (sum(X.COMPLETED) / count(X.ROUTECONTROL_ID) * 100) PERCENTAGE,\r\n" + 
				"       X.COLOR\r\n" + 
				"  from (select RC.DRIVINGDATE,\r\n" + 
				"               RC.ROUTECONTROL_ID,\r\n" + 
				"               D.COLOR,\r\n" + 
				"               (select case\r\n" + 
				"                         when TOTAL = 0 then\r\n" + 
				"                          0\r\n" + 
				(plantDepartmentID > 0 ? 
				"                         when RCBPD.BULKPACKINGSTATUS in (?, ?) then\r\n" :
				"                         when RCE.BULKPACKINGSTATUS in (?, ?) then\r\n") + 
				"                          1\r\n" + 
				"                         when PACKED / TOTAL < 1 then\r\n" + 
				"                          0\r\n" + 
				"                         else\r\n" + 
				"                          1\r\n" + 
				"                       end\r\n" + 
				"                  from (select (select count(RCBPS.ROUTECONTROLBULKPACKSTOP_ID)\r\n" + 
				"                                  from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + 
				"                                 where RCBPS.ROUTECONTROL_ID =\r\n" + 
				"                                       RC.ROUTECONTROL_ID\r\n" + 
				(plantDepartmentID > 0 ? 
				"                                   and RCBPS.PLANTDEPARTMENT_ID = ?\r\n" : "") + 
				"                               ) TOTAL,\r\n" + 
				"                               (select count(RCBPS.ROUTECONTROLBULKPACKSTOP_ID)\r\n" + 
				"                                  from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + 
				"                                 where RCBPS.ROUTECONTROL_ID =\r\n" + 
				"                                       RC.ROUTECONTROL_ID\r\n" + 
				"                                   and RCBPS.QUANTITYPACKED is not null\r\n" + 
				(plantDepartmentID > 0 ? 
				"                                   and RCBPS.PLANTDEPARTMENT_ID = ?\r\n" : "") + 
				"                               ) PACKED\r\n" + 
				"                          from DUAL)) COMPLETED\r\n" + 
				"          from ROUTECONTROL RC\r\n" + 
				(plantDepartmentID > 0 ? 
				"          left outer join ROUTECONTROLBPPACKDEPT RCBPD\r\n" + 
				"            on RCBPD.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
				"   			and RCBPD.PLANTDEPARTMENT_ID = ?\r\n" :
				"          left outer join ROUTECONTROLEXTRAINFO RCE\r\n" + 
				"            on RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n") + 
				"          join PLANT P\r\n" + 
				"            on RC.PLANT_ID = P.PLANT_ID\r\n" + 
				"          join day D\r\n" + 
				"            on GETDAYNUMBER(RC.DRIVINGDATE) = D.DAYNUMBER\r\n" + 
				"         where RC.PLANT_ID = P.PLANT_ID\r\n" + 
				"           and P.CODE = ?\r\n" + 
				"           and RC.DRIVINGDATE between TRUNC(sysdate) and TRUNC(sysdate) + 6\r\n" + 
				"           and exists (select 1\r\n" + 
				"                  from PACKINGNOTE PN, PACKINGNOTELINE PNL\r\n" + 
				"                 where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				"                   and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
				(plantDepartmentID > 0 ? 
				"                   and PN.PLANTDEPARTMENT_ID = ?\r\n" : "") + 
				"                   and PNL.PUTUPTYPE in (?, ?))\r\n" + 
				"           and RC.SETTLEMENTSTATUS = ?) X\r\n" + 
				" group by X.DRIVINGDATE, X.COLOR\r\n" + 
				" order by X.DRIVINGDATE\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// These two values feed "BULKPACKINGSTATUS in (?, ?)"; a route in either status counts
			// as fully packed (1) even if not every stop has a packed quantity.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 4);
			// Three binds here because the department filter appears in TOTAL, PACKED and the
			// outer join, in that text order, all before P.CODE.
			if (plantDepartmentID > 0) {
				stmt.setLong(index++, plantDepartmentID);
				stmt.setLong(index++, plantDepartmentID);
				stmt.setLong(index++, plantDepartmentID);
			}
			stmt.setString(index++, plantCode);
			// This fourth department bind belongs to the exists clause, which comes after P.CODE
			// in the text, so it cannot move up with the other three.
			if (plantDepartmentID > 0) {
				stmt.setLong(index++, plantDepartmentID);
			}
			// Put-up types for "PNL.PUTUPTYPE in (?, ?)"; only routes that have a packing note
			// line of one of these types are counted.
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 4L);
			stmt.setInt(index, 1);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				BPADeliveryDayDTO bpaDeliveryDayDTO = new BPADeliveryDayDTO();
				bpaDeliveryDayDTO.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				// PERCENTAGE is the share of routes on that driving date and day colour whose
				// COMPLETED flag is 1, times 100; for example 3 completed routes out of 4 give 75.
				// A route with no bulk-pack stops (TOTAL = 0) counts as not completed unless its
				// status is one of the two above.
				bpaDeliveryDayDTO.setPercentage(rs.getInt(index++));
				bpaDeliveryDayDTO.setDayColor(rs.getString(index));
				deliveryDayList.add(bpaDeliveryDayDTO);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return deliveryDayList;
	}
}
