package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote{


	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    
	/**
	 * Inserts the packing note in one statement on the transaction's connection, first assigning a
	 * note number and a primary key. The connection belongs to Transaction and is not closed here;
	 * only the statement is.
	 */
	@Override
	public long create(PackingNote po) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) ;
		long sysUserID = 0;

		long id = -1;
		try {
			conn = Transaction.getConnection();

			sysUserID = getSysUserID();

			actionsBeforeCreatePO(po);

			stmt = conn.prepareStatement(PDPackingNote.CREATE);

			PackingNote odb = po;

			id = 0;

			// The process business unit code is needed by getNoteNumber below, so it is looked up
			// by ID when absent; a failed lookup is only logged, leaving the code as an empty
			// string.
			if (odb.getProcessBU().getCode() == null) {
				String codeBU = "";
				try {
					codeBU = (String) HelperService.getObjectByCode(
							"BUSINESSUNIT", "CODE", 1,
							new String[] { "BUSINESSUNIT_ID" },
							new Object[] { odb.getProcessBU().getID() });
					odb.getProcessBU().setCode(codeBU);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}

			}

			// A note number of 0 always gets a fresh number from the process business unit's code;
			// -1 gets one only when the note already has containers, otherwise it stays -1 and is
			// handled by the temporary-number step below.
			if (odb.getNoteNumber() == 0 ||
			(odb.getNoteNumber() == -1
					&& odb.getAllPNContainers() != null && !odb
					.getAllPNContainers().isEmpty())) {

				long noteNumber = getNoteNumber(odb.getProcessBU().getCode());
				odb.setNoteNumber(noteNumber);
			}

			// Still -1 here means no containers were present. The temporary sequence value is
			// stored negated, so a temp value of 57 is saved as note number -57 and cannot collide
			// with a real, positive note number.
			if (odb.getNoteNumber() == -1) {
				try {
					// get temp packingnotenumber and immediately store
					// minus-value of number
					long noteNumberTemp = getSequenceNextVal("SEQ_PACKINGNOTETEMP");
					odb.setNoteNumber(noteNumberTemp * -1);
				} catch (Exception e) {
					 ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFail_to_get_nextID"));           
				}
			}
			
			  // A missing primary key is fatal: it is rethrown as SQLException so the outer
			  // handler deals with it and the insert is never executed.
			  try {
				  id =  getTableNextID(Transaction.getConnection(), "PACKINGNOTE");
			  }catch (Exception ex) {
				  throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			  } 
			
			stmt.setLong(1, id);

			// The generated ID is written back to the object before the insert so
			// actionsAfterCreatePO and the caller see it.
			po.setID(id);

			// Parameter 1 is the ID; every following value is bound positionally through index, so
			// the order of the set calls below must match the column order of CREATE exactly.
			// Every branch must advance index once, even when binding NULL.
			int index = 2;

			if (odb.getEmployee() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, odb.getEmployee().getID());
			}

			stmt.setLong(index++, odb.getNoteNumber());
			stmt.setDate(index++, odb.getProductionDate(),
					ABSCalendar.getInstance());
			stmt.setDate(index++, odb.getDeliveryDate(),
					ABSCalendar.getInstance());
			stmt.setLong(index++, odb.getStatus().getID());
			stmt.setString(index++, odb.getRemark());
			stmt.setLong(index++, odb.getDistributionPoint().getID());
			stmt.setLong(index++, odb.getDeliveryPoint().getID());
			stmt.setLong(index++, odb.getPlantDepartment().getID());
			stmt.setLong(index++, odb.getTransportArticle().getID());
			stmt.setLong(index++, sysUserID); // current system user
			stmt.setLong(index++, odb.getProcessBU().getID());

			if (odb.getRoute() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, odb.getRoute().getID());
			}

			// Timestamp :
			odb.setTimestamp(getTimestampNoMilliSeconds(new Timestamp(
					System.currentTimeMillis())));
			stmt.setTimestamp(index++, odb.getTimestamp());

			// Boolean flags are stored as "Y"/"N" strings throughout this insert.
			stmt.setString(index++, odb.isCleanReturn() ? "Y" : "N");

			stmt.setByte(index++, odb.getSequenceNumber());

			if (odb.getDeadline() == null) { // null
				stmt.setNull(index++, Types.TIME);
			} else {
				stmt.setTime(index++, odb.getDeadline());
			}

			stmt.setShort(index++, odb.getOccupancy());

			stmt.setLong(index++, odb.getInvoiceBU().getID());

			// -999 is the marker for "no consignment note" and is stored as NULL.
			if (odb.getConsignmentNoteID() == -999L) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt
						.setLong(index++, odb
								.getConsignmentNoteID());
			}

			stmt.setInt(index++, odb.getOrigin());
			
			if (odb.getRouteControl() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, odb.getRouteControl().getID());
			}

			stmt.setDate(index++, odb.getOriginalDate(),
					ABSCalendar.getInstance());
			stmt.setInt(index++, odb.getInvoiceStatus());
			stmt.setDate(index++, odb.getEndDateForUse());

			// The stop number is tied to the route: without a route it is stored as NULL even if a
			// stop number is set.
			if (odb.getRoute() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setInt(index++, odb.getStopNumber());
			}

			stmt.setInt(index++, odb.getDayNumber());
			stmt.setLong(index++, odb.getCorrectedNoteNumber());

			stmt.setTimestamp(index++, odb.getCreationTimestamp());

			stmt.setString(index++, odb.getReferenceNumber());
			
			stmt.setDate(index++, odb.getReturnDateLoan());
			
			if (odb.getStop() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, odb.getStop().getID());
			}
			
			stmt.setString(index++, odb.isStraightEvenReturn() ? "Y" : "N");
			
			stmt.setInt(index++, odb.getNoOfGarmentsInLocker());
			
			stmt.setInt(index++, odb.getNoOfLockers());

			// -1 marks "no bulk packing note" and is stored as NULL.
			if (odb.getBulkPackingNoteID() == -1L) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, odb.getBulkPackingNoteID());
			}

			if (odb.getFreeOfChargeReason() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, odb.getFreeOfChargeReason().getID());
			}

			// Year and week are both derived from the delivery date using the week-based year, so
			// a date in the first days of January can report the previous year together with its
			// last week number.
			stmt.setInt(index++, ABSDateUtils.getYearNumberOfWeek(po.getDeliveryDate()));
			stmt.setInt(index++, ABSDateUtils.getWeekNumber(po.getDeliveryDate()));			
			if (odb.getWeighingTicket() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, odb.getWeighingTicket().getID());
			}
			stmt.setDouble(index++, odb.getTotalAmount());
			stmt.setDouble(index++,odb.getTotalAmountExcludingVat());
			stmt.setString(index++, odb.isPricesCalculated() ? "Y" : "N");
			
			stmt.setString(index++, odb.isShowOnInvoiceAppendix() ? "Y" : "N");
						
			stmt.setString(index++, odb.isDeliveryRemark() ? "Y" : "N");

			stmt.setString(index++, odb.isExported() ? "Y" : "N");
			
			stmt.setInt(index++, odb.getFinishedPacking());
			
			stmt.setString(index++, odb.isPickListPrinted() ? "Y" : "N");
			
			stmt.setLong(index++, odb.getNumberOfColli());
			
			stmt.setInt(index++, odb.getEmailStatus());

			stmt.setString(index++, odb.isEmailMayBeSent() ? "Y" : "N");
			
			stmt.setString(index++, odb.isSigned() ? "Y" : "N");
			
			// The internal processing business unit is stored only when it has a positive ID and
			// the INTERNALCALC module is active; otherwise NULL is bound.
			if (odb.getInternalProcessingBU()!= null && 
				odb.getInternalProcessingBU().getID() > 0 && hasInternalCalc) {
				stmt.setLong(index++, odb.getInternalProcessingBU().getID());	
			}
			else {
				stmt.setNull(index++, Types.NUMERIC);
			}

			// The current system user is bound twice, once earlier and once here, for two separate
			// user columns.
			stmt.setLong(index++, sysUserID);	
			
			if (odb.getSalesNote() != null) {
				stmt.setLong(index++, odb.getSalesNote().getID());	
			}
			else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			
			stmt.setString(index++, odb.getParcelTraceCode());

			stmt.setString(index++, odb.isCalculateTransportCosts() ? "Y" : "N");

			// Zero or negative means no corrected note and is stored as NULL.
			if (odb.getCorrectionForNoteID() <= 0) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, odb.getCorrectionForNoteID());
			}
			// Unlike the other flags, this one is stored as a number, 1 or 0, not as "Y"/"N".
			stmt.setLong(index++, odb.isCorrectConsignmentNote() ? 1 : 0);
			stmt.setString(index++, odb.getPnRemark());
			stmt.setInt(index++, odb.getLoadSequenceNr());
			
			if (odb.getCorrectionReasonCode() != null) {
				stmt.setLong(index++, odb.getCorrectionReasonCode().getID());
			} else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			
			// -999 marks "no combined transportation number" and is stored as NULL.
			if (odb.getCombinedTransportationNr() != -999) {
				stmt.setLong(index++, odb.getCombinedTransportationNr());
			} else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			
			stmt.setInt(index++, odb.getReduceFactor());
			
			if (odb.getDeliveryNoteRemark() != null) {
				stmt.setLong(index++, odb.getDeliveryNoteRemark().getID());
			} else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			
			stmt.setString(index++, odb.isCleanroomBatch() ? "Y" : "N");
			
			stmt.setInt(index++, odb.getAvailableForOutscan());
			
			if (odb.getParkedByEmployee() != null) {
				stmt.setLong(index++, odb.getParkedByEmployee().getID());
			} else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			
			// Zero or negative values are stored as NULL.
			if (odb.getStandardDeliveryIncluded() > 0) {
				stmt.setInt(index++, odb.getStandardDeliveryIncluded());
			} else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			
			stmt.setTimestamp(index++, odb.getTruckLoadTimestamp());

			// Zero or negative means no loader and is stored as NULL.
			if (odb.getTruckLoadedBy() > 0) {
				stmt.setLong(index++, odb.getTruckLoadedBy());
			} else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			
			stmt.setInt(index++, odb.getExternalPackingStatus());
			
			stmt.execute();

			actionsAfterCreatePO(po);

			return id;
		} catch (SQLException | ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		return id;
	}

	
	
	 /**
     * Return the SQL column that corresponds to the given property.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if ("notenumber".equals(property)) {
            return "A.NOTENUMBER";
        } else if ("deliverydate".equals(property)) {
            return "A.DELIVERYDATE";
        } else if ("customernumber".equals(property)) {
            return "B.CUSTOMERNUMBER";
        } else if ("distributionpointnumber".equals(property)) {
            return "D.DISTRIBUTIONPOINTNUMBER";
        } else if ("routenumber".equals(property)) {
            return "E.ROUTENUMBER";
        } else if ("statustype".equals(property)) {
            return "S.STATUSTYPE";
        } else if ("statuscode".equals(property)) {
            return "S.CODE";
        } else if ("cleanreturn".equals(property)) {
            return "A.CLEANRETURN";
        } else if (property.equals("deliveryDate")) {
            return "A.DELIVERYDATE";
        } else if (property.equals("productionDate")) {
            return "A.PRODUCTIONDATE";
        } else if (property.equals("noteNumber")) {
            return "A.NOTENUMBER";
        } else if  (property.equals("plantDepartment")){
            return "I.CODE";
        } else if (property.equals("origin")) {
            return "A.ORIGIN";
        } else if (property.equals("INVOICESTATUS")) {
            return "A.invoicestatus";
        } else if (property.equals("distributionPoint")) {
            return "A.DISTRIBUTIONPOINT_ID";
        } else if (property.equals("route")){
            return "A.ROUTE_ID";
        } else if (property.equals("routecontrol")) {
            return "A.ROUTECONTROL_ID";
        } else if (property.equals("processBU")) {
            return "A.PROCESSBUSINESSUNIT_ID";
        } else if (property.equals("exported")) {
        	return "A.EXPORTED";
        } else if ("customerid".equals(property)) {
            return "B.CUSTOMER_ID";
        } else if (property.equals("bulkpackingnote")){
        	return "A.BULKPACKINGNOTE_ID";
        } else if ("freeofchargereason_code".equals(property)) {
            return "R.CODE";
        } else if (property.equals("finishedPacking")){
        	return "A.finishedPacking";
        } else if (property.equals("stopNumber")) {
            return "A.STOPNUMBER";
        } else if (property.equals("stop_id")) {
            return "A.STOP_ID";
        } else if ("totalamountexcludingvat".equals(property)) {
        	return "A.totalamountexcludingvat";
        }  else if (property.equals("PACKINGNOTE_ID")) {
            return "A.PACKINGNOTE_ID";
        } else if (property.equals("consignmentNoteNumber")) {
            return "(select cn.consignmentnotenumber\n"
                    + "          from consignmentnote cn\n"
                    + "         where cn.consignmentnote_id = a.consignmentnote_id)\n";
        } else if (property.equals("signatureRequired")) {
            return "B.SIGNATUREREQUIRED";
        } else if (property.equals("signed")) {
        	return "A.SIGNED";
        } else if (property.equals("internalProcessingBU")) {
        	return "(SELECT B.CODE FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID )";
        } else if (property.equals("processBUCode")) {
        	return "(SELECT B.CODE FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID )";
        } else if (property.equals("WORKORDER_ID")) { 
        	return "WL.WORKORDER_ID";
        } else if (property.equals("salesNote")) {
        	return "(SELECT WO.WORKORDERNUMBER FROM WORKORDER WO WHERE WO.WORKORDER_ID = A.SALESNOTE_ID )";
        } else if (property.equals("consNotesEmailStatus")) {
        	return "(select cn.emailstatus\n"
                    + "          from consignmentnote cn\n"
                    + "         where cn.consignmentnote_id = a.consignmentnote_id)\n";
        } else if (property.equals("pnRemark")) {
        	return "A.PNREMARK";
        } else if (property.equals("PARCELTRACECODE")) {
        	return "A.PARCELTRACECODE";
        }  else if (property.equals("parkedByEmployee")) {
        	return "A.PARKEDBYEMPLOYEE_ID";
       } else if (property.equals("referencenumber")) {
        	return "A.REFERENCENUMBER";
        } else if (property.equals("CONSIGNMENTNOTEID")) {
        	return "A.CONSIGNMENTNOTE_ID";
        } else if (property.equals("deadline")) {
        	return "A.DEADLINE";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    	/**
    	 * Maps a result column index to its SQL expression for sorting or filtering. Indexes
    	 * without a case, such as 9, 19, 22, 30, 38 and 70 to 72, return an empty string. Status
    	 * and transport article descriptions depend on the session's current language.
    	 */
    	@Override
	public String getDBColumnNameByIndex(int index) {
    		switch (index) {
    		case 0: return "A.ORIGIN";
    		case 1: return "A.NOTENUMBER"; 
    		case 2: return "A.PRODUCTIONDATE";
    		case 3: return "A.DELIVERYDATE";
    		case 4: return  PersistenceDelegate.getCFsDescriptionSubSelect ("S.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID()));
    		case 5: return "B.CUSTOMERNUMBER";
    		case 6: return "C.DEPARTMENTNUMBER";
    		case 7: return "D.DISTRIBUTIONPOINTNUMBER";
    		case 8: return "F.NAME";
    		case 10: return "A.REMARK";
    		case 11: return "H.CODE";
    		case 12: return "I.CODE";
    		case 13: return "J.CODE";
    		case 14: return "(SELECT B.DESCRIPTION FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID )";
    		case 15: return "E.ROUTENUMBER";
    		case 16: return "A.CLEANRETURN";
    		case 17: return "A.DEADLINE";
    		case 18: return "A.OCCUPANCY";
    		case 20: return "B2.DESCRIPTION";
    		case 21: return "(SELECT B.CODE FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID )";
    		case 23: return "A.ORIGINALDELIVERYDATE";
    		// Takes the highest invoice number reached through the note's containers, and falls
    		// back to the one reached through its lines.
    		case 24: return " coalesce(     (SELECT MAX(M.INVOICENUMBER)         FROM INVOICEHEADER M, PACKINGNOTECONTAINER PNC         where PNC.INVOICEHEADER_ID = M.INVOICEHEADER_ID         AND PNC.PACKINGNOTE_ID = A.PACKINGNOTE_ID),      (SELECT MAX(M.INVOICENUMBER)         FROM INVOICEHEADER M, PACKINGNOTELINE PNL         WHERE PNL.INVOICEHEADER_ID = M.INVOICEHEADER_ID         AND PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID))";
    		case 25: return "A.ENDDATEFORUSE";
    		case 26: return "A.ORIGIN";
    		case 27: return "A.STOPNUMBER";
    		case 28: return "A.DAYNUMBER";
    		case 29: return "A.CORRECTEDNOTENUMBER";
    		case 31: return "A.CREATIONTIMESTAMP";
    		// When no reference number is set, the references of the note's delivery variations
    		// are joined with commas in sorted order.
    		case 32: return " case "
    				+ " when (A.REFERENCENUMBER is not null or A.REFERENCENUMBER <> '') then "
    				+ "  A.REFERENCENUMBER "
    				+ " else "
    				+ "  (select LISTAGG(DV.REFERENCE, ',') WITHIN group(order by DV.REFERENCE) "
    				+ "    from DELIVERYVARIATIONS DV "
    				+ "    where DV.PACKINGNOTE_ID = A.PACKINGNOTE_ID)"
    				+ "  end";    
    		case 33: return "A.RETURNDATELOAN";
    		case 34: return "A.STRAIGHTEVENRETURN";  
    		case 35: return "A.SYSTEMUSER_ID"; 
    		case 36: return "A.TIMESTAMP";
    		case 37: return "CN.consignmentnotenumber";
    		case 39: return "R.CODE";
    		case 40: return "B.NAME";
    		case 41: return "c.description";
    		case 42: return "A.SHOWONINVOICEAPPENDIX"; 
    		case 43: return "B.CUSTOMERNUMBER";
    		case 44: return "A.totalamountexcludingvat";
    		case 45: return PersistenceDelegate.getCFsDescriptionSubSelect ("J.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE", String.valueOf(getSession().getCurrentLanguage().getID()));    		
    		case 46: return "A.finishedPacking";
    		case 47: return "WT.TICKETNUMBER";
    		case 48: return "WT.WEIGHINGDATE";  
    		case 49: return "A.NUMBEROFCOLLI";
    		case 50: return "A.EMAILSTATUS"; 
    		case 51: return "A.EMAILMAYBESENT";
    		case 52: return "B.SIGNATUREREQUIRED";
    		case 53: return "A.SIGNED";
    		case 54: return "(SELECT B.CODE FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID )";
    		case 55: return "(SELECT B.DESCRIPTION FROM BUSINESSUNIT B WHERE B.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID )";
    		case 56: return "A.PROCESSEDTIMESTAMP";
    		case 57: return "A.processedsystemuser_id"; 
    		case 58: return "A.creationsystemuser_id"; 
    		case 59: return "(SELECT (CASE WHEN (pod.binarycontent IS NULL AND pod.documentpath IS NULL) THEN 'N' ELSE 'Y' END) FROM packingnotepod pod WHERE pod.packingnote_id = a.packingnote_id)";
    		case 60: return "(SELECT pod.externalid FROM packingnotepod pod WHERE pod.packingnote_id = a.packingnote_id)";
    		case 61: return "(SELECT pod.emailstatus FROM packingnotepod pod WHERE pod.packingnote_id = a.packingnote_id)";
    		case 62: return "H.DESCRIPTION";
    		case 63: return "D.DESCRIPTION";
    
    		case 64: return "(SELECT WO.WORKORDERNUMBER FROM WORKORDER WO WHERE WO.WORKORDER_ID = A.SALESNOTE_ID )";
    		case 65: return "CN.EMAILSTATUS";
    
    		// Yields 'Y' only for packing-note status code 30 when the note has no stop, or when
    		// it has both a stop and a route control whose pocket PC status is 3.
    		case 66: return "(case \n"
    				+ "when S.statustype='PN'"
    				+ "and S.code='30' and ( nvl(A.stop_id, 0) = 0 or  ( nvl(A.stop_id, 0) <> 0 "
    				+ "and nvl (A.Routecontrol_Id,0)<>0 and L.Pocketpcstatus = 3)) then 'Y'\n"
    				+ "else  'N'\n"
    				+ "end)";
    	
    		case 67: return "A.PNREMARK";
    		// Only notes with origin 13 look up a corrected client delivery note, the lowest such
    		// ID; every other origin yields 0.
    		case 68: return "       (CASE WHEN a.Origin <> 13 THEN 0 \n"
    				+ "        ELSE (SELECT COALESCE((MIN(cdn.clientdeliverynote_id)), 0) \n"
    				+ "              FROM clientdeliverynote cdn \n"
    				+ "              WHERE cdn.packingnote_id = a.PACKINGNOTE_ID \n"
    				+ "                    AND cdn.correctionclientdelnote_id IS NOT NULL) \n"
    				+ "        END)";
    		case 69: return "A.PARCELTRACECODE";
    	
    		case 73: return "(SELECT (CASE WHEN (pod.internalpod IS NULL) THEN 'N' ELSE 'Y' END) FROM packingnotepod pod WHERE pod.packingnote_id = a.packingnote_id)";
    		case 74: return "(SELECT pod.internalpodnumber FROM packingnotepod pod WHERE pod.packingnote_id = a.packingnote_id)";
    		case 75: return "(SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.PARKEDBYEMPLOYEE_ID)"; 
    		
    		case 76: return "A.TRUCKLOADTIMESTAMP";
    		case 77: return "A.TRUCKLOADEDBY";
    		
    		case 78: return "CRC.CODE";
    		case 79: return "CRCD.DESCRIPTION";
    
            }
    		return "";
    		}
    			   	

	
	
}
