package obvatia.dal.delivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pa.PAPackingNoteDTO;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.dto.pa.PASystemUserDTO;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {
	public PAPackingNoteDTO getNextPackingNoteNoQuestion(PARouteControlDTO selectedRouteControl, PASystemUserDTO currentSystemUser, int packOrderSetting) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PAPackingNoteDTO packingNoteResponse = null;
		List<PAPackingNoteDTO> packingNoteResponseList = new ArrayList<PAPackingNoteDTO>();
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		
		
		String sqlStatementCase13 = null; 
		try{
		// An empty or null rejected list gives a zero-length array, so the NOTENUMBER filter is
		// left out of the SQL entirely and no extra parameters are bound.
		String[] rejectedNoteNumbers = splitNoteNumbers(selectedRouteControl.getPackingNoteNumbersRejected());
		// The order of the ? markers in this text fixes the bind order below. There are three rule
		// branches, then route control, two stop statuses, plant department, and finally one
		// marker per rejected note. ROWNUM allows at most two rows. The second row only tells
		// whether the first note is the last one for its stop.
		sqlStatementCase13 = 	"select NEXTPACKINGNOTE.RULE,\r\n" + 
								"				NEXTPACKINGNOTE.PACKINGNOTE_ID,\r\n" + 
								"       NEXTPACKINGNOTE.STOP_ID,\r\n" + 
								"       NEXTPACKINGNOTE.NOTENUMBER,\r\n" + 
								"       NEXTPACKINGNOTE.ROUTECONTROL_ID,\r\n" + 
								"				NEXTPACKINGNOTE.PLANTDEPARTMENT_ID\r\n" + 
								"  from (\r\n" + 
								"        -- case 1 this employee and not parked\r\n" + 
								"        select 1 RULE, PN.PACKINGNOTE_ID, PN.STOP_ID, PN.NOTENUMBER, PN.ROUTECONTROL_ID, PN.PLANTDEPARTMENT_ID\r\n" + 
								"          from PACKINGNOTE PN\r\n" + 
								"         where PN.STATUS_ID = ? \r\n" + 
								"           and PN.SYSTEMUSER_ID = ? \r\n" + 
								"           and PN.PARKEDBYEMPLOYEE_ID is null\r\n" + 
								"        union\r\n" + 
								"        -- case 2 one already packed for the customer by this employee\r\n" + 
								"        select 2 RULE, PN.PACKINGNOTE_ID, PN.STOP_ID, PN.NOTENUMBER, PN.ROUTECONTROL_ID, PN.PLANTDEPARTMENT_ID\r\n" + 
								"          from PACKINGNOTE PN\r\n" + 
								"         where PN.STATUS_ID = ? \r\n" + 
								"           and exists (select PP.PACKINGNOTE_ID\r\n" + 
								"                  from PACKINGNOTE PP\r\n" + 
								"                 where PP.SYSTEMUSER_ID = ? \r\n" + 
								"                   and (PP.STATUS_ID = ? \r\n" + 
								" 										or PP.PARKEDBYEMPLOYEE_ID =\r\n" + 
								"                       (select S.EMPLOYEE_ID\r\n" + 
								"                           from SYSTEMUSER S\r\n" + 
								"                          where S.SYSTEMUSER_ID = PP.SYSTEMUSER_ID))\r\n" + 
								"                   and PP.STOP_ID = PN.STOP_ID)\r\n" + 
								"        union\r\n" + 
								"        --case 3 new customer, no one has started it yet\r\n" + 
								"        select 3 RULE, PN.PACKINGNOTE_ID, PN.STOP_ID, PN.NOTENUMBER, PN.ROUTECONTROL_ID, PN.PLANTDEPARTMENT_ID\r\n" + 
								"          from PACKINGNOTE PN\r\n" + 
								"         where PN.STATUS_ID = ? \r\n" + 
								"           and not exists (select PP.PACKINGNOTE_ID\r\n" + 
								"                  from PACKINGNOTE PP\r\n" + 
								"                 where PP.STATUS_ID != ? \r\n" + 
								"                   and PP.STOP_ID = PN.STOP_ID)) NEXTPACKINGNOTE,\r\n" + 
								"       STOP S\r\n" + 
								" where NEXTPACKINGNOTE.ROUTECONTROL_ID = ?\r\n" + 
								"   and NEXTPACKINGNOTE.STOP_ID = S.STOP_ID\r\n" +
								"		and S.STATUS not in (?, ?)\r\n" +
								" 	and NEXTPACKINGNOTE.PLANTDEPARTMENT_ID = ?\r\n" +
									(rejectedNoteNumbers.length > 0 ? ("and NEXTPACKINGNOTE.NOTENUMBER not in (" + placeholders(rejectedNoteNumbers.length) + ") ") : "") + "\r\n" +								
								"   and ROWNUM <= 2 \r\n" + 
								" order by NEXTPACKINGNOTE.RULE asc, S.STOPNUMBER " + (packOrderSetting == 0 ? "asc" : "desc") + "\r\n";
		
			// Bind order: 1 in-progress (rule 1), 2 user (rule 1), 3 new (rule 2), 4 user (rule 2
			// subquery), 5 completed (rule 2 subquery), 6 new (rule 3), 7 new (rule 3 subquery
			// "!="), 8 route control, 9-10 excluded stop statuses, 11 plant department, 12+
			// rejected notes. Adding or moving a ? in the SQL means renumbering from that point
			// on.
			stmt = con.prepareStatement(sqlStatementCase13);
			int index=1;
			stmt.setLong(index++, statusInProgress);
			stmt.setLong(index++, currentSystemUser.getId());
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, currentSystemUser.getId());
			stmt.setLong(index++, statusCompleted);
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, selectedRouteControl.getRouteControlId());
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			stmt.setLong(index++, selectedRouteControl.getPlantDepartmentId());
			// Rejected note numbers are bound as strings, one per placeholder generated by
			// placeholders(), so the loop count always matches the SQL.
			for (String noteNumber : rejectedNoteNumbers) {
				stmt.setString(index++, noteNumber);
			}
			rs = stmt.executeQuery();
			
			while (rs.next()){
				// column 1 is RULE, the note data starts at column 2
				index = 2;
				packingNoteResponse = new PAPackingNoteDTO();
				packingNoteResponse.setId(rs.getLong(index++));
				packingNoteResponse.setStopID(rs.getLong(index++));
				packingNoteResponse.setNoteNumber(rs.getLong(index++));
				// PLANTDEPARTMENT_ID is selected but not copied into the DTO.
				packingNoteResponse.setRouteControlId(rs.getLong(index));
				packingNoteResponseList.add(packingNoteResponse);
			}
			// the first note is the last one for its stop when the next candidate belongs to another stop
			if (packingNoteResponseList.size() > 1) {
				packingNoteResponse = packingNoteResponseList.get(0);
				if (packingNoteResponse.getStopID() != packingNoteResponseList.get(1).getStopID()) {
					packingNoteResponse.setLastPNforStop(true);
				}
			}
			
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		// This returns null when no row matches. Otherwise it returns the first row. Callers must
		// handle null here, unlike getNextPackingNoteWithQuestion, which returns an empty DTO.
		return packingNoteResponse;
		
	}
		
	public PAPackingNoteDTO getNextPackingNoteWithQuestion(PARouteControlDTO selectedRouteControl, PASystemUserDTO currentSystemUser, int packOrderSetting) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The DTO is created up front, so this method never returns null. When no note qualifies,
		// the caller gets a DTO with default fields.
		PAPackingNoteDTO packingNoteResponse = new PAPackingNoteDTO();
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

		
		
		String sqlStatement = null; 
		
		int index = 2;
		try{
		String[] rejectedNoteNumbers = splitNoteNumbers(selectedRouteControl.getPackingNoteNumbersRejected());
		// Rules 4-7 are unioned the same way as in the no-question query. The outer filters and
		// the ? order follow the same pattern, but here there are 13 fixed markers before the
		// rejected notes.
		sqlStatement = 	"select NEXTPACKINGNOTE.RULE,\r\n" + 
						"       NEXTPACKINGNOTE.PACKINGNOTE_ID,\r\n" + 
						"       NEXTPACKINGNOTE.STOP_ID,\r\n" + 
						"       NEXTPACKINGNOTE.NOTENUMBER,\r\n" + 
						"       NEXTPACKINGNOTE.ROUTECONTROL_ID,\r\n" + 
						"				NEXTPACKINGNOTE.EMPLOYEENAME,\r\n" + 
						"       NEXTPACKINGNOTE.TIMESTAMP,\r\n" + 
						"				NEXTPACKINGNOTE.PLANTDEPARTMENT_ID\r\n" + 
						"  from (\r\n" + 
						"        -- case 4 packing note in progress prev. started by different user\r\n" + 
						"        select 4 RULE,\r\n" + 
						"                PN.PACKINGNOTE_ID,\r\n" + 
						"                PN.STOP_ID,\r\n" + 
						"                PN.NOTENUMBER,\r\n" + 
						"                PN.ROUTECONTROL_ID,\r\n" + 
						"								 (select NVL(E.NAME, SU.USERNAME)\r\n" + 
						"                   from SYSTEMUSER SU\r\n" + 
						"                   left join EMPLOYEE E\r\n" + 
						"                     on SU.EMPLOYEE_ID = E.EMPLOYEE_ID\r\n" + 
						"                  where SU.SYSTEMUSER_ID = PN.SYSTEMUSER_ID) EMPLOYEENAME,\r\n" + 
						"                PN.TIMESTAMP,\r\n" + 
						"								 PN.PLANTDEPARTMENT_ID\r\n" + 
						"          from PACKINGNOTE PN\r\n" + 
						"         where PN.STATUS_ID = ?\r\n" + 
						"           and exists (select PP.PACKINGNOTE_ID\r\n" + 
						"                  from PACKINGNOTE PP\r\n" + 
						"                 where PP.SYSTEMUSER_ID != ?\r\n" + 
						"                   and PP.STATUS_ID = ?\r\n" + 
						"                   and PP.STOP_ID = PN.STOP_ID)\r\n" + 
						"        union\r\n" + 
						"        -- case 5 packing note previous started by a different user and left open for 30 minutes\r\n" + 
						"        select 5 RULE,\r\n" + 
						"                PN.PACKINGNOTE_ID,\r\n" + 
						"                PN.STOP_ID,\r\n" + 
						"                PN.NOTENUMBER,\r\n" + 
						"                PN.ROUTECONTROL_ID,\r\n" + 
						"								 (select NVL(E.NAME, SU.USERNAME)\r\n" + 
						"                   from SYSTEMUSER SU\r\n" + 
						"                   left join EMPLOYEE E\r\n" + 
						"                     on SU.EMPLOYEE_ID = E.EMPLOYEE_ID\r\n" + 
						"                  where SU.SYSTEMUSER_ID = PN.SYSTEMUSER_ID) EMPLOYEENAME,\r\n" + 
						"                PN.TIMESTAMP,\r\n" + 
						"								 PN.PLANTDEPARTMENT_ID\r\n" + 
						"          from PACKINGNOTE PN\r\n" + 
						"         where PN.STATUS_ID = ?\r\n" + 
						"           and PN.SYSTEMUSER_ID != ? \r\n" +
						"           and PN.PARKEDBYEMPLOYEE_ID is null\r\n" + 
						"           and ROUND((sysdate - PN.TIMESTAMP) * (60 * 24), 0) > 30\r\n" + 
						"        union\r\n" + 
						"        --case 6 parked notes for this user\r\n" + 
						"        select 6 RULE,\r\n" + 
						"                PN.PACKINGNOTE_ID,\r\n" + 
						"                PN.STOP_ID,\r\n" + 
						"                PN.NOTENUMBER,\r\n" + 
						"                PN.ROUTECONTROL_ID,\r\n" + 
						"								 E.NAME,\r\n" + 
						"                PN.TIMESTAMP,\r\n" + 
						"								 PN.PLANTDEPARTMENT_ID\r\n" + 
						"          from PACKINGNOTE PN\r\n" + 
						"					 left outer join EMPLOYEE E\r\n" + 
						"            on E.EMPLOYEE_ID = PN.EMPLOYEE_ID\r\n" + 
						"         where PN.PARKEDBYEMPLOYEE_ID = ?\r\n" + 
						"						and PN.STATUS_ID = ?\r\n" + 
						"        union\r\n" + 
						"        -- case 7 parked notes for a diff user\r\n" + 
						"        select 7 RULE,\r\n" + 
						"                PN.PACKINGNOTE_ID,\r\n" + 
						"                PN.STOP_ID,\r\n" + 
						"                PN.NOTENUMBER,\r\n" + 
						"                PN.ROUTECONTROL_ID,\r\n" + 
						"								 '',\r\n" + 
						"                PN.TIMESTAMP,\r\n" + 
						"								 PN.PLANTDEPARTMENT_ID\r\n" + 
						"          from PACKINGNOTE PN\r\n" + 
						"         where PN.PARKEDBYEMPLOYEE_ID != ?" + 
						"						and PN.STATUS_ID = ?) NEXTPACKINGNOTE,\r\n" + 
						"       STOP S\r\n" + 
						" where NEXTPACKINGNOTE.ROUTECONTROL_ID = ?\r\n" + 
						"   and NEXTPACKINGNOTE.STOP_ID = S.STOP_ID\r\n" +
						"		and S.STATUS not in (?, ?)\r\n" +
						" 	and NEXTPACKINGNOTE.PLANTDEPARTMENT_ID = ?\r\n"+
							(rejectedNoteNumbers.length > 0 ? ("and NEXTPACKINGNOTE.NOTENUMBER not in (" + placeholders(rejectedNoteNumbers.length) + ") ") : "") + "\r\n" +
						"   and ROWNUM = 1\r\n" + 
						" order by NEXTPACKINGNOTE.RULE      asc,\r\n" + 
						"          S.STOPNUMBER              "+(packOrderSetting == 0 ? "asc" : "desc")+",\r\n" + 
						"          NEXTPACKINGNOTE.TIMESTAMP asc\r\n";
		
			stmt = con.prepareStatement(sqlStatement);
			// Fixed bind positions: 1-3 rule 4 (new, user, completed), 4-5 rule 5 (in-progress,
			// user), 6-7 rule 6 (employee, in-progress), 8-9 rule 7 (employee, in-progress), 10
			// route control, 11-12 stop statuses, 13 plant department.
			stmt.setLong(1, statusNew);
			stmt.setLong(2, currentSystemUser.getId());
			stmt.setLong(3, statusCompleted);
			stmt.setLong(4, statusInProgress);
			stmt.setLong(5, currentSystemUser.getId());
			// Rules 6 and 7 compare against the employee id, not the system user id. Both values
			// must come from the same current user.
			stmt.setLong(6, currentSystemUser.getEmployeeID());
			stmt.setLong(7, statusInProgress);
			stmt.setLong(8, currentSystemUser.getEmployeeID());
			stmt.setLong(9, statusInProgress);
			stmt.setLong(10, selectedRouteControl.getRouteControlId());
			stmt.setInt(11, 2);
			stmt.setInt(12, 4);
			stmt.setLong(13, selectedRouteControl.getPlantDepartmentId());
			// Rejected notes start right after the 13 fixed markers. This must move if a fixed
			// marker is added or removed.
			int paramIndex = 14;
			for (String noteNumber : rejectedNoteNumbers) {
				stmt.setString(paramIndex++, noteNumber);
			}
			rs = stmt.executeQuery();
			
			// Column 1 is RULE, so reading starts at column 2. STOP_ID is stepped over, and
			// TIMESTAMP and PLANTDEPARTMENT_ID are not read.
			index = 2;
			if (rs.next()){

				packingNoteResponse.setId(rs.getLong(index++));
				// the STOP_ID column is skipped
				index++;
				packingNoteResponse.setNoteNumber(rs.getLong(index++));
				packingNoteResponse.setRouteControlId(rs.getLong(index++));
				// The EMPLOYEENAME column is used. In rule 5 it falls back to the user name when
				// there is no employee name, and in rule 7 it is an empty string.
				packingNoteResponse.setPackingEmployee(rs.getString(index++));
				
			}			
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return packingNoteResponse;		
	}
	
	/**
	 * This splits a comma-separated list and trims each part. For example, " 12, 15 " becomes
	 * ["12","15"]. Java's split drops trailing empty parts, so "12,15," also gives two entries. An
	 * inner empty part, as in "12,,15", stays as "" and is bound as such.
	 */
	private static String[] splitNoteNumbers(String noteNumbers) {
		if (noteNumbers == null || noteNumbers.trim().isEmpty()) {
			return new String[0];
		}
		String[] parts = noteNumbers.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}
	
	/**
	 * This builds the marker list for an IN clause. For example, 3 gives "?, ?, ?" and 0 gives "".
	 * Callers add the IN clause only when the count is above zero.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}
	
	@Override
	public long getPackingNoteStatus(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long status = 0;
		String sqlStatement = null;
		try{
			sqlStatement = "select PN.STATUS_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			
			rs = stmt.executeQuery();
			if(rs.next()){
				status = rs.getLong(1);
			}			
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return status;
		
		
	}
	@Override
	public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(String searchName, long customerId, long productID, long sizeId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		List<DTOPackingNoteStackCheck> pnList = new ArrayList<DTOPackingNoteStackCheck>();
		try{
			sqlStatement = "select C.CUSTOMERNUMBER,\n" +
									"       C.SEARCHNAME,\n" +
									"       C.NAME,\n" +
									"       PN.PACKINGNOTE_ID,\n" +
									"       PN.NOTENUMBER,\n" +
									"       PN.PRODUCTIONDATE,\n" +
									"       PN.PNREMARK\n" +
									"  from CUSTOMER          C,\n" +
									"       DEPARTMENT        D,\n" +
									"       DISTRIBUTIONPOINT DP,\n" +
									"       PACKINGNOTE       PN\n" +
									" where D.CUSTOMER_ID = C.CUSTOMER_ID\n" +
									"   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
									"   and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
									"   and PN.PROCESSBUSINESSUNIT_ID = ?\n" +
									"   and PN.STATUS_ID in (?, ?)\n" +
									(searchName != null && !searchName.isEmpty() ?
									"		and C.SEARCHNAME like ?\n" :
									"") +
									(customerId > 0 ?
									"   and C.CUSTOMER_ID = ?\n"	:
									"") +
									(productID > 0 ?
									"		and exists (select 1\n" +
									"          from PACKINGNOTELINE PNL\n" +
									"         where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
									"           and PNL.PRODUCT_ID = ?" +
									"            and PNL.SIZEDEFINITION_ID = ?" +
									")\n" :
									"") +
									" 	order by PN.PRODUCTIONDATE, PN.CREATIONTIMESTAMP\n";
			// Bind order: business unit, new, in-progress, then the optional search name, customer
			// and product/size, in that order.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, statusInProgress);
			if (searchName != null && !searchName.isEmpty()) {
				// The search name is matched as a prefix. For example, "ABC" is bound as "ABC%".
				// Any % or _ inside the input also acts as a wildcard.
				stmt.setString(index++, searchName + "%");
			}
			if (customerId > 0) {
				stmt.setLong(index++, customerId);
			}
			// The size is bound only together with a product, because both markers sit in the same
			// EXISTS fragment. A size without a product is ignored.
			if (productID > 0) {
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeId);
			}
			
			rs = stmt.executeQuery();
			while(rs.next()){
				// Columns are read by position in select order, so changing the select list means
				// changing these reads as well.
				index = 1;
				DTOPackingNoteStackCheck dtoPackingNoteStackCheck = new DTOPackingNoteStackCheck();
				dtoPackingNoteStackCheck.setCustomerNumber(rs.getLong(index++));
				dtoPackingNoteStackCheck.setCustomerSearchName(rs.getString(index++));
				dtoPackingNoteStackCheck.setCustomerName(rs.getString(index++));
				dtoPackingNoteStackCheck.setID(rs.getLong(index++));
				dtoPackingNoteStackCheck.setNoteNumber(rs.getLong(index++));
				dtoPackingNoteStackCheck.setProductionDate(rs.getDate(index++));
				dtoPackingNoteStackCheck.setPackingNoteRemark(rs.getString(index++));
				
				pnList.add(dtoPackingNoteStackCheck);

			}			
		} catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return pnList;
	}
	@Override
	public List<String> getPNReferenceListForCustomerAndDate(long customerID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> pnReferencesList = new ArrayList<String>();
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		String sqlStatement = null;  
		try {	
			
			sqlStatement = "select distinct PN.REFERENCENUMBER" +
					"  from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DEP" +
					" where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID" +
					"   and DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID" +
					"   and DEP.CUSTOMER_ID = ?" +
					"   and PN.DELIVERYDATE = ?" +
					"   and PN.STATUS_ID = ?" +
					"   and PN.PROCESSBUSINESSUNIT_ID = ?" +
					"   and PN.CONSIGNMENTNOTE_ID is null" +
					"   and (not exists (select 1" +
					"                      from PACKINGNOTE CN" +
					"                     where CN.CORRECTIONFORNOTE_ID = PN.PACKINGNOTE_ID" +
					"                       and CN.CORRECTCONSIGNMENTNOTE = ?) or" +
					"        PN.CORRECTCONSIGNMENTNOTE = ?)";	
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, deliveryDate);
			stmt.setLong(i++, statusProcessed);
			stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			// The values 1 and 0 are flag values for CORRECTCONSIGNMENTNOTE. A note is left out
			// when a correction with flag 1 exists for it, unless the note's own flag is 0.
			stmt.setInt(i++, 1);
			stmt.setInt(i++, 0);
			
			rs = stmt.executeQuery();
			while(rs.next()){
				pnReferencesList.add(rs.getString(1));
			}			
													
		}catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return pnReferencesList;
	}
	

	@Override
	public List<String> getCNReferenceListForCustomerAndDate(long customerID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> cnReferencesList = new ArrayList<String>();
		String sqlStatement = null;
		try {
			sqlStatement = "select distinct CN.EXTERNALORDERNUMBER" +
					"  from CONSIGNMENTNOTE CN" +
					" where CN.CUSTOMER_LINK_ID = ?" +
					"   and CN.DELIVERYDATE = ?" +
					"   and CN.STATUS_ID = ?" +
					"   and CN.BUSINESSUNIT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, deliveryDate);
			stmt.setLong(i++, appServerCache.getStatusID("CN", "30", getSession().getLocale()));
			stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			
			rs = stmt.executeQuery();
			while(rs.next()){
				cnReferencesList.add(rs.getString(1));
			}						
		}catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return cnReferencesList;
	}
	

}
