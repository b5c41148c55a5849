package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOPackingNote> notes = null;
		// The module check is made before the query is built because it decides whether the export
		// filter is added.
		boolean hasINWATECCLEANPACKING = systemSettingsAndModulesMgr.hasModule(ABSModules.INWATECCLEANPACKING);

		try {
			String sqlStatement = "select A.PACKINGNOTE_ID, A.NOTENUMBER, A.DELIVERYDATE, A.REDUCEFACTOR, A.STOPNUMBER, A.DEADLINE, A.SYSTEMUSER_ID, A.TIMESTAMP "
					+ ",D.DISTRIBUTIONPOINTNUMBER, D.DESCRIPTION, C.DEPARTMENTNUMBER, C.DESCRIPTION, B.CUSTOMERNUMBER, B.NAME, E.ROUTENUMBER, E.DESCRIPTION, DP.CODE, DP.DESCRIPTION, "
					+ "(select PN.NOTENUMBER from PACKINGNOTE PN where PN.PACKINGNOTE_ID = A.BULKPACKINGNOTE_ID) BULKPACKINGNOTE, "
					+ "A.BULKPACKINGNOTE_ID from PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID, "
					+ "CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S, DELIVERYPOINT DP ";

			// PLANTDEPARTMENT is joined only when the criteria filter on it, because an
			// unconditional inner join would drop notes that have no plant department.
			boolean hasSpecificPlantDepartment = sc.getConditionForField("plantDepartment") != null;
			if (hasSpecificPlantDepartment) {
				sqlStatement += ", PLANTDEPARTMENT I ";
			}

			// conditions for joins
			sqlStatement += " where A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
					+ "and D.DEPARTMENT_ID = C.DEPARTMENT_ID " + "and C.CUSTOMER_ID = B.CUSTOMER_ID "
					+ "and A.STATUS_ID = S.STATUS_ID " + "and A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ";

			if (hasSpecificPlantDepartment) {
				sqlStatement += " and A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID ";
			}
			// Add the condition: processBU OR internalBU
			SelectionCriteria.ConditionObject co = sc.getConditionForField("processORInternalBU");
			if (co != null) {
				// The business unit condition is written into the SQL directly and then removed
				// from the criteria, so getSQLWhere neither repeats it nor expects a bind value
				// for it.
				sqlStatement += " and ( A.PROCESSBUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID()
						+ " or A.INTERNALPROCESSINGBU_ID = " + getSession().getCurrentBusinessUnit().getID()+" ) ";
				sc.removeCondition(co);					
			}

			// Add the condition: A.EXPORTED = 'N' and A.EXTERNALPACKINGSTATUS = 0
			if (hasINWATECCLEANPACKING) {
				// With the INWATECCLEANPACKING module active, only notes that are not exported and
				// have external packing status 0 are listed.
				sqlStatement += " and A.EXPORTED = 'N' and A.EXTERNALPACKINGSTATUS = 0 ";
			}

			// add conditions depending on the selection criterias
			String sqlWhere = getSQLWhere(sc);
			sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			// Criteria are bound only when getSQLWhere produced a clause; otherwise the statement
			// has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			notes = new ArrayList<DTOPackingNote>();

			while (rs.next()) {
				int index = 1;
				DTOPackingNote packingNote = new DTOPackingNote(rs.getLong(index++));
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setDeliveryDate(rs.getDate(index++));
				// The REDUCEFACTOR column is read into the consignment-note email status field;
				// the setters follow select-list order, not column names, so they must stay
				// aligned with the query.
				packingNote.setConsNoteEmailStatus(rs.getInt(index++));
				packingNote.setStopNumber(rs.getInt(index++));
				packingNote.setDeadline(rs.getTime(index++));
				packingNote.setSystemUserID(rs.getLong(index++));
				packingNote.setTimestamp(rs.getTimestamp(index++));
				packingNote.setDistributionPointNumber(rs.getLong(index++));
				packingNote.setDistributionPointDescription(rs.getString(index++));
				packingNote.setDepartmentNumber(rs.getLong(index++));
				packingNote.setDepartmentDescription(rs.getString(index++));
				packingNote.setCustomerNumber(rs.getLong(index++));
				packingNote.setCustomerName(rs.getString(index++));
				// The route comes from a left outer join, so a note without a route gives SQL NULL
				// here, which getInt returns as 0.
				packingNote.setRouteNumber(rs.getInt(index++));
				// DP.CODE is read as the free-of-charge reason code, and the following two setters
				// receive DP.DESCRIPTION and the bulk note subselect, each one column later than
				// their names suggest.
				packingNote.setFreeOfChargeReasonCode(rs.getString(index++));
				packingNote.setDeliveryPointCode(rs.getString(index++));
				packingNote.setDeliveryPointDescription(rs.getString(index++));

				// This column is the subselected note number of the bulk packing note, stored as
				// the corrected note number; it is NULL when BULKPACKINGNOTE_ID is NULL or points
				// to no row, and wasNull keeps the field unset in that case.
				long bulkNote = rs.getLong(index++);
				if (!rs.wasNull()) {
					packingNote.setCorrectedNoteNumber(bulkNote);
				}

				// The bulk packing note ID is read into the max-invoice-number field; a SQL NULL,
				// meaning the note is not grouped, leaves that field unset.
				bulkNote = rs.getLong(index++);
				if (!rs.wasNull()) {
					packingNote.setMaxInvoiceNumber(bulkNote);
				}

				notes.add(packingNote);
			}
		} catch (SQLException sqlEx) {
			// The handler is expected to rethrow; if it does not, null is returned instead of a
			// list.
			ExceptionHandlerServer.handle(sqlEx);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return notes;
	}

	@Override
	public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> packingNotesIDs, SelectionCriteria parentSc) throws ServerArchipelException {
		if (ABSSystemUtils.isEmpty(packingNotesIDs)) {
			return new ArrayList<DTOLinenSmoothenerQuantities>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOLinenSmoothenerQuantities> quantities = null;
		String conditionForInternalCalc = "";
		try {
			long languageID = getSession().getCurrentLanguage().getID();
			
			// Add the condition: processBU OR internalBU, remove the status from the search conditions
			if(parentSc!= null) {
				// The pre-packing-note status condition is dropped so the total ordered quantity
				// covers notes of every status except 30 and 40, which are excluded later by bind
				// parameters.
				parentSc.removeCondition("statuscode", 1, "60", 9);
				SelectionCriteria.ConditionObject co = parentSc.getConditionForField("processORInternalBU");
				if (co != null) {
					// The business unit ID is concatenated rather than bound, so it adds no
					// placeholder and leaves the bind indexes unchanged; the condition is removed
					// from the criteria so it is not applied twice.
					conditionForInternalCalc = " AND ( A.PROCESSBUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID()
							+ " OR A.INTERNALPROCESSINGBU_ID = " + getSession().getCurrentBusinessUnit().getID()+" ) ";
					parentSc.removeCondition(co);					
				}
			}

			String sqlStatement = "SELECT PNL.PRODUCT_ID, "
					+ "       P.CODE, "
					+ getCFsDescriptionSubSelect("PNL.PRODUCT_ID", "PRODUCT")
					+ ", \t\t\t\tPNL.SIZEDEFINITION_ID, "
					+ "       SD.CODE, "
					+ getCFsDescriptionSubSelect("PNL.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ ", "
					+ "       SUM(PNL.TOBEDELIVEREDAMOUNT) QTY_TO_DELIVER, "
					+ "       (SELECT SUM(PNL2.TOBEDELIVEREDAMOUNT) "
					+ "          FROM PACKINGNOTELINE PNL2, "
					+ "                PACKINGNOTE PN2 "
					+ "         WHERE PNL2.PRODUCT_ID = PNL.PRODUCT_ID"
					+ "           AND PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID"
					+ "           AND PN2.PACKINGNOTE_ID = PNL2.PACKINGNOTE_ID"
					+ "           AND " + prepareConditionsForSqlInSplitted("PN2.PACKINGNOTE_ID", packingNotesIDs.size())
					+ "           AND PN2.REDUCEFACTOR = ?) QTY_NOT_REDUCIBLE, "
					+ "       (SELECT SUM(PNL2.TOBEDELIVEREDAMOUNT) "
					+ "          FROM PACKINGNOTELINE PNL2, "
					+ "                PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID, "
					+ "								CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S, DELIVERYPOINT DP, PLANTDEPARTMENT I "
					+ "					WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
					+ "						AND D.DEPARTMENT_ID = C.DEPARTMENT_ID "
					+ "						AND C.CUSTOMER_ID = B.CUSTOMER_ID "
					+ "						AND A.STATUS_ID = S.STATUS_ID "
					+ "						AND A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
					+ "          	AND PNL2.PRODUCT_ID = PNL.PRODUCT_ID"
					+ "           AND PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID"
					+ "           AND A.PACKINGNOTE_ID = PNL2.PACKINGNOTE_ID "
					+ "						and A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID "
					+ conditionForInternalCalc
					+ " 					AND " + getSQLWhere(parentSc)
					+ "           AND A.STATUS_ID <> ? "
					+ "           AND A.STATUS_ID <> ?) TOTAL_ORDERED_QTY "
					+ "  FROM PACKINGNOTELINE PNL, "
					+ "        PACKINGNOTE PN, "
					+ "        PRODUCT P, "
					+ "        SIZEDEFINITION SD "
					+ " WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
					+ "   AND " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNotesIDs.size())
					+ "   AND PNL.PRODUCT_ID = P.PRODUCT_ID "
					+ "   AND PNL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
					+ " GROUP BY PNL.PRODUCT_ID, P.CODE, PNL.SIZEDEFINITION_ID, SD.CODE ";

			stmt = con.prepareStatement(sqlStatement);

			// Bind order must follow the placeholder order in the SQL text: two language IDs from
			// the description subselects, the IDs for QTY_NOT_REDUCIBLE, the reduce factor 0, the
			// parent criteria, the two excluded statuses, then the IDs of the outer WHERE.
			int index = 1;
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			for (Long id : packingNotesIDs) {
				stmt.setLong(index++, id);
			}
			// Binds PN2.REDUCEFACTOR, so QTY_NOT_REDUCIBLE sums only lines of the given notes
			// whose reduce factor is 0.
			stmt.setInt(index++, 0);

			// Add the provided criteria as well
			if (parentSc != null && parentSc.getNoConditions() > 0) {
				doBindVariables(index, stmt, parentSc);
				index += parentSc.getNoConditions();
			}

			stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
			
			for (Long id : packingNotesIDs) {
				stmt.setLong(index++, id);
			}

			rs = stmt.executeQuery();
			quantities = new ArrayList<DTOLinenSmoothenerQuantities>();
			DTOLinenSmoothenerQuantities dto;
			while (rs.next()) {
				index = 1;
				dto = new DTOLinenSmoothenerQuantities();
				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setQtyToDeliver(rs.getInt(index++));
				dto.setQtyNotReducible(rs.getInt(index++));
				dto.setTotalOrderedQty(rs.getInt(index++));
				
				quantities.add(dto);
			}
		} catch (SQLException sqlEx) {
			ExceptionHandlerServer.handle(sqlEx);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return quantities;
	}

	@Override
	public String getCustomerWithWrongReduceFactor(List<Long> packingNotesIDs, int ssDefaultReduceFactor) throws ServerArchipelException {
		if (ABSSystemUtils.isEmpty(packingNotesIDs)) {
			return null;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "SELECT C.CUSTOMERNUMBER\r\n" + "  FROM CUSTOMER C, DEPARTMENT DEP, DISTRIBUTIONPOINT DP, PACKINGNOTE PN\r\n" + " WHERE PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + "   AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" + "   AND DEP.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + "   AND " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNotesIDs.size()) + "\r\n"
					// Default reduce factor <= 4: customers with a reduce factor above 4 or notes with reduce factor 4.
					// Otherwise: customers with a reduce factor of at most 4 or notes with a reduce factor other than 0 and 4.
					+ (ssDefaultReduceFactor <= 4 ? "   AND (C.LINENREDUCEFACTOR > ? OR PN.REDUCEFACTOR = ?)\r\n" : "   AND (C.LINENREDUCEFACTOR <= ? OR PN.REDUCEFACTOR NOT IN (?, ?))\r\n");

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			for (Long id : packingNotesIDs) {
				stmt.setLong(index++, id);
			}

			// Parameter count must match the chosen SQL branch: two placeholders when the default
			// is at most 4, three otherwise.
			if (ssDefaultReduceFactor <= 4) {
				stmt.setInt(index++, 4);
				stmt.setInt(index++, 4);
			} else {
				stmt.setInt(index++, 4);
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 4);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (SQLException sqlEx) {
			ExceptionHandlerServer.handle(sqlEx);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	@Override
	public void updatePrePackingNotes(List<Long> packingNotesIDs) throws ServerArchipelException {
		if (ABSSystemUtils.isEmpty(packingNotesIDs)) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpdate = null;
		// The status with code 10 is looked up before the update so every note in the list
		// receives the same status ID.
		long statusID = appServerCache.getStatusID("PN", "10", getSession().getLocale());

		try {
			String sqlUpdate = "update PACKINGNOTE "
					+ "		 set STATUS_ID = ?, "
					+ "				 SYSTEMUSER_ID = ?, "
					+ "				 TIMESTAMP = ? "
					+ "  where " + prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", packingNotesIDs.size());
			
			stmtUpdate = con.prepareStatement(sqlUpdate);
			int idx = 1;
			stmtUpdate.setLong(idx++, statusID);
			stmtUpdate.setLong(idx++, getSysUserID());
			stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			for (Long id : packingNotesIDs) {
				stmtUpdate.setLong(idx++, id);
			}
			
			stmtUpdate.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (stmtUpdate != null) {
					stmtUpdate.close();
				}
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}

	}

	@Override
	public boolean isPrePackingNote(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = null;
		// Status code 60 marks a pre-packing note; a note ID that does not exist also returns
		// false.
		long statusIDPREPACKINGNOTE = appServerCache.getStatusID("PN", "60", getSession().getLocale());

		try {
			sqlStatement = "select 1  "
					+ " 	from PACKINGNOTE PN  "
					+ " 	where PN.PACKINGNOTE_ID = ?  "
					+ "				and PN.STATUS_ID  = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			stmt.setLong(2, statusIDPREPACKINGNOTE);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	@Override
	public String getNoteNumbers(List<Long> packingNotesIDs) throws ServerArchipelException {
		if (ABSSystemUtils.isEmpty(packingNotesIDs)) {
			return "";
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder sb = new StringBuilder();
		
		try {
			String sqlStatement = "SELECT PN.NOTENUMBER "
					+ "  FROM PACKINGNOTE PN "
					+ "  WHERE " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNotesIDs.size());

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			for (Long id : packingNotesIDs) {
				stmt.setLong(index++, id);
			}

			rs = stmt.executeQuery();
			
			while (rs.next()) {
				sb.append(rs.getString(1)).append(", ");
			}
		} catch (SQLException sqlEx) {
			ExceptionHandlerServer.handle(sqlEx);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		String result = sb.toString();
		if (result.length() > 2) {
			result = result.substring(0, result.length() - 2);
		}
		
		return result;
	}

	@Override
	public List<DTONumber> getBulkPackingNotes(List<Long> packingNotesIDs) throws ServerArchipelException {
		if (ABSSystemUtils.isEmpty(packingNotesIDs)) {
			return Collections.emptyList();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTONumber> bulkNotesIDs = new ArrayList<>();
		
		try {
			// A bulk note is one that points to itself; child notes point to it but not to
			// themselves, and DISTINCT returns each bulk note once even when several given notes
			// share it.
			String sqlStatement = "SELECT DISTINCT BULK_PN.PACKINGNOTE_ID, BULK_PN.NOTENUMBER\r\n" + 
					"  FROM PACKINGNOTE BULK_PN, PACKINGNOTE PN\r\n" + 
					" WHERE BULK_PN.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID\r\n" + 
					"   AND BULK_PN.PACKINGNOTE_ID = BULK_PN.BULKPACKINGNOTE_ID\r\n" + 
					"   AND PN.PACKINGNOTE_ID <> PN.BULKPACKINGNOTE_ID\r\n" + 
					"   AND " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNotesIDs.size());

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			for (Long id : packingNotesIDs) {
				stmt.setLong(index++, id);
			}

			rs = stmt.executeQuery();
			
			while (rs.next()) {
				bulkNotesIDs.add(new DTONumber(rs.getLong(1), rs.getLong(2)));
			}
		} catch (SQLException sqlEx) {
			ExceptionHandlerServer.handle(sqlEx);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return bulkNotesIDs;
	}

	@Override
	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotes) throws ServerArchipelException {
		if (ABSSystemUtils.isEmpty(bulkNotes)) {
			return Collections.emptyList();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> childNotes = new ArrayList<>();
		
		try {
			String sqlStatement = "SELECT PN.NOTENUMBER\r\n" + 
					"  FROM PACKINGNOTE PN, PACKINGNOTE BULK_PN\r\n" + 
					" WHERE PN.BULKPACKINGNOTE_ID = BULK_PN.PACKINGNOTE_ID\r\n" + 
					"   AND PN.BULKPACKINGNOTE_ID <> PN.PACKINGNOTE_ID\r\n" + 
					"   AND " + prepareConditionsForSqlInSplitted("BULK_PN.NOTENUMBER", bulkNotes.size());

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			for (Long noteNumber : bulkNotes) {
				stmt.setLong(index++, noteNumber);
			}

			rs = stmt.executeQuery();
			
			while (rs.next()) {
				childNotes.add(rs.getLong(1));
			}
		} catch (SQLException sqlEx) {
			ExceptionHandlerServer.handle(sqlEx);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return childNotes;
	}

	@Override
	public void updatePackingNoteWithBulkPackingNote(PackingNote pn, long bulkPackinNoteID) throws ServerArchipelException {
		String sql = " update PACKINGNOTE PN\n"
					+ "    set PN.BULKPACKINGNOTE_ID = ?,\n"
					+ "        PN.SYSTEMUSER_ID      = ?,\n"
					+ "        PN.TIMESTAMP          = ?\n"
					+ "  where PN.PACKINGNOTE_ID = ?";
		
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setLong(1, bulkPackinNoteID);
			stmt.setLong(2, this.getSysUserID());
			// Uses the local server clock for the change timestamp, same as the other updates in
			// this class.
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, pn.getID());

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

}
