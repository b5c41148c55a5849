package obvatia.dal.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.UniqueItemService;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings({"unchecked","rawtypes"})
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote
{
	private static final int DAY_TO_SHOW_DELIVERY = 0;
	
	private  DeliveryService deliveryService;
	private  HelperService helperService;
	private  UniqueItemService uniqueItemService;
	private  IPDDistributionPoint pdDistributionPoint;
	private  IPDCustomer pdCustomer;
	private  IPDPackingNoteLine pdPackingNoteLine;
	private  IPDPackingNoteContainer pdPackingNoteContainer;
	private  IPDSizeDefinition pdSizeDefinition; 
	private  IPDWorkOrder pdWorkOrder; 
	private  IPDEmployee pdEmployee;
    protected  IPDProductListPerCustomer pdProductListPerCustomer;
    protected  IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private  IPDPlant pdPlant;
    private  IPDBusinessUnit pdBusinessUnit;
    private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDWEBUserCustomer pdWebUserCustomer;

	public PDPackingNote()
	{
		// The column order here is the order in which a loaded row is read, so reordering it
		// shifts every value read by position.
		TABLE_FIELDS = "packingnote_id, employee_id, notenumber, productiondate, deliverydate, status_id   , remark, distributionpoint_id, deliverypoint_id, plantdepartment_id, transportarticle_id, systemuser_id   , processbusinessunit_id, route_id, timestamp, cleanreturn, sequencenumber, deadline   , occupancy, invoicebusinessunit_id, consignmentnote_id, origin, routecontrol_id, originaldeliverydate   , invoicestatus, enddateforuse, stopnumber, daynumber, correctednotenumber, creationtimestamp   , referencenumber, returndateloan, stop_id, straightevenreturn, numberofgarmentsinlocker, numberoflockers   , bulkpackingnote_id, freeofchargereason_id, weighingticket_id, totalamount, totalamountexcludingvat, pricescalculated   , SHOWONINVOICEAPPENDIX, deliveryRemark , exported, finishedPacking, pickListPrinted, numberOfColli, emailstatus, emailmaybesent  , signed, internalprocessingbu_id, processedTimestamp, processedsystemuser_id, creationsystemuser_id, salesnote_id  , parceltracecode, calculatetransportcosts, correctionfornote_id, correctconsignmentnote, pnremark, loadsequencenr  , inprocessatworkstation_id, correctionreasoncode_id , reducefactor, deliverynoteremark_id, cleanroombatch  , availableForOutscan, parkedbyemployee_id, truckloadtimestamp, truckloadedby, externalpackingstatus  ";
		// The insert writes year, week, combinedtransportationnr and standardDeliveryIncluded,
		// which LOAD does not read back.
		CREATE = "insert into PACKINGNOTE (packingnote_id, employee_id, notenumber, productiondate, deliverydate, status_id \t, remark, distributionpoint_id, deliverypoint_id, plantdepartment_id, transportarticle_id, systemuser_id \t, processbusinessunit_id, route_id, timestamp, cleanreturn, sequencenumber, deadline \t, occupancy, invoicebusinessunit_id, consignmentnote_id, origin, routecontrol_id, originaldeliverydate \t, invoicestatus, enddateforuse, stopnumber, daynumber, correctednotenumber, creationtimestamp \t, referencenumber, returndateloan, stop_id, straightevenreturn, numberofgarmentsinlocker, numberoflockers \t, bulkpackingnote_id, freeofchargereason_id, year, week, weighingticket_id, totalamount, totalamountexcludingvat, pricescalculated, SHOWONINVOICEAPPENDIX , deliveryRemark, exported, finishedPacking, pickListPrinted, numberofcolli, emailstatus, emailmaybesent, signed, internalprocessingbu_id, creationsystemuser_id , salesnote_id, parceltracecode, calculatetransportcosts, correctionfornote_id, correctconsignmentnote, pnremark, loadsequencenr , correctionreasoncode_id, combinedtransportationnr, reducefactor, deliverynoteremark_id, cleanroombatch, availableForOutscan, parkedbyemployee_id, standardDeliveryIncluded, truckloadtimestamp, truckloadedby, externalpackingstatus) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  ,?, ?, ?, ?, ? ,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  ,?, ?, ?, ?, ?, ?, ?, ?)";
		REMOVE = "delete from PACKINGNOTE where packingnote_id = ?";
		// The update sets year, week and combinedtransportationnr, which TABLE_FIELDS does not
		// select. It leaves creation system user, processed timestamp, processed system user and
		// in-process workstation untouched; those columns keep the values set at insert or
		// elsewhere.
		STORE = "update PACKINGNOTE set employee_id = ?, notenumber = ?, productiondate = ?, deliverydate = ?,  \tstatus_id = ?, remark = ?, distributionpoint_id = ?, deliverypoint_id = ?, plantdepartment_id = ?, transportarticle_id = ?,  \tsystemuser_id = ?, processbusinessunit_id = ?, route_id = ?, timestamp = ?, cleanreturn = ?, sequencenumber = ?,  \tdeadline = ?, occupancy = ?, invoicebusinessunit_id = ?, consignmentnote_id = ?, origin = ?, routecontrol_id = ?,  \toriginaldeliverydate = ?, invoicestatus = ?, enddateforuse = ?, stopnumber = ?, daynumber = ?, correctednotenumber = ?,  \tcreationtimestamp = ?, referencenumber = ?, returndateloan = ?, stop_id = ?, straightevenreturn = ?, numberofgarmentsinlocker = ?,  \tnumberoflockers = ?, bulkpackingnote_id = ?, freeofchargereason_id = ?, year = ?, week = ?, weighingticket_id = ?,totalamount = ?, totalamountexcludingvat = ?, pricescalculated = ?  , SHOWONINVOICEAPPENDIX = ?, deliveryRemark = ? , exported = ? , finishedPacking= ? , pickListPrinted = ?, numberofcolli = ?, emailstatus = ?, emailmaybesent = ? , signed = ?, internalprocessingbu_id = ?,  salesnote_id = ?, parceltracecode = ?, calculatetransportcosts = ?, correctionfornote_id = ?, correctconsignmentnote = ?,  pnremark = ?, loadsequencenr = ?, correctionreasoncode_id = ?, combinedtransportationnr = ?, reducefactor = ?, deliverynoteremark_id = ?, cleanroombatch = ?, availableForOutscan = ?, parkedbyemployee_id = ?, truckloadtimestamp = ? , truckloadedby = ? , externalpackingstatus = ?  where packingnote_id = ?";
		LOAD = "select " + TABLE_FIELDS + " from PACKINGNOTE where packingnote_id = ? ";
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		TABLENAME = "PACKINGNOTE";
		// Row numbers in duplicateColumnsByRowNum and additionalColumnsByRowNum refer to positions
		// in the surrounding persistence framework's query, not to the columns of TABLE_FIELDS.
		// Changing either list needs those positions checked.
		duplicateColumnsByRowNum = new int[][]{{5, 43}};
		additionalColumnsByRowNum = new Object[][]{{8, "A.EMPLOYEE_ID"},
				{7, 6, 41, 5, 40, 43, "A.DISTRIBUTIONPOINT_ID"}, {6, 41, 5, 40, 43, "D.DEPARTMENT_ID"},
				{5, 40, 43, "C.CUSTOMER_ID"}, {11, "A.DELIVERYPOINT_ID"}, {12, "A.PLANTDEPARTMENT_ID"},
				{13, 45, "A.TRANSPORTARTICLE_ID"}, {21, 14, "A.PROCESSBUSINESSUNIT_ID"},
				{20, "A.INVOICEBUSINESSUNIT_ID"}, {15, "A.ROUTE_ID"}, {37, "A.CONSIGNMENTNOTE_ID"},
				{39, "A.FREEOFCHARGEREASON_ID"}, {47, "WT.WEIGHINGTICKET_ID"},
				{24,
				" (SELECT COUNT(DISTINCT PNL.INVOICEHEADER_ID) FROM PACKINGNOTELINE PNL WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID) "},
				{54, 55, "A.INTERNALPROCESSINGBU_ID"}};
	}

	@Override
	public void store(PreparedStatement stmt, PackingNote po, long sysUserID) throws Exception
	{
                                     PackingNote packingNote = po;
                                     // Parameters are bound strictly by position, so every line
                                     // from here to the end must follow the column order of STORE
                                     // exactly. Adding, removing or reordering a column in STORE
                                     // needs the same change here, or every later value lands in
                                     // the wrong column.
                                     int index = 1;
                                     if (packingNote.getEmployee() == null)
                                      	   stmt.setNull(index++, Types.NUMERIC);
                                     else stmt.setLong(index++, packingNote.getEmployee().getID());
                                     stmt.setLong(index++, packingNote.getNoteNumber());
                                     // Production, delivery and original delivery dates are bound
                                     // with ABSCalendar. End date for use and return date loan are
                                     // bound without a calendar and so use the driver's default
                                     // zone.
                                     stmt.setDate(index++, packingNote.getProductionDate(), ABSCalendar.getInstance());
                                     stmt.setDate(index++, packingNote.getDeliveryDate(), ABSCalendar.getInstance());
                                     // Status, distribution point, delivery point, plant
                                     // department, transport article, process BU and invoice BU
                                     // are dereferenced without a null check. A packing note
                                     // without any of them fails here with a NullPointerException
                                     // before the update runs.
                                     stmt.setLong(index++, packingNote.getStatus().getID());
                                     stmt.setString(index++, packingNote.getRemark());
                                     stmt.setLong(index++, packingNote.getDistributionPoint().getID());
                                     stmt.setLong(index++, packingNote.getDeliveryPoint().getID());
                                     stmt.setLong(index++, packingNote.getPlantDepartment().getID());
                                     stmt.setLong(index++, packingNote.getTransportArticle().getID());
                                     stmt.setLong(index++, sysUserID);
                                     stmt.setLong(index++, packingNote.getProcessBU().getID());
                                     if (packingNote.getRoute() == null)
                                      	   stmt.setNull(index++, Types.NUMERIC);             
                                     else stmt.setLong(index++, packingNote.getRoute().getID());
                                     // The current time with milliseconds removed is written back
                                     // onto the packing note before it is bound, so the caller's
                                     // object carries the same timestamp value that is stored in
                                     // the row.
                                     packingNote.setTimestamp(getTimestampNoMilliSeconds(new Timestamp(System.currentTimeMillis())));
                                     stmt.setTimestamp(index++, packingNote.getTimestamp());
                                     stmt.setString(index++, packingNote.isCleanReturn()?"Y":"N");
                                     stmt.setByte(index++, packingNote.getSequenceNumber());
                                     // A missing deadline is stored as a NULL TIME, not as
                                     // midnight.
                                     if (packingNote.getDeadline() == null)
                                    	    stmt.setNull(index++, Types.TIME);
                                     else 
                                     	   stmt.setTime(index++, packingNote.getDeadline());                                      
                                     stmt.setShort(index++, packingNote.getOccupancy());
                                     stmt.setLong(index++, packingNote.getInvoiceBU().getID());
                                     // A consignment note ID of -999 means there is none and is
                                     // stored as NULL. Any other value, including 0, is written as
                                     // is.
                                     if (packingNote.getConsignmentNoteID() == -999)
                                      	   stmt.setNull(index++, Types.NUMERIC);
                                     else stmt.setLong(index++, packingNote.getConsignmentNoteID());
                                     stmt.setInt(index++, packingNote.getOrigin());
                                     if (packingNote.getRouteControl() == null)
                                      	   stmt.setNull(index++, Types.NUMERIC);
                                     else stmt.setLong(index++, packingNote.getRouteControl().getID());
                                     stmt.setDate(index++, packingNote.getOriginalDate(), ABSCalendar.getInstance());
                                     stmt.setInt(index++, packingNote.getInvoiceStatus());
                                     stmt.setDate(index++, packingNote.getEndDateForUse());
                                     // The stop number is nulled whenever the route is missing,
                                     // whatever getStopNumber returns. It is never keyed on the
                                     // stop itself, so a stop number without a route is not saved.
                                     if (packingNote.getRoute() == null)
	                                    stmt.setNull(index++, Types.NUMERIC);
	                                else stmt.setInt(index++, packingNote.getStopNumber());
                                     stmt.setInt(index++, packingNote.getDayNumber());
                                     stmt.setLong(index++, packingNote.getCorrectedNoteNumber());
                                     stmt.setTimestamp(index++, packingNote.getCreationTimestamp());
                                     stmt.setString(index++, packingNote.getReferenceNumber());
                                     stmt.setDate(index++, packingNote.getReturnDateLoan());
                                     if (packingNote.getStop() == null)
                                      	   stmt.setNull(index++, Types.NUMERIC);
                                     else stmt.setLong(index++, packingNote.getStop().getID());
                                     stmt.setString(index++, packingNote.isStraightEvenReturn()?"Y":"N");
                                     stmt.setInt(index++, packingNote.getNoOfGarmentsInLocker());
                                     stmt.setInt(index++, packingNote.getNoOfLockers());
                                     // Here -1 is the "no bulk packing note" sentinel, unlike the
                                     // -999 used for the consignment note above. Other negative
                                     // values are stored unchanged.
                                     if (packingNote.getBulkPackingNoteID() == -1)
        	                              stmt.setNull(index++, Types.NUMERIC);
        	                         else stmt.setLong(index++, packingNote.getBulkPackingNoteID());
                                     if (packingNote.getFreeOfChargeReason() == null)
           	                              stmt.setNull(index++, Types.NUMERIC);
           	                         else stmt.setLong(index++, packingNote.getFreeOfChargeReason().getID());
                                     // Year and week are never held on the packing note; they are
                                     // derived from the delivery date on every store. The year is
                                     // the year that the week belongs to, not the calendar year,
                                     // because the week of a date near New Year can fall in the
                                     // neighbouring year.
                                     stmt.setInt(index++, ABSDateUtils.getYearNumberOfWeek(packingNote.getDeliveryDate()));
                                     stmt.setInt(index++, ABSDateUtils.getWeekNumber(packingNote.getDeliveryDate()));
                                     if (packingNote.getWeighingTicket() == null)
         	                             stmt.setNull(index++, Types.NUMERIC);
         	                         else stmt.setLong(index++, packingNote.getWeighingTicket().getID());
                                     stmt.setDouble(index++, packingNote.getTotalAmount());
                                     stmt.setDouble(index++, packingNote.getTotalAmountExcludingVat());
                                     stmt.setString(index++, packingNote.isPricesCalculated()?"Y":"N");
         	                         stmt.setString(index++, packingNote.isShowOnInvoiceAppendix()?"Y":"N");
         	                         stmt.setString(index++, packingNote.isDeliveryRemark()?"Y":"N");
        	                         stmt.setString(index++, packingNote.isExported()?"Y":"N");
        	                         stmt.setInt(index++, packingNote.getFinishedPacking());
        	                         stmt.setString(index++, packingNote.isPickListPrinted()?"Y":"N");
        	                         stmt.setLong(index++, packingNote.getNumberOfColli());
        	                         stmt.setInt(index++, packingNote.getEmailStatus());
        	                         stmt.setString(index++, packingNote.isEmailMayBeSent()?"Y":"N");
        	                         stmt.setString(index++, packingNote.isSigned()?"Y":"N");
        	                         if(packingNote.getInternalProcessingBU() != null)
        	                        	 stmt.setLong(index++, packingNote.getInternalProcessingBU().getID());
        	                         else
        	                        	 stmt.setNull(index++, Types.NUMERIC);
        	                         if(packingNote.getSalesNote() != null)
        	                        	 stmt.setLong(index++, packingNote.getSalesNote().getID());
        	                         else
        	                        	 stmt.setNull(index++, Types.NUMERIC);
        	                         stmt.setString(index++, packingNote.getParcelTraceCode());
        	                         stmt.setString(index++, packingNote.isCalculateTransportCosts()?"Y":"N");
        	                         // Zero and any negative ID both count as "not a correction"
        	                         // and are stored as NULL.
        	                         if(packingNote.getCorrectionForNoteID()<=0)
        	                        	 stmt.setNull(index++, Types.NUMERIC);
        	                         else
        	                        	 stmt.setLong(index++, packingNote.getCorrectionForNoteID());
        	                         // Unlike the other flags, which are stored as "Y"/"N", this
        	                         // column is stored as 1/0.
        	                         stmt.setLong(index++, packingNote.isCorrectConsignmentNote()?1:0);
        	                         stmt.setString(index++, packingNote.getPnRemark());
        	                         stmt.setInt(index++, packingNote.getLoadSequenceNr());
        	                         if(packingNote.getCorrectionReasonCode() != null)
        	                        	 stmt.setLong(index++, packingNote.getCorrectionReasonCode().getID());
        	                         else
        	                        	 stmt.setNull(index++, Types.NUMERIC);
        	                         // -999 is the "none" sentinel for the combined transportation
        	                         // number, so 0 is stored as a real value.
        	                         if(packingNote.getCombinedTransportationNr() != -999)
        	                        	 stmt.setLong(index++, packingNote.getCombinedTransportationNr());
        	                         else
        	                        	 stmt.setNull(index++, Types.NUMERIC);
        	                         stmt.setInt(index++, packingNote.getReduceFactor());
        	                         if(packingNote.getDeliveryNoteRemark()!=null)
        	                        	 stmt.setLong(index++, packingNote.getDeliveryNoteRemark().getID());
        	                         else
        	                        	 stmt.setNull(index++, Types.NUMERIC);
        	                         stmt.setString(index++, (packingNote.isCleanroomBatch()?"Y":"N"));
        	                         stmt.setInt(index++, packingNote.getAvailableForOutscan());
        	                         if(packingNote.getParkedByEmployee() != null)
        	                        	 stmt.setLong(index++, packingNote.getParkedByEmployee().getID());
                                     else
           	                        	 stmt.setNull(index++, Types.NUMERIC);
        	                         stmt.setTimestamp(index++, packingNote.getTruckLoadTimestamp());
        	                         // Only a positive employee ID is stored; 0 or a negative
        	                         // value becomes NULL.
        	                         if(packingNote.getTruckLoadedBy()>0L)
        	                        	 stmt.setLong(index++, packingNote.getTruckLoadedBy());
        	                         else
        	                        	 stmt.setNull(index++, Types.NUMERIC);
        	                         stmt.setInt(index++, packingNote.getExternalPackingStatus());
                                     // The last parameter is the key in the WHERE clause, so index
                                     // is not incremented past it.
                                     stmt.setLong(index, po.getID());                    
                                     int rows = stmt.executeUpdate();
                                     // An update that matches no row, for example because the note
                                     // was deleted in the meantime, is reported as an SQLException
                                     // carrying ExceptionHandlerServer.NO_DATA_FOUND. It does not
                                     // pass silently.
                                     if (rows == 0)
                                    	 throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
     }

	// The combo variant calls the same query as getCollection, only with the boolean flag set to
	// false instead of true.
	@Override
	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc, false);
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc, true);
	}
	
}
