package obvatia.dal.delivery;

import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pa.PADeliveryDayDTO;
import obvatia.dto.pa.PAPackingNScanResponseDTO;
import obvatia.dto.pa.PAPackingNoteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {
	private IPDPackingNoteLine pdPackingNoteLine;

	@Override
	public boolean isAutoReplacementAlreadyProcessed(PackingNote packingNote, ProductListPerCustomer plpc) throws ServerArchipelException {
		// The connection belongs to the current transaction. Only the statement and result set are
		// closed here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			long cancellStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			// The first four placeholders are the note keys. The product, size and finishing
			// triple then follows twice, once for each EXISTS subquery, so the binds below must
			// keep that order. The cancelled status ID is written into the SQL as a number, not
			// bound.
			sqlStatement = "select 1\r\n" +
					"  from PACKINGNOTE PN\r\n" +
					" where PN.DISTRIBUTIONPOINT_ID = ?\r\n" +
					"   and PN.ORIGINALDELIVERYDATE = ?\r\n" +
					"   and PN.ORIGIN = ?\r\n" +
					"   and PN.CLEANROOMBATCH = 'N'\r\n" +
					"   and PN.PLANTDEPARTMENT_ID = ?\r\n" +
					"   and (case\r\n" +
					"         when PN.STATUS_ID <> " + cancellStatusID + " and exists\r\n" +
					"          (select 1\r\n" +
					"                 from PACKINGNOTELINE PNL\r\n" +
					"                where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
					"                  and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? and PNL.FINISHINGMETHOD_ID = ?" +
					"                  and PNL.AUTOREPLACEMENTQTY > 0) then\r\n" +
					"          1\r\n" +
					"         when (exists (select 1\r\n" +
					"                         from PACKINGNOTE PKNT\r\n" +
					"                        where PKNT.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID\r\n" +
					"                          and PKNT.STATUS_ID <> " + cancellStatusID + ") and exists\r\n" +
					"               (select 1\r\n" +
					"                  from PACKINGNOTELINE PNL\r\n" +
					"                 where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
					"                   and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? and PNL.FINISHINGMETHOD_ID = ?" +
					"                   and PNL.AUTOREPLACEMENTQTY > 0)) then\r\n" +
					"          1\r\n" +
					"         else\r\n" +
					"          0\r\n" +
					"       end) = 1";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, packingNote.getDistributionPoint().getID());
			stmt.setDate(index++, packingNote.getOriginalDate());
			stmt.setInt(index++, packingNote.getOrigin());
			stmt.setLong(index++, packingNote.getPlantDepartment().getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			index = 1;
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public PAPackingNScanResponseDTO getPackingNoteInfoForScanPA(String packingNoteNumber)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PAPackingNScanResponseDTO packingNScanResponseDTO = null;
		try
		{
			String sqlStatement1 = "select S.CODE,\r\n" +
			"       PN.PLANTDEPARTMENT_ID,\r\n" +
			"       (case\r\n" +
			"         when PN.TRANSPORTARTICLE_ID is not null then\r\n" +
			"          TA2.DESCRIPTION\r\n" +
			"         else\r\n" +
			"          TA.DESCRIPTION\r\n" +
			"       end) as TRANSPORTARTICLE_DESC,\r\n" +
			"       PN.TIMESTAMP,\r\n" +
			"       E.NAME,\r\n" +
			"       (select *\r\n" +
			"          from (select C.PRIMARYID\r\n" +
			"                  from PACKINGNOTECONTAINER PNC, CONTAINER C\r\n" +
			"                 where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
			"                   and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n" +
			"                 order by PNC.TIMESTAMP desc)\r\n" +
			"         where ROWNUM = 1) as CONTAINERPRIMARYID,\r\n" +
			"       PN.ROUTECONTROL_ID\r\n" +
			"  from PACKINGNOTE PN\r\n" +
			"  join STATUS S\r\n" +
			"    on PN.STATUS_ID = S.STATUS_ID\r\n" +
			"  join STANDARDDELIVERY ST\r\n" +
			"    on PN.DISTRIBUTIONPOINT_ID = ST.DISTRIBUTIONPOINT_ID\r\n" +
			"  join TRANSPORTARTICLE_DESC TA\r\n" +
			"    on ST.TRANSPORTARTICLE_ID = TA.TRANSPORTARTICLE_ID\r\n" +
			"  left outer join EMPLOYEE E\r\n" +
			"    on E.EMPLOYEE_ID = PN.PARKEDBYEMPLOYEE_ID\r\n" +
			"  left outer join TRANSPORTARTICLE_DESC TA2\r\n" +
			"    on PN.TRANSPORTARTICLE_ID = TA2.TRANSPORTARTICLE_ID\r\n" +
			" where PN.NOTENUMBER = ?";
			
			stmt = con.prepareStatement(sqlStatement1);
			int index = 1;
			long packingNoteNr = 0;
			try{
			    packingNoteNr = Long.parseLong(packingNoteNumber);
			    // Parsing alone would accept "007" as 7. Requiring the digits to match exactly
			    // rejects leading zeros and a plus sign, so such input gets null rather than a
			    // different note.
			    if(!String.valueOf(packingNoteNr).equals(packingNoteNumber)){
					return null;
				}
			}catch(NumberFormatException e){
				return packingNScanResponseDTO;
			}
			stmt.setLong(index++, packingNoteNr);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				index = 1;
				packingNScanResponseDTO = new PAPackingNScanResponseDTO();
				packingNScanResponseDTO.setStatus(rs.getString(index++));
				packingNScanResponseDTO.setPlantDepartmentID(rs.getLong(index++));
				packingNScanResponseDTO.setTransportArticle(rs.getString(index++));
				packingNScanResponseDTO.setDnTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
				packingNScanResponseDTO.setEmployeeName(rs.getString(index++));
				packingNScanResponseDTO.setDefaultContainerNumber(rs.getString(index++));
				long routeControlId = rs.getLong(index++);
				// getLong returns 0 for a NULL ROUTECONTROL_ID, so a note without route control
				// gets ERR_PN_009. The DTO is still returned and still marked as a packing note.
				if(routeControlId<=0){
					packingNScanResponseDTO.setErrorCode("ERR_PN_009");
				}
				packingNScanResponseDTO.setPackingNote(true);
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return packingNScanResponseDTO;
	}

	@Override
	public PAPackingNoteDTO getPackingNoteInfoForPASA(long packingNoteNumber, int ssPaDayToShow) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PAPackingNoteDTO pn = null;
		String sqlStatement = null;
		try {
			// Every table is inner-joined, so a note missing its route, status, route control or
			// customer chain yields null. The select order must match the reads below, index by
			// index.
			sqlStatement = "select pn.packingnote_id," + //PACKINGNOTE_ID
			"        pn.notenumber, " + //NUMBER
			(ssPaDayToShow == 0 ?  "       pn.deliverydate, ": "       pn.productiondate, ") + //DATE
			"       pn.parkedbyemployee_id," + //PARKEDBYEMPLOYEE_ID
			"        r.packingdeadline,\t\t\t\t" + //ROUTE_PACKINGDEADLINE
			"rc.packingdeadline," + //PACKINGDEADLINE
			"       pn.pnremark," + //REMARK
			"        r.routenumber," + //ROUTENUMBER
			"        r.description," + //ROUTE_DESCRIPTION
			"        s.code," + //STATUS
			"        c.customer_id," + //CUSTOMER_ID
			"        c.name" + //CUSTOMER_NAME
			"   from packingnote       pn," +
			"        route             r," +
			"        status            s," +
			"        distributionpoint dp," +
			"        department        d," +
			"        customer          c," +
			"        routecontrol      rc" +
			"  where pn.notenumber = ?" +
			"    and pn.route_id = r.route_id" +
			"    and pn.status_id = s.status_id" +
			"    and pn.distributionpoint_id = dp.distributionpoint_id" +
			"    and dp.department_id = d.department_id" +
			"    and d.customer_id = c.customer_id" +
			"    and pn.routecontrol_id = rc.routecontrol_id";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteNumber);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				pn = new PAPackingNoteDTO();
				pn.setId(rs.getLong(index++));                        //PACKINGNOTE_ID
				
				pn.setNoteNumber(rs.getLong(index++));                //NUMBER
				
				pn.setPackingNoteDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));   //DATE

				// The day type must follow the same rule as the date column chosen in the query:
				// "D" for 0, "P" otherwise.
				pn.setPackingNoteDayType(ssPaDayToShow == 0 ? "D" : "P");   
				
				pn.setParkedByEmployeeId(rs.getLong(index++));        //PARKEDBYEMPLOYEE_ID
				
				// Use the route's packing deadline when the routecontrol deadline
				// has no time of day set, otherwise the routecontrol one
				Timestamp routePackingDeadline = rs.getTimestamp(index++); //ROUTE PACKINGDEADLINE
				Timestamp routeControlPackingDeadline = rs.getTimestamp(index++); //ROUTECONTROL PACKINGDEADLINE
				// A null route control deadline also counts as 0 hours and 0 minutes, so it falls
				// back to the route deadline. Hours and minutes are read in the ABSCalendar time
				// zone.
				if(getHoursFromTimestamp(routeControlPackingDeadline) == 0 && getMinutesFromTimestamp(routeControlPackingDeadline) == 0){
					pn.setPackingDeadLine(ABSDateUtils.fromTimestampToLong(routePackingDeadline));//PACKINGDEADLINE
				}else{
					pn.setPackingDeadLine(ABSDateUtils.fromTimestampToLong(routeControlPackingDeadline));//PACKINGDEADLINE
				}
				pn.setRemark(rs.getString(index++));                  //REMARK

				pn.setRouteNumber(rs.getLong(index++));               //ROUTENUMBER

				pn.setRouteDescription(rs.getString(index++));        //ROUTE_DESCRIPTION
				
				pn.setStatus(rs.getString(index++));                             //STATUS
				
				pn.setCustomerID(rs.getLong(index++));                           //CUSTOMER_ID
				
				pn.setCustomerName(rs.getString(index++));                      //CUSTOMER_NAME
				
				// The lines are loaded with the status code just read, so this call has to stay
				// after setStatus.
				pn.setPackingNoteLineList(pdPackingNoteLine.getPackingNoteLinesForPASA(pn.getId(), pn.getCustomerID(), pn.getStatus()));
				
				pn.setSsPaDayToShow(ssPaDayToShow);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pn;
	}

	/**
	 * A null timestamp counts as midnight, so the deadline choice above treats it like a date
	 * without a time.
	 */
	private static int getHoursFromTimestamp(Timestamp t) {
		if (t == null) {
			return 0;
		}
		Calendar c = ABSCalendar.getInstance();
		c.setTimeInMillis(t.getTime());
		return c.get(Calendar.HOUR_OF_DAY);
	}

	private static int getMinutesFromTimestamp(Timestamp t) {
		if (t == null) {
			return 0;
		}
	Calendar c = ABSCalendar.getInstance();
		c.setTimeInMillis(t.getTime());
		return c.get(Calendar.MINUTE);
	}
	
	
	@Override
	public boolean isPackingNoteNewOrInProgress(long packingNoteID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Both status IDs are looked up before the query, and the note must have one of them to
		// return true. A missing note returns false.
		long statusPN = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		String sqlStatement = null;
		
		try {
			sqlStatement = 
				"select 1 " 
				+ 
				"  from packingnote pn"
				+ 
				"  where pn.packingnote_id = ?"
				+
				"    and pn.status_id in (? , ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,packingNoteID);
			stmt.setLong(2,statusPN);
			stmt.setLong(3,statusInProgress);
			rs = stmt.executeQuery();
			if (rs.next()){
				return true;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}
	
	@Override
	public Language getLanguageFromPackingNoteID(long packingNoteID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			// This walks from the note through distribution point, department and customer to the
			// language. A missing link anywhere gives no row, so the method returns null.
			sqlStatement = 
				"select l.language_id, l.code, l.description, l.translatedescription\r\n"
				+ 
				"  from languages l\r\n"
				+ 
				" where l.language_id =\r\n"
				+
				"       (select c.language_id\r\n"
				+
				"          from customer c\r\n"
				+
				"         where c.customer_id =\r\n"
				+
				"               (select d.customer_id\r\n"
				+
				"                  from department d\r\n"
				+
				"                 where d.department_id =\r\n"
				+
				"                       (select dp.department_id\r\n"
				+
				"                          from distributionpoint dp\r\n"
				+
				"                         where dp.distributionpoint_id =\r\n"
				+
				"                               (select pn.distributionpoint_id\r\n"
				+
				"                                  from packingnote pn\r\n"
				+
				"                                 where pn.packingnote_id = ?))))"; 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,packingNoteID);
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return null;
			}

			Language l = new Language(rs.getLong(1));
			l.setCode(rs.getString(2));
			l.setDescription(rs.getString(3));
			// Only the exact value "Y" enables translation. NULL or any other value disables it.
			l.setTranslateDescription("Y".equals(rs.getString(4)));
			
			return l;
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);		
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	@Override
	public void updatePackingNoteParkedBy(PAPackingNoteDTO pn) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = 
				"update packingnote"
				+ 
				"    set parkedbyemployee_id = ?,"
				+
				"    employee_id = ?"
				+
				" where notenumber = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// -999 sets both the parked-by and the employee column to NULL. Any other value is
			// written to both columns.
			if(pn.getParkedByEmployeeId() != -999L){
				stmt.setLong(index++,pn.getParkedByEmployeeId());
				stmt.setLong(index++,pn.getParkedByEmployeeId());
			}else{
				stmt.setNull(index++, Types.NUMERIC);
				stmt.setNull(index++, Types.NUMERIC);
			}
			stmt.setLong(index++,pn.getNoteNumber());
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);		
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updatePackingNoteLinesDeliveredAmount(long packingNoteID, int value) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			// Every line of the note gets the same delivered amount. The subquery returns the
			// given ID only when the note exists, so an unknown ID updates nothing.
			sqlStatement = 
				"update PACKINGNOTELINE PNL\r\n"
				+ 
				"   set PNL.DELIVEREDAMOUNT = ?\r\n"
				+ 
				" where PNL.PACKINGNOTE_ID =\r\n"
				+
				"       (select PN.PACKINGNOTE_ID\r\n"
				+
				"          from PACKINGNOTE PN\r\n"
				+
				"         where PN.PACKINGNOTE_ID = ?)"; 
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++,value);
			stmt.setLong(index++,packingNoteID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);		
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public List<PADeliveryDayDTO> getDeliveryDaysForPA(long packingDepartmentID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PADeliveryDayDTO> delieryDayList = new ArrayList<PADeliveryDayDTO>();
		long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		try
		{
			String sqlStatement = "select DRIVINGDATE, COLOR\r\n"+
			"  from (select distinct RC.DRIVINGDATE, D.COLOR\r\n"+
			"          from PACKINGNOTE PN, day D, ROUTECONTROL RC\r\n"+
			"         where RC.DRIVINGDATE >= TRUNC(sysdate)\r\n"+
			"           and PN.DAYNUMBER = D.DAYNUMBER\r\n"+
			"           and PN.PLANTDEPARTMENT_ID = ?\r\n"+
			"           and PN.STATUS_ID != ?\r\n"+
			"           and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"+
			"         order by DRIVINGDATE asc)\r\n" +
			" where ROWNUM <= 4\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, packingDepartmentID);
			stmt.setLong(index++, statusCancelled);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;
				PADeliveryDayDTO paDeliveryDayDTO = new PADeliveryDayDTO();
				paDeliveryDayDTO.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				paDeliveryDayDTO.setDayColor(rs.getString(index++));
				
				// A further lookup runs for each returned day, so the list holds at most four DTOs
				// with their percentages filled in.
				getDeliveryPercentagesForPA(paDeliveryDayDTO, packingDepartmentID);
				
				delieryDayList.add(paDeliveryDayDTO);
			}
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return delieryDayList;
	}
}
