package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.DTOPackingNoteFound;
import obvatia.bl.delivery.DeliveryNoteRemark;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExportDeliveryNoteToCSV;
import obvatia.bl.delivery.ExportDeliveryNotes;
import obvatia.bl.delivery.ExportInfoVO;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteMinInfoDTO;
import obvatia.bl.delivery.PackingNoteOperations;
import obvatia.bl.delivery.PackingNotePod;
import obvatia.bl.delivery.PackingNoteTax;
import obvatia.bl.delivery.PackingNoteVO;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityDTO;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VCreatePickListRscPnas;
import obvatia.bl.garment.VCreatePickListRscPnps;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.ors.RecallPNLCBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.UniqueItemService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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
import obvatia.dto.DTONumber;
import obvatia.dto.DTOPnl;
import obvatia.dto.bpa.response.BPADeliveryDayDTO;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.dto.inwatec.DTOArticle;
import obvatia.dto.inwatec.DTOInwatecValidationInfo;
import obvatia.dto.inwatec.DTOPackingNoteInfoForContainterStickerInAdvance;
import obvatia.dto.inwatec.DTOPriorityListResponse;
import obvatia.dto.la.LAPackingNoteHeaderDTO;
import obvatia.dto.la.LAPackingNoteItemDTO;
import obvatia.dto.la.LAPackingNoteLineDTO;
import obvatia.dto.pa.PADeliveryDayDTO;
import obvatia.dto.pa.PAPackingNScanResponseDTO;
import obvatia.dto.pa.PAPackingNoteDTO;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.dto.pa.PASystemUserDTO;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.dto.tla.TLAContainerDetailsDTO;
import obvatia.dto.tla.TLAPackingNoteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.rest.entities.ProcessPackingNoteResponse;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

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


	/**
	 * Loads every packing note matching the criteria as one row per note, building the
	 * distribution point, department, customer and status from joined columns. Returns null if an
	 * SQLException is handed to the exception handler before the list is created.
	 */
	public ArrayList getCollection(SelectionCriteria sc, boolean loadDetails) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			long languageID = getSession().getCurrentLanguage().getID();
			String sqlStatement = "SELECT A.PACKINGNOTE_ID, A.EMPLOYEE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, "
				+ "A.DELIVERYDATE, A.REMARK, A.STATUS_ID, A.DISTRIBUTIONPOINT_ID, A.DELIVERYPOINT_ID, A.PLANTDEPARTMENT_ID, "
				+ "A.TRANSPORTARTICLE_ID, A.PROCESSBUSINESSUNIT_ID, A.INVOICEBUSINESSUNIT_ID, A.ROUTE_ID, A.CLEANRETURN, "
				+ "A.DEADLINE, A.SYSTEMUSER_ID, A.TIMESTAMP ,A.SEQUENCENUMBER ,A.OCCUPANCY ,A.ORIGIN, A.invoicestatus, "
				+ "D.DISTRIBUTIONPOINTNUMBER, D.DESCRIPTION, D.DEPARTMENT_ID, C.DEPARTMENTNUMBER, C.DESCRIPTION, C.CUSTOMER_ID, B.CUSTOMERNUMBER, B.NAME, S.CODE,"
				+ getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", "
				+ "A.CONSIGNMENTNOTE_ID, A.SHOWONINVOICEAPPENDIX, A.DELIVERYREMARK " 
				+ ", A.EXPORTED, A.FINISHEDPACKING, A.TOTALAMOUNTEXCLUDINGVAT, A.NUMBEROFCOLLI, "
				+ "A.SIGNED, A.PNREMARK, A.BULKPACKINGNOTE_ID, A.REFERENCENUMBER, A.TRUCKLOADTIMESTAMP, A.TRUCKLOADEDBY, A.CREATIONTIMESTAMP "
				+ "FROM PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID, "
				+ "CUSTOMER B,DEPARTMENT C,DISTRIBUTIONPOINT D,STATUS S WHERE "
				+ "A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = C.DEPARTMENT_ID "
				+ "AND C.CUSTOMER_ID = B.CUSTOMER_ID AND A.STATUS_ID = S.STATUS_ID ";
			String sqlWhere = getSQLWhere(sc);
			sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when criteria produced a WHERE clause; otherwise the
			// statement has no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint and may be 0; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				// Columns are read strictly by position through index, so the order of the getters
				// must match the SELECT list exactly. Adding or moving a column means changing
				// both together.
				long id = rs.getLong(index++);
				PackingNote packingNote = new PackingNote(id);
				{
					long idEmployee = rs.getLong(index++);
					// A NULL EMPLOYEE_ID reads as 0 from getLong, so wasNull is the only way to
					// tell "no employee" from employee 0.
					if (rs.wasNull())
						packingNote.setEmployee(null);
					else
						packingNote.setEmployee(new Employee(idEmployee));
				}
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setProductionDate(rs.getDate(index++));
				packingNote.setDeliveryDate(rs.getDate(index++));
				packingNote.setRemark(rs.getString(index++));
				packingNote.setStatus(new Status(rs.getLong(index++)));
				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
				packingNote.setTransportArticle(new TransportArticle(rs.getLong(index++)));
				packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
				{
					// ROUTE comes through a left outer join, so notes without a route still appear
					// and get a null route instead of Route(0).
					long idRoute = rs.getLong(index++);
					if (rs.wasNull())
						packingNote.setRoute(null);
					else {
						packingNote.setRoute(new Route(idRoute));
					}
				}
				// Flag columns hold "Y" for true; NULL or any other value gives false.
				packingNote.setCleanReturn("Y".equals(rs.getString(index++)));
				packingNote.setDeadline(rs.getTime(index++));
				packingNote.setSystemUserID(rs.getLong(index++));
				packingNote.setTimestamp(rs.getTimestamp(index++));
				packingNote.setSequenceNumber(rs.getByte(index++));
				packingNote.setOccupancy(rs.getShort(index++));
				packingNote.setOrigin(rs.getInt(index++));
				packingNote.setInvoiceStatus(rs.getInt(index++));
				// Distribution point
				packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
				packingNote.getDistributionPoint().setDescription(rs.getString(index++));
				// Department ID
				packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
				packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
				// Customer ID
				packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
				packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
				packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
				// status
				packingNote.getStatus().setCode(rs.getString(index++));
				// status description
				packingNote.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				packingNote.setConsignmentNoteID(rs.getLong(index++));
				packingNote.setShowOnInvoiceAppendix("Y".equals(rs.getString(index++)));
				packingNote.setDeliveryRemark("Y".equals(rs.getString(index++)));
				// The detail loads run further queries for each row while this result set is still
				// open. They sit between column reads but do not move index, so the remaining
				// columns are still read in order.
				if (loadDetails) {
					genericLoadInfo(packingNote.getStatus());
					genericLoad(packingNote.getDistributionPoint());
					genericLoadInfo(packingNote.getDistributionPoint().getDepartment());
					genericLoadInfo(packingNote.getDistributionPoint().getDepartment().getCustomer());
					genericLoadInfo(packingNote.getPlantDepartment());
					genericLoadInfo(packingNote.getTransportArticle());
					genericLoadInfo(packingNote.getDeliveryPoint());
					// Route is loaded only when present, since a missing route was stored as null
					// above.
					if (packingNote.getRoute() != null)
						genericLoad(packingNote.getRoute());
					packingNote.setAllPNContainers(genericLoadAll(packingNote.getID(), PackingNoteContainer.class));
				}
				packingNote.setExported("Y".equals(rs.getString(index++)));
				packingNote.setFinishedPacking(rs.getInt(index++));
				packingNote.setTotalAmountExcludingVat(rs.getInt(index++));
				packingNote.setNumberOfColli(rs.getLong(index++));
				packingNote.setSigned("Y".equals(rs.getString(index++)));
				packingNote.setPnRemark(rs.getString(index++));
				packingNote.setBulkPackingNoteID(rs.getLong(index++));
				packingNote.setReferenceNumber(rs.getString(index++));
				packingNote.setTruckLoadTimestamp(rs.getTimestamp(index++));
				{
					long truckLoadSystemUser = rs.getLong(index++);
					// TruckLoadedBy is left unset when the column is NULL, rather than being set
					// to 0.
					if (!rs.wasNull()) {
						packingNote.setTruckLoadedBy(truckLoadSystemUser);
					}
				}
				// This is the last column, so index is not incremented.
				packingNote.setCreationTimestamp(rs.getTimestamp(index));
				// Batch numbers are loaded on the same connection for every note, which adds one
				// more query per row.
				loadPackingNoteBatchNumbers(con, packingNote);
				al.add(packingNote);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);

		}
		return al;
	}







  @Override
  @SuppressWarnings("unchecked")
  public ArrayList getDynamicCollectionForSearchField(SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList packingNotes = null;
    long languageID = getSession().getCurrentLanguage().getID();
    boolean oneRecordFound = false;
    String sqlFilterProcessBUAndInternalBU = "";

    try {
      con = Transaction.getConnection();
      //sets the possible statuses and origins
      String sqlStatus = getEquivalentORStatement("S.CODE", possibleStatuses, false);
      String sqlOrigins = getEquivalentORStatement("A.ORIGIN", possibleOrigins, false);
      String fixedColumns = "A.PACKINGNOTE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, A.DELIVERYDATE, A.STATUS_ID, "
          + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", D.DISTRIBUTIONPOINT_ID, D.DISTRIBUTIONPOINTNUMBER, C.DEPARTMENT_ID, C.DEPARTMENTNUMBER, B.CUSTOMER_ID, B.NAME, S.CODE SCODE, A.ORIGIN, A.REFERENCENUMBER, C.DESCRIPTION CDESCR, A.FREEOFCHARGEREASON_ID, B.CUSTOMERNUMBER,A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, "
          + "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBUCODE, "
          + "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBUCODE, "
          + "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBUDESCR, "
          + "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBUDESCR, "
          + "A.INVOICEBUSINESSUNIT_ID, (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INVOICEBUSINESSUNIT_ID) INTVOICEBU, D.DESCRIPTION, H.DELIVERYPOINT_ID, H.CODE DPCODE, H.DESCRIPTION DPDESCR, A.BULKPACKINGNOTE_ID, A.CONSIGNMENTNOTE_ID, C.CONSIGNMENTNOTENUMBER, B.CONSIGNMENTNOTELEVEL ";
      
      StringBuilder sqlTables = new StringBuilder(
          " FROM PACKINGNOTE A left join CONSIGNMENTNOTE  C on C.CONSIGNMENTNOTE_ID = A.CONSIGNMENTNOTE_ID "
          + "  left outer join EMPLOYEE F on A.EMPLOYEE_ID = F.EMPLOYEE_ID "
          + ", CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S, DELIVERYPOINT H  ");
      StringBuilder sqlWhereStatement = new StringBuilder(
          " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
          + "AND D.DEPARTMENT_ID = C.DEPARTMENT_ID "
          + "AND C.CUSTOMER_ID = B.CUSTOMER_ID "
          + "AND S.STATUS_ID = A.STATUS_ID "
          + "AND H.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID ");
      
      if (sqlStatus != null) {
        sqlWhereStatement.append(" AND " + sqlStatus);
      }
      if (sqlOrigins != null) {
        sqlWhereStatement.append(" AND " + sqlOrigins);
      }

      SelectionCriteria.ConditionObject processBUCondition = null;
      SelectionCriteria.ConditionObject internalProcessingBUCondition = null;
      processBUCondition = sc.getConditionForField("processBU");
      internalProcessingBUCondition = sc.getConditionForField("internalProcessingBU");
      if (processBUCondition != null && internalProcessingBUCondition != null) {
        sqlFilterProcessBUAndInternalBU
            = " AND ( A.PROCESSBUSINESSUNIT_ID = ? "
            + "OR  A.INTERNALPROCESSINGBU_ID = ? ) ";

        // Both conditions are removed so getSQLWhere does not add them again as separate ANDed
        // filters; together they become one OR clause that keeps notes matching either BU.
        sc.removeCondition(processBUCondition);
        sc.removeCondition(internalProcessingBUCondition);
        sqlWhereStatement.append(sqlFilterProcessBUAndInternalBU);
      }

      //check for buAccepted conditions
      long acceptedProcessBU = -1;
      long acceptedInternalProcessingBU = -1;
      long acceptedInvoiceBU = -1;
      Date refDate = null;
      //filter on accepted process BU
      SelectionCriteria.ConditionObject condition = null;
      condition = sc.getConditionForField("filterAcceptedProcessBU");
      // The assignment inside the test stores the id even when it is not positive; such a value
      // leaves the condition in the criteria, adds no SQL and binds nothing, since only values
      // above zero are bound.
      if (condition != null && ((acceptedProcessBU = ((Long) condition.value).longValue()) > 0)) {
        sc.removeCondition(condition);
        sqlWhereStatement.append(" AND A.PROCESSBUSINESSUNIT_ID = ? ");
      }
      condition = sc.getConditionForField("filterAcceptedInternalProcessingBU");
      if (condition != null && ((acceptedInternalProcessingBU = ((Long) condition.value).longValue()) > 0)) {
        sc.removeCondition(condition);
        sqlWhereStatement.append(" AND A.INTERNALPROCESSINGBU_ID = ? ");
      }
      condition = sc.getConditionForField("filterAcceptedInvoiceBU");
      if (condition != null && ((acceptedInvoiceBU = ((Long) condition.value).longValue()) > 0)) {
        sc.removeCondition(condition);
        sqlWhereStatement.append(" AND A.INVOICEBUSINESSUNIT_ID = ? ");
      }

      condition = sc.getConditionForField("filterForHistoryConsult");
      if (condition != null) {
        refDate = (Date) condition.value;
        sc.removeCondition(condition);
        // Notes whose status code is 10 or 20 are kept only when delivered on or after the
        // reference date; all other statuses are kept regardless of date.
        sqlWhereStatement.append(" AND (S.CODE not in (10, 20) OR A.DELIVERYDATE >= ? )");
      }

      //filter by processing or invoicing BU
      long filterForProcessingOrInvoiceingBU = -1;
      condition = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU"); //after filtering, the condition must be removed from the selection criteria
      if (condition != null) {
        // A zero or negative value still removes the condition, but no clause is added, so the
        // criterion is simply dropped instead of reaching the generic WHERE.
        if (((Long) condition.value) > 0) {
          filterForProcessingOrInvoiceingBU = ((Long) condition.value).longValue();
        }
        sc.removeCondition(condition);
      }
      if (filterForProcessingOrInvoiceingBU > 0) {
        sqlWhereStatement.append(" AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ");
      }

      long filterForProcessingOrInvoiceingOrInternalBU = -1;
      condition = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU"); //after filtering, the condition must be removed from the selection criteria
      if (condition != null) {
        // Unlike the previous filter, this checks for null before unboxing, so a null value drops
        // the criterion without a NullPointerException.
        if (condition.value != null) {
          filterForProcessingOrInvoiceingOrInternalBU = ((Long) condition.value).longValue();
        }
        sc.removeCondition(condition);
      }
      if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
        sqlWhereStatement.append(" AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ? OR A.INTERNALPROCESSINGBU_ID = ? ) ");
      }
      
      // filter by plant department
      Object plantDepartment = null;
      condition = sc.getConditionForField("plantDepartment");
      if (condition != null) {
        if (condition.value != null) {
          plantDepartment = condition.value;
          sqlWhereStatement.append(" AND A.PLANTDEPARTMENT_ID = ? ");
        }
        sc.removeCondition(condition);
      }
         
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlWhereStatement = sqlWhereStatement.append(" AND " + sqlWhere);
      }
      
      addToTables(sc, sqlTables);
      addToWhere(sc, sqlWhereStatement);

      StringBuilder sqlStatement = new StringBuilder();
      sqlStatement.append(sqlTables);
      sqlStatement.append(sqlWhereStatement);
      sqlStatement = sqlStatement.append(" ORDER BY A.NOTENUMBER ");
      // Ordering is fixed by the ORDER BY on the note number, so any column ordering in the
      // criteria is cleared before the dynamic SQL is prepared.
      sc.setOrderedColumns(null);
      String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement.toString(), fixedColumns, "A.PACKINGNOTE_ID", this);
      // A scroll-insensitive, read-only cursor is requested, presumably for prepareDynamicSql's
      // row-load paging.
      stmt = con.prepareStatement(sqlToExecute, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      int startBindingPosition = 1;
      
      // Bind order must follow the order the WHERE fragments were appended: the combined
      // process/internal BU pair, the accepted process, internal and invoice BUs, and the history
      // reference date come first, then the processing/invoicing filters, then the plant
      // department, and only then the generic criteria. Reordering either the appends or these
      // calls shifts every later placeholder.
      startBindingPosition =  setParametersForBuInfo(stmt, sqlFilterProcessBUAndInternalBU, acceptedProcessBU, acceptedInternalProcessingBU, acceptedInvoiceBU, refDate, startBindingPosition);

      startBindingPosition = setParametersForFiltersForProcessingBu(stmt, filterForProcessingOrInvoiceingBU, filterForProcessingOrInvoiceingOrInternalBU, startBindingPosition);

      if (plantDepartment != null) {
        stmt.setObject(startBindingPosition++, plantDepartment);
      }

      // bind variables only of they exist
      if (sqlWhere != null) {
        // The generic criteria bind after all the fixed filter parameters, so startBindingPosition
        // must already point past them.
        doBindVariables(startBindingPosition, stmt, sc);
      }
      doBindRowLoadVariables(stmt, sc);

      rs = stmt.executeQuery();
      // The fetch size is only an initial capacity hint; the list still grows with each row.
      packingNotes = new ArrayList<PackingNote>(rs.getFetchSize());
      // For a count query the first row holds the total in column 1, and the list returns that
      // single Long in place of packing notes.
      if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
        packingNotes.add(Long.valueOf(rs.getLong(1)));
        return packingNotes;
      }
      while (rs.next()) {
        long id = rs.getLong(1);
        PackingNote packingNote = new PackingNote(id);
        packingNote.setNoteNumber(rs.getLong(2));
        packingNote.setProductionDate(rs.getDate(3));
        packingNote.setDeliveryDate(rs.getDate(4));

        Status status = new Status(rs.getLong(5));
        status.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
        // Column 13 is the aliased S.CODE; the result indexes follow the position of fixedColumns,
        // where the status description subselect takes column 6.
        status.setCode(rs.getString(13));
        packingNote.setStatus(status);

        DistributionPoint dp = new DistributionPoint(rs.getLong(7));
        dp.setDistributionPointNumber(rs.getLong(8));
        dp.setDescription(rs.getString(27));

        Department department = new Department(rs.getLong(9));
        department.setNumber(rs.getLong(10));

        Customer customer = new Customer(rs.getLong(11));
        customer.setName(rs.getString(12));
        department.setCustomer(customer);
        dp.setDepartment(department);

        packingNote.setDistributionPoint(dp);
        packingNote.setOrigin(rs.getInt(14));
        packingNote.setReferenceNumber(rs.getString(15));
        // Column 16 is the description of the alias C, which after the comma join is DEPARTMENT,
        // since the later "DEPARTMENT C" overrides the earlier CONSIGNMENTNOTE alias of the same
        // name.
        packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(16));

        DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(28));
        deliveryPoint.setCode(rs.getString(29));
        deliveryPoint.setDescription(rs.getString(30));
        packingNote.setDeliveryPoint(deliveryPoint);

        setPackingNoteInfoAsResultSet(rs, customer, packingNote);
        packingNotes.add(packingNote);
        oneRecordFound = true;
      }

      // if no records were found display an error message if records for the
      // given packing note number were found and do not belong to a given condition
      if (!oneRecordFound && sqlWhere != null && sqlWhere.indexOf("A.NOTENUMBER = ?") >= 0) {
        StringBuilder errorMsg = new StringBuilder("");
        try {
          //select all records for the given packing note number and add field
          // for status to the sql statement
          String newSql
                  = "SELECT distinct S.CODE, "
                  + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID()))
                  + ", s.factorydescription, A.ORIGIN, A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, A.INVOICEBUSINESSUNIT_ID, "
                  + "A.DELIVERYDATE ";

          int noOfCond = sc.getNoConditions();
          int saveIndexPackingNoteNumber = 0;
          StringBuilder result = new StringBuilder("");
          // Finds which condition holds the note number, so its value can be bound to the single
          // placeholder of the diagnostic query; result collects extra select columns for the
          // other conditions.
          saveIndexPackingNoteNumber = determineIndexOfPackingNoteNumber(sc, noOfCond, saveIndexPackingNoteNumber, result);

          newSql = newSql + result.toString();
          String newSqlTables = " FROM PACKINGNOTE A, CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S ";
          String newSqlWhere = " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
                  + "AND D.DEPARTMENT_ID = C.DEPARTMENT_ID "
                  + "AND C.CUSTOMER_ID = B.CUSTOMER_ID "
                  + "AND S.STATUS_ID = A.STATUS_ID and " + getDBColumnByProperty("noteNumber") + " = ? ";
          newSql = newSql + newSqlTables + newSqlWhere;

          // The search statement is closed before being replaced; the finally block closes only
          // the last statement and result set.
          DbUtils.close(stmt);
          stmt = con.prepareStatement(newSql);
          stmt.setObject(1, sc.getValue(saveIndexPackingNoteNumber));
          rs = stmt.executeQuery();
          if (rs.next()) {
            String statusCode = rs.getString(1);
            String statusDescr = rs.getString(2);
            statusDescr = setStatusDescriptionForRs(rs, statusDescr);
            Integer origin = rs.getInt(4);
            // create error, loop the possible statuses
            buildErrorMessageForPossibleStatuses(possibleStatuses, errorMsg, statusCode, statusDescr);
            // check the business unit conditions
            buildErrorMessageByBusinessUnitConditions(possibleOrigins, rs, acceptedProcessBU, acceptedInternalProcessingBU, acceptedInvoiceBU, errorMsg, origin);
            // check the filter conditions
            buildErrorMessageByFilters(rs, sqlFilterProcessBUAndInternalBU, refDate, filterForProcessingOrInvoiceingBU, filterForProcessingOrInvoiceingOrInternalBU, errorMsg);

            // loop the searched fields in the selection criteria and search for each field its value in the queried row
            setErrorMessageForAllConditionTypes(sc, rs, errorMsg, noOfCond, saveIndexPackingNoteNumber, statusDescr);
          } else {
            // No note with this number exists at all, so the message says only that.
            errorMsg = new StringBuilder("\n - " + getResourceBundle().getString("msgPDCustomer16"));
          }

        } catch (Exception exx) {
          // A failure while building the diagnostics is handled here so the warning below is still
          // thrown, possibly with a partial message.
          ExceptionHandlerServer.handle(exx);
        }

        // The warning is thrown from inside the outer try, so it reaches the generic handler,
        // which returns null instead of an empty list.
        throw new WarningException(errorMsg.toString(), "");
      }

    } catch (ProcessCancelledException pce) {
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return packingNotes;
  }

  private void addToTables(SelectionCriteria sc, StringBuilder sqlTables) {
    ArrayList<Integer> visibleColumns = sc.getVisibleColumns();
    // Visible columns 12 and 13 need the plant department and transport article tables; addToWhere
    // must add the matching join conditions for the same indexes, or the comma join becomes a
    // cross product.
    if (visibleColumns.contains(12)) {
      sqlTables.append(", PLANTDEPARTMENT I ");
    }
    if (visibleColumns.contains(13)) {
      sqlTables.append(", TRANSPORTARTICLE J ");
    }
  }

  private void addToWhere(SelectionCriteria sc, StringBuilder sqlWhere) {
    ArrayList<Integer> visibleColumns = sc.getVisibleColumns();
    if (visibleColumns.contains(12)) {
      sqlWhere.append(" AND A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID ");
    }
    if (visibleColumns.contains(13)) {
      sqlWhere.append(" AND A.TRANSPORTARTICLE_ID = J.TRANSPORTARTICLE_ID ");
    }
  }



    @Override
    public List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();
        // These values are removed from sc so that getSQLWhere does not also turn them into
        // generic conditions; they are rendered as OR lists instead.
        List<Object> possibleStatuses = sc.getValuesForFieldAndDelete("possibleStatuses");
        List<Object> possibleOrigins = sc.getValuesForFieldAndDelete("possibleOrigins");
        boolean oneRecordFound = false;
        // check if selection from process business unit and internal processing business unit
        // occurs to determine where business unit have to be current user business unit
        String sqlFilterProcessBUAndInternalBU = "";
        try {
            con = Transaction.getConnection();
            // status condition
            String sqlStatus = getEquivalentORStatement("S.CODE", possibleStatuses, false);
            // origins
            String sqlOrigins = getEquivalentORStatement("A.ORIGIN", possibleOrigins, false);
            String sqlStatement = "SELECT A.PACKINGNOTE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, " +
                    "A.DELIVERYDATE, A.STATUS_ID, " +
                    getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID)) +
                    ", D.DISTRIBUTIONPOINT_ID, D.DISTRIBUTIONPOINTNUMBER, " +
                    "DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, B.CUSTOMER_ID, B.NAME, S.CODE, A.ORIGIN, " +
                    "A.REFERENCENUMBER, DEP.DESCRIPTION, A.FREEOFCHARGEREASON_ID, B.CUSTOMERNUMBER," +
                    "A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, " +
                    "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBU, " +
                    "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBU, " +
                    "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBU, " +
                    "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBU, " +
                    "A.INVOICEBUSINESSUNIT_ID, " +
                    "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INVOICEBUSINESSUNIT_ID) INTVOICEBU, " +
                    "D.DESCRIPTION, " +
                    "H.DELIVERYPOINT_ID, H.CODE, H.DESCRIPTION, A.BULKPACKINGNOTE_ID, A.CONSIGNMENTNOTE_ID, " +
                    "C.CONSIGNMENTNOTENUMBER, B.CONSIGNMENTNOTELEVEL" +
                    " FROM PACKINGNOTE A left join CONSIGNMENTNOTE  C on C.CONSIGNMENTNOTE_ID = A.CONSIGNMENTNOTE_ID " +
                    ", CUSTOMER B, DEPARTMENT DEP, DISTRIBUTIONPOINT D, STATUS S, DELIVERYPOINT H " +
                    " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                    "AND DEP.CUSTOMER_ID = B.CUSTOMER_ID AND S.STATUS_ID = A.STATUS_ID " +
                    "AND H.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID ";
            sqlStatement = buildStatementByStatusAndOrigins(sqlStatus, sqlOrigins, sqlStatement);
            SelectionCriteria.ConditionObject co1 = null;
            SelectionCriteria.ConditionObject co2 = null;
            co1 = sc.getConditionForField("processBU");
            co2 = sc.getConditionForField("internalProcessingBU");
            // Only applied when both conditions are present. Both placeholders are bound to the
            // session's current business unit, not to the condition values, so the note matches if
            // either its process BU or its internal processing BU is the current one.
            if (co1 != null && co2 != null) {
                sqlFilterProcessBUAndInternalBU = " AND ( A.PROCESSBUSINESSUNIT_ID = ? OR " +
                        " A.INTERNALPROCESSINGBU_ID = ? ) ";
                sc.removeCondition(co1);
                sc.removeCondition(co2);
                sqlStatement = sqlStatement.concat(sqlFilterProcessBUAndInternalBU);
            }
            // packing note BU Filtering
            long acceptedProcessBU = -1;
            long acceptedInternalProcessingBU = -1;
            long acceptedInvoiceBU = -1;
            Date refDate = null;
            // get process business unit condition
            SelectionCriteria.ConditionObject co = null;
            co = sc.getConditionForField("filterAcceptedProcessBU");
            // The assignment happens inside the test, so a value of zero or less is kept in the
            // variable but adds no SQL and no binding. setParametersForBuInfo applies the same > 0
            // test, which keeps the two in step. A non-positive condition stays in sc and is left
            // to getSQLWhere.
            if ((co != null) && ((acceptedProcessBU = ((Long) co.value).longValue()) > 0)) {
                sc.removeCondition(co);
                sqlStatement += " AND A.PROCESSBUSINESSUNIT_ID = ? ";
            }
            // get internal processing business unit condition
            co = sc.getConditionForField("filterAcceptedInternalProcessingBU");
            if ((co != null) && ((acceptedInternalProcessingBU = ((Long) co.value)
                    .longValue()) > 0)) {
                sc.removeCondition(co);
                sqlStatement += " AND A.INTERNALPROCESSINGBU_ID = ? ";
            }
            // get invoice business unit condition
            co = sc.getConditionForField("filterAcceptedInvoiceBU");
            if ((co != null) && ((acceptedInvoiceBU = ((Long) co.value).longValue()) > 0)) {
                sc.removeCondition(co);
                sqlStatement += " AND A.INVOICEBUSINESSUNIT_ID = ? ";
            }
            // get delivery date condition
            co = sc.getConditionForField("filterForHistoryConsult");
            if (co != null) {
                refDate = (Date) co.value;
                sc.removeCondition(co);
                // Notes with status code 10 or 20 are only kept when delivered on or after the
                // reference date; notes with all other statuses are kept regardless of date.
                sqlStatement += " AND (S.CODE not in (10, 20) OR A.DELIVERYDATE >= ? )";
            }
            // filter for processing or invoicing business unit
            long filterForProcessingOrInvoiceingBU = -1;
            filterForProcessingOrInvoiceingBU = getFilterForProcessingOrInvoicingBuValue(sc,
                    filterForProcessingOrInvoiceingBU);
            sqlStatement = buildStatementForFilterForProcessingOrInvoicingBuValue(sqlStatement, filterForProcessingOrInvoiceingBU);
            // filter for processing or invoicing or internal BU
            long filterForProcessingOrInvoiceingOrInternalBU =
                    getFilterForProcessingOrInvoiceOrInternalBuValue(sc);
            sqlStatement = buildStatementForFilterForProcessingOrInvoiceOrInternalBuValue(sqlStatement,
                    filterForProcessingOrInvoiceingOrInternalBU);
            SelectionCriteria.ConditionObject plantDepartmentCo = sc.getConditionForField("plantDepartment");
            // The plant department value is read here because
            // addPlantDepartmentIdConditionToStatement removes the condition from sc. Reading it
            // afterwards would yield null and leave its placeholder unbound.
            Object plantDepartment = plantDepartmentCo != null ? plantDepartmentCo.value : null;
            sqlStatement = addPlantDepartmentIdConditionToStatement(sc, sqlStatement);
            String sqlWhere = getSQLWhere(sc);
            sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
            sqlStatement = sqlStatement.concat(" ORDER BY A.NOTENUMBER ");
            // Binding positions are assigned in the same order the placeholders were appended
            // above: the processBU/internal pair, the accepted process, internal and invoice BUs,
            // the history date, the processing/invoicing pair, the processing/invoicing/internal
            // triple, plant department, and then the generic where clause. Reordering either the
            // appends or the setter calls silently binds values to the wrong columns.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int startBindingPosition = 1;
            startBindingPosition = setParametersForBuInfo(stmt, sqlFilterProcessBUAndInternalBU,
                    acceptedProcessBU, acceptedInternalProcessingBU, acceptedInvoiceBU, refDate,
                    startBindingPosition);
            // filter for processing or invoicing business unit
            startBindingPosition = setParametersForFiltersForProcessingBu(stmt,
                    filterForProcessingOrInvoiceingBU, filterForProcessingOrInvoiceingOrInternalBU,
                    startBindingPosition);
            if (plantDepartment != null) {
                stmt.setObject(startBindingPosition++, plantDepartment);
            }
            doBindVariablesForSearchGetCollection(sc, stmt, sqlWhere, startBindingPosition);
            rs = stmt.executeQuery();
            // The initial capacity is only a hint taken from the driver's fetch size; the list
            // grows as rows are added.
            al = new ArrayList<PackingNote>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                PackingNote packingNote = new PackingNote(id);
                packingNote.setNoteNumber(rs.getLong(2));
                packingNote.setProductionDate(rs.getDate(3));
                packingNote.setDeliveryDate(rs.getDate(4));
                Status status = new Status(rs.getLong(5));
                status.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                        rs.getString(6)));
                status.setCode(rs.getString(13));
                packingNote.setStatus(status);
                DistributionPoint dp = new DistributionPoint(rs.getLong(7));
                dp.setDistributionPointNumber(rs.getLong(8));
                // Columns are read by position because several select aliases repeat (PROCESSBU,
                // INTERNALBU). Adding a column to the select list shifts every later index here
                // and in setPackingNoteInfoAsResultSet.
                dp.setDescription(rs.getString(27));
                Department department = new Department(rs.getLong(9));
                department.setNumber(rs.getLong(10));
                Customer customer = new Customer(rs.getLong(11));
                customer.setName(rs.getString(12));
                department.setCustomer(customer);
                dp.setDepartment(department);
                packingNote.setDistributionPoint(dp);
                packingNote.setOrigin(rs.getInt(14));
                packingNote.setReferenceNumber(rs.getString(15));
                packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(16));
                DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(28));
                deliveryPoint.setCode(rs.getString(29));
                deliveryPoint.setDescription(rs.getString(30));
                packingNote.setDeliveryPoint(deliveryPoint);
                setPackingNoteInfoAsResultSet(rs, customer, packingNote);
                al.add(packingNote);
                oneRecordFound = true;
            }
            // nothing found for a searched note number: tell the user which condition excluded it
            if (!oneRecordFound && sqlWhere != null && sqlWhere.indexOf("A.NOTENUMBER = ?") >= 0) {
                StringBuilder errorMsg = new StringBuilder("");
                try {
                    String newSql = "SELECT distinct S.CODE, " + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS",
                            String.valueOf(getSession().getCurrentLanguage().getID())) +
                            ", s.factorydescription, A.ORIGIN, "
                            + "A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, A.INVOICEBUSINESSUNIT_ID, A.DELIVERYDATE ";
                    int noOfCond = sc.getNoConditions();
                    int saveIndexPackingNoteNumber = 0;
                    StringBuilder result = new StringBuilder("");
                    saveIndexPackingNoteNumber = determineIndexOfPackingNoteNumber(sc, noOfCond,
                            saveIndexPackingNoteNumber, result);
                    newSql = newSql + result.toString();
                    String newSqlTables =
                            " FROM PACKINGNOTE A, CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, "
                                    + "STATUS S ";
                    String newSqlWhere =
                            " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
                                    + "AND D.DEPARTMENT_ID = C.DEPARTMENT_ID "
                                    + "AND C.CUSTOMER_ID = B.CUSTOMER_ID "
                                    + "AND S.STATUS_ID = A.STATUS_ID and " +
                                    getDBColumnByProperty("noteNumber") + " = ? ";
                    newSql = newSql + newSqlTables + newSqlWhere;
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement(newSql);
                    // The second query has exactly one placeholder, the note number, so its value
                    // is taken from the condition at the index found above.
                    stmt.setObject(1, sc.getValue(saveIndexPackingNoteNumber));
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        String statusCode = rs.getString(1);
                        String statusDescr = rs.getString(2);
                        statusDescr = setStatusDescriptionForRs(rs, statusDescr);
                        Integer origin = rs.getInt(4);
                        buildErrorMessageForPossibleStatuses(possibleStatuses, errorMsg, statusCode,
                                statusDescr);
                        buildErrorMessageByBusinessUnitConditions(possibleOrigins, rs, acceptedProcessBU,
                                acceptedInternalProcessingBU, acceptedInvoiceBU, errorMsg, origin);
                        buildErrorMessageByFilters(rs, sqlFilterProcessBUAndInternalBU, refDate,
                                filterForProcessingOrInvoiceingBU,
                                filterForProcessingOrInvoiceingOrInternalBU, errorMsg);
                        setErrorMessageForAllConditionTypes(sc, rs, errorMsg, noOfCond,
                                saveIndexPackingNoteNumber, statusDescr);
                    } else {
                        errorMsg = new StringBuilder("\n - " +
                                getResourceBundle().getString("msgPDCustomer16"));
                    }
                } catch (Exception exx) {
                    ExceptionHandlerServer.handle(exx);
                }
                // Thrown even when building the message failed, in which case the message holds
                // whatever was collected before the failure.
                throw new WarningException(errorMsg.toString(), "");
            }
        } catch (ProcessCancelledException pce) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Any other failure is handled here and yields null rather than a list, so callers
            // must accept null.
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * The generic conditions are bound only when getSQLWhere produced a clause, starting after all
     * of the explicitly bound filters.
     */
    public void doBindVariablesForSearchGetCollection(SelectionCriteria sc,
            PreparedStatement stmt, String sqlWhere, int startBindingPosition) throws SQLException {
        if (sqlWhere != null) {
            doBindVariables(startBindingPosition, stmt, sc);
        }
    }

    public String setStatusDescriptionForRs(ResultSet rs, String statusDescr) throws SQLException {
        // An empty or blank translated description falls back to the factory description in column
        // 3 of the diagnostic query.
        if (statusDescr == null || "".equals(statusDescr.trim())) {
            statusDescr = rs.getString(3);
        }
        return statusDescr;
    }

    private void buildErrorMessageForPossibleStatuses(List<Object> possibleStatuses, StringBuilder errorMsg, String statusCode, String statusDescr) {
        if (possibleStatuses != null) {
            // The status code is compared as a String, so this only matches when possibleStatuses
            // holds String values.
            if (!possibleStatuses.contains(statusCode)) {
                errorMsg.append("\n -  " + getResourceBundle().getString("msgWorkOrder13") +
                        " " + statusDescr);
            }
        }
    }

    /**
     * Appends one select column per condition except noteNumber, in condition order, and returns
     * the noteNumber index. setErrorMessageForAllConditionTypes relies on this same order when it
     * reads the columns back. If no noteNumber condition exists, the passed-in default (0) is
     * returned.
     */
    public int determineIndexOfPackingNoteNumber(SelectionCriteria sc, int noOfCond, int saveIndexPackingNoteNumber, StringBuilder result) {

        for (int i = 0; i < noOfCond; i++) {
            if (sc.getField(i).equals("noteNumber")) {
                saveIndexPackingNoteNumber = i;
            } else {
                ABSStringUtils.concatenateStringsToStringBuilder(result,
                        new String[]{", " + getDBColumnByProperty(sc.getField(i))});
            }
        }
        return saveIndexPackingNoteNumber;
    }

    private String addSqlWhereToStatement(String sqlStatement, String sqlWhere) {
        if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }
        return sqlStatement;
    }

    private String buildStatementForFilterForProcessingOrInvoiceOrInternalBuValue(String sqlStatement, long filterForProcessingOrInvoiceingOrInternalBU) {
        if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
            sqlStatement += " AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ? OR " +
                    "A.INTERNALPROCESSINGBU_ID = ? ) ";
        }
        return sqlStatement;
    }

    public long getFilterForProcessingOrInvoiceOrInternalBuValue(SelectionCriteria sc) {
        long filterForProcessingOrInvoiceingOrInternalBU = -1;
        // A condition with a null value is still removed, and leaves the filter at -1, so no SQL
        // is added.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
        if (co != null) {
            if (co.value != null) {
                filterForProcessingOrInvoiceingOrInternalBU = ((Long) co.value).longValue();
            }
            sc.removeCondition(co);
        }
        return filterForProcessingOrInvoiceingOrInternalBU;
    }

    private String buildStatementForFilterForProcessingOrInvoicingBuValue(String sqlStatement, long filterForProcessingOrInvoiceingBU) {
        if (filterForProcessingOrInvoiceingBU > 0) {
            sqlStatement += " AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ";
        }
        return sqlStatement;
    }

    public long getFilterForProcessingOrInvoicingBuValue(SelectionCriteria sc, long filterForProcessingOrInvoiceingBU) {
        SelectionCriteria.ConditionObject co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
        if (co != null) {
            // The condition is removed even when its value is zero or less, and in that case the
            // incoming default is returned unchanged.
            if (((Long) co.value).longValue() > 0) {
                filterForProcessingOrInvoiceingBU = ((Long) co.value).longValue();
            }
            sc.removeCondition(co);
        }
        return filterForProcessingOrInvoiceingBU;
    }

    private String buildStatementByStatusAndOrigins(String sqlStatus, String sqlOrigins, String sqlStatement) {
        if (sqlStatus != null) {
            sqlStatement += " AND " + sqlStatus;
        }
        if (sqlOrigins != null) {
            sqlStatement += " AND " + sqlOrigins;
        }
        return sqlStatement;
    }

    public int setParametersForFiltersForProcessingBu(PreparedStatement stmt, long filterForProcessingOrInvoiceingBU, long filterForProcessingOrInvoiceingOrInternalBU, int startBindingPosition) throws SQLException {
        // Each id is bound once per placeholder: twice for the processing/invoicing filter and
        // three times for the processing/invoicing/internal filter.
        if (filterForProcessingOrInvoiceingBU > 0) {
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBU);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBU);
        }
        if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBU);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBU);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBU);
        }
        return startBindingPosition;
    }

    public void setErrorMessageForAllConditionTypes(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg, int noOfCond, int saveIndexPackingNoteNumber, String statusDescr)
            throws SQLException {// for all condition objects test if the value of the condition is equals to the selected value
        // The diagnostic query selects eight fixed columns: code, status description, factory
        // description, origin, the three BU ids and delivery date. The columns for the other
        // conditions therefore start at index 9, in condition order with the note number skipped.
        // For example, with conditions [customer, noteNumber, origin], customer is read at 9 and
        // origin at 10.
        int posToTakeObject = 9;
        for (int i = 0; i < noOfCond; i++) {
            if (i == saveIndexPackingNoteNumber) {
                continue;  // was already taken into account when the result set was fetched
            } else {
                setErrorMessageByConditionType(sc, rs, errorMsg, statusDescr, posToTakeObject, i);
                posToTakeObject++;
            }
        }
    }

    public int setParametersForBuInfo(PreparedStatement stmt, String sqlFilterProcessBUAndInternalBU, long acceptedProcessBU, long acceptedInternalProcessingBU, long acceptedInvoiceBU, Date refDate, int startBindingPosition)
            throws SQLException {
        // An empty string means the processBU/internal pair was not added to the statement, so
        // nothing is bound for it.
        if (!"".equals(sqlFilterProcessBUAndInternalBU)) {
            stmt.setLong(startBindingPosition++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(startBindingPosition++, getSession().getCurrentBusinessUnit().getID());
        }
        if (acceptedProcessBU > 0) {
            stmt.setLong(startBindingPosition++, acceptedProcessBU);
        }
        if (acceptedInternalProcessingBU > 0) {
            stmt.setLong(startBindingPosition++, acceptedInternalProcessingBU);
        }
        if (acceptedInvoiceBU > 0) {
            stmt.setLong(startBindingPosition++, acceptedInvoiceBU);
        }
        if (refDate != null) {
            stmt.setDate(startBindingPosition++, refDate);
        }
        return startBindingPosition;
    }

    public String addPlantDepartmentIdConditionToStatement(SelectionCriteria sc, String sqlStatement) {
        SelectionCriteria.ConditionObject co = sc.getConditionForField("plantDepartment");
        // A condition with a null value is removed without adding a placeholder; the caller then
        // also sees a null value and binds nothing.
        if (co != null) {
            if (co.value != null) {
                sqlStatement += " AND A.PLANTDEPARTMENT_ID = ? ";
            }
            sc.removeCondition(co);
        }
        return sqlStatement;
    }

	
	
	private void buildErrorMessageByFilters(ResultSet rs, String sqlFilterProcessBUAndInternalBU, java.sql.Date refDate, long filterForProcessingOrInvoiceingBU, long filterForProcessingOrInvoiceingOrInternalBU,
			StringBuilder errorMsg) throws SQLException {
		
		// A non-empty filter means the business unit filter is active. The row passes when the
		// session business unit equals either the processing unit (column 5) or the internal unit
		// (column 6); otherwise both messages are added together.
		if (!"".equals(sqlFilterProcessBUAndInternalBU)) {
			long realProcessingBusinessUnitID = rs.getLong(5);
			long realInternalBusinessUnitID = rs.getLong(6);
			if (getSession().getCurrentBusinessUnit().getID() != realProcessingBusinessUnitID && getSession().getCurrentBusinessUnit().getID() != realInternalBusinessUnitID) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote15"));
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote16"));
			}
		}
		// Only workstation settings 1 and 2 report anything, and only when the delivery date in
		// column 8 is strictly earlier than refDate.
		if (refDate != null) {
			java.sql.Date pnDeliveryDate = rs.getDate(8);
			if (getSession().getWorkstation().getDelNoteHistoryConsult() ==1 && (ABSDateUtils.compareSQLDates(pnDeliveryDate, refDate)<0)) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote18"));
			}
			if (getSession().getWorkstation().getDelNoteHistoryConsult() ==2 && (ABSDateUtils.compareSQLDates(pnDeliveryDate, refDate)<0)) {
				errorMsg.append("\n -  "+getResourceBundle().getString ("msgPDPackingNote19"));
			}
		}
		if (filterForProcessingOrInvoiceingBU > 0) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote23"));
		}
		if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote24"));
		}
	}

	private void buildErrorMessageByBusinessUnitConditions(List<Object> possibleOrigins, ResultSet rs, long acceptedProcessBU, long acceptedInternalProcessingBU, long acceptedInvoiceBU, StringBuilder errorMsg,
			Integer origin) throws SQLException {
		
		// Origin 0 is never reported, and a null list of possible origins disables this check.
		if (possibleOrigins != null && !possibleOrigins.contains(origin) && origin != 0) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote14"));
		}
		// Zero or a negative accepted id turns the check for that column off.
		if (acceptedProcessBU > 0) {
			long realBusinessUnitID = rs.getLong(5);
			if (acceptedProcessBU != realBusinessUnitID) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote15"));
			}
		}
		if (acceptedInternalProcessingBU > 0) {
			long realBusinessUnitID = rs.getLong(6);
			if (acceptedInternalProcessingBU != realBusinessUnitID) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote16"));
			}
		}
		if (acceptedInvoiceBU > 0) {
			long realBusinessUnitID = rs.getLong(7);
			if (acceptedInvoiceBU != realBusinessUnitID) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote17"));
			}
		}		
	}

	/**
	 * Picks the message by criterion field name. For the id fields, operator 1 reports a mismatch
	 * and operator 2 reports a match. Any other field gets a generic message with its column name
	 * and the row value.
	 */
	private void setErrorMessageByConditionType(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg, String statusDescr, int posToTakeObject, int index) throws SQLException {
		
		if (sc.getField(index).equals("deliveryDate")) {

			buildErrorMessageForDeliveryDate(sc, rs, errorMsg, posToTakeObject, index);

		} else if (sc.getField(index).equals("code")) {

			buildErrorMessageByStatusCode(sc, rs, errorMsg, statusDescr, posToTakeObject, index);

		} else if (sc.getField(index).equals("processBU")) {

			buildErrorMessageByPackingNoteBu(sc, rs, errorMsg, posToTakeObject, index);

		} else if (sc.getField(index).equals("internalProcessingBU")) {

			// The criterion value must be a Long; it is narrowed to int before being compared with
			// the long column value.
			int wantedBusinessUnitID = ((Long) sc.getValue(index)).intValue();
			long realBusinessUnitID = rs.getLong(posToTakeObject);
			if ((wantedBusinessUnitID != realBusinessUnitID && (sc.getRelOperator(index) == 1))
					|| (wantedBusinessUnitID == realBusinessUnitID && (sc.getRelOperator(index) == 2))) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote16"));
			}

		} else if (sc.getField(index).equals("plantDepartment")) {

			int wantedID = ((Long) sc.getValue(index)).intValue();
			long realID = rs.getLong(posToTakeObject);
			if ((wantedID != realID && (sc.getRelOperator(index) == 1))
					|| (wantedID == realID && (sc.getRelOperator(index) == 2))) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote7"));
			}

		} else if (sc.getField(index).equals("origin")) {

			// Unlike the id fields above, origin expects an Integer criterion value; a Long would
			// fail the cast.
			int wantedID = ((Integer) sc.getValue(index)).intValue();
			int realID = rs.getInt(posToTakeObject);
			if ((wantedID != realID && (sc.getRelOperator(index) == 1))
					|| (wantedID == realID && (sc.getRelOperator(index) == 2))) {
				setErrorMessageByPackingNoteOrigin(errorMsg, realID);
			}

		} else {
			errorMsg.append("\n -  "+ getResourceBundle().getString("msgPDProduct13") + " " + this.getDBColumnByProperty(sc.getField(index)) + ":" + rs.getObject(posToTakeObject));
		}
	}

	private void buildErrorMessageByPackingNoteBu(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg, int posToTakeObject, int index) throws SQLException {
		
		int wantedBusinessUnitID = ((Long) sc.getValue(index)).intValue();
		long realBusinessUnitID = rs.getLong(posToTakeObject);
		if ((wantedBusinessUnitID != realBusinessUnitID && (sc.getRelOperator(index) == 1))
				|| (wantedBusinessUnitID == realBusinessUnitID && (sc.getRelOperator(index) == 2))) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote11"));
		}
	}

	private void buildErrorMessageByStatusCode(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg, String statusDescr, int posToTakeObject, int index) throws SQLException {
		
		String realStatusCode = rs.getString(posToTakeObject);
		// Whether the status matches is decided by realValueMatchWantedValue with the criterion's
		// operator and value.
		if (!realValueMatchWantedValue(sc.getRelOperator(index), sc.getValue(index), realStatusCode)) {
			setErrorMessageByStatus(errorMsg, statusDescr, realStatusCode);
		}
	}

	private void buildErrorMessageForDeliveryDate(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg, int posToTakeObject, int index) throws SQLException {
		
		Date wantedDeliveryDate = (Date) sc.getValue(index);
		Date realDeliveryDate = rs.getDate(posToTakeObject);
		// Only operator 4 is checked, and only a row date strictly earlier than the wanted date is
		// reported.
		if ((ABSDateUtils.compareSQLDates(realDeliveryDate, wantedDeliveryDate) == -1) && (sc.getRelOperator(index) == 4)) {
			errorMsg.append("\n -  "+getResourceBundle().getString ("msgPDPackingNote1") + " " + wantedDeliveryDate);
		}
	}

	private void setErrorMessageByStatus(StringBuilder errorMsg, String statusDescr, String realStatusCode) {
		
		if (realStatusCode.equals("40")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgWorkOrder14"));
		} else if (realStatusCode.equals("5")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote2"));
		} else if (realStatusCode.equals("30")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote3"));
		} else if (realStatusCode.equals("50")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote4"));
		} else if (realStatusCode.equals("20")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote5"));
		} else if (realStatusCode.equals("10")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote6"));
		} else {
			// Status codes not listed above fall back to a generic message followed by the status
			// description passed in.
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgWorkOrder13") + " " + statusDescr);
		}
	}

	private void setErrorMessageByPackingNoteOrigin(StringBuilder errorMsg, int realID)
	{
		if (realID == 3) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote8"));
		} else if (realID == 5) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote9"));
		} else if (realID == 6) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote12"));
		} else if (realID == 7) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote13"));
		} else if (realID == 12) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote18"));
		} else if (realID == 4) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote19"));
		} else if (realID == 2) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote20"));
		} else if (realID == 10) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote21"));
		} else if (realID == 11) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote22"));
		} else {
			// Origins not listed above get a generic message followed by the origin number.
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote10") + " " + realID);
		}
	}




	/**
	 * Fills the delivery note and its customer with the info of the ResultSet
	 * 
	 * @param rs
	 *            ResultSet with the info
	 * @param customer
	 *            Reference to customer object to fill
	 * @param packingNote
	 *            Reference to Delivery Note to fill
	 */
	public void setPackingNoteInfoAsResultSet(ResultSet rs, Customer customer, PackingNote packingNote) throws SQLException
	{

		// Reads fixed positions 17 to 34, so the caller's query must produce that column layout.
		// The wasNull check leaves the bulk id unset for a null column instead of storing 0.
		long bulkPackingNoteID = rs.getLong(31);
		if (!rs.wasNull()) {
			packingNote.setBulkPackingNoteID(bulkPackingNoteID);
		}

		long reasonCodeID = rs.getLong(17);
		if (!rs.wasNull()) {
			packingNote.setFreeOfChargeReason(new ReasonCode(reasonCodeID));
		}

		customer.setNumber(rs.getLong(18));

		packingNote.setProcessBU(new BusinessUnit(rs.getLong(19)));

		// A null internal business unit stays null, and its code (22) and description (24) are
		// then skipped.
		long internalBUID = rs.getLong(20);
		if (rs.wasNull())
			packingNote.setInternalProcessingBU(null);
		else
			packingNote.setInternalProcessingBU(new BusinessUnit(internalBUID));

		packingNote.getProcessBU().setCode(rs.getString(21));

		if (packingNote.getInternalProcessingBU() != null)
			packingNote.getInternalProcessingBU().setCode(rs.getString(22));

		packingNote.getProcessBU().setDescription(rs.getString(23));

		if (packingNote.getInternalProcessingBU() != null)
			packingNote.getInternalProcessingBU().setDescription(rs.getString(24));

		packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(25)));

		packingNote.getInvoiceBU().setCode(rs.getString(26));
		
		packingNote.setConsignmentNoteID(rs.getLong(32));
		
		packingNote.setConsignmentNoteNr(rs.getLong(33));

		customer.setConsignmentNoteLevel(rs.getInt(34));
	}

	

	@Override
	public ArrayList getCollectionForCancel(SelectionCriteria sc, boolean lockRecords) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList packingNotes = null;
		// Read once so the optional columns in the SELECT and the reads of columns 33 and 34
		// always agree for the whole call.
		boolean hasLoadOptimizer = hasLoadOptimizer();
		
		try {
			// The loop below reads these columns by position (1 to 32, plus 33 and 34 with the
			// load optimizer), so any change to this column list must keep the reads in step.
			// Route and depot are outer joined, and a route only joins when active, so notes
			// without an active route are still returned, with a null DEPOT.CODE.
			String sqlStatement =
				"SELECT A.PACKINGNOTE_ID, A.EMPLOYEE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, "
				+ "A.DELIVERYDATE, A.REMARK, A.STATUS_ID, A.DISTRIBUTIONPOINT_ID, "
				+ "A.DELIVERYPOINT_ID, A.PLANTDEPARTMENT_ID, A.TRANSPORTARTICLE_ID, A.PROCESSBUSINESSUNIT_ID, "
				+ "A.INVOICEBUSINESSUNIT_ID, A.ROUTE_ID, A.CLEANRETURN, A.DEADLINE, A.SYSTEMUSER_ID, "
				+ "A.TIMESTAMP ,A.SEQUENCENUMBER, A.ORIGINALDELIVERYDATE, "
				+"A.invoicestatus, D.DISTRIBUTIONPOINTNUMBER, C.DEPARTMENT_ID,C.DEPARTMENTNUMBER,B.CUSTOMER_ID,B.CUSTOMERNUMBER," +
				"PD.CODE, B.DELIVERYNOTELAYOUT_ID,DEPOT.CODE, A.ORIGIN, A.ROUTECONTROL_ID, A.INPROCESSATWORKSTATION_ID "+
					(hasLoadOptimizer ? ", B.AutoLoadPacking, B.printloadoptimizerdocument " : " ")+
				"FROM PACKINGNOTE A  left outer join (ROUTE E left outer join DEPOT on E.DEPOT_ID = DEPOT.DEPOT_ID) on A.ROUTE_ID = E.ROUTE_ID AND E.ACTIVE = 'Y' , CUSTOMER B,DEPARTMENT C,DISTRIBUTIONPOINT D,STATUS S,PLANTDEPARTMENT PD " +
				"WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = C.DEPARTMENT_ID" +
				" AND C.CUSTOMER_ID = B.CUSTOMER_ID AND A.STATUS_ID = S.STATUS_ID AND A.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID ";

			/* build SQL WHERE automatically */
			String sqlWhere = getSQLWhere(sc);

			/* add WHEREs to sql statement */
			sqlStatement = this.addSqlWhereToStatement(sqlStatement, sqlWhere);

			// Newest packing note ids come first.
			sqlStatement = sqlStatement.concat(" ORDER BY A.PACKINGNOTE_ID DESC ");

			if (lockRecords) {
				// Only when lockRecords is set, the selected rows stay locked for the calling
				// transaction until it commits or rolls back.
				sqlStatement = sqlStatement+ " FOR UPDATE OF A.NOTENUMBER";
			}
			
			stmt = con.prepareStatement(sqlStatement);

			/* bind all variables of WHERE */
			if (sqlWhere != null) {
				// Binding is skipped when no WHERE was built, so there are no placeholders to
				// fill.
				this.doBindVariables(stmt, sc);
			}

			{
				rs = stmt.executeQuery();
				// The fetch size is only a driver hint, not the row count, so this is just an
				// initial capacity and the list grows as rows are added.
				packingNotes = new ArrayList(rs.getFetchSize());
				
				while (rs.next()) {				
					long id = rs.getLong(1);
					PackingNote packingNote = new PackingNote(id);
					long idEmployee = rs.getLong(2);
					if (rs.wasNull())
						packingNote.setEmployee(null);
					else
						packingNote.setEmployee(new Employee(idEmployee));					
					packingNote.setNoteNumber(rs.getLong(3));
					packingNote.setProductionDate(rs.getDate(4));
					packingNote.setDeliveryDate(rs.getDate(5));
					packingNote.setRemark(rs.getString(6));
					packingNote.setStatus(new Status(rs.getLong(7)));
					packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(8)));
					packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(9)));
					packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(10)));
					packingNote.setTransportArticle(new TransportArticle(rs.getLong(11)));
					packingNote.setProcessBU(new BusinessUnit(rs.getLong(12)));
					packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(13)));
					long idRoute = rs.getLong(14);
					if (rs.wasNull()) {
						packingNote.setRoute(null);
					} else {
						packingNote.setRoute(new Route(idRoute));
					}
					// Any value other than "Y", including null, gives false.
					packingNote.setCleanReturn(("Y".equals(rs.getString(15)) ? true:false));
					packingNote.setDeadline(rs.getTime(16));
					packingNote.setSystemUserID(rs.getLong(17));
					packingNote.setTimestamp(rs.getTimestamp(18));
					packingNote.setSequenceNumber(rs.getByte(19));
					packingNote.setOriginalDate(rs.getDate(20));
					packingNote.setInvoiceStatus(rs.getInt(21));
					// Column 30 is read out of order; columns 22 to 29 are read further down.
					packingNote.setOrigin(rs.getInt(30));

					long routeControlID = rs.getLong(31);
					if (rs.wasNull()) {
						packingNote.setRouteControl(null);
					} else {
						packingNote.setRouteControl(new RouteControl(routeControlID));
					}
		
					packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(22));
					packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(23)));
					packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(24));
					packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(25)));
					packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(26));
					packingNote.getPlantDepartment().setCode(rs.getString(27));
					packingNote.getDistributionPoint().getDepartment().getCustomer().setDeliveryNoteLayout(new FormLayout(rs.getLong(28)));
					// One extra customer layout load per returned row, so large selections cost
					// one lookup per note.
					this.pdCustomer.loadDeliveryNoteLayout(packingNote.getDistributionPoint().getDepartment().getCustomer());
					// The depot code from column 29 is kept only when the note has a route;
					// otherwise it is ignored.
					if (packingNote.getRoute() != null) {
						packingNote.getRoute().setDepot(new Depot());
						packingNote.getRoute().getDepot().setCode(rs.getString(29));
					}

					// A null workstation column leaves the in-process workstation unset.
					long workstationID = rs.getLong(32);
					if (!rs.wasNull())
					{
						packingNote.setInProcessAtWorkStation(new Workstation(workstationID));
					}
					if(hasLoadOptimizer) {
						if(packingNote.getCustomer()!=null) {
							packingNote.getCustomer().setAutoLoadPacking(("Y".equals(rs.getString(33)) ? true:false));
							packingNote.getCustomer().setPrintLoadOptimizerDocument(rs.getByte(34));
						}
						if(packingNote.getCustomer().isAutoLoadPacking() && packingNote.getCustomer().getPrintLoadOptimizerDocument() == 1)
							packingNote.setAllPackingNoteLines(genericLoadAll(packingNote.getID(), PackingNoteLine.class));
					}
					
					packingNotes.add(packingNote);
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return packingNotes;
	}



    @Override
    public ArrayList getCollectionForCleanUp(boolean processed, boolean inProgress,
            boolean cancelled, java.sql.Date deliveryDate, boolean deleteBulk, boolean deleteBin)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtBulk = null;
        ResultSet rs = null;
        ResultSet rsBulk = null;
        ArrayList al = null;
        PackingNote lookForPN = new PackingNote();
        
        try  {
            if (deleteBulk || deleteBin) {
                stmtBulk = con.prepareStatement(
                        "SELECT A.PACKINGNOTE_ID, A.NOTENUMBER, A.DELIVERYDATE, A.ORIGIN " +
                        " FROM PACKINGNOTE A " +
                        " WHERE A.BULKPACKINGNOTE_ID = ? AND A.ORIGIN = ?");
            }
            // Both date placeholders take the same deliveryDate, once for the outer note and once
            // for the child rows checked in NOT EXISTS.
            String sqlStatement =
            "SELECT A.PACKINGNOTE_ID, A.NOTENUMBER, A.DELIVERYDATE, A.ORIGIN, A.BULKPACKINGNOTE_ID " +
            "FROM PACKINGNOTE A , STATUS S " +
            "WHERE A.STATUS_ID = S.STATUS_ID AND DELIVERYDATE <= ? " +
            "AND NOT EXISTS (SELECT B.PACKINGNOTE_ID FROM PACKINGNOTE B, STATUS SB " +
               "               WHERE B.BULKPACKINGNOTE_ID = A.PACKINGNOTE_ID " +
               "               AND DELIVERYDATE <= ? " +
               "               AND SB.CODE IN  ('5', '10', '20' ))";
            String additWhere = "";
            sqlStatement = buildAdditionalWhereForCleanUpGetCollection(processed, inProgress, 
                    cancelled, sqlStatement, additWhere);
            sqlStatement += " ORDER BY A.ORIGIN, A.NOTENUMBER ";
            // FOR UPDATE locks the selected rows until the transaction ends, so this must run on
            // the transaction's connection.
            sqlStatement += " FOR UPDATE OF A.NOTENUMBER";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, deliveryDate);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();
            // Rows are added only in the loop below, so the fetch size is merely an initial
            // capacity hint, and a fetch size of 0 is still valid here.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                PackingNote packingNote = new PackingNote(id);
                packingNote.setNoteNumber(rs.getLong(2));
                packingNote.setDeliveryDate(rs.getDate(3));
                packingNote.setOrigin(rs.getInt(4));
                long idBulk = rs.getLong(5);
                setBulkPackingNoteIdAndAddToResult(rs, al, packingNote, idBulk);
                // For an origin 6 note, its children with origin 7 and then origin 0 are added
                // first, with this note's id as their bulk id, and the note itself is added after
                // them.
                if (packingNote.getOrigin() == 6 &&
                        deleteBulk) {
                    stmtBulk.setLong(1, packingNote.getID());
                    stmtBulk.setInt(2, 7);
                    rsBulk = stmtBulk.executeQuery();
                    setPackingNoteInfoForOriginBulkDeliveryNote(rsBulk, al, packingNote);
                    stmtBulk.setLong(1, packingNote.getID());
                    stmtBulk.setInt(2, 0);
                    rsBulk = stmtBulk.executeQuery();
                    setPackingNoteInfoForGeneratedOrder(rsBulk, al, packingNote);
                    al.add(packingNote);
                }
                if (packingNote.getOrigin() == 7 &&
                        deleteBin) {
                    // An origin 7 note's parent is handled here only when no origin 6 note under
                    // that same parent matches the clean-up filter.
                    if (!isAnyBulkOrBinForCleanUp(6, processed, inProgress, 
                            cancelled, deliveryDate, packingNote.getBulkPackingNoteID())) {
                        // The shared probe object reuses one instance across all rows; contains
                        // relies on PackingNote equality by id, so a parent already gathered is
                        // not expanded twice.
                        lookForPN.setID(packingNote.getBulkPackingNoteID());
                        if (!al.contains(lookForPN)) {
                            stmtBulk.setLong(1, packingNote.getBulkPackingNoteID());
                            stmtBulk.setInt(2, 7);
                            rsBulk = stmtBulk.executeQuery();
                            // Siblings are loaded in origin order 7, 0, 6 under the shared parent
                            // id; origin 7 and 0 rows copy the parent's id as their bulk id, while
                            // origin 6 rows are added without one.
                            setPackingNoteInfoForBinDelNoteOrigin(rsBulk, al, packingNote);
                            stmtBulk.setLong(1, packingNote.getBulkPackingNoteID());
                            stmtBulk.setInt(2, 0);
                            rsBulk = stmtBulk.executeQuery();
                            setPackingNoteInfoForGeneratedOrderOrigin(rsBulk, al, packingNote);
                            stmtBulk.setLong(1, packingNote.getBulkPackingNoteID());
                            stmtBulk.setInt(2, 6);
                            rsBulk = stmtBulk.executeQuery();
                            while (rsBulk.next()) {
                                long idB = rsBulk.getLong(1);
                                PackingNote pn = new PackingNote(idB);
                                pn.setNoteNumber(rsBulk.getLong(2));
                                pn.setDeliveryDate(rsBulk.getDate(3));
                                pn.setOrigin(rsBulk.getInt(4));
                                al.add(pn);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                // rsBulk only holds the last result set; earlier ones were replaced when stmtBulk
                // ran again, which closes the previous result set of that statement under JDBC.
                if (rsBulk != null) {
                    rsBulk.close();
                }
                DbUtils.close(stmt);
                if (stmtBulk != null) {
                    stmtBulk.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    public void setPackingNoteInfoForGeneratedOrderOrigin(ResultSet rsBulk, ArrayList al,
            PackingNote packingNote) throws SQLException {
        while (rsBulk.next()) {
            long idB = rsBulk.getLong(1);
            PackingNote pn = new PackingNote(idB);
            pn.setNoteNumber(rsBulk.getLong(2));
            pn.setDeliveryDate(rsBulk.getDate(3));
            pn.setOrigin(rsBulk.getInt(4));
            pn.setBulkPackingNoteID(packingNote.getBulkPackingNoteID());
            al.add(pn);
        }
    }

    public void setPackingNoteInfoForBinDelNoteOrigin(ResultSet rsBulk, ArrayList al,
            PackingNote packingNote) throws SQLException {
        setPackingNoteInfoForGeneratedOrderOrigin(rsBulk, al, packingNote);
    }

    public void setPackingNoteInfoForGeneratedOrder(ResultSet rsBulk, ArrayList al,
            PackingNote packingNote) throws SQLException {
        while (rsBulk.next()) {
            long idB = rsBulk.getLong(1);
            PackingNote pn = new PackingNote(idB);
            pn.setNoteNumber(rsBulk.getLong(2));
            pn.setDeliveryDate(rsBulk.getDate(3));
            pn.setOrigin(rsBulk.getInt(4));
            pn.setBulkPackingNoteID(packingNote.getID());
            al.add(pn);
        }
    }

    public void setPackingNoteInfoForOriginBulkDeliveryNote(ResultSet rsBulk, 
            ArrayList al, PackingNote packingNote) throws SQLException {
        while (rsBulk.next()) {
            long idB = rsBulk.getLong(1);
            PackingNote pn = new PackingNote(idB);
            pn.setNoteNumber(rsBulk.getLong(2));
            pn.setDeliveryDate(rsBulk.getDate(3));
            pn.setOrigin(rsBulk.getInt(4));
            pn.setBulkPackingNoteID(packingNote.getID());
            al.add(pn);
        }
    }

    public void setBulkPackingNoteIdAndAddToResult(ResultSet rs, ArrayList al, PackingNote packingNote,
            long idBulk) throws SQLException {
        // wasNull refers to the last column read from rs, so this must run straight after
        // getLong(5); reading another column first would change the answer.
        if (rs.wasNull() == false) {
            packingNote.setBulkPackingNoteID(idBulk);
        } else {
            // -999L marks "no bulk packing note", because getLong returns 0 for a SQL NULL and 0
            // could not be told apart from a real id.
            packingNote.setBulkPackingNoteID(-999L);
        }
        // Notes with origin 6 or 7 are not added here; the caller adds them only when deleteBulk
        // or deleteBin applies, so with both flags false they never reach the result.
        if (packingNote.getOrigin() != 6
                && packingNote.getOrigin() != 7) {
            al.add(packingNote);
        }
    }

    /**
     * Builds an OR group from the chosen status codes, 30 for processed, 20 for in progress and 40
     * for cancelled, and adds it with AND. With all three false, no status filter is added. For
     * example, processed and cancelled give "and ( S.CODE = '30'  or  S.CODE = '40' )".
     */
    public String buildAdditionalWhereForCleanUpGetCollection(boolean processed, boolean inProgress,
            boolean cancelled, String sqlStatement, String additWhere) {
        if (processed) {
            additWhere += " S.CODE = '30' ";
        }
        if (inProgress) {
            if (!"".equals(additWhere)) {
                additWhere += " or ";
            }
            additWhere += " S.CODE = '20' ";
        }
        if (cancelled) {
            if (!"".equals(additWhere)) {
                additWhere += " or ";
            }
            additWhere += " S.CODE = '40' ";
        }
        if (!"".equals(additWhere)) {
            // The parentheses keep the ORs from binding against the earlier AND conditions.
            sqlStatement += "and (" + additWhere + ")";
        }
        return sqlStatement;
    }

    @Override
    public void setToNullBulkPackingNote(PersistentObject obj) throws ServerArchipelException {
        PackingNote pn = (PackingNote) obj;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(
                    "update packingnote " +
                    " set bulkpackingnote_id = ?, systemuser_id = ?, timestamp = ? " +
                    " where packingnote_id = ?");
            stmt.setLong(1, pn.getBulkPackingNoteID());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, pn.getID());
            stmt.executeUpdate();
        } catch (SQLException se) {
            // A parent integrity violation is ignored without any log entry, so the update has no
            // effect when the referenced bulk note is missing.
            if (se.getErrorCode() != ExceptionHandlerServer.INTEGRITY_CONSTRAINT_PARENT) {
               ExceptionHandlerServer.handle(se);
            } 
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateNumberOfColli(PackingNote pn) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(
                    "update packingnote " +
                    " \tset numberofcolli = ?, systemuser_id = ?, timestamp = ? " +
                    " where packingnote_id = ?");
        stmt.setLong(1, pn.getNumberOfColli());
        // The note's own user id is used when it is positive; otherwise the session user is
        // recorded.
        stmt.setLong(2, pn.getSystemUserID()>0?pn.getSystemUserID():getSysUserID());
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(4, pn.getID());
        stmt.executeUpdate();
        } catch (SQLException se) {
            // Parent-key violations are only logged here, unlike setToNullBulkPackingNote, which
            // ignores them silently.
            if (se.getErrorCode() == ExceptionHandlerServer.INTEGRITY_CONSTRAINT_PARENT) {
                ExceptionHandlerServer.handleWithLogOnly(se, se.getMessage());
            } else {
                ExceptionHandlerServer.handle(se);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void storeNumberOfColliGivenPNL(int noOfColli, long pnlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(
                    "update packingnote " +
                    " set numberofcolli = ?, systemuser_id = ?, timestamp = ? " +
                    " where packingnote_id = (select pnl.packingnote_id from packingnoteline pnl " +
                    "where pnl.packingnoteline_id = ?)");
            stmt.setLong(1, noOfColli);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, pnlID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
       } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean isAnyBulkOrBinForCleanUp(int origin, boolean processed, boolean inProgress,
            boolean cancelled, java.sql.Date deliveryDate) throws ServerArchipelException {
        // -999L means no bulk id filter, which is the same marker used for a missing bulk id.
        return isAnyBulkOrBinForCleanUp(origin, processed, inProgress, cancelled, deliveryDate, -999L);
    }

    private boolean isAnyBulkOrBinForCleanUp(int origin, boolean processed, boolean inProgress,
            boolean cancelled, java.sql.Date deliveryDate, long bulkPackingNoteID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement =
                "SELECT count(*) FROM PACKINGNOTE A, STATUS S " +
                "WHERE A.STATUS_ID = S.STATUS_ID AND DELIVERYDATE <= ? " +
                "AND A.ORIGIN = ? ";
            // The placeholder order below must match the order in which these clauses are
            // appended: date, origin, optional bulk id, then date and origin 6 for the origin 7
            // subquery.
            if (bulkPackingNoteID != -999L) {
                sqlStatement += "and A.BULKPACKINGNOTE_ID = ? ";
            }
            String additWhere = "";
            if (processed) {
                additWhere += " S.CODE = '30' ";
            }
            if (inProgress) {
                if (!"".equals(additWhere)) {
                    additWhere += " or ";
                }
                additWhere += " S.CODE = '20' ";
            }
            if (cancelled) {
                if (!"".equals(additWhere)) {
                    additWhere += " or ";
                }
                additWhere += " S.CODE = '40' ";
            }
            if (!"".equals(additWhere)) {
                sqlStatement += "and (" + additWhere + ")";
            }
            // For origin 7, only notes whose bulk parent is not an origin 6 note due by the same
            // date are counted.
            if (origin == 7) {
                sqlStatement += " and not exists (select b.packingnote_id from packingnote b " +
                    "                 where a.bulkpackingnote_id = b.packingnote_id and " +
                    "                       DELIVERYDATE <= ? and origin = ?)";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setDate(i++, deliveryDate);
            stmt.setInt(i++, origin);
            if (bulkPackingNoteID != -999L) {
                stmt.setLong(i++, bulkPackingNoteID);
            }
            if (origin == 7) {
                stmt.setDate(i++, deliveryDate);
                stmt.setInt(i++, 6);
            }
            rs = stmt.executeQuery();
            // count(*) always returns one row, so the else branch is a guard only.
            if (rs.next()) {
                result = rs.getLong(1) > 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public boolean hasLines(long idPackingNote) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            con = Transaction.getConnection();
            String sqlStatement =
                "SELECT PACKINGNOTELINE_ID FROM PACKINGNOTELINE WHERE PACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, idPackingNote);
            rs = stmt.executeQuery();
            result = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
           try {
               DbUtils.close(rs, stmt);
           } catch (Exception e) {
               ExceptionHandlerServer.handle(e);
           }
        }
        return result;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PackingNote po) throws Exception {
        // Index 2 is passed to the row loader because column 1 holds the id, which the caller
        // already set.
        int index = 2;
        ResultSet rs = null;
        try{
            PackingNote packingNote = po;
            stmt.setLong(1, packingNote.getID());
            rs = stmt.executeQuery();
            if(!rs.next()){
                // When the first query finds no row, reload supplies the result set; its rows are
                // then read without a further next check.
                rs = reload(stmt, po);
            }
            index = 2;
            loadPackingNoteFromRS(index, rs, packingNote);
            loadPackingNoteBatchNumbers(Transaction.getConnection(), packingNote);
        } finally {
            if(rs != null){
                rs.close();
            }
        }
    }

    @Override
    public List<PackingNote> getPackingNotes(Collection<Long> pnIdsSet) throws ServerArchipelException {
        // Null or empty input returns an empty list without touching the database.
        if(ABSCollectionsUtils.isEmpty(pnIdsSet)){
            return new ArrayList<PackingNote>();
        }
        List<PackingNote> pnList = new ArrayList<PackingNote>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement =
                "select " + TABLE_FIELDS + " from PACKINGNOTE where " 
                + prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", pnIdsSet.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The ids are bound in the collection's iteration order, matching the placeholders
            // from prepareConditionsForSqlInSplitted, which must be sized by the same count.
            for (Long l : pnIdsSet) {
                long pnId = l;
                stmt.setLong(index++, pnId);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                // Column 1 is the id; the loader continues from column 2.
                PackingNote packingNote = new PackingNote(rs.getLong(index++));
                loadPackingNoteFromRS(index, rs, packingNote);
                pnList.add(packingNote);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pnList;
    }


	public void loadPackingNoteFromRS(int index, ResultSet rs, PackingNote packingNote) 
		throws SQLException, ServerArchipelException 
	{
        // Columns are read strictly by position from index onward, so the SELECT that feeds this
        // method must list them in exactly this order. Adding or removing a column shifts every
        // later read.
        long id = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setEmployee(null);
        } else {
            packingNote.setEmployee(new Employee(id));
        }
        
		packingNote.setNoteNumber(rs.getLong(index++));
		packingNote.setProductionDate(rs.getDate(index++));
		packingNote.setDeliveryDate(rs.getDate(index++));
		packingNote.setStatus(new Status(rs.getLong(index++))); 
		packingNote.setRemark(rs.getString(index++));
		packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
		packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
		packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
		packingNote.setTransportArticle(new TransportArticle(rs.getLong(index++)));
		packingNote.setSystemUserID(rs.getLong(index++));
		packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setRoute(null);
        } else {
            packingNote.setRoute(new Route(id));
        }
		packingNote.setTimestamp(rs.getTimestamp(index++));	
		packingNote.setCleanReturn("Y".equals(rs.getString(index++)));
		packingNote.setSequenceNumber(rs.getByte(index++));
		packingNote.setDeadline(rs.getTime(index++));
		packingNote.setOccupancy(rs.getShort(index++));
		packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
        
        // A null consignment note is stored as -999. loadDetails looks up the consignment note
        // whenever the id is not 0, so -999 passes that check and the lookup runs with -999.
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setConsignmentNoteID(-999L);
        } else {
            packingNote.setConsignmentNoteID(id);
        }
        
        packingNote.setOrigin(rs.getInt(index++));

        id = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setRouteControl(null);
        } else {
            packingNote.setRouteControl(new RouteControl(id));
        }
		packingNote.setOriginalDate(rs.getDate(index++));
        packingNote.setInvoiceStatus(rs.getInt(index++));
		packingNote.setEndDateForUse(rs.getDate(index++));
		packingNote.setStopNumber(rs.getInt(index++));
		packingNote.setDayNumber(rs.getInt(index++));
		packingNote.setCorrectedNoteNumber(rs.getLong(index++));
		packingNote.setCreationTimestamp(rs.getTimestamp(index++));
		packingNote.setReferenceNumber(rs.getString(index++));
		packingNote.setReturnDateLoan(rs.getDate(index++));

        long idStop = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setStop(null);
        } else {
            packingNote.setStop(new Stop(idStop));
        }
		
		packingNote.setStraightEvenReturn("Y"
				.equals(rs.getString(index++)));
		packingNote.setNoOfGarmentsInLocker(rs.getInt(index++));
		packingNote.setNoOfLockers(rs.getInt(index++));
		// A null bulk packing note id becomes -1. A stored 0 stays 0, so -1 is the marker for "no
		// bulk note".
		packingNote.setBulkPackingNoteID(rs.getLong(index++));
		if (rs.wasNull())
			packingNote.setBulkPackingNoteID(-1);
        long idfreeOfChargeReason = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setFreeOfChargeReason(null);
        } else {
            packingNote.setFreeOfChargeReason(new ReasonCode(idfreeOfChargeReason));
        }

		long idWeighingTicket = rs.getLong(index++);
		if (rs.wasNull()) {
			packingNote.setWeighingTicket(null);
		} else {
			packingNote.setWeighingTicket(new WeighingTicket(idWeighingTicket));
		}
		
		packingNote.setTotalAmount(rs.getDouble(index++));
		packingNote.setTotalAmountExcludingVat(rs.getDouble(index++));
		packingNote.setPricesCalculated("Y"
				.equals(rs.getString(index++)));
		packingNote.setShowOnInvoiceAppendix("Y"
				.equals(rs.getString(index++)));
		packingNote.setDeliveryRemark("Y"
				.equals(rs.getString(index++)));
		packingNote.setExported("Y"
				.equals(rs.getString(index++)));
		packingNote.setFinishedPacking(rs.getInt(index++));
		packingNote.setPickListPrinted("Y"
				.equals(rs.getString(index++)));
		packingNote.setNumberOfColli(rs.getLong(index++));
		packingNote.setEmailStatus(rs.getInt(index++));
		packingNote.setEmailMayBeSent("Y"
				.equals(rs.getString(index++)));
		packingNote.setSigned("Y"
				.equals(rs.getString(index++)));
		long idInternalBU = rs.getLong(index++);
		if(!rs.wasNull()){
			packingNote.setInternalProcessingBU(new BusinessUnit(idInternalBU));
		} else {
			packingNote.setInternalProcessingBU(null);
		}
		packingNote.setProcessedTimestamp(rs.getTimestamp(index++));
		packingNote.setProcessedBySystemUserID(rs.getLong(index++));
		packingNote.setCreationSystemUserID(rs.getLong(index++));

		long idSalesNote = rs.getLong(index++);
		if(!rs.wasNull()){
			packingNote.setSalesNote(new WorkOrder(idSalesNote));
		} else {
			packingNote.setSalesNote(null);
		}
		
		packingNote.setParcelTraceCode(rs.getString(index++));
		packingNote.setCalculateTransportCosts("Y"
				.equals(rs.getString(index++)));
        // A null correction note id is stored as -999, the same marker used for the consignment
        // note id.
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setCorrectionForNoteID(-999L);
        } else {
            packingNote.setCorrectionForNoteID(id);
        }
        // Only the numeric value 1 counts as true here. The other flags in this row use the string
        // "Y".
        packingNote.setCorrectConsignmentNote(1 == rs.getLong(index++));
		packingNote.setPnRemark(rs.getString(index++));
		packingNote.setLoadSequenceNr(rs.getInt(index++));
		// Unlike the other nullable references, a null workstation leaves the existing value on
		// the object untouched.
		long idWS = rs.getLong(index++);
		if (!rs.wasNull()) {
			packingNote.setInProcessAtWorkStation(new Workstation(idWS));
		}
		long idCorrReasonCode = rs.getLong(index++);
		if (!rs.wasNull()) {
			packingNote.setCorrectionReasonCode(new ReasonCode(idCorrReasonCode));
		} else {
			packingNote.setCorrectionReasonCode(null);
		}
		packingNote.setReduceFactor(rs.getInt(index++));
		long idDeliveryNoteRemark= rs.getLong(index++);
		if (!rs.wasNull()) {
			packingNote.setDeliveryNoteRemark(new DeliveryNoteRemark(idDeliveryNoteRemark));
		} else {
			packingNote.setDeliveryNoteRemark(null);
		}
		packingNote.setCleanroomBatch("Y".equals(rs.getString(index++)));
		packingNote.setAvailableForOutscan(rs.getInt(index++));
		
		long employeeID = rs.getLong(index++);
		if(!rs.wasNull()) {
			// Unlike the other references, this one triggers a lookup through pdEmployee for every
			// row read, so loading many notes issues one extra query per parked note.
			packingNote.setParkedByEmployee(pdEmployee.getEmployeeNameNumberDate(employeeID));
		} else {
			packingNote.setParkedByEmployee(null);
		}
		packingNote.setTruckLoadTimestamp(rs.getTimestamp(index++));
		// A null truckLoadedBy leaves the previous value on the object in place.
		long truckLoadedBy = rs.getLong(index++);
		if(!rs.wasNull()) {
			packingNote.setTruckLoadedBy(truckLoadedBy);
		}

    }


	
	/**
	 * This method assumes the distribution point, department and customer are all set. A null
	 * anywhere in that chain throws before any later detail is loaded.
	 */
	@Override
    public void loadDetails(PackingNote obj)
        throws ServerArchipelException
    {
		PackingNote pn = (PackingNote) obj;		
		genericLoadInfo(pn.getStatus());

		genericLoadInfo(pn.getDistributionPoint());
		genericLoadInfo(pn.getDistributionPoint().getDepartment());
		genericLoadInfo(pn.getDistributionPoint().getDepartment().getCustomer());
		genericLoadInfo(pn.getDistributionPoint().getDepartment().getCustomer().getLanguage());
        pn.setSignatureRequired(pn.getDistributionPoint().getDepartment().getCustomer().isSignatureRequired());

		genericLoadInfo(pn.getDeliveryPoint());
		
		genericLoadInfo(pn.getPlantDepartment());
		genericLoadInfo(pn.getTransportArticle());
        if (pn.getEmployee() != null) {
            genericLoadInfo(pn.getEmployee());
        }
		genericLoadInfo(pn.getInvoiceBU());
		genericLoadInfo(pn.getProcessBU());
		if (pn.getRoute() != null) {
            genericLoadInfo(pn.getRoute());
        }
		if (pn.getRouteControl() != null) {
            genericLoadInfo(pn.getRouteControl());
        }
        if (pn.getConsignmentNoteID() != 0) {
            ConsignmentNote cn = getConsignmentNoteNumberAndEmailStatus(pn.getConsignmentNoteID());
            if (cn != null) {
                pn.setConsignmentNoteNr(cn.getNoteNumber());
                pn.setConsNoteEmailStatus(cn.getEmailStatus());
            }
        }

        if (pn.getWeighingTicket() != null) {
            genericLoadInfo(pn.getWeighingTicket());
        }

		pn.setAllPNContainers(genericLoadAll(pn.getID(),PackingNoteContainer.class));
		// The list returned has this layout: index 0 is the count of distinct invoice headers, and
		// index 1 is the highest invoice number, or -999 if there is none. It is null if the count
		// query returned no row.
		ArrayList invoiceNumbers = getInvoiceNumberForPackingNote(pn.getID());

		if (invoiceNumbers!=null){
			// The casts depend on getInvoiceNumberForPackingNote adding an Integer first and a
			// Long second. If the second query returns no row, the list has only one element and
			// get(1) throws.
			pn.setNoOfInvoiceHeaderIds((Integer)invoiceNumbers.get(0));
			pn.setMaxInvoiceNumber((Long)invoiceNumbers.get(1));
		}

		if (pn.getInternalProcessingBU() != null) {
			genericLoadInfo(pn.getInternalProcessingBU());
		}
		
		if(pn.getSalesNote() != null) {
			pdWorkOrder.loadWorkOrderMinimalInfo(pn.getSalesNote());
		}
		
		if(pn.getFreeOfChargeReason() != null) {
            genericLoadInfo(pn.getFreeOfChargeReason());
		}

		if(pn.getCorrectionReasonCode() != null) {
            genericLoadInfo(pn.getCorrectionReasonCode());
		}
        
        if(hasCustomerPackingNote()) {
            boolean isLinkedNote = isLinkedToCustomerPackingNote(pn.getID());
            if(isLinkedNote) {
                pn.setLinkedNote(isLinkedNote);
            }
            // Origin 16 combined with status code "40" selects notes that get the extra check for
            // processed linked notes. The same code "40" is looked up as the cancelled status in
            // loadWithLock.
            if (pn.getOrigin() == 16 
                    && pn.getStatus().getCode().equals("40")) {

                boolean isCustomerPNWithProcessedLinkedNotes = isCustomerPNWithProcessedLinkedNotes(pn.getID());
                if(isCustomerPNWithProcessedLinkedNotes) {
                    pn.setCustomerPNWithProcessedLinkedNotes(isCustomerPNWithProcessedLinkedNotes);
                }
            }
        }

		if(pn.getDeliveryNoteRemark() != null) {
			genericLoadInfo(pn.getDeliveryNoteRemark());
		}

		pn.setAllPackingNoteLines(genericLoadAll(pn.getID(), PackingNoteLine.class));

		// refresh the cached instance with the freshly loaded details
		if (Transaction.isCaching()&&ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(pn)){
            ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).removeFromCache(pn);
            ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).addToCache(pn);
        }
        
    }

	
	



	
	@Override
	public PackingNote loadInfoForOrderForm(long packingNoteId) 
		throws ServerArchipelException 
	{
		PackingNote pn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		
		try {
			String sqlStatement;

			sqlStatement = "SELECT n.packingnote_id, n.deliverydate, n.notenumber, n.referencenumber \n"
					+ "       , n.route_id, r.routenumber, r.description \n"
					+ "       , n.stop_id, s.routestop_id, rs.route_id \n"
					+ "       , n.distributionpoint_id, dip.distributionpointnumber \n"
					+ "       , dip.department_id, d.departmentnumber \n"
					+ "       , d.customer_id \n"
					+ "       , n.processbusinessunit_id, n.deliverypoint_id \n"
					+ "FROM packingnote n LEFT OUTER JOIN route r ON n.route_id = r.route_id \n"
					+ "     LEFT OUTER JOIN (STOP s LEFT OUTER JOIN routestop rs ON s.routestop_id = rs.routestop_id) \n"
					+ "     ON s.stop_id = n.stop_id \n"
					+ "     , distributionpoint dip, department d, customer c \n"
					+ "WHERE n.distributionpoint_id = dip.distributionpoint_id \n"
					+ "      AND dip.department_id = d.department_id \n"
					+ "      AND d.customer_id = c.customer_id \n"
					+ "      AND n.packingnote_id = ? \n "
					 ;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteId);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				int idx = 1;
				pn = new PackingNote(rs.getLong(idx++));
				pn.setDeliveryDate(rs.getDate(idx++));
				pn.setNoteNumber(rs.getLong(idx++));
				pn.setReferenceNumber(rs.getString(idx++));
				long id = 0;
				// route first, then stop; skipped columns keep idx in step
				id = rs.getLong(idx++);
		 		// When the route is null, its number and description columns are skipped by hand
		 		// so that idx still points at n.stop_id.
		 		if (!rs.wasNull()) {
		 			pn.setRoute(new Route (id));
	                pn.getRoute().setRouteNumber(rs.getInt(idx++));
	                pn.getRoute().setDescription(rs.getString(idx++));
	        	} else {
	        		pn.setRoute(null);
	        		idx++;
	        		idx++;
	        	}

	    		id = rs.getLong(idx++);
	    		// A null stop skips two columns, routestop_id and its route_id. A stop without a
	    		// route stop skips one column. Either way idx lands on n.distributionpoint_id.
	    		if (!rs.wasNull()) {
		        	// check routestop id
	    			pn.setStop(new Stop(id));
	    	        id = rs.getLong(idx++);
	    	        if (!rs.wasNull()) {
		        	// check route id
		            	pn.getStop().setRouteStop(new RouteStop(id));
		            	// Under these outer joins rs.route_id is assumed to be present whenever
		            	// s.routestop_id is, so its value is read without a null check.
		            	pn.getStop().getRouteStop().setRoute(new Route(rs.getLong(idx++)));
		        	} else {
		            	pn.getStop().setRouteStop(null);
						idx++;
		        	}
	    		} else {
					pn.setStop(null);
		    		idx++;
		    		idx++;
	    		}

                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));

                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));

                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));

                pn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
                id = rs.getLong(idx++);
                // A null delivery point leaves pn.getDeliveryPoint() unset rather than setting it
                // to null explicitly.
                if (!rs.wasNull()) {
                    pn.setDeliveryPoint(new DeliveryPoint(id));
                }
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// If an exception is handled, pn may be returned partly filled, for example with the
			// route set but no distribution point.
			return pn;
		} finally {
			DbUtils.close(rs,stmt);
		}
		return pn;
    }

	private ArrayList getInvoiceNumberForPackingNote(long packingNoteID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		int noOfInvH=0;
		long maxInvH=0;
		ArrayList invoiceNumbers = null;

		try
		{
			String sqlStatement;

			// COUNT never returns NULL, so when a row is returned the list is always created, even
			// when the count is 0.
			sqlStatement = " SELECT COUNT(DISTINCT PNL.INVOICEHEADER_ID) FROM PACKINGNOTE A, PACKINGNOTELINE PNL "+
			"  WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID AND  "+
			"       A.PACKINGNOTE_ID = ? ";


			stmt1 = con.prepareStatement(sqlStatement);
			stmt1.setLong(1,packingNoteID);
			rs = stmt1.executeQuery();

			if (rs.next()) {
				noOfInvH = rs.getInt(1);
				if (!rs.wasNull()){
					invoiceNumbers=new ArrayList();
					invoiceNumbers.add(noOfInvH);
				}
			}



			if (invoiceNumbers!=null){
				// Invoice numbers linked through the containers take priority. The invoice numbers
				// linked through the lines are used only when no container is invoiced.
				sqlStatement="   select  coalesce((SELECT MAX(M.INVOICENUMBER)\n"+
                              "                                  FROM INVOICEHEADER        M,\n"+
                              "                                       PACKINGNOTECONTAINER PNC\n"+
                              "                                 where PNC.INVOICEHEADER_ID =\n"+ 
                              "                                       M.INVOICEHEADER_ID\n"+
                              "                                   AND PNC.PACKINGNOTE_ID = pn.packingnote_id),\n"+ 
							  "                                (SELECT MAX(M.INVOICENUMBER)\n"+  
                              "                                   FROM INVOICEHEADER M, PACKINGNOTELINE PNL\n"+  
                              "                                  WHERE PNL.INVOICEHEADER_ID =\n"+ 
                              "                                        M.INVOICEHEADER_ID\n"+ 
                              "                                    AND PNL.PACKINGNOTE_ID = pn.packingnote_id)) \n"+ 
                              "                      from packingnote pn\n"+  
                              "                      where pn.packingnote_id = ? ";
                                  
				stmt2 = con.prepareStatement(sqlStatement);
				stmt2.setLong(1,packingNoteID);
				// rs is reassigned here without closing the first result set. The finally block
				// closes only the last one assigned.
				rs = stmt2.executeQuery();

				if (rs.next()) {
					maxInvH = rs.getLong(1);
					if (!rs.wasNull())
						invoiceNumbers.add(maxInvH);
					else{
						maxInvH = -999L;
						invoiceNumbers.add(maxInvH);
					}
				}

			}


		} catch (Exception e) {
			// Any error is passed to the handler and the method then returns whatever list was
			// built so far, which may be null or hold one element.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmt1 != null)
					stmt1.close();
				if (stmt2 != null)
					stmt2.close();
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return invoiceNumbers;
	}




	@Override
    public int loadWithLock(PersistentObject obj)
    	throws ServerArchipelException
	{
		PackingNote pn = (PackingNote) obj;		
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        long statusCancelled = appServerCache.getStatusID("PN","40",getSession().getLocale());
        long statusCompleted = appServerCache.getStatusID("PN","30",getSession().getLocale());
        
		try {
			String sqlStatement;
			
			// FOR UPDATE locks the row for the current transaction. Cancelled ("40") and completed
			// ("30") notes are excluded, so they can never be locked here and the method returns 0
			// for them.
			sqlStatement = "select PACKINGNOTE_ID  from PACKINGNOTE pn \n" +
			               "where pn.PACKINGNOTE_ID = ? \n" +                                          
			               "and  pn.status_id <> ? \n" +
                           "and  pn.status_id <> ? \n" +
                           " for update";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pn.getID());
			stmt.setLong(2, statusCancelled);
		    stmt.setLong(3, statusCompleted);
		    
			rs = stmt.executeQuery();
			
			// The return value is 0 when the row is missing, not lockable, or an error occurred,
			// and 1 after the note has been locked and fully loaded.
			if (!rs.next())
				return 0;
			else{
                pn.setID(rs.getLong(1));
                load(pn);
				return 1;	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}



    @Override
	@Deprecated
    public long create(PreparedStatement stmt,  PackingNote po, long sysUserID) 
    	throws Exception
    {
        // This method never creates anything and always returns -1.
        return -1;
    }
    
    
	@Override
	public long getNoteNumber( String buCode) 
		throws ServerArchipelException 
	{
		// Each business unit code has its own sequence, named SEQ_DELIVERYNOTE_ followed by
		// buCode, so note numbers are unique only within a unit. A code with no matching sequence
		// fails at the database.
		return super.getSequenceNextVal("SEQ_DELIVERYNOTE_" + buCode);
	}


    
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

			stmt = conn.prepareStatement(CREATE);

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


    @SuppressWarnings("rawtypes")
    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc, boolean bulk)
	    throws ServerArchipelException {

	long testInvoiceStatus = appServerCache.getStatusID("IN", "1", getSession().getLocale());
	long finalInvoiceStatus = appServerCache.getStatusID("IN", "2", getSession().getLocale());

	// PA-Android only
	boolean hasPackingAssistantAndroid = systemSettingsAndModulesMgr.hasModule(ABSModules.PACKINGASSISTANTANDROID);

	// Every "?" in the finished SQL is bound below in text order: the language in the FROM joins
	// first, then status codes, the history date, reference numbers, the generic WHERE values and
	// finally the row-load values. A new placeholder must be bound in the same relative position,
	// or all later values shift by one.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ArrayList al = null;
	ResultSet rs = null;
	try {
	    // Column 44 is dropped before the column flags are computed, so it is never selected or
	    // read here.
	    sc.getVisibleColumns().remove(Integer.valueOf(44));

	    /* add conditional sql statement according to the selection criteria */
	    StringBuilder sqlStatement = new StringBuilder("\tfrom PACKINGNOTE A\r\n  left outer join ROUTE E\r\n    on A.ROUTE_ID = E.ROUTE_ID\t\r\n  left outer join EMPLOYEE F\r\n    on A.EMPLOYEE_ID = F.EMPLOYEE_ID\r\n  left outer join ROUTECONTROL L\r\n    on A.ROUTECONTROL_ID = L.ROUTECONTROL_ID\r\n  left outer join CONSIGNMENTNOTE CN\r\n    on A.CONSIGNMENTNOTE_ID = CN.CONSIGNMENTNOTE_ID\r\n  left outer join REASONCODE R\r\n    on A.FREEOFCHARGEREASON_ID = R.REASONCODE_ID\r\n\t left outer join REASONCODE CRC\r\n    on A.CORRECTIONREASONCODE_ID = CRC.REASONCODE_ID\r\n  left outer join REASONCODE_DESC CRCD\r\n    on CRCD.REASONCODE_ID = CRC.REASONCODE_ID\r\n    and CRCD.LANGUAGE_ID = ?\r\n  left outer join WEIGHINGTICKET WT\r\n    on A.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID, CUSTOMER B, DEPARTMENT C,\r\n DISTRIBUTIONPOINT D, BUSINESSUNIT B2, STATUS S, DELIVERYPOINT H,\r\n PLANTDEPARTMENT I, TRANSPORTARTICLE J\r\n where A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID\r\n   and D.DEPARTMENT_ID = C.DEPARTMENT_ID\r\n   and C.CUSTOMER_ID = B.CUSTOMER_ID\r\n   and A.INVOICEBUSINESSUNIT_ID = B2.BUSINESSUNIT_ID\r\n   and A.STATUS_ID = S.STATUS_ID\r\n   and S.STATUSTYPE = 'PN' \r\n   and A.DELIVERYPOINT_ID = H.DELIVERYPOINT_ID\r\n   and A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID\r\n   and A.TRANSPORTARTICLE_ID = J.TRANSPORTARTICLE_ID ");
	    // Every special condition handled below is removed from the criteria once it has been
	    // turned into SQL. Otherwise getSQLWhere would render it a second time as a generic field
	    // condition.
	    SelectionCriteria.ConditionObject co = null;

	    // Extra invoice collection conditions
	    co = sc.getConditionForField("testinvoice");
	    if (co != null) {
		sqlStatement.append(filterStatement("M.STATUS_ID", testInvoiceStatus));
		sc.removeCondition(co);
	    }

	    co = sc.getConditionForField("finalinvoice");
	    if (co != null) {
		sqlStatement.append(filterStatement("M.STATUS_ID", finalInvoiceStatus));
		sc.removeCondition(co);
	    }
	    co = sc.getConditionForField("invoiceNumberForPackingNote");
	    // -1 means no invoice-number filter. A null value or a negative number adds no clause, but
	    // the condition is still removed.
	    long invoiceNumberForPackingNote = -1L;
	    if (co != null) {
		invoiceNumberForPackingNote = (co.value != null) ? ((Long) co.value).longValue() : -1L;
		if (invoiceNumberForPackingNote >= 0L) {
		    sqlStatement.append(filterStatement("M.INVOICENUMBER", invoiceNumberForPackingNote));
		}
		sc.removeCondition(co);
	    }
	    co = sc.getConditionForField("processBU");
	    if (co != null) {
		sqlStatement.append(" AND ( A.PROCESSBUSINESSUNIT_ID = "
			+ getSession().getCurrentBusinessUnit().getID() + " ) ");
		sc.removeCondition(co);
	    }

	    co = sc.getConditionForField("processORInternalBU");
	    if (co != null) {
		sqlStatement.append(" AND ( A.PROCESSBUSINESSUNIT_ID = "
			+ getSession().getCurrentBusinessUnit().getID() + " OR" + " A.INTERNALPROCESSINGBU_ID = "
			+ getSession().getCurrentBusinessUnit().getID() + " ) ");
		sc.removeCondition(co);
	    }

	    co = sc.getConditionForField("FILTERFORSERVICEDPLANT");
	    // note: this value is the plant's OID
	    if(co != null) {
	        // The plant OID and the current business unit ID are numbers concatenated into the
	        // SQL, so they add no bind positions.
	        sqlStatement.append(" and A.PROCESSBUSINESSUNIT_ID in \n       (select BU.BUSINESSUNIT_ID \n          from BUSINESSUNIT BU \n         where BU.PLANT_ID = "
	    		+ ((Long)co.value).longValue() + ")"
	    		+ " \n       and A.INTERNALPROCESSINGBU_ID = "
	    		+ getSession().getCurrentBusinessUnit().getID());
	        sc.removeCondition(co);
	    }

	    co = sc.getConditionForField("forSalesOrder");
	    if (co != null) {
			sqlStatement.append(" AND (A.ORIGIN = 12 OR A.ORIGIN = 11)");
		sc.removeCondition(co);
	    }

	    // Status is by default not added
	    String statusStatement = "";
	    // status codes are bound as parameters
	    List<Object> statusCodes = new ArrayList<>();

	    // When "multiplestatus" is present, every "statuscode" condition is OR-ed together.
	    // Without it, only the first "statuscode" condition is used, and any further ones stay in
	    // the criteria for getSQLWhere.
	    co = sc.getConditionForField("multiplestatus");
	    if (co != null) {
		sc.removeCondition(co); // removing initial condition
		// the condition may be present more than once
		while ((co = sc.getConditionForField("multiplestatus")) != null) {
		    sc.removeCondition(co);
		}

		co = sc.getConditionForField("statuscode");
		StringBuilder statusWhere = new StringBuilder("");

		while (co != null) {
		    if (!"".equals(statusWhere.toString())) {
			ABSStringUtils.concatenateStringsToStringBuilder(statusWhere, new String[] { " OR " });
		    }
		    ABSStringUtils.concatenateStringsToStringBuilder(statusWhere, new String[] { " S.CODE = ? " });
		    // Values are bound as strings here but as the raw condition value in the single-status
		    // branch. Either way, each value is one bind in the order the codes are found.
		    statusCodes.add(String.valueOf(co.value));
		    sc.removeCondition(co); // remove after contribution!

		    co = sc.getConditionForField("statuscode");
		}

		statusStatement = statusWhere.toString();
	    } else {
		// single status
		co = sc.getConditionForField("statuscode");
		if (co != null) {
		    statusStatement = " S.CODE = ? ";
		    statusCodes.add(co.value);
		    sc.removeCondition(co);
		}
	    }

	    String parkedByEmployeeStatement = "";

	    // === parked by employee is filled
	    co = sc.getConditionForField("parkedByEmployee");
	    if (co != null) {
		// Relational operator 14 selects parked notes (IS NOT NULL). Any other operator selects
		// unparked ones.
		parkedByEmployeeStatement = " A.PARKEDBYEMPLOYEE_ID "
			+ ((co.relOperator == 14) ? " IS NOT NULL " : " IS NULL");
		sc.removeCondition(co);
	    }

	    // concatenate the two criteria
	    // STATUS AND PARKED
	    if (!"".equals(statusStatement) && !"".equals(parkedByEmployeeStatement)) {
		// Both parts go inside one parenthesised AND. The status part may itself be an OR chain,
		// and the parentheses stop it from binding to the rest of the WHERE clause.
		sqlStatement.append(" AND (" + statusStatement + " AND " + parkedByEmployeeStatement + ")");
	    }
	    // > ONLY STATUS
	    else if (!"".equals(statusStatement)) {
		sqlStatement.append("AND (" + statusStatement + ")");
	    }
	    // > ONLY PARKED
	    else if (!"".equals(parkedByEmployeeStatement)) {
		sqlStatement.append("AND (" + parkedByEmployeeStatement + ")");
	    }

	    // Packing notes with status 10 or 20 are only kept from the
	    // reference delivery date on
	    co = sc.getConditionForField("filterForHistoryConsult");
	    Date refDate = null;
	    if (co != null) {
		refDate = (Date) co.value;
		sc.removeCondition(co);
		// This clause has one placeholder. refDate stays non-null only when the condition exists,
		// and that is the signal used later to bind it. Example: with refDate 2020-01-01, a note
		// with status 10 delivered the previous day is dropped, while status 40 notes are kept
		// whatever their date.
		sqlStatement.append(" AND (S.CODE not in (10, 20) OR A.DELIVERYDATE >= ? )");
	    }
	    // reference numbers are bound as parameters, each one twice
	    List<String> referenceNumbers = new ArrayList<>();
	    List<SelectionCriteria.ConditionObject> coList = sc.getConditionsForField("referencenumber");
	    for (Iterator<SelectionCriteria.ConditionObject> iterator = coList.iterator(); iterator.hasNext();) {

		SelectionCriteria.ConditionObject conditionObject = iterator.next();
		if (conditionObject == null) {
		    continue;
		}
		String referenceNumber = conditionObject.value.toString();
		if (!"".equals(referenceNumber)) {
		    // A non-empty reference matches either the note's own reference or, when the note has
		    // none, a delivery variation of that note. This needs two placeholders, so the number
		    // is stored once and bound twice.
		    sqlStatement
			    .append("and (A.REFERENCENUMBER = ?"
				    + " or ((A.REFERENCENUMBER is null or A.REFERENCENUMBER = '') and exists (select 1\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t    from DELIVERYVARIATIONS DV\t\t\t\t\t\t\t\t\t   where DV.REFERENCE = ?"
				    + "     and DV.PACKINGNOTE_ID = A.PACKINGNOTE_ID)))");
		    referenceNumbers.add(referenceNumber);
		} else {
		    // An empty reference selects notes without a reference and adds no placeholder, so
		    // nothing is queued for binding.
		    sqlStatement.append(" and (A.REFERENCENUMBER is null or A.REFERENCENUMBER = '')");
		}
		sc.removeCondition(conditionObject);
	    }

	    // Compose WHERE statements
	    String sqlWhere = getSQLWhere(sc);
	    if (sqlWhere != null) {
		sqlStatement.append(" AND " + sqlWhere);
	    }

	    // Outside bulk loads, notes with origin 7 are listed only once they have status code 30.
	    if (!bulk) {
		/* notes of origin 7 only with status 30 */
		sqlStatement.append(" AND ((A.ORIGIN <> 7) OR ((A.ORIGIN = 7) AND (S.CODE = 30)))");
	    }

	    // column 36 (timestamp) is always loaded
	    if (!sc.getVisibleColumns().contains(Integer.valueOf(36))) {
		sc.getVisibleColumns().add(Integer.valueOf(36));
	    }

	    // column 51 is not loaded here
	    sc.getVisibleColumns().remove(Integer.valueOf(51));

	    // keep column 0 only once
	    while (Collections.frequency(sc.getVisibleColumns(), Integer.valueOf(0)) > 1) {
		sc.getVisibleColumns().remove(Integer.valueOf(0));
	    }
	    if (!sc.getVisibleColumns().contains(Integer.valueOf(40))) {
		sc.getVisibleColumns().add(Integer.valueOf(40));
	    }
	    if (!sc.getVisibleColumns().contains(Integer.valueOf(39))) {
		sc.getVisibleColumns().add(Integer.valueOf(39));
	    }

	    // The column flags are built after all the edits to the visible columns above. Changing
	    // that list afterwards would make the flags disagree with the generated SELECT list.
	    boolean[] columns = getVisibleColumns(sc, 80);
	    boolean[] extraColumns = getVisibleAdditionalColumns(sc);

	    // The fixed column list is read positionally at the start of every row below. With the
	    // packing-assistant module, three extra columns are appended and read right after
	    // CLEANROOMBATCH, so both places must change together.
	    String finalSQL = persistenceDelegateHelper.prepareDynamicSql(
		    sc,
		    sqlStatement.toString(),
		    "packingnote_id, A.INVOICESTATUS, A.STATUS_ID, S.CODE SSCODE, A.ROUTECONTROL_ID, L.DRIVINGDATE, A.SEQUENCENUMBER, a.pricescalculated, a.totalamount, a.totalamountexcludingvat, B.SUPPRESSPRINTDELNOTE, "
			    + " A.DELIVERYREMARK, A.EMAILMAYBESENT, C.DELNOTETOEMAIL, A.salesnote_id, A.CLEANROOMBATCH"
			    + ((hasPackingAssistantAndroid) ? ", A.EMPLOYEE_ID, F.NAME, A.PARKEDBYEMPLOYEE_ID" : ""),
		    "packingnote_id", this);

	    stmt = con.prepareStatement(finalSQL);

	    int startBindingPosition = 1;

	    // language of the correction reason code description
	    stmt.setLong(startBindingPosition++, getSession().getCurrentLanguage().getID());

	    for (Object statusCode : statusCodes) {
		stmt.setObject(startBindingPosition++, statusCode);
	    }

	    // Bind refDate if filterForHistoryConsult has been applied
	    if (refDate != null) {
		stmt.setDate(startBindingPosition++, refDate);
	    }

	    for (String referenceNumber : referenceNumbers) {
		stmt.setString(startBindingPosition++, referenceNumber);
		stmt.setString(startBindingPosition++, referenceNumber);
	    }

	    // conditional parameters
	    if (sqlWhere != null) {
		// The generic WHERE values start at the first position not used by the special filters
		// above.
		doBindVariables(startBindingPosition, stmt, sc);
	    }

	    doBindRowLoadVariables(stmt, sc);

	    rs = stmt.executeQuery();
	    al = new ArrayList();

	    // A count selection returns a single Long instead of DTOs.
	    if (isCountSelect(sc) && rs.next()) {
		al.add(Long.valueOf(rs.getLong(1)));
	    } else {
		PackingNotePod pod = null;
		while (rs.next()) {
		    // idx walks the result columns in SELECT order. Every selected column must advance it,
		    // even when its value is discarded, which is why the else branches below only
		    // increment idx.
		    int idx = 1;

		    long id = rs.getLong(idx++);
		    PackingNote packingNote = new PackingNote(id);
		    packingNote.setInvoiceStatus(rs.getInt(idx++));
		    packingNote.setStatus(new Status(rs.getLong(idx++))); // status
		    packingNote.getStatus().setCode(rs.getString(idx++));

		    long idRouteControl = rs.getLong(idx++);
		    // A null route control still has its driving-date column in the row, so idx skips over
		    // that column.
		    if (rs.wasNull()) {
			packingNote.setRouteControl(null);
			idx++;
		    } else {
			RouteControl rc = new RouteControl(idRouteControl);
			rc.setDrivingDate(rs.getDate(idx++)); // drivingdate
			packingNote.setRouteControl(rc);
		    }

		    packingNote.setSequenceNumber(rs.getByte(idx++));
		    packingNote.setPricesCalculated("Y".equals(rs.getString(idx++)));
		    packingNote.setTotalAmount(rs.getDouble(idx++));
		    packingNote.setTotalAmountExcludingVat(rs.getDouble(idx++));
		    // No customer is set on a freshly built note, so in that case the column is skipped.
		    if (packingNote.getCustomer() != null) {
			packingNote.getCustomer().setSuppressPrintDelNoteBatch("Y".equals(rs.getString(idx++)));
		    } else {
			idx++;
		    }

		    packingNote.setDeliveryRemark("Y".equals(rs.getString(idx++)));

		    packingNote.setEmailMayBeSent("Y".equals(rs.getString(idx++)));

		    // The distribution point and department are created unconditionally because later
		    // columns write into them. The email flag is saved so that the replacements made for
		    // extra columns 1 and 2 keep it.
		    packingNote.setDistributionPoint(new DistributionPoint());
		    packingNote.getDistributionPoint().setDepartment(new Department());

		    packingNote.getDistributionPoint().getDepartment().setDelNoteToEmail("Y".equals(rs.getString(idx++)));
		    boolean depToEmail = packingNote.getDistributionPoint().getDepartment().isDelNoteToEmail();
		    Long salesNoteID = rs.getLong(idx++);
		    if (!rs.wasNull()) {
			packingNote.setSalesNote(new WorkOrder(salesNoteID.longValue()));
		    }
		    packingNote.setCleanroomBatch("Y".equals(rs.getString(idx++)));
		    loadPackingNoteBatchNumbers(con, packingNote);
		    if (hasPackingAssistantAndroid) {
			long employeeID = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setEmployee(new Employee(employeeID));
			}
			String employeeName = rs.getString(idx++);
			if (!rs.wasNull()) {
			    // A name can only be set when the employee ID in the previous column was not null.
			    packingNote.getEmployee().setName(employeeName);
			}
			employeeID = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setParkedByEmployee(pdEmployee.getEmployeeNameNumberDate(employeeID));
			}
		    }

		    // ===== Optional columns =======================
		    if (extraColumns[0]) {
			long idEmployee = rs.getLong(idx++);
			if (rs.wasNull()) {
			    packingNote.setEmployee(null);
			} else {
			    packingNote.setEmployee(new Employee(idEmployee));
			}
		    }
		    if (extraColumns[1]) {
			packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
			packingNote.getDistributionPoint().setDepartment(new Department());
			packingNote.getDistributionPoint().getDepartment().setDelNoteToEmail(depToEmail);
		    }
		    if (extraColumns[2]) {
			packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
			packingNote.getDistributionPoint().getDepartment().setDelNoteToEmail(depToEmail);
		    }
		    if (extraColumns[3]) {
			packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
		    }
		    if (extraColumns[4]) {
			packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
		    }
		    if (extraColumns[5]) {
			packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
		    }
		    if (extraColumns[6]) {
			packingNote.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
		    }
		    if (extraColumns[7]) {
			packingNote.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
		    }
		    if (extraColumns[8]) {
			packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
		    }
		    if (extraColumns[9]) {
			long idRoute = rs.getLong(idx++);
			if (rs.wasNull()) {
			    packingNote.setRoute(null);
			} else {
			    packingNote.setRoute(new Route(idRoute));
			}
		    }
		    if (extraColumns[10]) {
			long idCN = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setConsignmentNoteID(idCN);
			}
		    }
		    if (extraColumns[11]) {
			long idRC = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setFreeOfChargeReason(new ReasonCode(idRC));
			}
		    }
		    if (extraColumns[12]) {
			long weighingTicketID = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setWeighingTicket(new WeighingTicket(weighingTicketID));
			}
		    }
		    if (extraColumns[13]) {
			int no = rs.getInt(idx++);
			if (rs.wasNull()) {
			    // -999 stands in for a database NULL so that callers can tell it apart from a real
			    // count of zero. The same convention is used for the maximum invoice number.
			    packingNote.setNoOfInvoiceHeaderIds(-999);
			} else {
			    packingNote.setNoOfInvoiceHeaderIds(no);
			}
		    }
		    if (extraColumns[14]) {
			packingNote.setInternalProcessingBU(new BusinessUnit(rs.getLong(idx++)));
		    }

		    // ================= COLUMNS ================
		    if (columns[0]) {
			packingNote.setOrigin(rs.getInt(idx++));
		    }
		    if (columns[1]) {
			packingNote.setNoteNumber(rs.getLong(idx++));
		    }
		    if (columns[2]) {
			packingNote.setProductionDate(rs.getDate(idx++));
		    }

		    if (columns[3]) {
			packingNote.setDeliveryDate(rs.getDate(idx++));
		    }
		    if (columns[4]) {
			DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(),
				rs.getString(idx++));
			packingNote.getStatus().addDescription(dob);
		    } // status
		    if (columns[5]) {
			packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
		    } // customernumber
		    if (columns[6]) {
			packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
		    } // departmentNumber
		    if (columns[7]) {
			packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
		    } // distributionPointNumber
		    if (columns[8]) {
			if (packingNote.getEmployee() != null) {
			    packingNote.getEmployee().setName(rs.getString(idx++));
			} else {
			    idx++;
			}
		    }

		    // The container columns read nothing from the row. Any of them triggers one separate
		    // container load per note, and idx does not move.
		    if (columns[9] || columns[19] || columns[22] || columns[30] || columns[38]) {
			List allPNContainers = genericLoadAll(packingNote.getID(),
				PackingNoteContainer.class);
			packingNote.setAllPNContainers(allPNContainers);
		    } // ALLPN CONTAINERS
		    if (columns[10]) {
			packingNote.setRemark(rs.getString(idx++));
		    }
		    if (columns[11]) {
			packingNote.getDeliveryPoint().setCode(rs.getString(idx++));
		    }
		    if (columns[12]) {
			packingNote.getPlantDepartment().setCode(rs.getString(idx++));
		    }
		    if (columns[13]) {
			packingNote.getTransportArticle().setCode(rs.getString(idx++));
		    }
		    if (columns[14]) {
			packingNote.getProcessBU().setDescription(rs.getString(idx++));
		    }
		    if (columns[15]) {
			if (packingNote.getRoute() != null) {
			    packingNote.getRoute().setRouteNumber(rs.getInt(idx++));
			} else {
			    idx++;
			}
		    }
		    if (columns[16]) {
			packingNote.setCleanReturn("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[17]) {
			packingNote.setDeadline(rs.getTime(idx++));
		    }
		    if (columns[18]) {
			packingNote.setOccupancy(rs.getShort(idx++));
		    }

		    // ================= OPTIONAL EXTRA COLUMNS ================
		    if (columns[20]) {
			packingNote.getInvoiceBU().setDescription(rs.getString(idx++));
		    }
		    if (columns[21]) {
			packingNote.getProcessBU().setCode(rs.getString(idx++));
		    }
		    if (columns[23]) {
			packingNote.setOriginalDate(rs.getDate(idx++));
		    }
		    if (columns[24]) {
			long max = rs.getLong(idx++);
			if (rs.wasNull()) {
			    packingNote.setMaxInvoiceNumber(-999L);
			} else {
			    packingNote.setMaxInvoiceNumber(max);
			}
		    }
		    if (columns[25]) {
			packingNote.setEndDateForUse(rs.getDate(idx++));
		    }
		    if (columns[26]) {
			packingNote.setOrigin(rs.getInt(idx++));
		    }
		    if (columns[27]) {
			packingNote.setStopNumber(rs.getInt(idx++));
		    }
		    if (columns[28]) {
			packingNote.setDayNumber(rs.getInt(idx++));
		    }
		    if (columns[29]) {
			packingNote.setCorrectedNoteNumber(rs.getLong(idx++));
		    }
		    if (columns[31]) {
			packingNote.setCreationTimestamp(rs.getTimestamp(idx++));
		    }
		    if (columns[32]) {
			packingNote.setReferenceNumber(rs.getString(idx++));
		    }
		    if (columns[33]) {
			packingNote.setReturnDateLoan(rs.getDate(idx++));
		    }
		    if (columns[34]) {
			packingNote.setStraightEvenReturn("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[35]) {
			packingNote.setSystemUserID(rs.getLong(idx++));
		    }
		    if (columns[36]) {
			packingNote.setTimestamp(rs.getTimestamp(idx++));
		    }
		    if (columns[37]) {
			packingNote.setConsignmentNoteNr(rs.getLong(idx++));
		    }
		    if (columns[39]) {
			if (packingNote.getFreeOfChargeReason() != null) {
			    packingNote.getFreeOfChargeReason().setCode(rs.getString(idx++));
			} else {
			    idx++;
			}
		    }
		    if (columns[40]) {
			packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(idx++));
		    }
		    if (columns[41]) {
			packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
		    }
		    if (columns[42]) {
			packingNote.setShowOnInvoiceAppendix("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[43]) {
			packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
		    }
		    if (columns[45]) {
			DescriptionObject dob = new DescriptionObject('U',
				getSession().getCurrentLanguage(), rs.getString(idx++));
			packingNote.getTransportArticle().addDescription(dob);
		    }

		    if (columns[46]) {
			packingNote.setFinishedPacking(rs.getInt(idx++));
		    }
		    if (columns[47]) {
			if (packingNote.getWeighingTicket() != null) {
			    packingNote.getWeighingTicket().setTicketNumber(rs.getLong(idx++));
			} else {
			    idx++;
			}
		    }

		    if (columns[48]) {
			if (packingNote.getWeighingTicket() != null) {
			    packingNote.getWeighingTicket().setWeighingDate(rs.getDate(idx++));
			} else {
			    idx++;
			}
		    }

		    if (columns[49]) {
			packingNote.setNumberOfColli(rs.getLong(idx++));
		    }

		    if (columns[50]) {
			packingNote.setEmailStatus(rs.getInt(idx++));
		    }
		    if (columns[52]) {
			packingNote.setSignatureRequired("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[53]) {
			packingNote.setSigned("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[54]) {
			packingNote.getInternalProcessingBU().setCode(rs.getString(idx++));
		    }
		    if (columns[55]) {
			packingNote.getInternalProcessingBU().setDescription(rs.getString(idx++));
		    }

		    if (columns[56]) {
			packingNote.setProcessedTimestamp(rs.getTimestamp(idx++));
		    }
		    if (columns[57]) {
			packingNote.setProcessedBySystemUserID(rs.getLong(idx++));
		    }

		    if (columns[58]) {
			packingNote.setCreationSystemUserID(rs.getLong(idx++));
		    }

		    // proof of delivery
		    pod = null;
		    if (columns[59]) {
			if (pod == null) {
			    pod = new PackingNotePod(packingNote.getID());
			}
			pod.setProofOfDelivery("Y".equalsIgnoreCase(rs.getString(idx++)));
		    }

		    if (columns[60]) {
			if (pod == null) {
			    pod = new PackingNotePod(packingNote.getID());
			}
			pod.setExternalId(rs.getString(idx++));
		    }

		    if (columns[61]) {
			if (pod == null) {
			    pod = new PackingNotePod(packingNote.getID());
			}
			pod.setEmailStatus(rs.getInt(idx++));
		    }

		    if (columns[62]) {
			String deliveryPointDescription = rs.getString(idx++);
			if (packingNote.getDeliveryPoint() == null) {
			    packingNote.setDeliveryPoint(new DeliveryPoint());
			}
			packingNote.getDeliveryPoint().setDescription(deliveryPointDescription);
		    }

		    if (columns[63]) {
			packingNote.getDistributionPoint().setDescription(rs.getString(idx++));
		    }

		    if (columns[64]) {
			if (packingNote.getSalesNote() != null) {
			    packingNote.getSalesNote().setWorkOrderNumber(rs.getLong(idx++));
			} else {
			    idx++;
			}
		    }

		    if (columns[65]) {
			packingNote.setConsNoteEmailStatus(rs.getInt(idx++));
		    }

		    if (columns[66]) {
			packingNote.setOmdExportStatus("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[67]) {
			packingNote.setPnRemark(rs.getString(idx++));
		    }
		    if (columns[68]) {
			// From SQL select it's boolean as long
			packingNote.setResidentialCorrection(rs.getLong(idx++) > 0);
		    }
		    if (columns[69]) {
			packingNote.setParcelTraceCode(rs.getString(idx++));
		    }

		    if (columns[73]) {
			if (pod == null) {
			    pod = new PackingNotePod(packingNote.getID());
			}
			pod.setInternalProofOfDelivery("Y".equalsIgnoreCase(rs.getString(idx++)));
		    }

		    if (columns[74]) {
			if (pod == null) {
			    pod = new PackingNotePod(packingNote.getID());
			}
			pod.setInternalId(rs.getString(idx++));
		    }

		    // parked by employee name
		    if (columns[75]) {
			// This replaces any parked-by employee loaded above with one that carries only a name.
			Employee employee = new Employee();
			employee.setName(rs.getString(idx++));
			packingNote.setParkedByEmployee(employee);
		    }

		    // truck loading
		    if (columns[76]) {
			packingNote.setTruckLoadTimestamp(rs.getTimestamp(idx++));
		    }
		    if (columns[77]) {
			long truckLoadedBy = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setTruckLoadedBy(truckLoadedBy);
			}
		    }
		    // correction reason code
		    if (columns[78]) {
			packingNote.setCorrectionReasonCode(new ReasonCode());
			packingNote.getCorrectionReasonCode().setCode(rs.getString(idx++));
		    }
		    if (columns[79]) {
			if (packingNote.getCorrectionReasonCode() == null) {
			    packingNote.setCorrectionReasonCode(new ReasonCode());
			}
			packingNote.getCorrectionReasonCode().setDescription(rs.getString(idx++));
		    }

		    // Only notes with status code 10 or 20 get the put-up check, which runs an extra query
		    // per row.
		    if (packingNote.getStatus() != null && packingNote.getStatus().getCode() != null) {
			if (packingNote.getStatus().getCode().equals("10") || packingNote.getStatus().getCode().equals("20")) {
			    // to see if any of the lines have a put-up
			   packingNote.setHasLinesWithPutUp(hasLinesWithPutup(packingNote.getID()));
			}
		    }

		    // The linked-note checks run extra queries per row. Origin 16 with status 40
		    // additionally checks for processed linked notes.
		    if (hasCustomerPackingNote()) {
			boolean isLinkedNote = isLinkedToCustomerPackingNote(packingNote.getID());
			if (isLinkedNote) {
			    packingNote.setLinkedNote(isLinkedNote);
			}

			if (packingNote.getOrigin() == 16
				&& packingNote.getStatus().getCode().equals("40")) {
			    boolean isCustomerPNWithProcessedLinkedNotes = isCustomerPNWithProcessedLinkedNotes(packingNote
				    .getID());
			    if (isCustomerPNWithProcessedLinkedNotes) {
				packingNote.setCustomerPNWithProcessedLinkedNotes(isCustomerPNWithProcessedLinkedNotes);
			    }

			}
		    }

		    if (!al.add(DTOPackingNoteAssembler.createDTOPackingNote(packingNote, getSession().getCurrentLanguage()
			    .getID(), pod))) {
			break;
		    }
		}
	    }
	} catch (SQLException e) {
	    // After a handled SQLException the method returns whatever list was built so far, or null
	    // if the query never ran.
	    ExceptionHandlerServer.handle(e);
	} finally {
	    // The result set and statement are closed here, but the connection belongs to the
	    // Transaction and is left open.
	    DbUtils.close(rs, stmt);
	}
	return al;

    }


  /**
   * Builds an EXISTS clause that matches a note through its lines or its containers to an invoice
   * header where the column equals value; the value is a long, so it is embedded directly in the
   * text.
   */
  private String filterStatement(String column, long value)
  {
    return
        "                  and exists\r\n" + "                 (select 1\r\n"
            + "                          from INVOICEHEADER M, PACKINGNOTELINE PNL\r\n"
            + "                         where M.INVOICEHEADER_ID = PNL.Invoiceheader_Id\r\n"
            + "                           and PNL.Packingnote_Id = A.PACKINGNOTE_ID\r\n" + "                           and "
            + column + " = " + value
            + "\r\n                        union\r\n                        select 1\r\n"
            + "                          from INVOICEHEADER M, PACKINGNOTECONTAINER PNL\r\n"
            + "                         where M.INVOICEHEADER_ID = PNL.Invoiceheader_Id\r\n"
            + "                           and PNL.Packingnote_Id = A.PACKINGNOTE_ID\r\n" + "                           and "
            + column + " = " + value + ")\r\n";
  }

  /**
   * - update the RentalQtyadjustment remarks of the packing notes lines that are linked to the created or updated packing note
   */
  @Override
  protected void actionsAfterCreatePO(PackingNote obj) throws ServerArchipelException
  {
    // Runs the common store logic (lines, containers, cancellation check) before the create-only
    // steps, so lines and containers already have their ids when used below.
    actionsAfterStorePO(obj);

    PackingNote packNote = obj;

    boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
    // Unique items are created only for lines whose product has a unique item service of type 1.
    if (hasUniqueItemServiceModule && packNote != null && packNote.getAllPackingNoteLines() != null)
    {
      packNote.getAllPackingNoteLines()
              .stream()
              .filter(packingNoteLine -> (packingNoteLine.getProduct() != null) && (packingNoteLine.getProduct().
                      getUniqueItemService() != null) && (packingNoteLine.getProduct().getUniqueItemService().
                      getType() == 1))
              .forEach(
                      packingNoteLine -> uniqueItemService.createUniqueItemForUniqItemService(packNote, packingNoteLine));
    }

    // Status code "40" of type "PN" is the cancelled status; a bag tag is only made for notes that
    // are not cancelled.
    long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

    boolean hasBagTag = systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
    // packNote is dereferenced here without the null check used above, so a null note would fail
    // at this point.
    if (hasBagTag && packNote.getStatus().getID() != statusCancelled)
    {
      BagTag bagTag = new BagTag();

      // The bag tag id is the note number with "00" appended, e.g. note 4711 gives "471100", so
      // one packing note yields one such primary id.
      bagTag.setPrimaryID(packNote.getNoteNumber() + "00");
      bagTag.setDistributionPoint(packNote.getDistributionPoint());
      bagTag.setPackingNote(packNote);
      bagTag.setStay(new Stay(appServerCache.getStayID(6, 10, Locale.getDefault())));
      bagTag.setStatus(0);
      bagTag.setUnexpected(false);
      bagTag.setExtraBag(false);
      bagTag.setDeliveryDate(packNote.getDeliveryDate());

      long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(packNote.getDistributionPoint().getID());
      bagTag.setPriority(pdCustomer.getCustomerSortingPriority(customerID));

      // The tag must be stored first so it has its generated ID before it is registered in the
      // per-customer cache below.
      bagTag.setID(genericCreate(bagTag)); // store Bag Tag
      // Keeps the created tags grouped per customer id; the first tag for a customer starts a new
      // list, later ones are appended to the existing list.
      Hashtable<Long, List<BagTag>> btCreatedPerCust = getBtCreatedPerCust();
      if (btCreatedPerCust.get(customerID) != null)
      {
        // The cast assumes every list placed in this table is an ArrayList, which holds for the
        // lists added here.
        ArrayList<BagTag> lst = (ArrayList<BagTag>) btCreatedPerCust.get(customerID);
        lst.add(bagTag);
        btCreatedPerCust.put(customerID, lst);
      }
      else
      {
        ArrayList<BagTag> lst = new ArrayList<BagTag>();
        lst.add(bagTag);
        btCreatedPerCust.put(customerID, lst);
      }
    }

    Connection conn = null;
    PreparedStatement stmt = null;
    try
    {
      conn = Transaction.getConnection();
      if (packNote.getAllPackingNoteLines() != null)
      {
        Iterator it = packNote.getAllPackingNoteLines().iterator();
        String rqaIds = "(";
        StringBuilder result = new StringBuilder("");
        while (it.hasNext())
        {
          PackingNoteLine pnl = (PackingNoteLine) it.next();
          if (pnl.getRqaIDS() != null && !pnl.getRqaIDS().isEmpty())
          {
            Iterator itr = pnl.getRqaIDS().iterator();
            while (itr.hasNext())
            {
              ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{((Long) itr.next()).toString() + ","});
            }
          }
        }
        rqaIds += result.toString();
        // Strips the trailing comma left by the loop, e.g. "(12,15," becomes "(12,15)". With no
        // adjustment ids the string is just "(" and this yields ")", so the length check below
        // skips the update; it depends on at least one id having been appended, otherwise only ")"
        // remains.
        rqaIds = rqaIds.substring(0, rqaIds.length() - 1) + ")";
        // Anything longer than "()" means at least one id was collected; ")" alone (length 1)
        // never reaches the UPDATE.
        if (rqaIds.length() > 2)
        {
          // The note number is concatenated unquoted and relies on the database converting the
          // number to text for ||; the remark ends up as "<noteNumber> <old remark>". Running this
          // twice for the same note prefixes the number twice.
          String sqlStatement =
              "UPDATE RENTALQTYADJUSTMENT RQA SET RQA.REMARK = " + packNote.getNoteNumber() + " || ' ' || RQA.REMARK WHERE " + "RQA.RENTALQTYADJUSTMENT_ID IN " + rqaIds;

          stmt = conn.prepareStatement(sqlStatement);
          stmt.executeUpdate();
        }
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
    // Called last, after lines, containers and remarks are persisted, so the colli count and
    // container links see the stored state.
    Main.getBean(PackingNoteOperations.class).updateColliAndLinkContainerToPN(obj);
  }

  @Override
  protected void actionsAfterStorePO(PackingNote packingNote) throws ServerArchipelException
  {
    if ((packingNote.getAllPackingNoteLines() != null) && (!packingNote.getAllPackingNoteLines().isEmpty()))
    {
      genericStoreAll(packingNote.getID(), packingNote.getAllPackingNoteLines());

      // For origin 7 every line is also mirrored onto the bulk packing note; a failure there is
      // only logged and does not abort the store.
      if (packingNote.getOrigin() == 7)
      {
        packingNote.getAllPackingNoteLines().stream().forEach(
                packingNoteLine -> synchronizeBulkPackingNoteLine(packingNote, packingNoteLine));
      }
    }
    Status statusPrinted = deliveryService.getStatus("PN", "30");

    if (packingNote.getAllPNContainers() != null)
    {
      Stay stay = new Stay(appServerCache.getStayID(2, 10, getSession().getLocale()));
      Timestamp currentDate = new Timestamp(System.currentTimeMillis());

      for (Iterator it = packingNote.getAllPNContainers().iterator(); it.hasNext();)
      {
        PackingNoteContainer pnc = (PackingNoteContainer) it.next();

        if (pnc.getWeighingCategory() != null)
        {
          WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(
              packingNote.getDistributionPoint().getDepartment().getCustomer().getID(),
              pnc.getWeighingCategory().getID(), packingNote.getProductionDate());
          if (wcpc != null)
          {
            pnc.setReferenceWeighing(wcpc.isReferenceWeighing());
          }
        }

        // Only a correction note that is already in printed status (code "30") moves its
        // containers back in: each container leaves its distribution point and gets the stay
        // looked up with 2 and 10.
        if (packingNote.getCorrectionForNoteID() > 0
            && packingNote.getStatus() != null&& statusPrinted.getID()==packingNote.getStatus().getID()  )
        {
          Container container = pnc.getContainer();
          if (container != null)
          {
            container.setLastBusinessUnit(container.getBusinessUnit());
            container.setBusinessUnit(getSession().getCurrentBusinessUnit());
            if (container.getDistributionPoint() != null)
            {
              container.setLastDistributionPoint(new DistributionPointLink(container.getDistributionPoint().getID()));
              if (container.getLastOutScanDate() != null)
              {
                // Adds the days between now and the last out-scan to the running total of days
                // spent at the customer, before the distribution point is cleared.
                container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev()
                                                    + ABSDateUtils.getDaysBetween(new Date(currentDate.getTime()),
                                                                                  new Date(container.
                                                    getLastOutScanDate().getTime())));
              }
            }
            container.setDistributionPoint(null);
            container.setPrevStay(container.getStay());
            container.setStay(stay);
            container.setStayChangeDate(currentDate);
            container.setLastInScanDate(currentDate);
            genericStore(container);

            // Transaction type 511 is recorded on the container scan made for this move.
            long transactionTypeID = 511L;
            ContainerScan scan = container.makeScan(getSession().toUserSession(), transactionTypeID);
            genericCreate(scan);

            long correctedPackingNoteContainerId
                 = getCorrectedPackingNoteLineId(packingNote.getCorrectionForNoteID(), container.getID());

            // A container with no weighing category and zero gross weight on the correction
            // cancels out its original line, so both container lines are deleted; otherwise the
            // container is only detached from both notes.
            if (pnc.getWeighingCategory() == null && pnc.getGrossWeight() == 0 && correctedPackingNoteContainerId > 0)
            {
              //remove both this pnc and the corrected pnc
              genericRemove(correctedPackingNoteContainerId, PackingNoteContainer.class);
              genericRemove(pnc.getID(), PackingNoteContainer.class);
            }
            else
            {
              //disconnect container from original PN and from auxiliary PN
              pdPackingNoteContainer.disconnectContainerFromDN(packingNote.getCorrectionForNoteID(), container.getID());
              pdPackingNoteContainer.disconnectContainerFromDN(packingNote.getID(), container.getID());
            }
          }
        }
      }
    }
    // Origin 3 notes that are already printed keep their stored containers; for all other notes
    // the container list is written again.
    if (!(packingNote.getOrigin() == 3
          && packingNote.getStatus() != null&& statusPrinted.getID()==packingNote.getStatus().getID()  ))
    {
      genericStoreAll(packingNote.getID(), packingNote.getAllPNContainers());
    }

    //check if pn is cancelled and has weight
    if ("40"
        .equals(packingNote.getStatus().getCode()))
    {
      if (packingNote.getAllPNContainers() == null)
      {
        load(packingNote);
      }
      if (packingNote.getAllPNContainers() != null)
      {

        for (Iterator<PackingNoteContainer> it = packingNote.getAllPNContainers().iterator(); it.hasNext();)
        {
          PackingNoteContainer pnc = it.next();
          if ((pnc.getGrossWeight() - pnc.getTareWeight())
              > 0)
          {
            throw new IntegrityConstraintException("pn with weight can not be cancelled",
                                                   "");
          }
        }
      }
    }
  }

  /**
   * Return the packing note container id of the corrected packing note
   */
  private long getCorrectedPackingNoteLineId(long correctionPackingNoteId,
                                             long containerId) throws ServerArchipelException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      con = Transaction.getConnection();
      String sqlStatement =
          "select PNC.PACKINGNOTECONTAINER_ID \n"
          + "\t  from PACKINGNOTE PN \n"
          + "\t  left outer join PACKINGNOTECONTAINER PNC \n"
          + "\t    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID \n"
          + "\t  left outer join CONTAINER C \n"
          + "\t    on PNC.CONTAINER_ID = C.CONTAINER_ID \n"
          + " where PN.PACKINGNOTE_ID = ? " + " and C.CONTAINER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, correctionPackingNoteId);
      stmt.setLong(2, containerId);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        return rs.getLong(1);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return 0;
  }

  private void synchronizeBulkPackingNoteLine(PackingNote packingNote, PackingNoteLine packingNoteLine)
  {
    try
    {
      pdPackingNoteLine.synchronizeBulkPackingNoteLineAdd(packingNote.getBulkPackingNoteID(), packingNoteLine);
    }
    catch (ServerArchipelException ex)
    {
      ExceptionHandlerServer.
          handleWithLogOnly(ex, "An exception has occurred while trying to synchronize bulk packing note "
                                + packingNote.getBulkPackingNoteID() + " for line: " + packingNoteLine.getID());
    }
  }

  @Override
  public boolean isPackingNoteFound(DTOPackingNoteFound dtoPackingNoteFound) throws ServerArchipelException
  {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try
    {
      long cancellStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      sqlStatement = "select PN.PACKINGNOTE_ID"
                     + " from PACKINGNOTE PN"
                     + " where PN.DISTRIBUTIONPOINT_ID = ? " + // relation
                     " and PN.ORIGINALDELIVERYDATE = ?" + // delivery date
                     " and PN.ORIGIN = ? " + // origin
                     " and PN.CLEANROOMBATCH = 'N' " +
                     " and PN.PLANTDEPARTMENT_ID = ? " + // relation
                     " and ((PN.STATUS_ID" + " != ?" + ") or "
                     + // not cancellation
                     " exists (select 1 from PACKINGNOTE A " + " where A.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID " + " and (A.STATUS_ID !=?)) "
                     + "or (PN.STATUS_ID = ? and PN.SEQUENCENUMBER = ? and PN.STANDARDDELIVERYINCLUDED > 0)  " + ")"
                     + (dtoPackingNoteFound.isFilterForInternalBU()
                        ? " and PN.PROCESSBUSINESSUNIT_ID = ? and PN.INTERNALPROCESSINGBU_ID = ? " : "");

      stmt = con.prepareStatement(sqlStatement);
      // Parameter order must follow the placeholders: the cancelled status id is bound three
      // times, once for each of the three status conditions.
      int idx = 1;
      stmt.setLong(idx++, dtoPackingNoteFound.getDistributionPointID()); //distributionPointID
      stmt.setDate(idx++, dtoPackingNoteFound.getDeliveryDate()); //deliveryDate
      stmt.setInt(idx++, dtoPackingNoteFound.getOrigin()); //PN type
      stmt.setLong(idx++, dtoPackingNoteFound.getPlantDepartmentID()); //plantDepartmentID
      stmt.setLong(idx++, cancellStatusID); //cancellStatusID
      stmt.setLong(idx++, cancellStatusID);
      stmt.setLong(idx++, cancellStatusID);
      stmt.setByte(idx++, (byte) 2);
      // These two parameters exist only when the internal business unit filter adds its two
      // placeholders.
      if(dtoPackingNoteFound.isFilterForInternalBU())  
      {
        stmt.setLong(idx++, dtoPackingNoteFound.getProcessingBusinessUnitID()); //BU
        stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
      }
      rs = stmt.executeQuery();
      return rs.next();

    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    // Reached only when an SQL error was handled, so an error reads as not found.
    return false;
  }

  /**
   * Same match rules as isPackingNoteFound without the clean room and business unit filters;
   * bulkPackingNoteID is not used in the query. Returns only the first matching row, or null.
   */
  @Override
  public PackingNote getPackingNote(long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID,
                                    long bulkPackingNoteID) throws
      ServerArchipelException
  {
    Connection connection = Transaction.getConnection();
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    String sqlStatement = null;

    PackingNote packingNote = null;

    try
    {
      long cancellStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());

      sqlStatement
          = "select pn.packingnote_id,\n"
            + "       pn.notenumber,\n"
            + "       pn.deliverydate,\n"
            + "       pn.originaldeliverydate\n"
            + "  from packingnote pn\n"
            + " where pn.distributionpoint_id = ?\n" // relation
            + "   and pn.originaldeliverydate = ?\n" // delivery date
            + "   and pn.origin = ?\n" // pn type
            + "   and pn.plantdepartment_id = ?\n" // relation
            + "   and ((pn.status_id != ?) or " // not cancellation
            + "exists\n        (select 1\n           from packingnote pn1\n"
            + "          where pn1.packingnote_id = pn.bulkpackingnote_id\n"
            + "            and (pn1.status_id != ?)) or\n"
            + "        (pn.status_id = ? AND pn.sequencenumber = ? and pn.standardDeliveryIncluded > 0))\n";

      statement = connection.prepareStatement(sqlStatement);

      int index = 1;
      statement.setLong(index++, distributionPointID);
      statement.setDate(index++, deliveryDate);
      statement.setInt(index++, origin);
      statement.setLong(index++, plantDepartmentID); //plantDepartmentID
      statement.setLong(index++, cancellStatusID); //cancellStatusID
      statement.setLong(index++, cancellStatusID);
      statement.setLong(index++, cancellStatusID);
      statement.setByte(index++, (byte) 2);
      resultSet = statement.executeQuery();
      // Resets the index so the same counter reads the result columns in select order.
      index = 1;
      if (resultSet.next())
      {
        packingNote = new PackingNote(resultSet.getLong(index++));
        packingNote.setNoteNumber(resultSet.getLong(index++));
        packingNote.setDeliveryDate(resultSet.getDate(index++));
        packingNote.setOriginalDate(resultSet.getDate(index++));
      }
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(resultSet, statement);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }

    return packingNote;
  }

  @Override
  public ArrayList getNotInvoicedNotesAlsoFromOtherRC(long customerID, List<Status> statuses, long invoiceBU,
                                                      long routeControlID, Date date, boolean checkStraightEvenReturn,
                                                      boolean straightEvenReturn, boolean matchRouteControl,
                                                      boolean onlyDelNotes) throws ServerArchipelException
  {
    // A value of 1 for this setting also includes uninvoiced notes linked to older routes.
    int linkToInvoicedRC = systemSettingsAndModulesMgr.getIntSettingValue("LINKTOINVOICEDRC");

    ArrayList<PackingNote> notInvoiceNotes = new ArrayList<PackingNote>();
    notInvoiceNotes = getNotInvoicedNotes(customerID, (ArrayList<Status>) statuses, invoiceBU, routeControlID,
                                          date, checkStraightEvenReturn, straightEvenReturn, matchRouteControl,
                                          onlyDelNotes);

    if (linkToInvoicedRC == 1)
    {
      notInvoiceNotes.addAll(getNotInvoiceNotesLinkedToOlderRoutes(customerID, invoiceBU, routeControlID, date));
    }

    // Notes billed only on billing days are added when either the setting is 1 or the one-off
    // order module is present; the lists are appended, so a note returned by more than one query
    // appears more than once.
    if ((systemSettingsAndModulesMgr.getIntSettingValue("BM4BILLONBDAYONLY") == 1)
        || systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER))
    {
      notInvoiceNotes.addAll(getNotBilledPNForBillingDaysOnly(customerID, statuses, routeControlID, date));
    }

    return notInvoiceNotes;
  }



    /**
     * Selects and locks not yet invoiced packing notes of a customer for one of several statuses,
     * delivered on or before date, sorted by delivery date and distribution point.
     */
    @Override
    public ArrayList getNotInvoicedNotes(long customerID, ArrayList statuses,
            long invoiceBU, long routeControlID, Date date,
            boolean checkStraightEvenReturn, boolean straightEvenReturn, boolean matchRouteControl,
            boolean onlyDelNotes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String inClause = "";

            // Oneindige lengte van aantal statuses kunnen meegegeven worden
            Iterator it = statuses.iterator();
            StringBuilder resultInClause = new StringBuilder("");
            while (it.hasNext()) {
                Status status = (Status) it.next();
                // Builds a comma-separated list of status IDs for the IN clause, with no leading
                // comma. For example, IDs 2, 4 and 7 give "2,4,7". The IDs are written into the
                // SQL text rather than bound, so they take no bind positions.
                if ("".equals(resultInClause.toString())) {
                    ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{status.getID() + ""});
                } else {
                    ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{"," + status.getID()});
                }
            }
            inClause = resultInClause.toString();

            String sqlStatement = "select PN.PACKINGNOTE_ID, "
                    + "PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, "
                    + "PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID, "
                    + "PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID   from PACKINGNOTE PN "
                    + "      , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and "
                    // statuses toevoegen
                    + "PN.STATUS_ID in (" + inClause + ") and (PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ? or PN.INTERNALPROCESSINGBU_ID = ?) "
                    + "and PN.DELIVERYDATE <= ? and "
                    + "  exists "
                    + "( SELECT 1 FROM  PACKINGNOTELINE PNL \n"
                    + "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNL.INVOICEHEADER_ID, 0) <= 0 "
                    + "         UNION ALL "
                    + "         SELECT 1 FROM  PACKINGNOTECONTAINER PNC "
                    + "          WHERE PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNC.INVOICEHEADER_ID, 0) <= 0) "
                    + "and ";
            // Without matchRouteControl, notes with no route control (null or 0) are also accepted
            // alongside the given one.
            if (matchRouteControl) {
                sqlStatement = sqlStatement + "(PN.ROUTECONTROL_ID = ? )";
            } else {
                sqlStatement = sqlStatement + "((PN.ROUTECONTROL_ID = ?) or (nvl(PN.ROUTECONTROL_ID, 0) = 0))";
            }

            // Bepaalde origins uitsluiten
            sqlStatement = sqlStatement + " and PN.ORIGIN != 5 "
                    + " and PN.ORIGIN != 6 "
                    + " and PN.ORIGIN != 11 "
                    + " and PN.ORIGIN != 12 "
                    + " and PN.ORIGIN != 13 ";
            if (onlyDelNotes) {
                sqlStatement = sqlStatement + " and PN.ORIGIN != 3 ";
            }

            if (checkStraightEvenReturn) {
                sqlStatement = sqlStatement + " and PN.STRAIGHTEVENRETURN = ? ";
            }

            sqlStatement = sqlStatement + "order by PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID ";
            // FOR UPDATE locks every returned packing note row on the connection from Transaction,
            // so the caller's transaction holds the lock until it commits or rolls back. The lock
            // does not cover the joined rows.
            sqlStatement = sqlStatement + "for update of PN.PACKINGNOTE_ID";

            // Bind positions are fixed here. 1 is the customer, 2 to 4 all take invoiceBU, so a
            // note matches if it is the invoice, process or internal processing unit. 5 is the
            // date and 6 the route control. 7 exists only when checkStraightEvenReturn appended
            // that filter.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, invoiceBU);
            stmt.setLong(3, invoiceBU);
            stmt.setLong(4, invoiceBU);
            stmt.setDate(5, date);
            stmt.setLong(6, routeControlID);
            if (checkStraightEvenReturn) {
                stmt.setString(7, (straightEvenReturn ? "Y" : "N"));
            }
            rs = stmt.executeQuery();
            return getNotInvoicedNotesFromRS(rs);
        } catch (SQLException e) {
            // SQL errors are passed to the server handler and the method then yields null, so
            // callers must handle a null list as well as an empty one.
            ExceptionHandlerServer.handle(e);
            return (null);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date fromDate,
            Date toDate, boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType, boolean tgForecastGen) throws ServerArchipelException {
        // Delegates with a null activity list, meaning no activity filter is applied.
        return getNotInvoicedNotes(customerID, statusID, invoiceBU, fromDate, toDate,
                checkStraightEvenReturn, straightEvenReturn, invoiceType, tgForecastGen, null);
    }

    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date fromDate,
            Date toDate, boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType, boolean tgForecastGen, ArrayList customerActivities) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null or empty activity list means no activity filter is added and no extra parameters
        // are bound.
        boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();

        try {
            String sqlStatement = "select PN.PACKINGNOTE_ID, "
                    + "PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, "
                    + "PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID, "
                    + "PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID from PACKINGNOTE PN ";
            // PNL is only joined when not generating a forecast. The activity filter below refers
            // to PNL, so it is added under the same condition.
            if (!tgForecastGen) {
                sqlStatement += " left outer join PACKINGNOTELINE PNL on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and nvl(PNL.INVOICEHEADER_ID, 0) = 0 ";
            }
            sqlStatement += ", DISTRIBUTIONPOINT DIP, DEPARTMENT DEP ";
            // The invoice unit placeholder exists only for invoiceBU > 0. The binding at the
            // invoiceBU check must use the same test, or every later position shifts by one.
            sqlStatement += "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and PN.STATUS_ID = ? and "
                    + (invoiceBU > 0l ? "PN.INVOICEBUSINESSUNIT_ID = ? and " : " ")
                    + "PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? and ";
            // Bepaalde origins uitsluiten
            sqlStatement += "PN.ORIGIN != 5 "
                    + "and PN.ORIGIN != 6 "
                    + "and PN.ORIGIN != 11 "
                    + "and PN.ORIGIN != 12 "
                    + "and PN.ORIGIN != 13 ";
            if (checkStraightEvenReturn) {
                // Invoice type 1 demands an exact straight-even-return match. Other types also
                // accept notes without a route control, or whose route control has
                // INVOICESGENERATED = 3. All types still bind exactly one parameter for this
                // filter.
                if (invoiceType == 1) {
                    sqlStatement = sqlStatement + " and PN.STRAIGHTEVENRETURN = ? ";
                } else {
                    sqlStatement = sqlStatement + " and (PN.STRAIGHTEVENRETURN = ? "
                            + "or nvl(PN.ROUTECONTROL_ID, 0) = 0 "
                            + "or exists (select * from ROUTECONTROL RC where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and RC.INVOICESGENERATED = 3)) ";
                }
            }
            if (!tgForecastGen) {
                sqlStatement += (isInvoicedPerActivity ? " and exists (" : " ")
                        + (isInvoicedPerActivity ? " select 1 \n" : "")
                        + (isInvoicedPerActivity ? " from PRODUCT P ,PRODUCTGROUP PG \n" : "")
                        + (isInvoicedPerActivity ? "   where PNL.PRODUCT  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and \n" : "")
                        + (isInvoicedPerActivity ? "         PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " ) " : "");
            }
            sqlStatement += " for update of PN.PACKINGNOTE_ID";

            stmt = con.prepareStatement(sqlStatement);
            // A running index is used because the number of placeholders depends on invoiceBU,
            // checkStraightEvenReturn and the activity list.
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
            if (invoiceBU > 0l) {
                stmt.setLong(index++, invoiceBU);
            }
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);

            if (checkStraightEvenReturn) {
                stmt.setString(index++, (straightEvenReturn ? "Y" : "N"));
            }
            // One placeholder per activity, bound in list order. For example, 3 activities produce
            // 3 marks and take the next 3 positions after the fixed ones.
            if (!tgForecastGen && isInvoicedPerActivity) {
                Iterator<CustomerActivities> cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, cua.next().getActivity().getID());
                }
            }
            rs = stmt.executeQuery();
            return (getNotInvoicedNotesFromRS(rs));
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return (null);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // Nog niet gefactureerde nota's ophalen tot toDate (bij onlyOld strikt ervoor)
    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date toDate, int origin, boolean onlyOld) throws ServerArchipelException {
        // Delegates with a null activity list, meaning no activity filter is applied.
        return getNotInvoicedNotes(customerID, statusID, invoiceBU, toDate, origin, onlyOld, null);
    }

    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date toDate, int origin, boolean onlyOld, ArrayList customerActivities) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();
        try {
            // onlyOld excludes notes delivered on toDate itself. Otherwise toDate is included.
            String sign = onlyOld ? "<" : "<=";
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID, PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID  from PACKINGNOTE PN  "
                    + "    , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP ";
            // Unlike the overloads that also look at containers, this one requires an uninvoiced
            // packing note line.
            sqlStatement += "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and PN.STATUS_ID = ? and "
                    + "  exists (select pnl.packingnoteline_id\n    from PACKINGNOTELINE PNL\n    where  PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n   and nvl(PNL.INVOICEHEADER_ID, 0) = 0 ) and "
                    + (invoiceBU > 0l ? "(PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ?) and " : "")
                    + "PN.ORIGIN = ? and PN.DELIVERYDATE " + sign + " ? ";
            // Bepaalde origins uitsluiten
            sqlStatement += "and PN.ORIGIN != 5 "
                    + "and PN.ORIGIN != 6 "
                    + "and PN.ORIGIN != 11 "
                    + "and PN.ORIGIN != 12 "
                    + "and PN.ORIGIN != 13 ";
            sqlStatement += (isInvoicedPerActivity ? " and exists (" : " ")
                    + (isInvoicedPerActivity ? " select 1 \n" : "")
                    + (isInvoicedPerActivity ? " from PRODUCT P ,PRODUCTGROUP PG \n" : "")
                    + (isInvoicedPerActivity ? "   where PNL.PRODUCT  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID \n" : "")
                    + (isInvoicedPerActivity ? "         PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " ) " : "");
            sqlStatement += " for update of PN.PACKINGNOTE_ID";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
            // Both bindings must stay together, mirroring the two placeholders added for invoiceBU
            // > 0.
            if (invoiceBU > 0l) {
                stmt.setLong(index++, invoiceBU);
                stmt.setLong(index++, invoiceBU);
            }
            // The requested origin is matched exactly. The exclusions below still apply on top of
            // it.
            stmt.setInt(index++, origin);
            stmt.setDate(index++, toDate);
            if (isInvoicedPerActivity) {
                Iterator<CustomerActivities> cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, cua.next().getActivity().getID());
                }
            }
            rs = stmt.executeQuery();
            return (getNotInvoicedNotesFromRS(rs));
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return (null);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** The delivery notes of the client delivery notes of the batches with lines not yet invoiced, by id. */
    @Override
    public ArrayList<PackingNote> getNotInvoicedNotesOfClientBatches(List<Long> batchIDs) throws ServerArchipelException {
        ArrayList<PackingNote> notes = new ArrayList<>();
        if (batchIDs == null || batchIDs.isEmpty()) {
            return notes;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PN.PACKINGNOTE_ID from PACKINGNOTE PN where "
                    + "exists (select 1 from CLIENTDELIVERYNOTE CDN where CDN.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and CDN.BATCH_ID in ("
                    + getParams(batchIDs.size()) + ")) and "
                    + "exists (select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.INVOICEHEADER_ID is null) "
                    + "order by PN.PACKINGNOTE_ID";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            for (Long batchID : batchIDs) {
                stmt.setLong(index++, batchID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                notes.add(new PackingNote(rs.getLong(1)));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return notes;
    }

    @Override
    public ArrayList getNotInvoicedNotes(ArrayList selectedDeliveryNotes) throws ServerArchipelException {
        // A null or empty selection returns null without touching the database.
        if (selectedDeliveryNotes != null && !selectedDeliveryNotes.isEmpty()) {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String sqlStatement = "select PN.PACKINGNOTE_ID, "
                        + "PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, "
                        + "PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, PN.FREEOFCHARGEREASON_ID, "
                        + "PN.ORIGIN, PN.PROCESSBUSINESSUNIT_ID, PN.INVOICEBUSINESSUNIT_ID from PACKINGNOTE PN "
                        + "     , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and  "
                        + " ( exists ( SELECT 1 FROM  PACKINGNOTELINE PNL \n"
                        + "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNL.INVOICEHEADER_ID, 0) = 0)"
                        + "  or exists (select 1 from packingnotecontainer pnc where pnc.packingnote_id = pn.packingnote_id and nvl(pnc.invoiceheader_id, 0) = 0) ) and "
                        + getEquivalentORStatement("PN.PACKINGNOTE_ID", selectedDeliveryNotes, true);

                sqlStatement += " for update of PN.PACKINGNOTE_ID ";

                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                if (!selectedDeliveryNotes.isEmpty()) {
                    Iterator<PackingNote> itSelectedDeliveryNotes = selectedDeliveryNotes.iterator();
                    PackingNote deliveryNote = null;
                    // Binds each selected note's ID in iteration order, starting at position 1. No
                    // other parameters precede them.
                    while (itSelectedDeliveryNotes.hasNext()) {
                        deliveryNote = itSelectedDeliveryNotes.next();
                        stmt.setLong(index++, deliveryNote.getID());
                    }
                }
                rs = stmt.executeQuery();
                return (getNotInvoicedNotesFromRS(rs));
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return (null);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
        return (null);
    }

    public ArrayList getAllPNContainers(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Containers without a weighing category are left out of the result.
            String sqlStatement = "select PNC.PACKINGNOTECONTAINER_ID, PNC.WEIGHINGCATEGORY_ID, "
                    + "PNC.GROSSWEIGHT, PNC.TAREWEIGHT from PACKINGNOTECONTAINER PNC where "
                    + "PNC.PACKINGNOTE_ID = ? and PNC.WEIGHINGCATEGORY_ID is not null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            // The list is empty, not null, when the note has no weighed containers. Null is
            // returned only after an error.
            ArrayList al = new ArrayList();
            while (rs.next()) {
                PackingNoteContainer pnc = new PackingNoteContainer(rs.getLong(1));
                pnc.setWeighingCategory(new WeighingCategory(rs.getLong(2)));
                // getDouble reads SQL NULL as 0.0, so a missing gross or tare weight shows up as
                // zero.
                pnc.setGrossWeight(rs.getDouble(3));
                pnc.setTareWeight(rs.getDouble(4));

                al.add(pnc);
            }
            return (al);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return (null);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date fromDate,
            Date toDate, boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType, boolean tgForecastGen, boolean addCorrectionTickets) throws ServerArchipelException {
        // Forwards with a null activity list in the last position.
        return getNotInvoicedNotes(customerID, statusID, invoiceBU, fromDate,
                toDate, checkStraightEvenReturn, straightEvenReturn, invoiceType, tgForecastGen, addCorrectionTickets,null);
    }



    @Override
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date fromDate, Date toDate, boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType, boolean tgForecastGen, boolean addCorrectionTickets, ArrayList customerActivities) throws ServerArchipelException {
        // The connection belongs to the current Transaction; only statements and result sets are
        // closed here, never the connection.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null, stmtc = null;
        ResultSet rs = null, rsc = null;
        boolean isInvoicedPerActivity = false;
        // A null or empty activity list turns off all activity filtering, and every
        // activity-related placeholder is left out of the SQL.
        if (customerActivities != null && !customerActivities.isEmpty()) {
            isInvoicedPerActivity = true;
        }

        final String companyName = databaseSettingsCache.getCompanyShortName();
        // LTS skips the substitute-item join; columns 42 and 43 are then selected as null, so the
        // column count stays the same.
        final boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(companyName);
        final Date currentDate = Date.valueOf(LocalDate.now());

        try {
            String sqlStatement = "select PN.PACKINGNOTE_ID, " + // 1
                "PN.DELIVERYDATE, " + // 2
                "PN.DISTRIBUTIONPOINT_ID, " + // 3
                "DIP.COSTCENTER_ID, " + // 4
                "PN.NOTENUMBER, " + // 5
                "PN.NUMBEROFGARMENTSINLOCKER, " + // 6
                "PN.NUMBEROFLOCKERS, " + // 7
                "PN.FREEOFCHARGEREASON_ID, " + // 8
                "PN.ORIGIN, " + // 9
                "PACKINGNOTELINE.PACKINGNOTELINE_ID, " + // 10
                "PACKINGNOTELINE.PRODUCT_ID, " + // 11
                "PACKINGNOTELINE.SIZEDEFINITION_ID, " + // 12
                "PACKINGNOTELINE.FINISHINGMETHOD_ID, " + // 13
                " PACKINGNOTELINE.DELIVEREDAMOUNT, " + // 14
                "PACKINGNOTELINE.REPLACEMENTQTY, " + // 15
                "PACKINGNOTELINE.AUTOREPLACEMENTQTY, " + // 16
                "PACKINGNOTELINE.NOCHARGEFIRSTISSUE, " + // 17
                "PACKINGNOTELINE.NOCHARGEACTIVESEASON, " + // 18
                "PACKINGNOTELINE.DELIVEREDCOGQTY, " + // 19
                "PACKINGNOTELINE.NOCHARGEFIRSTISSUECOG , " + // 20
                "PNLC.PRODUCT_ID, " + // 21
                "PNLC.SIZEDEFINITION_ID, " + // 22
                "PNLC.FINISHINGMETHOD_ID, " + // 23
                "PNLC.QUANTITY, " + // 24
                "PNC.PACKINGNOTECONTAINER_ID, " + // 25
                "PNC.SEQUENCENUMBER, " + // 26
                "PNC.CONTAINERTYPE_ID, " + // 27
                "PNC.CONTAINER_ID, " + // 28
                "PNC.WEIGHINGCATEGORY_ID, " + // 29
                "PNC.TAREWEIGHT, " + // 30
                "PNC.GROSSWEIGHT, " + // 31
                "PNC.SOILPORTION, " + // 32
                "PNC.WEIGHTDECIMALS, " + // 33
                "PNC.WEIGHINGSEQUENCENR, " + // 34
                "PNC.WEIGHINGTIMESTAMP, " + // 35
                "PNC.AMOUNT, " + // 36
                "PNC.PRICE, " + // 37
                "PNC.TAXGROUPCODE, " + // 38
                "PACKINGNOTELINE.NODELIVERYAMOUNT," + // 39
                "PACKINGNOTELINE.NOCHARGEPREVREJECTED, " + // 40
                "PACKINGNOTELINE.NOCHARGEPREVSHORTAGE,  " + // 41
                (!isLTS ? "       first_value(SUBST.SUBSTITUTEFORPRODUCT_ID) over(partition by SUBST.SUBSTITUTEFORPRODUCT_ID order by SUBST.ASSIGNDATE desc) SUBSTITUTEFORPRODUCT_ID,\r\n" + // SUBSTITUTEFORPRODUCT_ID
                        "       first_value(SUBST.SUBSTITUTEFORSIZEDEFINITION_ID) over(partition by SUBST.SUBSTITUTEFORSIZEDEFINITION_ID order by SUBST.ASSIGNDATE desc) SUBSTITUTEFORSIZEDEFINITION_ID,\r\n" + // SUBSTITUTEFORSIZEDEFINITION_ID
                        "     PN.PROCESSBUSINESSUNIT_ID "
                        : "  null, null, PN.PROCESSBUSINESSUNIT_ID ") + // 42, 43, 44
                ", PACKINGNOTELINE.DELIVEREDEXCLEXCESSQTY, PACKINGNOTELINE.HEAVYSOILQTY " + // 45, 46 - deliveredExclExcessQty
                (hasTextileControlling() ? ",( select 1\n" + // 47
                        "from  NOBUDGETDEPARTMENT NB, PRODUCTLISTPERCUSTOMER PLPC\n" +
                        "where DIP.DEPARTMENT_ID = NB.DEPARTMENT_ID \n" +
                        "and NB.CUSTOMERBUDGETDEFINITION_ID = PLPC.CUSTOMERBUDGETDEFINITION_ID\n" +
                        "and PLPC.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID\n" +
                        "and PLPC.FINISHINGMETHOD_ID = PACKINGNOTELINE.FINISHINGMETHOD_ID\n" +
                        "and PLPC.CUSTOMER_ID = ?\n" +
                        "and (PLPC.SIZEDEFINITION_ID = PACKINGNOTELINE.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?)" +
                        "and PLPC.DATEACTIVE <= ?\n" +
                        "and PLPC.DATEINACTIVE > ?\n" +
                        " )" : ",0 ") +// eigenrisoBudget
                ", PACKINGNOTELINE.QTYSOLD, " + // 48
                "PACKINGNOTELINE.QTYFREECLEANCHANGE, " + // 49
                "PACKINGNOTELINE.NODELIVERYAMOUNTCOG, " + // 50
                "PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOL, " + // 51
                "PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOLCOG , " + // 52
                "PACKINGNOTELINE.CLEANLOADQTY, " + // 53
                "PN.REFERENCENUMBER from PACKINGNOTE PN left outer join PACKINGNOTECONTAINER PNC on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID and " +
                "nvl(PNC.INVOICEHEADER_ID, 0) = 0 ";
            // The activity filter is part of the container join condition. Non-matching containers
            // come back as null container columns and do not remove the note row.
            if (isInvoicedPerActivity) {
                sqlStatement += "and exists (select 1 from WEIGHINGCATEGORY WC where PNC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and WC.ACTIVITY_ID in " +
                    addMarksInSQLStatement(customerActivities.size()) + " )";
            } else {
                sqlStatement += " ";
            }

            sqlStatement += " left outer join PACKINGNOTELINE on PACKINGNOTELINE.PACKINGNOTE_ID = PN.PACKINGNOTE_ID   ";
            // Without tgForecastGen, invoiced lines are excluded in the join condition. With it,
            // already invoiced lines are also returned, and no row lock is taken.
            if (!tgForecastGen) {
                sqlStatement = sqlStatement + " and nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0  ";
            }
            sqlStatement += " left outer join PACKINGNOTELINECONTENT PNLC on " +
                "PACKINGNOTELINE.PACKINGNOTELINE_ID = PNLC.PACKINGNOTELINE_ID \n ";
            sqlStatement += (!isLTS ? " left outer join (select decode(I.SUBSTITUTEFORPRODUCT_ID, DS.PRODUCT_LINK_ID, null, I.SUBSTITUTEFORPRODUCT_ID) SUBSTITUTEFORPRODUCT_ID,\r\n" +
                "          decode(I.SUBSTITUTEFORSIZEDEFINITION_ID, DS.SIZEDEFINITION_LINK_ID, null, I.SUBSTITUTEFORSIZEDEFINITION_ID) SUBSTITUTEFORSIZEDEFINITION_ID,\r\n" +
                "          I.ASSIGNDATE, DS.PACKINGNOTE_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID\r\n" +
                "     from DELIVERYSCAN DS, ISSUEHISTORY I\r\n" +
                "    where I.UNIQUEITEM_LINK_ID = DS.UNIQUEITEM_LINK_ID\r\n" +
                "      and I.CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID\r\n" +
                "      and (I.SUBSTITUTEFORPRODUCT_ID != DS.PRODUCT_LINK_ID or I.SUBSTITUTEFORSIZEDEFINITION_ID != DS.SIZEDEFINITION_LINK_ID)\r\n" +
                "      and exists (select 1 from UNIQUEITEM UI where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID)) SUBST\r\n" +
                "    \t on (PACKINGNOTELINE.PACKINGNOTE_ID = SUBST.PACKINGNOTE_ID and\r\n" +
                "      PACKINGNOTELINE.PRODUCT_ID = SUBST.PRODUCT_LINK_ID and\r\n" +
                "      PACKINGNOTELINE.SIZEDEFINITION_ID = SUBST.SIZEDEFINITION_LINK_ID and\r\n" +
                "      PACKINGNOTELINE.FINISHINGMETHOD_ID = SUBST.FINISHINGMETHOD_ID and\r\n" +
                "      SUBST.ASSIGNDATE <= PACKINGNOTELINE.CREATIONTIMESTAMP) " : "");
            // PRODUCT and PRODUCTGROUP are joined only when filtering by activity; their join
            // conditions are added in the where clause further down.
            sqlStatement += (isInvoicedPerActivity ? " ,PRODUCT P ,PRODUCTGROUP PG " : " ");
            sqlStatement += ", DISTRIBUTIONPOINT DIP where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and exists (select 1 from DEPARTMENT D where D.DEPARTMENT_ID = DIP.DEPARTMENT_ID and D.CUSTOMER_ID = ?) and " +
                "PN.STATUS_ID = ? and " + (invoiceBU > 0 ? "PN.INVOICEBUSINESSUNIT_ID = ? and " : "") +
                "PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? and ";

            // exclude notes of these origins
            sqlStatement += "PN.ORIGIN not in (?, ?, ?, ?, ?) ";

            // filter straight even/return
            if (checkStraightEvenReturn) {
                // Invoice type 1 requires an exact match on the flag. Other types also accept
                // notes with no route control, or whose route control has INVOICESGENERATED = 3.
                if (invoiceType == 1) {
                    sqlStatement = sqlStatement + " and PN.STRAIGHTEVENRETURN = ? ";
                } else {
                    sqlStatement = sqlStatement + " and (PN.STRAIGHTEVENRETURN = ? or nvl(PN.ROUTECONTROL_ID, 0) = 0 or exists " +
                        "(select * from ROUTECONTROL RC where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and " +
                        "RC.INVOICESGENERATED = 3)) ";
                }
            }
            if (isInvoicedPerActivity) {
                sqlStatement += " and PACKINGNOTELINE.PRODUCT_ID  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and \n"
                    + "PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size());
            }
            sqlStatement = sqlStatement + " order by PN.PACKINGNOTE_ID, PACKINGNOTELINE.PACKINGNOTELINE_ID ";
            // Locks the selected notes until the transaction ends, so they cannot change while
            // being invoiced.
            if (!tgForecastGen) {
                sqlStatement = sqlStatement + " for update of PN.PACKINGNOTE_ID";
            }
            stmt = con.prepareStatement(sqlStatement);

            // Bind order must follow placeholder order in the SQL text: the textile-controlling
            // subquery in the select list comes first, then the activity list in the container
            // join, then the where clause, then the activity list for product groups last.
            int index = 1;
            // Four values for the subquery in column 47: customer, the size-star id that matches
            // any size, and today's date twice for the active/inactive window. If
            // hasTextileControlling() answered differently here than when the SQL was built, every
            // later bind would shift by four.
            if (hasTextileControlling()) {
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
                stmt.setDate(index++, currentDate);
                stmt.setDate(index++, currentDate);
            }
            // First activity list, for the WEIGHINGCATEGORY filter inside the container join; it
            // comes before the where clause because the join text is emitted earlier.
            if (isInvoicedPerActivity) {
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
            if (invoiceBU > 0) {
                stmt.setLong(index++, invoiceBU);
            }
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
            // Origins 5, 6, 11, 12 and 13 fill the five placeholders of the "not in" list; adding
            // an origin means adding a "?" there as well.
            stmt.setInt(index++, 5);
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 11);
            stmt.setInt(index++, 12);
            stmt.setInt(index++, 13);
            if (checkStraightEvenReturn) {
                stmt.setString(index++, straightEvenReturn ? "Y" : "N");
            }
            // Second activity list, matching the PG.ACTIVITY_ID filter appended after the straight
            // even/return clause.
            if (isInvoicedPerActivity) {
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }

            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            // create a list with all the delivered products, for the not invoiced notes
            al = getNotInvoicedNotesAllFromRS(rs);
            rs.close();
            stmt.close();

            // Second query covers container rows without line data. It keeps the same 54-column
            // layout as the first, filling line columns with null or 0, so that the same reader
            // can parse both result sets.
            sqlStatement = "select PN.PACKINGNOTE_ID, " + // 1
                "PN.DELIVERYDATE, " + // 2
                "PN.DISTRIBUTIONPOINT_ID, " + // 3
                "DIP.COSTCENTER_ID, " + // 4
                "PN.NOTENUMBER, " + // 5
                "PN.NUMBEROFGARMENTSINLOCKER, " + // 6
                "PN.NUMBEROFLOCKERS, " + // 7
                "PN.FREEOFCHARGEREASON_ID, " + // 8
                "PN.ORIGIN, " + // 9
                "null, " + // 10
                "null, " + // 11
                "null, " + // 12
                "null, " + // 13
                " 0, " + // 14
                "0, " + // 15
                "0, " + // 16
                "0, " + // 17
                "0, " + // 18
                "0, " + // 19
                "0 " + // 20
                ", null, " + // 21
                "null, " + // 22
                "null, " + // 23
                "0, " + // 24
                "PNC.PACKINGNOTECONTAINER_ID, " + // 25
                "PNC.SEQUENCENUMBER, " + // 26
                "PNC.CONTAINERTYPE_ID, " + // 27
                "PNC.CONTAINER_ID, " + // 28
                "PNC.WEIGHINGCATEGORY_ID, " + // 29
                "PNC.TAREWEIGHT, " + // 30
                "PNC.GROSSWEIGHT, " + // 31
                "PNC.SOILPORTION, " + // 32
                "PNC.WEIGHTDECIMALS, " + // 33
                "PNC.WEIGHINGSEQUENCENR, " + // 34
                "PNC.WEIGHINGTIMESTAMP, " + // 35
                "PNC.AMOUNT, " + // 36
                "PNC.PRICE, " + // 37
                "PNC.TAXGROUPCODE, 0,0, " + "0, " + "null, null, PN.PROCESSBUSINESSUNIT_ID, " + // 38 - 44
                "0, 0 ,0, 0, 0, 0, " + // 45 - 50
                "0, " + "0, " + "0, " + // 51 - 53
                "0, " + // 54
                "null from PACKINGNOTE PN left outer join PACKINGNOTECONTAINER PNC on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID";
            sqlStatement = sqlStatement +
                ", DISTRIBUTIONPOINT DIP where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and exists (select 1 from DEPARTMENT D where D.DEPARTMENT_ID = DIP.DEPARTMENT_ID " +
                "and D.CUSTOMER_ID = ?) and PN.STATUS_ID = ? and " +
                (invoiceBU > 0 ? " PN.INVOICEBUSINESSUNIT_ID = ? and " : "") +
                "PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? and ";
            // The container invoice filter sits in the where clause here, not in the join.
            // Containers already invoiced therefore drop the whole row, unless tgForecastGen is
            // set.
            if (!tgForecastGen) {
                sqlStatement = sqlStatement + " nvl(PNC.INVOICEHEADER_ID, 0) = 0 and ";
            }
            // Only origins 5, 6 and 13 are excluded here, against five in the first query, so
            // notes of origins 11 and 12 can contribute container rows through this query.
            sqlStatement = sqlStatement + "PN.ORIGIN != 5 and " +
                "PN.ORIGIN != 6 and " +
                "PN.ORIGIN != 13 ";
            // filter straight even/return
            if (checkStraightEvenReturn) {
                if (invoiceType == 1) {
                    sqlStatement = sqlStatement + " and PN.STRAIGHTEVENRETURN = ? ";
                } else {
                    sqlStatement = sqlStatement + " and (PN.STRAIGHTEVENRETURN = ? or nvl(PN.ROUTECONTROL_ID, 0) = 0 or exists " +
                        "(select * from ROUTECONTROL RC where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and " +
                        "RC.INVOICESGENERATED = 3)) ";
                }
            }
            // The activity filter here is an exists on the weighing category. It is applied after
            // the straight even/return clause, so its binds come last.
            sqlStatement += isInvoicedPerActivity ? " and exists ( select 1 \n" +
                " from WEIGHINGCATEGORY WC \n" +
                "   where PNC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and  \n" +
                "         WC.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " )" : " ";
            sqlStatement = sqlStatement + " order by PN.PACKINGNOTE_ID ";
            if (!tgForecastGen) {
                sqlStatement = sqlStatement + "for update of PN.PACKINGNOTE_ID";
            }
            stmt = con.prepareStatement(sqlStatement);
            // This statement has no textile-controlling subquery, so binding starts with the
            // customer id.
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
            if (invoiceBU > 0) {
                stmt.setLong(index++, invoiceBU);
            }
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
            if (checkStraightEvenReturn) {
                stmt.setString(index++, straightEvenReturn ? "Y" : "N");
            }
            if (isInvoicedPerActivity) {
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }
            // container rows of the notes, without line data
            rs = stmt.executeQuery();
            al.addAll(getNotInvoicedNotesAllFromRS(rs));
            // A failure while closing is only logged, so notes already read are still returned.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception exc) {
                ExceptionHandlerServer.handleWithLogOnly(exc, exc.getMessage());
            }

            // correction tickets delivered before the start of the period
            if (addCorrectionTickets) {
                // Here the budget subquery takes the customer from the joined DEPARTMENT row
                // instead of a parameter, so it binds only three values, against four in the first
                // query.
                sqlStatement = "select /*+index(PN XSPEEDPACKINGNOTE)*/ PN.PACKINGNOTE_ID, " + // 1
                    "PN.DELIVERYDATE, " + // 2
                    "PN.DISTRIBUTIONPOINT_ID, " + // 3
                    "DIP.COSTCENTER_ID, " + // 4
                    "PN.NOTENUMBER, " + // 5
                    "PN.NUMBEROFGARMENTSINLOCKER, " + // 6
                    "PN.NUMBEROFLOCKERS, " + // 7
                    "PN.FREEOFCHARGEREASON_ID, " + // 8
                    "PN.ORIGIN, " + // 9
                    "PACKINGNOTELINE.PACKINGNOTELINE_ID, " + // 10
                    "PACKINGNOTELINE.PRODUCT_ID, " + // 11
                    "PACKINGNOTELINE.SIZEDEFINITION_ID, " + // 12
                    "PACKINGNOTELINE.FINISHINGMETHOD_ID, " + // 13
                    " PACKINGNOTELINE.DELIVEREDAMOUNT, " + // 14
                    "PACKINGNOTELINE.REPLACEMENTQTY, " + // 15
                    "PACKINGNOTELINE.AUTOREPLACEMENTQTY, " + // 16
                    "PACKINGNOTELINE.NOCHARGEFIRSTISSUE, " + // 17
                    "PACKINGNOTELINE.NOCHARGEACTIVESEASON, " + // 18
                    "PACKINGNOTELINE.deliveredCogQty, " + // 19
                    "PACKINGNOTELINE.NOCHARGEFIRSTISSUECOG , " + // 20
                    "PNLC.PRODUCT_ID, " + // 21
                    "PNLC.SIZEDEFINITION_ID, " + // 22
                    "PNLC.FINISHINGMETHOD_ID, " + // 23
                    "PNLC.QUANTITY, " + // 24
                    "PNC.PACKINGNOTECONTAINER_ID, " + // 25
                    "PNC.SEQUENCENUMBER, " + // 26
                    "PNC.CONTAINERTYPE_ID, " + // 27
                    "PNC.CONTAINER_ID, " + // 28
                    "PNC.WEIGHINGCATEGORY_ID, " + // 29
                    "PNC.TAREWEIGHT, " + // 30
                    "PNC.GROSSWEIGHT, " + // 31
                    "PNC.SOILPORTION, " + // 32
                    "PNC.WEIGHTDECIMALS, " + // 33
                    "PNC.WEIGHINGSEQUENCENR, " + // 34
                    "PNC.WEIGHINGTIMESTAMP, " + // 35
                    "PNC.AMOUNT, " + // 36
                    "PNC.PRICE, " + // 37
                    "PNC.TAXGROUPCODE, " + // 38
                    "PACKINGNOTELINE.NODELIVERYAMOUNT," + // 39
                    "PACKINGNOTELINE.NOCHARGEPREVREJECTED, " + // 40
                    "PACKINGNOTELINE.NOCHARGEPREVSHORTAGE, " + // 41
                    "null, null, PN.PROCESSBUSINESSUNIT_ID, " + // 42, 43, 44
                    "PACKINGNOTELINE.DELIVEREDEXCLEXCESSQTY, PACKINGNOTELINE.HEAVYSOILQTY " + // 45, 46 - deliveredExclExcessQty
                    (hasTextileControlling() ? ",( select 1\n" + // 47
                            "from  nobudgetdepartment nb, productlistpercustomer plpc\n" +
                            "where DEP.department_id = nb.department_id \n" +
                            "and nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id\n" +
                            "and plpc.product_id = PACKINGNOTELINE.product_id\n" +
                            "and plpc.finishingmethod_id = PACKINGNOTELINE.finishingmethod_id\n" +
                            "and plpc.customer_id = DEP.CUSTOMER_ID\n" +
                            "and (plpc.sizedefinition_id = PACKINGNOTELINE.sizedefinition_id or plpc.sizedefinition_id = ? )and plpc.DATEACTIVE <= ?\n" +
                            "and plpc.DATEINACTIVE > ?\n" +
                            " )" : ",0 ") +// eigenrisoBudget
                    ", PACKINGNOTELINE.QTYSOLD, " + // 48
                    "PACKINGNOTELINE.QTYFREECLEANCHANGE, " + // 49
                    "PACKINGNOTELINE.NODELIVERYAMOUNTCOG, " + // 50
                    "PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOL, " + // 51
                    "PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOLCOG , " + // 52
                    "PACKINGNOTELINE.CLEANLOADQTY, " + // 53
                    "PN.REFERENCENUMBER from PACKINGNOTE PN left outer join PACKINGNOTECONTAINER PNC on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID, " +
                    "DISTRIBUTIONPOINT DIP, " + "DEPARTMENT DEP, " +
                    (isInvoicedPerActivity ? " PRODUCT P, PRODUCTGROUP PG, " : " ") +
                    " PACKINGNOTELINE left outer join PACKINGNOTELINECONTENT PNLC on " +
                    "PACKINGNOTELINE.Packingnoteline_Id = PNLC.PACKINGNOTELINE_ID " +
                    "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and " +
                    "PN.STATUS_ID = ? and " + (invoiceBU > 0 ? "PN.INVOICEBUSINESSUNIT_ID = ? and " : "") +
                    "PN.ORIGIN = ? and PN.DELIVERYDATE < ? and " +
                    "nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 and " +
                    "nvl(PNC.INVOICEHEADER_ID, 0) = 0 and PN.ORIGIN != 5 and " +
                    "PN.ORIGIN != 6 and " +
                    "PN.ORIGIN != 13 " +
                    (isInvoicedPerActivity ? " and PACKINGNOTELINE.PRODUCT_ID  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and \n"
                        + "PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) : " ") +
                    " and PACKINGNOTELINE.PACKINGNOTE_ID = PN.Packingnote_Id order by PN.PACKINGNOTE_ID, PACKINGNOTELINE.Packingnoteline_Id " +
                    "for update of PN.PACKINGNOTE_ID";
                stmtc = con.prepareStatement(sqlStatement);
                index = 1;
                // Three subquery binds: size-star id, then today's date twice; there is no
                // customer id here.
                if (hasTextileControlling()) {
                    stmtc.setLong(index++, pdSizeDefinition.getSizeStarID());
                    stmtc.setDate(index++, currentDate);
                    stmtc.setDate(index++, currentDate);
                }
                stmtc.setLong(index++, customerID);
                stmtc.setLong(index++, statusID);
                if (invoiceBU > 0) {
                    stmtc.setLong(index++, invoiceBU);
                }
                // Origin 3 is bound to the "PN.ORIGIN = ?" placeholder. fromDate is used as an
                // exclusive upper bound on the delivery date.
                stmtc.setInt(index++, 3);
                stmtc.setDate(index++, fromDate);
                if (isInvoicedPerActivity) {
                    Iterator cua = customerActivities.iterator();
                    while (cua.hasNext()) {
                        stmtc.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                    }
                }
                rsc = stmtc.executeQuery();
                al.addAll(getNotInvoicedNotesAllFromRS(rsc));
            }
            // take off the duplicates
            HashSet hs = new HashSet();
            hs.addAll(al);
            al.clear();
            al.addAll(hs);
            return al;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (rsc != null) {
                    rsc.close();
                }
                DbUtils.close(stmt);
                if (stmtc != null) {
                    stmtc.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return null;
    }



	/**
	 * Builds packing notes from a flattened join with one row per combination of note, line, pack
	 * content and container. Grouping compares each row only with the previous one, so all rows of
	 * a note must be adjacent, and all rows of a line must be adjacent within the note. A line is
	 * held in pnl and added to its note only when the next line, the next note or the end of the
	 * rows is reached.
	 */
	private ArrayList getNotInvoicedNotesAllFromRS(ResultSet rs) throws SQLException {
		ArrayList al = new ArrayList();
		long prevPackNoteID = -1;
		long prevPackNoteLineID = -1;
		long packNoteLineID = -1;
		long packNoteContainerID = -1;
		PackingNote pn = null;
		PackingNoteLine pnl = null;
		PackContents pc = null;
		PackingNoteContainer pnc = null;

		ArrayList contents = null;
		while (rs.next()) {
			long packNoteID = rs.getLong(1);
			// A new packing note ID means the previous note and its pending line are complete.
			// They are flushed before the new note is created.
			if (prevPackNoteID == -1 || prevPackNoteID != packNoteID) {
				// On the first row there is no previous note to flush.
				if (prevPackNoteID > -1) {
					if (contents != null) {
						if (pnl != null && pnl.getProduct() != null) {
							pnl.getProduct().setAllPackContents(contents);
							pnl.getProduct().setPack(true);
						}
					}
					if (pnl != null) {
						pnl.setPackingNote(pn);
						pn.addPackingNoteLine(pnl);
					}
					al.add(pn);
				}
				pn = new PackingNote(packNoteID);
				pn.setDeliveryDate(rs.getDate(2));
				pn.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
				pn.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(4)));
				pn.setNoteNumber(rs.getLong(5));
				pn.setNoOfGarmentsInLocker(rs.getInt(6));
				pn.setNoOfLockers(rs.getInt(7));
				long freeOfChargeReasonID = rs.getLong(8);
				if (rs.wasNull()) {
					pn.setFreeOfChargeReason(null);
				} else {
					pn.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
				}
				pn.setOrigin(rs.getInt(9));
				// The process business unit is read from column 44, out of sequence with the note
				// columns 2 to 9.
				pn.setProcessBU(new BusinessUnit(rs.getLong(44)));

				// A null line ID means the note has no lines, for example a note that only has
				// containers.
				packNoteLineID = rs.getLong(10);
				if (!rs.wasNull()) {
					pnl = new PackingNoteLine(packNoteLineID);
					pnl.setProduct(new Product(rs.getLong(11)));
					pnl.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
					pnl.setFinishingMethod(new FinishingMethod(rs.getLong(13)));
					pnl.setDeliveredAmount(rs.getInt(14));
					pnl.setReplacementQty(rs.getInt(15));
					pnl.setAutoReplacementQty(rs.getInt(16));
					pnl.setNoChargeFirstIssue(rs.getInt(17));
                                        pnl.setNoChargeActiveSeason(rs.getInt(18));
                                        pnl.setDeliveredCogQty(rs.getInt(19));
                                        pnl.setNoChargeFirstIssueCog(rs.getInt(20));

					// The product starts as a non-pack. It is switched to a pack only when its
					// pack contents are attached at flush time.
					pnl.getProduct().setPack(false);

					pnl.setNoChargePrevRejected(rs.getInt(40));
					pnl.setNoChargePrevShortage(rs.getInt(41));

					long substituteProductID = rs.getLong(42);
					if (!rs.wasNull()) {
						pnl.setSubstituteProductID(substituteProductID);
					} else {
						pnl.setSubstituteProductID(-1);
					}

					long substituteSizeID = rs.getLong(43);
					// A substitute size equal to the line's own size is stored as -1, the same as
					// no substitute.
					if (!rs.wasNull() && substituteSizeID != pnl.getSizeDefinition().getID()) {
						pnl.setSubstituteSizeID(substituteSizeID);
					} else {
						pnl.setSubstituteSizeID(-1);
					}

					pnl.setDeliveredExclExcessQty(rs.getInt(45));
					pnl.setHeavySoilQty(rs.getInt(46));
					pnl.setNoDepartmentBudget(rs.getInt(47) == 1);
					pnl.setQtySold(rs.getInt(48));
					pnl.setQtyFreeCleanChange(rs.getInt(49));

					long packID = rs.getLong(21);
					pc = null;
					// Pack contents are collected per line, so the list is reset whenever a new
					// line starts.
					contents = null;
					if (!rs.wasNull()) {
						pc = new PackContents();
						pc.setProduct(new Product(packID));
						pc.setSizeDefinition(new SizeDefinition(rs.getLong(22)));
						pc.setFinishingMethod(new FinishingMethod(rs.getLong(23)));
						pc.setAmount(rs.getInt(24));
					}
					if (pc != null) {
						if (contents == null) {
							contents = new ArrayList();
						}
						// The join repeats the same pack content once for each container row of
						// the note. Contents are deduplicated on product, size and finishing
						// method.
						if (!containsElement(contents, pc)) {
							contents.add(pc);
						}
					}
				} else {
					packNoteLineID = -1;
					pnl = null;
				}
				prevPackNoteID = packNoteID;
				// Recording the line ID here makes the check below treat this same row as a
				// continuation rather than a new line. That keeps the line from being created
				// twice.
				prevPackNoteLineID = packNoteLineID;
			}
			packNoteLineID = rs.getLong(10);
			if (rs.wasNull()) {
				packNoteLineID = -1;
			}
			// Same note, new line ID: the previous line is flushed and a new one is built from
			// this row.
			if (packNoteLineID > 0 && prevPackNoteLineID != packNoteLineID) {
				if (pnl != null) {
					if (contents != null) {
						if (pnl != null && pnl.getProduct() != null) {
							pnl.getProduct().setAllPackContents(contents);
							pnl.getProduct().setPack(true);
						}
					}
					pnl.setPackingNote(pn);
					pn.addPackingNoteLine(pnl);
				}
				pnl = new PackingNoteLine(packNoteLineID);
				pnl.setProduct(new Product(rs.getLong(11)));
				pnl.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
				pnl.setFinishingMethod(new FinishingMethod(rs.getLong(13)));
				pnl.setDeliveredAmount(rs.getInt(14));
				pnl.setReplacementQty(rs.getInt(15));
				pnl.setAutoReplacementQty(rs.getInt(16));
				pnl.setNoChargeFirstIssue(rs.getInt(17));
                                pnl.setNoChargeActiveSeason(rs.getInt(18));
	                        pnl.setDeliveredCogQty(rs.getInt(19));
        	                pnl.setNoChargeFirstIssueCog(rs.getInt(20));

				pnl.getProduct().setPack(false);

				pnl.setNoChargePrevRejected(rs.getInt(40));
				pnl.setNoChargePrevShortage(rs.getInt(41));

				long substituteProductID = rs.getLong(42);
				if (!rs.wasNull()) {
					pnl.setSubstituteProductID(substituteProductID);
				} else {
					pnl.setSubstituteProductID(-1);
				}

				long substituteSizeID = rs.getLong(43);
				if (!rs.wasNull() && substituteSizeID != pnl.getSizeDefinition().getID()) {
					pnl.setSubstituteSizeID(substituteSizeID);
				} else {
					pnl.setSubstituteSizeID(-1);
				}

				pnl.setDeliveredExclExcessQty(rs.getInt(45));
				pnl.setHeavySoilQty(rs.getInt(46));
				pnl.setNoDepartmentBudget(rs.getInt(47) == 1);
				pnl.setQtySold(rs.getInt(48));
				pnl.setQtyFreeCleanChange(rs.getInt(49));

				long packID = rs.getLong(21);
				pc = null;
				contents = null;
				if (!rs.wasNull()) {
					pc = new PackContents();
					pc.setProduct(new Product(packID));
					pc.setSizeDefinition(new SizeDefinition(rs.getLong(22)));
					pc.setFinishingMethod(new FinishingMethod(rs.getLong(23)));
					pc.setAmount(rs.getInt(24));
				}
				if (pc != null) {
					if (contents == null) {
						contents = new ArrayList();
					}
					if (!containsElement(contents, pc)) {
						contents.add(pc);
					}
				}
				prevPackNoteLineID = packNoteLineID;
			} else if (packNoteLineID > 0) {
				long packID = rs.getLong(21);
				pc = null;
				if (!rs.wasNull()) {
					pc = new PackContents();
					pc.setProduct(new Product(packID));
					pc.setSizeDefinition(new SizeDefinition(rs.getLong(22)));
					pc.setFinishingMethod(new FinishingMethod(rs.getLong(23)));
					pc.setAmount(rs.getInt(24));
				}
				if (pc != null) {
					if (contents == null) {
						contents = new ArrayList();
					}
					if (!containsElement(contents, pc)) {
						contents.add(pc);
					}
				}
			} else {
				// A row with a null line ID leaves no current line, so the per-row line fields
				// below are skipped.
				prevPackNoteLineID = packNoteLineID;
				pnl = null;
			}

			packNoteContainerID = rs.getLong(25);
			if (rs.wasNull()) {
				packNoteContainerID = -1;
			}
			// Container columns repeat on every line row of the note. A container is added only
			// the first time its ID appears on the note.
			if (packNoteContainerID > 0 && !existPackNoteContainerForPN(pn.getAllPNContainers(), packNoteContainerID)) {
				pnc = new PackingNoteContainer();
				pnc.setID(packNoteContainerID);
				pnc.setSequenceNumber(rs.getShort(26));

				long id = rs.getLong(27);
				if (rs.wasNull()) {
					pnc.setContainerType(null);
				} else {
					pnc.setContainerType(new ContainerType(id));
				}

				id = rs.getLong(28);
				if (rs.wasNull()) {
					pnc.setContainer(null);
				} else {
					pnc.setContainer(new Container(id));
				}

				id = rs.getLong(29);
				if (rs.wasNull()) {
					pnc.setWeighingCategory(null);
				} else {
					pnc.setWeighingCategory(new WeighingCategory(id));
				}

				pnc.setTareWeight(rs.getDouble(30));
				pnc.setGrossWeight(rs.getDouble(31));
				pnc.setSoilPortion(rs.getDouble(32));
				pnc.setWeightDecimals(rs.getInt(33));
				pnc.setWeighingSequencenr(rs.getString(34));
				pnc.setWeighingTimestamp(rs.getTimestamp(35));
				pnc.setAmount(rs.getDouble(36));
				pnc.setPrice(rs.getDouble(37));
				pnc.setTaxGroupCode(rs.getString(38));
				// The container refers back to its note only by ID.
				pnc.setPackingNoteID(pn.getID());
				pn.addPackingNoteContainer(pnc);
			} else {
				pnc = null;
			}

			// These line quantities are copied from every row onto the current line. With several
			// rows per line, the last row's values remain.
			int noDeliveryAmount = rs.getInt(39);
			if (pnl != null) {
				pnl.setNoDeliveryAmount(noDeliveryAmount);
			}

                        // Column 50 is read before columns 51 and 52 but applied after them. Only
                        // the column-to-setter mapping matters.
                        int noDeliveryAmountCOG = rs.getInt(50);
                        if (pnl != null) {
                            pnl.setNoChargeGDDeliveryForPool(rs.getInt(51));
                        }

                        if (pnl != null) {
				pnl.setNoChargeGDDeliveryForPoolCOG(rs.getInt(52));
			}

                        if (pnl != null) {
				pnl.setNoDeliveryAmountCOG(noDeliveryAmountCOG);
			}

                        if (pnl != null) {
				pnl.setCleanLoadQty(rs.getInt(53));
			}

			// The reference number is overwritten on every row of the note, so the last row's
			// value is kept.
			pn.setReferenceNumber(rs.getString(54));

		}
		// Flushes the last note and its pending line, which have no following row to trigger the
		// flush. With no rows at all, an empty list is returned.
		if (pn != null) {
			if (contents != null) {
				if (pnl != null && pnl.getProduct() != null) {
					pnl.getProduct().setAllPackContents(contents);
					pnl.getProduct().setPack(true);
				}
			}
			if (pnl != null) {
				pnl.setPackingNote(pn);
				pn.addPackingNoteLine(pnl);
			}
			al.add(pn);
		}
		return al;
	}

	//checks whether the list already holds pack contents with the same product, size and finishing method
	private boolean containsElement(ArrayList a, PackContents pc) {
		if (a == null || a.isEmpty()) {
			return false;
		}
		Iterator it = a.iterator();
		PackContents p = null;
		while (it.hasNext()) {
			p = (PackContents) it.next();
			if (p.getProduct().getID() == pc.getProduct().getID() &&
				p.getSizeDefinition().getID() == pc.getSizeDefinition().getID() &&
				p.getFinishingMethod().getID() == pc.getFinishingMethod().getID()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when the note already holds a container with this ID. A null or empty list
	 * means none.
	 */
	private boolean existPackNoteContainerForPN(List pnContainers, long pncID) {
		if (pnContainers == null || pnContainers.isEmpty()) {
			return false;
		}
		Iterator it = pnContainers.iterator();
		PackingNoteContainer pc = null;
		while (it.hasNext()) {
			pc = (PackingNoteContainer) it.next();
			if (pc.getID() == pncID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as the two-argument form with forDeliveredNotInvoicedQty set to false.
	 */
	private ArrayList getNotInvoicedNotesFromRS(ResultSet rs) throws SQLException, ServerArchipelException {
		return getNotInvoicedNotesFromRS(rs, false);
	}

	/**
	 * Maps one note per row without lines. Containers are loaded with a separate query for each
	 * note.
	 */
	private ArrayList getNotInvoicedNotesFromRS(ResultSet rs, boolean forDeliveredNotInvoicedQty) throws SQLException, ServerArchipelException {
		ArrayList al = new ArrayList();
		while (rs.next()) {
			PackingNote pn = new PackingNote(rs.getLong(1));
			pn.setDeliveryDate(rs.getDate(2));
			pn.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
			pn.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(4)));
			pn.setNoteNumber(rs.getLong(5));
			pn.setNoOfGarmentsInLocker(rs.getInt(6));
			pn.setNoOfLockers(rs.getInt(7));
			long freeOfChargeReasonID = rs.getLong(8);
			if (rs.wasNull()) {
				pn.setFreeOfChargeReason(null);
			} else {
				pn.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
			}
			pn.setOrigin(rs.getInt(9));
			pn.setProcessBU(new BusinessUnit(rs.getLong(10)));
			pn.setInvoiceBU(new BusinessUnit(rs.getLong(11)));

			// Issues one extra query per note read.
			pn.setAllPNContainers(getAllPNContainers(pn.getID()));
			pn.setForDeliveredNotInvoicedQty(forDeliveredNotInvoicedQty);

			al.add(pn);
		}
		return al;
	}

	/**
	 * Returns a summary of each note for the customer whose status is in the given list and whose
	 * delivery date falls between startDate and toDate, both inclusive. Only notes with at least
	 * one line or container that has no invoice header are included. Returns null when an
	 * exception is handled.
	 */
	@Override
	public ArrayList getNotesInfo(long customerID, ArrayList statuses, long invoiceBU, Date startDate, Date toDate, boolean directEU) throws ServerArchipelException {

            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                // Status IDs are numeric and joined with commas directly into the IN list, for
                // example 3, 7 and 9 give "3,7,9".
                String inClause = "";
                Iterator it = statuses.iterator();
                StringBuilder resultInClause = new StringBuilder("");
                while (it.hasNext()) {
                    Status status = (Status) it.next();
                    if ("".equals(resultInClause.toString())) {
                        ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{"" + status.getID()});
                    } else {
                        ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{"," + status.getID()});
                    }
                }
                inClause = resultInClause.toString();
                String sqlStatement
                        = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE, PN.STATUS_ID, STATUS.CODE, " + getCFsDescriptionSubSelect("PN.STATUS_ID", "STATUS")
                        + ", PN.ORIGIN "
                        + "from PACKINGNOTE PN "
                        + "    , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, STATUS "
                        + "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                        + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                        + "and PN.STATUS_ID = STATUS.STATUS_ID "
                        + "and DEP.CUSTOMER_ID = ? "
                        + "and PN.STATUS_ID in (" + inClause + ") "
                        + "and " + (invoiceBU > 0 ? (directEU ? "(PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ?) "
                                        + //for directEU also notes processed in the invoiceBU
                                        "and " : "PN.INVOICEBUSINESSUNIT_ID = ? "
                                        + "and ") : "") + "PN.DELIVERYDATE >= ? "
                        + "and PN.DELIVERYDATE <= ? "
                        + "and  ( exists ( SELECT 1 FROM  PACKINGNOTELINE PNL \n         " + "WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " + "and nvl(PNL.INVOICEHEADER_ID, 0) = 0) " + "or exists (select 1 from packingnotecontainer pnc where pnc.packingnote_id = pn.packingnote_id and nvl(pnc.invoiceheader_id, 0) = 0) "
                        + ") ";

                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                // The first placeholder belongs to the description sub-select in the select list,
                // so the language ID must be bound before the customer ID.
                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                stmt.setLong(index++, customerID);
                // The number of business unit bindings must match the SQL branch chosen above:
                // none, one, or two for directEU.
                if (invoiceBU > 0) {
                    stmt.setLong(index++, invoiceBU);
                    if (directEU) {
                        stmt.setLong(index++, invoiceBU);
                    }
                }
                stmt.setDate(index++, startDate);
                stmt.setDate(index++, toDate);

                ArrayList al = new ArrayList();

                PackingNote pn = null;

                rs = stmt.executeQuery();
                while (rs.next()) {
                    pn = new PackingNote(rs.getLong(1));
                    pn.setNoteNumber(rs.getLong(2));
                    pn.setDeliveryDate(rs.getDate(3));
                    pn.setStatus(new Status(rs.getLong(4)));
                    pn.getStatus().setCode(rs.getString(5));
                    // The status description is attached in the current session language only.
                    pn.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
                    pn.setOrigin(rs.getInt(7));
                    al.add(pn);
                }
                return al;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }

            return null;
	}

	/**
	 * A note counts as invoiced when any of its lines or containers carries an invoice header ID
	 * greater than 0. On a handled exception, false is returned.
	 */
	@Override
	public boolean isNoteInvoiced(long packingNoteId) throws ServerArchipelException {

            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            boolean isInvoiced = false;

            try {
                String sqlStatement = "SELECT MAX(pnl.invoiceheader_id) \n"
                                + "FROM packingnoteline pnl \n"
                                + "WHERE pnl.packingnote_id = ? \n"
                                + "      AND pnl.invoiceheader_id IS NOT NULL";
                // Each aggregate branch yields exactly one row, which may be null. Only the first
                // row of the union is read.
                sqlStatement += " UNION ";
                sqlStatement += "SELECT MAX(pnc.invoiceheader_id) \n"
                                        + "FROM packingnotecontainer pnc \n"
                                        + "WHERE pnc.packingnote_id = ? \n"
                                        + "      AND pnc.invoiceheader_id IS NOT NULL";

                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                stmt.setLong(index++, packingNoteId);
                // The same note ID is bound for both branches of the union.
                stmt.setLong(index++, packingNoteId);

                rs = stmt.executeQuery();
                long invoiceId = -1;
                if (rs.next()) {
                    invoiceId = rs.getLong(1);
                    if (rs.wasNull()) {
                        invoiceId = -1;
                    }
                }
                isInvoiced = invoiceId > 0;

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
            return isInvoiced;
	}

	/**
	 * Checks whether a note other than correctionNoteId already names the corrected note's note
	 * number as its corrected note number. On a handled exception, false is returned.
	 */
	@Override
	public boolean isNoteAlreadyCorrected(long correctedNoteId, long correctionNoteId) throws ServerArchipelException {

            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            boolean isAlreadyCorrectedByAnotherNote = false;

            try {
                String sqlStatement = "SELECT MAX(n.packingnote_id) \n"
                                + "FROM packingnote n \n"
                                + "WHERE n.packingnote_id <> ? \n"
                                + "      AND n.correctednotenumber = (SELECT c.notenumber FROM packingnote c WHERE c.packingnote_id = ?) \n";
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                // The first placeholder excludes the correction note itself. The second selects
                // the note whose number is being corrected, so the argument order is the reverse
                // of the parameter order.
                stmt.setLong(idx++, correctionNoteId);
                stmt.setLong(idx++, correctedNoteId);

                rs = stmt.executeQuery();
                long anotherCorrectionNoteId = -1;
                if (rs.next()) {
                    anotherCorrectionNoteId = rs.getLong(1);
                    // MAX over no rows returns a single null, which is treated as no other
                    // correction.
                    if (rs.wasNull()) {
                        anotherCorrectionNoteId = -1;
                    }
                }
                isAlreadyCorrectedByAnotherNote = anotherCorrectionNoteId > 0;

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }

            return isAlreadyCorrectedByAnotherNote;
	}


	@Override
	public void setDeliveryNotesToInvoiced(List<PackingNote> deliveryNotes, InvoiceHeader invoiceHeader) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtContainer = null;
		String sqlStatement = "";
		
		List<PackingNoteContainer> allPNContainers = null;
		
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			// A null or empty list leaves everything untouched. One timestamp is shared by every
			// row written in this call.
			if(deliveryNotes != null && !deliveryNotes.isEmpty()) {
				// Containers are only claimed while still unbilled, so a container already on
				// another invoice is never moved.
				sqlStatement = "update PACKINGNOTECONTAINER\n" +
									"   set INVOICEHEADER_ID = ?, \n" +
									"        SYSTEMUSER_ID = ?, \n" +
									"        TIMESTAMP = ? \n" + 
									"   where PACKINGNOTECONTAINER_ID = ? and INVOICEHEADER_ID is null ";
				// One container statement is prepared once and reused for every note. The line
				// statement is rebuilt per note because its placeholder count depends on the
				// note's line count.
				stmtContainer = con.prepareStatement(sqlStatement);
				
				for (Iterator<PackingNote> it = deliveryNotes.iterator(); it.hasNext();) {
					PackingNote pn = it.next();
					ArrayList pnLines = pn.getPackingNoteLinesIds();

					int updates = 0;
					if(pnLines != null && !pnLines.isEmpty()) {
						// Lines are taken when unbilled (null or 0) or already on this same
						// invoice, so calling again for the same invoice still counts them as
						// updated.
						sqlStatement = "update PACKINGNOTELINE\n" +
								"		set INVOICEHEADER_ID = ?, \n" +
								"				 SYSTEMUSER_ID = ?, \n" +
								"				 TIMESTAMP = ? \n" +
								"		where (nvl(INVOICEHEADER_ID, 0) = 0 or INVOICEHEADER_ID = ? ) and "					
							+ prepareConditionsForSqlInSplitted("PACKINGNOTELINE_ID", pnLines.size());
								
						stmt = con.prepareStatement(sqlStatement);
						int idx = 1;
						Iterator itForPNlines = pnLines.iterator();
						stmt.setLong(idx++, invoiceHeader.getID());
						stmt.setLong(idx++, getSysUserID());
						stmt.setTimestamp(idx++, timestamp);
						stmt.setLong(idx++, invoiceHeader.getID());
						// The four fixed parameters occupy 1 to 4, so line IDs bind from 5 on. For
						// 3 lines they bind to 5, 6 and 7, matching the placeholders built for
						// pnLines.size().
						for (int k = 5; k < pnLines.size() + 5; k++) {
							stmt.setLong(k, (long) itForPNlines.next());
						}
						
						// updates counts changed rows across both the line and container
						// statements for this note only. It decides whether the note's invoice
						// status is refreshed.
						updates = updates + stmt.executeUpdate();
					} 
					
					allPNContainers = pn.getAllPNContainers();
					if(allPNContainers != null) {
						for (Iterator itForPNContainers = allPNContainers.iterator(); itForPNContainers.hasNext();) {
							PackingNoteContainer pnc = (PackingNoteContainer) itForPNContainers.next();
							if(pnc != null) {
								int idx = 1;
								stmtContainer.setLong(idx++, invoiceHeader.getID());
								stmtContainer.setLong(idx++, getSysUserID());
								stmtContainer.setTimestamp(idx++, timestamp);
								stmtContainer.setLong(idx++, pnc.getID());
								updates = updates + stmtContainer.executeUpdate();
							}
						}
					}
					
					// A note with neither lines nor containers has nothing to mark, yet it still
					// counts as one update so its invoice status is set.
					if((pnLines == null || pnLines.isEmpty()) && (allPNContainers == null || allPNContainers.isEmpty())){
						//Behoeft niet te worden geupdate.
						updates = updates + 1;
					}
					
					if(updates > 0) {
						updateInvoiceStatus(pn.getID());
					}
					// The per-note line statement is closed here before the next note prepares a
					// new one. The finally block closes whichever statement is left.
					DbUtils.close(stmt);
				}
			}
		} catch(Exception e) {ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
				if(stmtContainer != null) {
					stmtContainer.close();
				}
			} catch(Exception e) {ExceptionHandlerServer.handle(e);}
		}
	}


	@Override
	public void updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(ArrayList<PackingNote> deliveryNotes, InvoiceHeader invoiceHeader, Map<Long, Boolean> plpcBillingDay) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());		
		PreparedStatement stmtDeliveryDays = null;
		
		if(!CollectionUtils.isEmpty(deliveryNotes) && invoiceHeader != null) {
			// Get PLPC IDs that are on delivery days
			List<Long> plpcIdsThatAreOnDeliveryDay = plpcBillingDay.
					entrySet().
					stream().
					filter(entry -> !entry.getValue()).
					map(entry -> entry.getKey()).
					collect(Collectors.toList());
			
			// With no delivery-day entries there is nothing to detach, so no statement is
			// prepared.
			if(CollectionUtils.isEmpty(plpcIdsThatAreOnDeliveryDay)) {
				return;
			}
			
			try {				
				long sizeStarID = pdSizeDefinition.getSizeStarID();
				// This clears the invoice header only for a line that belongs to the given note
				// and is currently on this invoice. Its product and finishing method must also
				// match a delivery-day entry. The size must match too, unless the entry uses the
				// size-star definition, which matches any size.
				String sqlStatement = "update PACKINGNOTELINE PNL\r\n" + 
						"   set PNL.INVOICEHEADER_ID = ?, PNL.SYSTEMUSER_ID = ?, PNL.timestamp = ?\r\n" + 
						" where PNL.PACKINGNOTELINE_ID = ?\r\n" + 
						"   and PNL.PACKINGNOTE_ID = ?\r\n" + 
						"   and PNL.INVOICEHEADER_ID = ?\r\n" + 
						"   and exists\r\n" + 
						" (select *\r\n" + 
						"          from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
						"         where PLPC.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
						"           and (PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?)\r\n" + 
						"           and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n";
				// The IN condition is appended inside the EXISTS subquery, and the trailing
				// parenthesis closes it.
				String sqlStatementForPLPCIdsDeliveryDay = sqlStatement+
						"\r\n" +
						" and \r\n" +
						prepareConditionsForSqlInSplitted("PLPC.PRODUCTLISTPERCUSTOMER_ID", plpcIdsThatAreOnDeliveryDay, plpcIdsThatAreOnDeliveryDay.size()) +
						")\r\n";

				stmtDeliveryDays = con.prepareStatement(sqlStatementForPLPCIdsDeliveryDay);

				for(PackingNote pn : deliveryNotes) {
					// Notes without line IDs are skipped. Each line runs its own update.
					if(pn.getPackingNoteLinesIds() != null) {
						for(Long pnlID : pn.getPackingNoteLinesIds()) {
							// Parameter 1 is set to NULL, which detaches the line from the invoice
							// rather than moving it.
							stmtDeliveryDays.setNull(1, java.sql.Types.NUMERIC);
							stmtDeliveryDays.setLong(2, getSysUserID());
							stmtDeliveryDays.setTimestamp(3, timestamp);
							stmtDeliveryDays.setLong(4, pnlID);
							stmtDeliveryDays.setLong(5, pn.getID());
							stmtDeliveryDays.setLong(6, invoiceHeader.getID());
							// sizeStarID is bound to the wildcard size comparison in the subquery.
							stmtDeliveryDays.setLong(7, sizeStarID);
							stmtDeliveryDays.executeUpdate();
						}
					}
				}
			} catch(Exception e) { ExceptionHandlerServer.handle(e);				
			} finally {
				DbUtils.close(stmtDeliveryDays);
			}
		}
	}


	@Override
	public PackingNote getLastNote(long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		PackingNote pn = null;
		try {
			// The description subselect comes before the WHERE clause. That is why its language
			// parameter is 1 and the distribution point is 2.
			sqlStatement = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE, PN.STATUS_ID, STATUS.CODE, " +
					getCFsDescriptionSubSelect("PN.STATUS_ID", "STATUS") + ", PN.ORIGIN" +
					" from PACKINGNOTE PN, STATUS" +
					" where PN.DISTRIBUTIONPOINT_ID = ? and PN.STATUS_ID = STATUS.STATUS_ID" +
					" order by PN.TIMESTAMP desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, distributionPointID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				pn = new PackingNote(rs.getLong(1));
				pn.setNoteNumber(rs.getLong(2));
				pn.setDeliveryDate(rs.getDate(3));
				pn.setStatus(new Status(rs.getLong(4)));
				pn.getStatus().setCode(rs.getString(5));
				pn.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
				pn.setOrigin(rs.getInt(7));
			}
		} catch(Exception e) {ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pn;
	}

	@Override
	public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote packingNote = null;
		try {
				// Returns the first note, in number order, whose number is at least noteNumber and
				// whose packing-note status code is 10 or 20. Null is returned if none qualifies.
				String sqlStatement = "SELECT A.PACKINGNOTE_ID, A.EMPLOYEE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, A.DELIVERYDATE, A.REMARK, A.STATUS_ID, A.DISTRIBUTIONPOINT_ID, A.DELIVERYPOINT_ID, A.PLANTDEPARTMENT_ID, A.TRANSPORTARTICLE_ID, A.PROCESSBUSINESSUNIT_ID, A.INVOICEBUSINESSUNIT_ID, A.ROUTE_ID, A.CLEANRETURN, A.DEADLINE, A.SYSTEMUSER_ID, A.TIMESTAMP ,A.SEQUENCENUMBER ,A.OCCUPANCY ,A.ORIGIN FROM PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID, CUSTOMER B,DEPARTMENT C,DISTRIBUTIONPOINT D,STATUS S WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = C.DEPARTMENT_ID AND C.CUSTOMER_ID = B.CUSTOMER_ID AND A.STATUS_ID = S.STATUS_ID AND A.NOTENUMBER >= ? AND S.STATUSTYPE = 'PN' AND ";
				
				// A plant department of 0 or less means any department. The extra placeholder, and
				// its binding as parameter 2, exist only in that positive case.
				if(plantDepartmentID > 0) {
					sqlStatement+="A.PLANTDEPARTMENT_ID = ? AND ";
				}
				sqlStatement+="(S.CODE = '20' OR S.CODE = '10') order by A.NOTENUMBER ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1,noteNumber);
				
				if(plantDepartmentID > 0) {
					stmt.setLong(2, plantDepartmentID);
				}
				rs = stmt.executeQuery();
				if(rs.next()) {
					long id = rs.getLong(1);
					packingNote = new PackingNote(id);
					long idEmployee = rs.getLong(2);
					// A NULL employee column yields no Employee object rather than one with ID 0.
					// Route is handled the same way.
					if(rs.wasNull()) {
						packingNote.setEmployee(null);
					} else {
						packingNote.setEmployee(new Employee(idEmployee));
					}
					packingNote.setNoteNumber(rs.getLong(3));
					packingNote.setProductionDate(rs.getDate(4));
					packingNote.setDeliveryDate(rs.getDate(5));
					packingNote.setRemark(rs.getString(6));
					packingNote.setStatus(new Status(rs.getLong(7)));
					
					packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(8)));
					packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(9)));
					packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(10)));
					
					packingNote.setTransportArticle(new TransportArticle(rs.getLong(11)));
					packingNote.setProcessBU(new BusinessUnit(rs.getLong(12)));
					packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(13)));
					
					long idRoute = rs.getLong(14);
					if(rs.wasNull()) {
						packingNote.setRoute(null);
					} else {
						packingNote.setRoute(new Route(idRoute));
					}
					packingNote.setCleanReturn("Y".equals(rs.getString(15)));
					packingNote.setDeadline(rs.getTime(16));
					packingNote.setSystemUserID(rs.getLong(17));
					packingNote.setTimestamp(rs.getTimestamp(18));
					packingNote.setSequenceNumber(rs.getByte(19));
					packingNote.setOccupancy(rs.getShort(20));
					packingNote.setOrigin(rs.getInt(21));

					// The distribution point is fully loaded before its department and customer
					// are read through it. Those nested loads depend on that order.
					genericLoadInfo(packingNote.getStatus());
					genericLoad(packingNote.getDistributionPoint());
					genericLoadInfo(packingNote.getDistributionPoint().getDepartment());
					genericLoadInfo(packingNote.getDistributionPoint().getDepartment().getCustomer());
					genericLoadInfo(packingNote.getPlantDepartment());
					if(packingNote.getRoute() != null) {
						genericLoad(packingNote.getRoute());
					}
					packingNote.setAllPNContainers(this.genericLoadAll(packingNote.getID(), PackingNoteContainer.class));
				}
		} catch(Exception e) {ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNote;
	}
	
	@Override
	public ArrayList getBundlePackingNotes(ArrayList pnIDs, boolean passNumbers) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlWhere = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder result = new StringBuilder("");
			
			// A null or empty ID list returns null rather than an empty list.
			if(pnIDs == null || pnIDs.isEmpty()) {
				return null;
			}
			// The values are joined into the SQL text as a comma list, for example 12, 15, 20.
			// They are not bound as parameters, so the placeholder count stays fixed.
			for(int k=0;k < pnIDs.size();k++) {
				if(k==0) {
					ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{""+(long)pnIDs.get(k)});
				}else {
					ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{", "+(long)pnIDs.get(k)});
				}
			}
			sqlWhere+=result.toString();
			String sqlStatement = "SELECT H.PACKINGNOTE_ID, H.NOTENUMBER, H.PLANTDEPARTMENT_ID, PD.CODE,     "
					+ "dp.distributionpoint_id, dp.distributionpointnumber, d.department_id, d.departmentnumber,     "
					+ "C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.PAYMENTMETHOD, C.VISITADDRESS_ID,    "
					+ "l.packingnoteline_id, l.standardamount, l.tobedeliveredamount,    "
					+ "l.product_id, p.code p_code, "+getCFsDescriptionSubSelect("L.PRODUCT_ID", "PRODUCT")+" p_desc, p.packingamount,    "
					+ "l.sizedefinition_id, s.code s_code, "+getCFsDescriptionSubSelect("L.SIZEDEFINITION_ID", "SIZEDEFINITION")+" s_desc,     "
					+ "l.finishingmethod_id, f.code, "+getCFsDescriptionSubSelect("L.FINISHINGMETHOD_ID", "FINISHINGMETHOD")+" f_desc,    "
					+ "(select ps.packingamount from productsize ps      "
					+ "where ps.product_id = l.product_id       "
					+ "and ps.sizedefinition_id = l.sizedefinition_id) ps_bundle,     "
					+ "H.ROUTECONTROL_ID, h.stopnumber, h.deliverydate "
					+ "FROM PACKINGNOTE H, PLANTDEPARTMENT PD,      "
					+ "DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C,      packingnoteline l, "
					+ "product p, sizedefinition s, finishingmethod f "
					+ "WHERE H.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID  ";
			// passNumbers selects whether the list holds note numbers or note IDs.
			if(passNumbers) {
				sqlStatement += "      AND H.NOTENUMBER in ( "+sqlWhere+" ) ";
			}else {
				sqlStatement += "      AND H.Packingnote_Id in ( "+sqlWhere+" ) ";
			}
			sqlStatement +=	"      AND H.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID        "
					+ "AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID        "
					+ "AND D.CUSTOMER_ID = C.CUSTOMER_ID        "
					+ "and l.packingnote_id = H.PACKINGNOTE_ID       "
					+ "and l.putuptype = ?       "
					+ "and l.product_id = p.product_id       "
					+ "and l.sizedefinition_id = s.sizedefinition_id       "
					+ "and l.finishingmethod_id = f.finishingmethod_id";
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameters 1 to 3 are the language for the product, size and finishing-method
			// description subselects, in the order they appear in the select list.
			stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(2, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(3, this.getSession().getCurrentLanguage().getID());
			// Parameter 4 filters lines on put-up type 3. The same value is set on each line
			// object below.
			stmt.setInt(4, 3);
			// The result holds one PackingNoteLine per row, not one note per row. Each row builds
			// its own PackingNote, so lines of the same note do not share an instance.
			ArrayList al = new ArrayList();
			long pnID = -1;
			rs = stmt.executeQuery();
			while(rs.next()) {
				pnID = rs.getLong(1);
				PackingNote pn = new PackingNote(pnID);
				pn.setNoteNumber(rs.getLong(2));
				PlantDepartment pd = new PlantDepartment(rs.getLong(3));
				pd.setCode(rs.getString(4));
				pn.setPlantDepartment(pd);
				DistributionPoint dp = new DistributionPoint(rs.getLong(5));
				dp.setDistributionPointNumber(rs.getLong(6));
				Department d = new Department(rs.getLong(7));
				d.setNumber(rs.getLong(8));
				Customer c = new Customer(rs.getLong(9));
				c.setNumber(rs.getLong(10));
				c.setName(rs.getString(11));
				c.setPaymentMethod(rs.getInt(12));
				c.setVisitAddress(new Address(rs.getLong(13)));
				d.setCustomer(c);
				dp.setDepartment(d);
				pn.setDistributionPoint(dp);
				// Every row loads its route control and route from the database, so a note with
				// many lines loads them once per line.
				long rcID = rs.getLong(28);
				RouteControl rc = new RouteControl(rcID);
				genericLoad(rc);
				genericLoadInfo(rc.getRoute());
				pn.setRouteControl(rc);
				pn.setStopNumber(rs.getInt(29));
				pn.setDeliveryDate(rs.getDate(30));
				PackingNoteLine pl = new PackingNoteLine(rs.getLong(14));
				pl.setStandardAmount(rs.getInt(15));
				pl.setToBeDeliveredAmount(rs.getInt(16));
				Product p = new Product(rs.getLong(17));
				p.setCode(rs.getString(18));
				p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(19)));
				p.setPackingAmount(rs.getShort(20));
				SizeDefinition s = new SizeDefinition(rs.getLong(21));
				s.setCode(rs.getString(22));
				s.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(23)));
				FinishingMethod f = new FinishingMethod(rs.getLong(24));
				f.setCode(rs.getString(25));
				f.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(26)));
				pl.setPutUpType(3);
				// Column 27 is the product-size packing amount from the ps_bundle subselect.
				pl.setUpdateRentQty(rs.getInt(27));
				pl.setProduct(p);
				pl.setSizeDefinition(s);
				pl.setFinishingMethod(f);
				pl.setPackingNote(pn);
				al.add(pl);
			}
			return al;	
		}catch(Exception e) {ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}


	/**
	 * Returns the customer-specific bundle size for a product, size and finishing method active on
	 * snapshotDate, or 0 if no matching row has a bundle put-up type. The first bundle row wins.
	 */
	private int getPLPCCustomBundleSize(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date snapshotDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			boolean putUpTypeBundle = false;
			String sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ "
					+ "plpc.specificputuptype, p.putuptype, plpc.custombundlesize from productlistpercustomer plpc, product p "
					+ "where plpc.customer_id = ? "
					+ "      and plpc.product_id = ? "
					+ "      and plpc.sizedefinition_id = ? "
					+ "      and plpc.finishingmethod_id = ? "
					+ "      and plpc.dateactive <= ? "
					+ "      and plpc.dateinactive >= ? "
					+ "      and p.product_id = plpc.product_id";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			stmt.setDate(5, snapshotDate);
			stmt.setDate(6, snapshotDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long specificPutUpType = rs.getInt(1);
				long idPutUpType = rs.getInt(2);
				int bundleSize = rs.getInt(3);
				// A specific put-up type of 0 means the customer row does not override, so the
				// product's own put-up type decides.
				if (specificPutUpType == 0) {
					putUpTypeBundle = idPutUpType == 3; //IDPUTUPTYPEBUNDLE
				} else {
				    putUpTypeBundle = specificPutUpType == 3; //IDPUTUPTYPEBUNDLE
				}
				if (putUpTypeBundle) {
					return bundleSize;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Also reached after a handled exception, so callers see 0, the same as "no custom size".
		return 0;
	}

	@Override
	public ArrayList getBundlePackingNotesForRouteControls(ArrayList routes, String minPlantDepartment, String maxPlantDepartment) throws ServerArchipelException {
		ArrayList all = new ArrayList();
		Iterator it = routes.iterator();
		while (it.hasNext()) {
			RouteControl rc = (RouteControl)it.next();
			// Only routes with the bundle tags flag set contribute; the others add nothing to the
			// result.
			if (rc.getRoute().getBundleTagsFlatw() != 0) {
				ArrayList as = getBundlePackingNotesForRouteControl(rc, minPlantDepartment, maxPlantDepartment);
				all.addAll(as);
			}
		}
		return all;
	}

	/**
	 * Returns one PackingNoteLine per bundle line (put-up type 3) on the route control, each
	 * carrying its own freshly built PackingNote. Lines of the same note do not share one object.
	 */
	public ArrayList getBundlePackingNotesForRouteControl(RouteControl rc, String minPlantDepartment, String maxPlantDepartment) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT H.PACKINGNOTE_ID, H.NOTENUMBER, H.PLANTDEPARTMENT_ID, PD.CODE, "
					+ "    dp.distributionpoint_id, dp.distributionpointnumber, d.department_id, d.departmentnumber, "
					+ "    C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.PAYMENTMETHOD, C.VISITADDRESS_ID, "
					+ "   l.packingnoteline_id, l.standardamount, l.tobedeliveredamount, "
					+ "   l.product_id, p.code p_code, " + getCFsDescriptionSubSelect("L.PRODUCT_ID", "PRODUCT") + " p_desc, p.packingamount, "
					+ "   l.sizedefinition_id, s.code s_code, " + getCFsDescriptionSubSelect("L.SIZEDEFINITION_ID", "SIZEDEFINITION") + " s_desc, "
					+ "    l.finishingmethod_id, f.code, " + getCFsDescriptionSubSelect("L.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " f_desc, "
					+ "   (select ps.packingamount from productsize ps "
					+ "     where ps.product_id = l.product_id "
					+ "      and ps.sizedefinition_id = l.sizedefinition_id) "
					+ "ps_bundle, "
					+ "    h.deliverydate, h.stopnumber "
					+ "FROM PACKINGNOTE H, PLANTDEPARTMENT PD, "
					+ "     DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, "
					+ "     packingnoteline l, product p, sizedefinition s, finishingmethod f "
					+ "WHERE H.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID "
					+ "       AND PD.CODE >= ? AND PD.CODE <= ? "
					+ "      AND H.ROUTECONTROL_ID = ? "
					+ "       AND H.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
					+ "       AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
					+ "       AND D.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "       and l.packingnote_id = H.PACKINGNOTE_ID "
					+ "      and l.putuptype = ? "
					+ "      and l.product_id = p.product_id "
					+ "      and l.sizedefinition_id = s.sizedefinition_id "
					+ "      and l.finishingmethod_id = f.finishingmethod_id";
			
			// Parameters 1 to 3 fill the language placeholders of the three description
			// sub-selects, in the order they appear in the select list.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			//The next two are for the plant departments
			stmt.setString(4, minPlantDepartment);
			stmt.setString(5, maxPlantDepartment);
			stmt.setLong(6, rc.getID());
			// 3 is the bundle put-up type, the same value tested in getPLPCCustomBundleSize.
			stmt.setInt(7, 3);
			ArrayList al = new ArrayList();
			long pnID = -1;
			rs = stmt.executeQuery();
			while (rs.next()) {
				//Packing note fetch			
				pnID = rs.getLong(1);
				PackingNote pn = new PackingNote(pnID);
				pn.setNoteNumber(rs.getLong(2));

				PlantDepartment pd = new PlantDepartment(rs.getLong(3));
				pd.setCode(rs.getString(4));
				pn.setPlantDepartment(pd);
				DistributionPoint dp = new DistributionPoint(rs.getLong(5));
				dp.setDistributionPointNumber(rs.getLong(6));
				Department d = new Department(rs.getLong(7));
				d.setNumber(rs.getLong(8));
				Customer c = new Customer(rs.getLong(9));
				c.setNumber(rs.getLong(10));
				c.setName(rs.getString(11));
				c.setPaymentMethod(rs.getInt(12));
				c.setVisitAddress(new Address(rs.getLong(13)));
				d.setCustomer(c);
				dp.setDepartment(d);
				pn.setDistributionPoint(dp);
				// The same route control is reloaded for every row; all lines share this one
				// instance.
				genericLoad(rc);
				pn.setRouteControl(rc);
				// Columns 28 and 29 come after ps_bundle (27), so reading them by index depends on
				// the exact select list order.
				pn.setDeliveryDate(rs.getDate(28));
				pn.setStopNumber(rs.getInt(29));
				PackingNoteLine pl = new PackingNoteLine(rs.getLong(14));
				pl.setStandardAmount(rs.getInt(15));
				pl.setToBeDeliveredAmount(rs.getInt(16));
				Product p = new Product(rs.getLong(17));
				p.setCode(rs.getString(18));
				p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(19)));
				p.setPackingAmount(rs.getShort(20));
				SizeDefinition s = new SizeDefinition(rs.getLong(21));
				s.setCode(rs.getString(22));
				s.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(23)));
				FinishingMethod f = new FinishingMethod(rs.getLong(24));
				f.setCode(rs.getString(25));
				f.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(26)));
				pl.setPutUpType(3);
				// Starts from the product-size packing amount, which may be null and read as 0. A
				// customer bundle size above 1 replaces it, so a custom size of 0 or 1 never
				// overrides.
				pl.setUpdateRentQty(rs.getInt(27));
				pl.setProduct(p);
				pl.setSizeDefinition(s);
				pl.setFinishingMethod(f);
				pl.setPackingNote(pn);
				// One extra query per line, using the note's delivery date as the date the
				// customer product row must be active on.
				int plpcBundleSize = getPLPCCustomBundleSize(c.getID(), p.getID(), s.getID(), f.getID(), pn.getDeliveryDate());
				if (plpcBundleSize > 1) {
					pl.setUpdateRentQty(plpcBundleSize);
				}
				al.add(pl); 
			}
			return al;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList getPackingNotesForRouteControls(List<RouteControl> routes,
			String minPlantDepartment, String maxPlantDepartment, 
			boolean fromGeneration, boolean showOnlyFromInternalBU) throws ServerArchipelException {
		ArrayList all = new ArrayList();
		Iterator it = routes.iterator();
		while (it.hasNext()) {
			RouteControl rc = (RouteControl)it.next();
			ArrayList as = getPackingNotesForRouteControl(rc, minPlantDepartment, maxPlantDepartment, showOnlyFromInternalBU);
			all.addAll(as);
		}
		return all;
	}
	
	/**
	 * Lists the packing notes of one route control. Cancelled and pre-packing statuses are
	 * excluded by the SQL, and notes linked to a customer packing note are skipped.
	 */
	@Override
	public ArrayList getPackingNotesForRouteControl(RouteControl rc,
			String minPlantDepartment, String maxPlantDepartment, boolean showOnlyFromInternalBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		try {
		    String sqlStatement = prepareSQLForPackingNotesForRouteControl(minPlantDepartment, maxPlantDepartment);
		    // This placeholder is appended last, so its value must be bound after the route
		    // control ID.
		    if (showOnlyFromInternalBU) {
		    	sqlStatement += " and PN.INTERNALPROCESSINGBU_ID = ? ";
		    }
			// A put-up report per customer returns stops in ascending order; otherwise the order
			// is descending.
			if (rc.getRoute().getPutUpReportPerCustomer() == 1) {
				sqlStatement += " order by PN.STOPNUMBER ";
			} else {
				sqlStatement += " order by PN.STOPNUMBER DESC";
			}
			
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);		
			// Binding order must follow prepareSQLForPackingNotesForRouteControl: the min pair,
			// the max pair, the route control, then the business unit. Each plant department value
			// is bound twice, and a null bound skips both of its binds.
			if (minPlantDepartment != null) {
			    stmt.setString(idx++, minPlantDepartment);
			    stmt.setString(idx++, minPlantDepartment);
			}
			if (maxPlantDepartment != null) {
				stmt.setString(idx++, maxPlantDepartment);			
				stmt.setString(idx++, maxPlantDepartment);
			}
			stmt.setLong(idx++, rc.getID() );
			if (showOnlyFromInternalBU) { 
				stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
			}
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			// Column of PN.STATUS_ID shifts when the load optimizer columns are selected
			idx = hasLoadOptimizer() ? 14 : 12;
			while (rs.next()) {
				PackingNote pn = new PackingNote();
				pn.setNoteNumber(rs.getLong(1));
				pn.setRoute(rc.getRoute());
				pn.setDistributionPoint(new DistributionPoint());
				pn.getDistributionPoint().setDepartment(new Department());
				pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(4)));
				pn.getCustomer().setDelnoteForBulkputupItems(rs.getInt(5));
				pn.getCustomer().setLanguage(new Language());
				pn.getCustomer().getLanguage().setCode(rs.getString(6));
				pn.getCustomer().getLanguage().setTranslateDescription("Y".equals(rs.getString(7)));
				pn.setStraightEvenReturn("Y".equals(rs.getString(8)));
				pn.setID(rs.getLong(9));                                
				// Checked before the remaining columns are read, so skipped notes cost no further
				// column reads or line loading.
				if (isLinkedToCustomerPackingNote(pn.getID())) {
					continue; //Do not return packing notes linked to customer packing notes to be printed on customer packing note
				}
				pn.getCustomer().setSuppressPrintDelNote("Y".equals(rs.getString(10)));
				pn.getCustomer().setName(rs.getString(11));
				if (hasLoadOptimizer()) {
					if (pn.getCustomer() != null) {
						pn.getCustomer().setAutoLoadPacking("Y".equals(rs.getString(12)));
						pn.getCustomer().setPrintLoadOptimizerDocument(rs.getByte(13));
					}
					// All lines are loaded only for customers with auto load packing and document
					// mode 1, one document per packing note.
					if (pn.getCustomer().isAutoLoadPacking() && pn.getCustomer().getPrintLoadOptimizerDocument() == 1) { //1 = Create document per packing note
						pn.setAllPackingNoteLines(genericLoadAll(pn.getID(), PackingNoteLine.class));
					}
				}
				pn.setStatus(new Status(rs.getLong(idx)));
				genericLoadInfo(pn.getStatus());
				pn.setTimestamp(rs.getTimestamp(idx + 1));
				al.add(pn);
			}
			return al;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private boolean hasLoadOptimizer() {
		return this.systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
	}
	
	/**
	 * The column list changes with the load optimizer module. Readers must use the same
	 * hasLoadOptimizer result to index the status and timestamp columns.
	 */
	public String prepareSQLForPackingNotesForRouteControl(String minPlantDepartment, String maxPlantDepartment) throws ServerArchipelException {
		// Status IDs are resolved through the cache and placed in the SQL text as numbers, not as
		// bind parameters.
		long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		long statusIDPREPACKINGNOTE = appServerCache.getStatusID("PN", "60", getSession().getLocale());
		return "select PN.NOTENUMBER,PN.ROUTECONTROL_ID,PN.STOPNUMBER, C.CUSTOMER_ID, C.DELNOTEFORBULKPUTUPITEMS, "+
		"L.CODE, L.TRANSLATEDESCRIPTION, PN.STRAIGHTEVENRETURN, pn.packingnote_id,C.Suppressprintdelnote, c.name  " +
		(hasLoadOptimizer() ? ", C.AutoLoadPacking, C.printloadoptimizerdocument, "  : ", ") +
		"PN.STATUS_ID, PN.TIMESTAMP " +
		"from PACKINGNOTE PN, PLANTDEPARTMENT PD," +
		"DISTRIBUTIONPOINT DP, DEPARTMENT DEP," +
		"CUSTOMER C, LANGUAGES L where PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " +
		(minPlantDepartment != null ? prepareConditionForStringAsNumber(" PD.CODE ", getCodeLength() , getRelationalOperator(4)) : " ")+
		(maxPlantDepartment != null ? prepareConditionForStringAsNumber(" PD.CODE ", getCodeLength() , getRelationalOperator(5)) : " ")+
		"AND PN.ROUTECONTROL_ID = ? "+
		"AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "+
		"AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+
		"AND DEP.CUSTOMER_ID = C.CUSTOMER_ID " +
		"AND C.LANGUAGE_ID = L.LANGUAGE_ID " +
		"AND PN.status_id not in (" + statusIDCANCELLED + ", " + statusIDPREPACKINGNOTE + ") ";
	}
	
	/**
	 * Same filters as the route control query but without plant department bounds. The last column
	 * is the container count per packing note, and only the route control ID is bound.
	 */
	public String prepareSQLForPackingNotesForPackingAssistant() throws ServerArchipelException {
		long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		long statusIDPREPACKINGNOTE = appServerCache.getStatusID("PN", "60", getSession().getLocale());
		return " select PN.NOTENUMBER, C.CUSTOMER_ID, C.DELNOTEFORBULKPUTUPITEMS," +
		"  L.CODE, L.TRANSLATEDESCRIPTION, PN.STRAIGHTEVENRETURN, PN.PACKINGNOTE_ID, C.SUPPRESSPRINTDELNOTE, C.NAME, " +
		" (select count(*) from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) " +
		" from PACKINGNOTE PN, PLANTDEPARTMENT PD, DISTRIBUTIONPOINT DP, DEPARTMENT DEP," +
		"CUSTOMER C, LANGUAGES L " +
		" where PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " +
		" AND PN.ROUTECONTROL_ID = ? AND " +
		" PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND " +
		" DEP.CUSTOMER_ID = C.CUSTOMER_ID AND C.LANGUAGE_ID = L.LANGUAGE_ID AND " +
		" PN.status_id not in ("+ statusIDCANCELLED + ", " + statusIDPREPACKINGNOTE + ") ";
	}


    @Override
    public ArrayList<PackingNote> getPackingNotesForWeb(SelectionCriteria sc, long webUserID, long customerID) throws ServerArchipelException{
        String sqlStatement;
        List<Long> departmentIDsForWebUserAndCustomer;
        Connection con;
        PreparedStatement stmt;
        ResultSet rs;
        con = Transaction.getConnection();
        stmt = null;
        rs = null;
        try{
            departmentIDsForWebUserAndCustomer = pdWebUserCustomer.getIDsOfDepartmentsForWebUserAndCustomer(webUserID, customerID);
            sqlStatement = "select a.notenumber,\n" +
"       a.deliverydate,\n" +
"       a.origin,\n" +
"       (select count(pnc.packingnote_id)\n" +
"          from packingnotecontainer pnc\n" +
"         where pnc.packingnote_id = a.packingnote_id),\n" +
"       a.numberofcolli,\n" +
"       (select sum(pnc.grossweight - pnc.tareweight)\n" +
"          from packingnotecontainer pnc\n" +
"         where pnc.packingnote_id = a.packingnote_id),\n" +
"       dep.description,\n" +
"       dep.departmentnumber,\n" +
"       dp.description,\n" +
"       dp.code,\n" +
"       dip.distributionpointnumber,\n" +
"       dip.description,\n" +
"       a.packingnote_id,\n" +
"\t\t\t\t(select count(distinct vlines.invoicenumber)\n" +
"          from (select distinct ih.invoicenumber, pnl.packingnote_id\n" +
"                  from packingnoteline pnl, invoiceheader ih\n" +
"                 where pnl.invoiceheader_id = ih.invoiceheader_id\n" +
"                union all\n" +
"                select distinct ih.invoicenumber, pnc.packingnote_id\n" +
"                  from packingnotecontainer pnc, invoiceheader ih\n" +
"                 where pnc.invoiceheader_id = ih.invoiceheader_id) vlines\n" +
"         where vlines.packingnote_id = a.packingnote_id),\n" +
"       (select min(vlines2.invoicenumber)\n" +
"          from (select ih.invoicenumber, pnl.packingnote_id\n" +
"                  from packingnoteline pnl, invoiceheader ih\n" +
"                 where pnl.invoiceheader_id = ih.invoiceheader_id\n" +
"                union all\n" +
"                select ih.invoicenumber, pnc.packingnote_id\n" +
"                  from packingnotecontainer pnc, invoiceheader ih\n" +
"                 where pnc.invoiceheader_id = ih.invoiceheader_id) vlines2\n" +
"         where vlines2.packingnote_id = a.packingnote_id),\n" +
"       (select cn.consignmentnotenumber\n" +
"          from consignmentnote cn\n" +
"         where cn.consignmentnote_id = a.consignmentnote_id)\n" +
"  from packingnote       a,\n" +
"       distributionpoint dip,\n" +
"       department        dep,\n" +
"       deliverypoint     dp\n" +
" where a.distributionpoint_id = dip.distributionpoint_id\n" +
"   and dip.department_id = dep.department_id\n" +
"   and a.deliverypoint_id = dp.deliverypoint_id\n" +
"   and dep.customer_id = ?\n" +
"   and a.status_id = (select s.status_id \n" +
"                           from status s \n" +
"                          where s.statustype='PN' and s.code='30')\n" +
"   and a.origin <> 7\n" +
"   and a.showoninvoiceappendix <> 'N'\n";
            // The department filter is added only when the web user has department restrictions
            // for this customer. With a null or empty list, every department of the customer is
            // shown. The IDs are inlined into the text, so they take no bind slot.
            if(departmentIDsForWebUserAndCustomer != null && !departmentIDsForWebUserAndCustomer.isEmpty()) {
                sqlStatement = sqlStatement 
                               + " and " 
                               + prepareConditionsForSqlInSplitted("DEP.DEPARTMENT_ID", departmentIDsForWebUserAndCustomer, departmentIDsForWebUserAndCustomer.size());
            }
            String invHeadNo = null;
            int relOperator = -1;
            // An invoice-number condition cannot go through the generic where-clause builder. It
            // has to search both invoice sources of a packing note, its lines and its containers.
            // So it is turned into its own subquery here and removed from the criteria before
            // getSQLWhere runs.
            if(sc != null && sc.getConditionForField("invoiceNumber") != null) {
                obvatia.util.SelectionCriteria.ConditionObject co = sc.getConditionForField("invoiceNumber");
                if(co != null) {
                    invHeadNo = (String)co.value;
                    relOperator = co.relOperator;
                    // 15: invoice number ends with, 3: greater than, 1: equals
                    if(co.relOperator == 15){
                        sqlStatement = sqlStatement + "and exists \n" + 
                                "   (select distinct vlines3.invoicenumber\n" + 
                                "               from (select distinct ih.invoicenumber, pnl.packingnote_id\n" + 
                                "                       from packingnoteline pnl, invoiceheader ih\n" + 
                                "                      where pnl.invoiceheader_id = ih.invoiceheader_id\n" + 
                                "                     union all\n" + 
                                "                     select distinct ih.invoicenumber, pnc.packingnote_id\n" + 
                                "                       from packingnotecontainer pnc, invoiceheader ih\n" + 
                                "                      where pnc.invoiceheader_id = ih.invoiceheader_id) vlines3\n" + 
                                "              where vlines3.packingnote_id = a.packingnote_id  and vlines3.invoicenumber like ?)\n";
                    } else if(co.relOperator == 3) {
                        sqlStatement = sqlStatement + "and exists \n" + 
                                "   (select distinct vlines3.invoicenumber\n" + 
                                "               from (select distinct ih.invoicenumber, pnl.packingnote_id\n" + 
                                "                       from packingnoteline pnl, invoiceheader ih\n" + 
                                "                      where pnl.invoiceheader_id = ih.invoiceheader_id\n" + 
                                "                     union all\n" + 
                                "                     select distinct ih.invoicenumber, pnc.packingnote_id\n" + 
                                "                       from packingnotecontainer pnc, invoiceheader ih\n" + 
                                "                      where pnc.invoiceheader_id = ih.invoiceheader_id) vlines3\n" + 
                                "              where vlines3.packingnote_id = a.packingnote_id  and vlines3.invoicenumber > ?)\n";
                    } else if(co.relOperator == 1) {
                       sqlStatement = sqlStatement + "and ? in \n" + 
                                "   (select distinct vlines3.invoicenumber\n" + 
                                "               from (select distinct ih.invoicenumber, pnl.packingnote_id\n" + 
                                "                       from packingnoteline pnl, invoiceheader ih\n" + 
                                "                      where pnl.invoiceheader_id = ih.invoiceheader_id\n" + 
                                "                     union all\n" + 
                                "                     select distinct ih.invoicenumber, pnc.packingnote_id\n" + 
                                "                       from packingnotecontainer pnc, invoiceheader ih\n" + 
                                "                      where pnc.invoiceheader_id = ih.invoiceheader_id) vlines3\n" + 
                                "              where vlines3.packingnote_id = a.packingnote_id)\n";
                    }
                    // Removing the condition keeps getSQLWhere and doBindVariables from emitting
                    // and binding it a second time. This mutates the caller's SelectionCriteria.
                    sc.removeCondition(co);
                }
            }
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null){
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            sqlStatement = sqlStatement + " order by a.notenumber desc";
            // Placeholders are bound in the order they appear in the text. That order is the
            // customer, then the optional invoice number, then the generic criteria. Any new
            // clause must keep this sequence.
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, customerID);
            // A value is bound only when relOperator is 15, 3 or 1. For any other operator no
            // subquery was appended, yet invHeadNo is still bound here.
            if(invHeadNo != null){
                // Relation code 15 binds the value with a leading wildcard, so it matches invoice
                // numbers that end in it. For example, "123" is bound as "%123".
                if(relOperator == 15){
                    stmt.setString(idx++, "%" + invHeadNo);
                } else {
                    stmt.setString(idx++, invHeadNo);
                }
            }
            if(sqlWhere != null){
                this.doBindVariables(idx++, stmt, sc);
            }
            ArrayList<PackingNote> al = new ArrayList<PackingNote>();
            rs = stmt.executeQuery();
            while (rs.next()){
                idx = 1;
                PackingNote pn = new PackingNote();
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setOrigin(rs.getInt(idx++));
                // The result columns are read by position and must stay in the select-list order.
                // The container count is read first; when it is above zero it replaces the stored
                // number of colli. A note with 3 containers and numberofcolli 5 reports 3.
                int noOfPNCs = rs.getInt(idx++);
                long noOfColli = rs.getLong(idx++);
                if(noOfPNCs > 0) {
                    pn.setNumberOfColli(noOfPNCs);
                } else {
                    pn.setNumberOfColli(noOfColli);
                }
                pn.setCorrectedNoteNumber(rs.getLong(idx++));
                pn.setDistributionPoint(new DistributionPoint());
                pn.getDistributionPoint().setDepartment(new Department());
                pn.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                pn.setDeliveryPoint(new DeliveryPoint());
                pn.getDeliveryPoint().setDescription(rs.getString(idx++));
                pn.getDeliveryPoint().setCode(rs.getString(idx++));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                pn.getDistributionPoint().setDescription(rs.getString(idx++));
                pn.setID(rs.getLong(idx++));
                // The distinct invoice count decides the reference shown. With 1 invoice its
                // number is used, with 0 an empty string, and with more than one the literal
                // "<Multiple>". The minimum invoice number is read even when it is not used.
                long noOfInvoices = rs.getLong(idx++);
                String invNumber = rs.getString(idx++);
                if(noOfInvoices == 1){
                    pn.setReferenceNumber(invNumber);
                } else if(noOfInvoices == 0){
                    pn.setReferenceNumber("");
                } else if(noOfInvoices > 1){
                    pn.setReferenceNumber("<Multiple>");
                }
                // The consignment note number is set only when the subquery returned a value.
                // Otherwise getLong gives 0 and wasNull keeps 0 from being stored.
                long consignmentNoteNumber = rs.getLong(idx++);
                if(!rs.wasNull()) {
                    pn.setConsignmentNoteNr(consignmentNoteNumber);
                }
                al.add(pn);
            }
            return al;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally{
            // Only the result set and statement are closed here. The connection belongs to the
            // Transaction.
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<java.lang.Long> getDeliveryNotesOnCompleteSettlement(long routeControlID, java.sql.Date routeControlDate) throws ServerArchipelException{
        java.sql.Connection con;
        PreparedStatement stmt;
        List<java.lang.Long> result;
        con = Transaction.getConnection();
        stmt = null;
        result = new ArrayList<Long>();
        ResultSet rs;
        rs = null;
        java.lang.String sqlStatement = "";
        try{
            // The status code is compared as a string, so '30' and lower codes use text ordering,
            // not numeric ordering.
            sqlStatement += "update packingnote set deliverydate = ?, daynumber = ?, systemuser_id = ?, timestamp = ?, year = ?, week = ? " +
                            " where routecontrol_id = ? " + 
                            " and status_id in (select status_id from status where statustype = 'PN' and code < '30') ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, routeControlDate);
            // Day number, year and week are all derived from the route control date. This keeps
            // them in step with the new delivery date.
            stmt.setInt(2, ABSDateUtils.getABSDayOfWeek(routeControlDate));
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setInt(5, ABSDateUtils.getYearNumberOfWeek(routeControlDate));
            stmt.setInt(6, ABSDateUtils.getWeekNumber(routeControlDate));
            stmt.setLong(7, routeControlID);
            stmt.executeUpdate();

            // The select reuses the update's filter, so it returns exactly the notes just
            // rescheduled. That holds unless a status changes between the two statements in the
            // same connection.
            sqlStatement = "select packingnote_id from packingnote " + 
                           " where routecontrol_id = ? " + 
                           " and status_id in (select status_id from status where statustype = 'PN' and code < '30') ";
            // The update statement is closed before the variable is reused. Otherwise it would
            // never be closed, because the finally block only sees the last statement.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            while (rs.next()){
                result.add(rs.getLong(1));
            }
        } catch(Exception e) {
            // On failure the IDs collected so far are returned, possibly none. The update may
            // already have been applied.
            ExceptionHandlerServer.handle(e);
            return result;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    
    /**
     * Gets the Packing Notes that a consignment note has to be made for. The settings determine the delivery date
     * selection, whether bulk packing notes are included and whether only notes of the current business unit are used.
     * @param customerID the customer ID for which these Packing Notes will be used.
     * @param toDate the deliverydate of the last packing note of which the consignment note can be created.
     * @param minDepartmentNr the first department number that has to be processed, -1 for all.
     * @param maxDepartmentNr the last department number that has to be processed.
     * @param minDelPoint the first delivery point that has to be processed, null for all.
     * @param maxDelPoint the last delivery point that has to be processed.
     * @param consNoteLevel the consignment note level; on level 3 the notes are sorted by delivery point first.
     * @param onDeliveryDateOnly only select packing notes with toDate as delivery date.
     * @param deliveryPointID the delivery point of the packing notes, -1 for all.
     * @param routeID the route of the packing notes, -1 for all.
     * @param pnReferenceNumber the reference number of the packing note.
     * @throws ServerArchipelException
     * @return a list with the packing notes for which a consignment note has to be created.
     */
    @Override
    public List<PackingNote> getNotesForConsignment(long customerID, Date toDate, long minDepartmentNr, long maxDepartmentNr,
                              String minDelPoint, String maxDelPoint, int consNoteLevel, 
                              boolean onDeliveryDateOnly, long deliveryPointID, long routeID, String pnReferenceNumber) throws ServerArchipelException{
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        // Defaults apply when a setting cannot be read. These are date procedure 1, bulk notes
        // excluded (0) and no business unit restriction (0). The read errors are only logged.
        int consNoteProcedure = 1;
        int bulkOnConsNote = 0;
        int consNotePerBU = 0;

        try{
            consNotePerBU = systemSettingsAndModulesMgr.getIntSettingValue("CONSNOTEPERBU");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

        try{
            bulkOnConsNote = systemSettingsAndModulesMgr.getIntSettingValue("BULKONCONSIGNMENTNOTE");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

         try{
            consNoteProcedure = systemSettingsAndModulesMgr.getIntSettingValue("CONSIGNMENTNOTEPROCEDURE");
        }catch(Exception ex){                                                       
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }
        try{

            sqlStatement = "select PN.PACKINGNOTE_ID, " +
                                 "PN.NOTENUMBER, " +
                                 "PN.STATUS_ID, " +
                                 "PN.REFERENCENUMBER, " +
                                 "PN.DELIVERYDATE, " +
                                 "DIP.DISTRIBUTIONPOINT_ID, " +
                                 "DIP.DISTRIBUTIONPOINTNUMBER, " +
                                 "DIP.DESCRIPTION, " +
                                 "DIP.DEPARTMENT_ID, " +
                                 "DEP.DEPARTMENTNUMBER, " +
                                 "DEP.CUSTOMER_ID, " +
                                 "DEP.DESCRIPTION, " +
                                 "PN.ROUTE_ID, " +
                                 "PN.STOPNUMBER , " +
                                 "DP.DELIVERYPOINT_ID, " +
                                 "DP.CODE, " +
                                 "DP.DESCRIPTION , " +
                                 "DP.CONSIGNMENTNOTETOEMAIL, " +
                                 "DEP.CONSIGNMENTNOTETOEMAIL, " +
                                 "PN.PROCESSBUSINESSUNIT_ID " + 
                           "from PACKINGNOTE PN , " +
                                 "DISTRIBUTIONPOINT DIP, " +
                                 "DEPARTMENT DEP, " +
                                 "DELIVERYPOINT DP " +
                          "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                            "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                            "and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID " +
                            "AND DEP.CUSTOMER_ID = ? " +
                            "and (PN.STATUS_ID = ? or PN.STATUS_ID = ? or PN.STATUS_ID = ?) " +
                            "and ";
            // With onDeliveryDateOnly or procedure 2 only notes on exactly toDate qualify. With
            // procedure 1 every note up to and including toDate qualifies.
            if(onDeliveryDateOnly == true || consNoteProcedure == 2){
                sqlStatement += "PN.DELIVERYDATE = ? " +
                                 "and ";
            }else if((onDeliveryDateOnly == false) && (consNoteProcedure == 1)){
                sqlStatement += "PN.DELIVERYDATE <= ? " +
                                 "and ";
            }
            // A note qualifies only when it has no consignment note yet and is not itself a
            // correction for one (flag 0). No other note may be a consignment-note correction
            // (flag 1) for it. The 0 and 1 are bound further down.
            sqlStatement +=  " nvl(PN.CONSIGNMENTNOTE_ID, 0) = 0 " +
                                 " and PN.CORRECTCONSIGNMENTNOTE = ? " +
                                 " and not exists (select 1" +
                                                  "            from PACKINGNOTE CN " +
                                                 "          where CN.CORRECTIONFORNOTE_ID = PN.PACKINGNOTE_ID " +
                                                   "            and CN.CORRECTCONSIGNMENTNOTE = ?) " +
                                 (minDepartmentNr != -1 ?
                                 " AND DEP.DEPARTMENTNUMBER >= ? " +
                                 "AND DEP.DEPARTMENTNUMBER <= ? "
                                 : "") +
                                 (minDelPoint != null ?
                                 " AND DP.CODE >= ? " +
                                 "AND DP.CODE <= ? " 
                                 : "") +
                                 ((consNotePerBU == 1 || consNotePerBU == 2) ? " AND PN.PROCESSBUSINESSUNIT_ID = ? " : "") +
                                 (deliveryPointID != -1? " AND PN.DELIVERYPOINT_ID = ? " : "") +
                                 ((bulkOnConsNote == 0)? " AND nvl(PN.BULKPACKINGNOTE_ID, 0) = 0 " : "") +
                                 (routeID != -1? " AND PN.ROUTE_ID = ? " : "") +
                                 ((pnReferenceNumber != null && !("".equals(pnReferenceNumber)))? " and PN.REFERENCENUMBER = ? " : "") +
                                 ((pnReferenceNumber != null && "".equals(pnReferenceNumber))? " and (PN.REFERENCENUMBER = '' or PN.REFERENCENUMBER is null) " : "") +
                           " order by " + ((consNoteLevel == 3) ? " DP.CODE, " : "") + 
                                " DEP.DEPARTMENTNUMBER, " +
                                "DIP.DISTRIBUTIONPOINTNUMBER, " +
                                "PN.NOTENUMBER for update of PN.PACKINGNOTE_ID";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            // Notes with status code 30, 20 or 10 all qualify. The IDs are resolved through the
            // cache for the session locale.
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
            // toDate is bound whenever one of the two date clauses above was added. This condition
            // must stay aligned with that choice.
            if(onDeliveryDateOnly == true || consNoteProcedure == 2 || consNoteProcedure == 1){
                stmt.setDate(idx++, toDate);
            }
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 1);
            // Each optional bind below must follow the same order and conditions as the clauses
            // appended to the text. A mismatch shifts every later parameter.
            if(minDepartmentNr != -1){
                stmt.setLong(idx++, minDepartmentNr);
                stmt.setLong(idx++, maxDepartmentNr);
            }
            if(minDelPoint != null){
                stmt.setString(idx++, minDelPoint);
                stmt.setString(idx++, maxDelPoint);
            }
            if(consNotePerBU == 1 || consNotePerBU == 2){
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
            if(deliveryPointID != -1){
                stmt.setLong(idx++, deliveryPointID);
            }
            if(routeID != -1){
                stmt.setLong(idx++, routeID);
            }
            if((pnReferenceNumber != null) && !("".equals(pnReferenceNumber))){
                stmt.setString(idx++, pnReferenceNumber);
            }
            List<PackingNote> al = new ArrayList<PackingNote>();
            rs = stmt.executeQuery();
            while (rs.next()){
                idx = 1;
                PackingNote pn = new PackingNote(rs.getLong(idx++));
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setStatus(new Status(rs.getLong(idx++)));
                // A null reference number is stored as an empty string, so callers never see null
                // here.
                String pnReference = rs.getString(idx++);
                if(!rs.wasNull()){
                    pn.setReferenceNumber(pnReference);
                }else{
                    pn.setReferenceNumber("");
                }
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                pn.getDistributionPoint().setDescription(rs.getString(idx++));
                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                // A null route column makes getLong return 0. wasNull then replaces the
                // placeholder Route with null.
                pn.setRoute(new Route(rs.getLong(idx++)));
                if(rs.wasNull()){
                    pn.setRoute(null);
                }
                pn.setStopNumber(rs.getInt(idx++));
                pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                pn.getDeliveryPoint().setCode(rs.getString(idx++));
                pn.getDeliveryPoint().setDescription(rs.getString(idx++));
                // Only the value "Y" enables e-mail; any other value, including null, means false.
                pn.getDeliveryPoint().setConsignmentnoteToEmail("Y".equals(rs.getString(idx++)));
                pn.getDistributionPoint().getDepartment().setConsignmentnoteToEmail("Y".equals(rs.getString(idx++)));
                // The last column is read without advancing idx. The business unit ID is resolved
                // to its code and description through the business unit delegate, one call per
                // row.
                pn.setProcessBU(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(idx)));
                al.add(pn);
            }
            return al;
        }catch(Exception e){
            // Any failure, including lock or SQL errors, is handled and null is returned instead
            // of a list.
            ExceptionHandlerServer.handle(e);
            return null;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }


    @Override
    public int getRemainingPNNotesForNotConsignment(long customerID, long departmentID, long pnID, Date toDate,
                                                    boolean excludeCorrections, long minDepartmentNr, long maxDepartmentNr, String minDelPoint,
                                                    String maxDelPoint, int consNoteLevel, boolean onDeliveryDateOnly, long deliveryPointID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        // settings fall back to defaults when they cannot be read
        int consNotePerBU;
        try {
            consNotePerBU = systemSettingsAndModulesMgr.getIntSettingValue("CONSNOTEPERBU");
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            consNotePerBU = 0;
        }
        int bulkOnConsNote;
        try {
            bulkOnConsNote = systemSettingsAndModulesMgr.getIntSettingValue("BULKONCONSIGNMENTNOTE");
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            bulkOnConsNote = 0;
        }
        int consNoteProcedure;
        try {
            consNoteProcedure = systemSettingsAndModulesMgr.getIntSettingValue("CONSIGNMENTNOTEPROCEDURE");
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            consNoteProcedure = 1;
        }

        try {
            sqlStatement = "select count(PN.PACKINGNOTE_ID) "
                    + "from PACKINGNOTE PN , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, DELIVERYPOINT DP "
                    + "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
                    + "AND DEP.CUSTOMER_ID = ? "
                    + "and PN.STATUS_ID NOT IN (?, ?)  "
                    + "and DIP.DEPARTMENT_ID = ? "
                    + "and pn.packingnote_id != ? and ";
            // The "and " already appended above expects a condition here; when onDeliveryDateOnly
            // is false and the procedure is neither 1 nor 2, the statement continues directly with
            // the next optional clause and the resulting SQL is malformed.
            if (onDeliveryDateOnly || consNoteProcedure == 2) {
                sqlStatement += "PN.DELIVERYDATE = ? ";
            } else if (consNoteProcedure == 1) {
                sqlStatement += "PN.DELIVERYDATE <= ? ";
            }
            sqlStatement += (excludeCorrections ? " AND PN.ORIGIN <> 3" : "");
            if (minDepartmentNr != -1) {
                sqlStatement += " AND DEP.DEPARTMENTNUMBER >= ? AND DEP.DEPARTMENTNUMBER <= ? ";
            }
            if (minDelPoint != null) {
                sqlStatement += " AND DP.CODE >= ? AND DP.CODE <= ? ";
            }
            // Values 1 and 2 both restrict the count to the session's current business unit; any
            // other value leaves business units unfiltered.
            if (consNotePerBU == 1 || consNotePerBU == 2) {
                sqlStatement += " AND PN.PROCESSBUSINESSUNIT_ID = ? ";
            }
            if (deliveryPointID != -1) {
                sqlStatement += " AND PN.DELIVERYPOINT_ID = ? ";
            }
            // With bulk not allowed on consignment notes, only packing notes without a bulk
            // packing note (null or 0) are counted.
            if (bulkOnConsNote == 0) {
                sqlStatement += "AND nvl(PN.BULKPACKINGNOTE_ID, 0) = 0 ";
            }
            // The ORDER BY does not affect a count(*) result; it is kept in the same shape as the
            // listing queries, with level 3 sorting by delivery point code first.
            sqlStatement += " order by " + (consNoteLevel == 3 ? " DP.CODE, " : "")
                    + " DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, PN.NOTENUMBER";

            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in exactly the order their placeholders were appended; any new
            // optional clause must be added at the same relative position in both the SQL building
            // and the binding.
            int idx = 1;
            stmt.setLong(idx++, customerID);
            // The two excluded status IDs are resolved per locale from the cache for the "PN"
            // codes "30" and "40".
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            stmt.setLong(idx++, departmentID);
            stmt.setLong(idx++, pnID);
            // The bind condition must match the SQL branches above: a date placeholder exists only
            // when onDeliveryDateOnly is set or the procedure is 1 or 2, so for any other
            // procedure value no date is bound and toDate is ignored.
            if (onDeliveryDateOnly || consNoteProcedure == 2 || consNoteProcedure == 1) {
                stmt.setDate(idx++, toDate);
            }
            if (minDepartmentNr != -1) {
                stmt.setLong(idx++, minDepartmentNr);
                stmt.setLong(idx++, maxDepartmentNr);
            }
            if (minDelPoint != null) {
                stmt.setString(idx++, minDelPoint);
                stmt.setString(idx++, maxDelPoint);
            }
            if (consNotePerBU == 1 || consNotePerBU == 2) {
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
            if (deliveryPointID != -1) {
                stmt.setLong(idx++, deliveryPointID);
            }

            // Stays -1 if the query returns no row; a count query normally returns exactly one
            // row, so -1 here and in the catch block both signal that no count was obtained.
            int noOfRowsFound = -1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                noOfRowsFound = rs.getInt(1);
            }
            return noOfRowsFound;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void setNotesForConsignment(List<PackingNote> notes, long consignmentNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        // One timestamp is taken before the update, so every note updated in this call receives
        // the same value.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        try {
            // An empty list would produce an IN condition without any values, so the update is
            // skipped entirely.
            if ((notes == null) || notes.isEmpty()) {
                return;
            }
            sqlStatement = "update PACKINGNOTE PN\n"
                    + "   set PN.CONSIGNMENTNOTE_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n"
                    + " where " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", notes.size());

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, consignmentNoteID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, timestamp);
            // The note IDs occupy placeholders 4 to size + 3; for example, 3 notes bind to
            // positions 4, 5 and 6 after the three SET values.
            for (int k = index; k < notes.size() + index; k++) {
                stmt.setLong(k, notes.get(k - index).getID());
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The short form checks both packing notes and delivery variations, using delivery point 0,
     * which the nvl in the query also uses for variations without a delivery point.
     */
    @Override
    public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, java.sql.Date deliveryDate) throws ServerArchipelException {
        return arePackingNotesForCustomerRouteDate(customerID, routeID, deliveryDate, false, 0);
    }

    /**
     * Checks if there are packing notes that have certain status or, unless only packing notes are checked,
     * unprocessed delivery variations for the debtor up to the same date
     *
     * @param customerID
     * @param routeID
     * @param deliveryDate
     * @return boolean
     * @throws ServerArchipelException
     */
    @Override
    public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date deliveryDate, boolean checkOnlyPackingNote, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select count(*) "
                    + "from PACKINGNOTE A, DISTRIBUTIONPOINT B,DEPARTMENT C, STATUS S "
                    + "where A.DELIVERYDATE = ? and "
                    + "A.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID "
                    + "and B.DEPARTMENT_ID = C.DEPARTMENT_ID "
                    + "and C.CUSTOMER_ID = ? "
                    + "and A.STATUS_ID = S.STATUS_ID "
                    + "and A.ROUTE_ID = ? "
                    + "and (S.CODE = ? or S.CODE = ? or S.CODE = ? or S.CODE = ?) "
                    + (checkOnlyPackingNote ? "" :
                    	("and nvl(A.STOP_ID, 0) = 0 "
                    		+ "union all "
                    		+ "select count(*) from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DIP, DEPARTMENT DEPT "
                    		+ "where DV.DELIVERYDATE <= ? and DV.PROCESSED = 'N' and DV.AMOUNT > 0 "
                    		+ "and DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEPT.DEPARTMENT_ID and DEPT.CUSTOMER_ID = ? "
                                + "and nvl ( dip.deliverypoint_id, 0) = ? "));

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setDate(i++, deliveryDate);
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, routeID);
            stmt.setString(i++, "10");
            stmt.setString(i++, "20");
            stmt.setString(i++, "30");
            stmt.setString(i++, "60");
            // These three binds belong to the UNION ALL branch and must be present exactly when
            // that branch is in the SQL.
            if (!checkOnlyPackingNote) {
            	stmt.setDate(i++, deliveryDate);
            	stmt.setLong(i++, customerID);
            	stmt.setLong(i++, deliveryPointID);
            }

            rs = stmt.executeQuery();
            int counter = 0;

            // UNION ALL can return two rows, one count per branch; a positive count in either
            // branch makes the result true.
            while (rs.next()) {
                counter = rs.getInt(1);
                if (counter > 0) {
                    return true;
                }
            }
            return false;
        }
        catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Assigns the stop, route control and stop number to matching packing notes of the customer,
     * route and date that have status code 10, 20, 30 or 60 and no stop yet. Returns the updated
     * row count, or 0 if the update fails.
     */
    @Override
    public int updatePackingNotesForCustomerRouteDate(long customerID, long routeID, Date deliveryDate, long stopID,
                                                      long routeControlID, int stopnr, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        int result = 0;

        try {
            sqlStatement = "update packingnote set stop_id = ?,"
                    + "systemuser_id = ?,"
                    + "timestamp = ?,"
                    + "routecontrol_id = ?,"
                    + "stopnumber = ? "
                    + "where packingnote_id in (select a.packingnote_id "
                    + "from packingnote a, distributionpoint b,department c, status s "
                    + "where a.deliverydate = ? and a.distributionpoint_id = b.distributionpoint_id "
                    + "and b.department_id = c.department_id "
                    + "and c.customer_id = ? "
                    + "and a.status_id = s.status_id "
                    + "and a.route_id = ? "
                    + "and (s.code = ? or s.code = ? or s.code = ? or s.code = ?) "
                    + "and nvl(a.stop_id, 0) = 0 "
                    + ((deliveryPointID != -1) ? "and a.deliverypoint_id = ?)" : ")");

            stmt = con.prepareStatement(sqlStatement);


            int idx = 1;
            stmt.setLong(idx++, stopID);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, routeControlID);
            stmt.setInt(idx++, stopnr);
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, routeID);
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "30");
            stmt.setString(idx++, "60");
            if (deliveryPointID != -1) {
                stmt.setLong(idx++, deliveryPointID);
            }

            result = stmt.executeUpdate();

        }
        catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    @Override
    public ArrayList getDetailsCollection(SelectionCriteria sc, boolean bulk) throws ServerArchipelException {
        return getDetailsCollection("", sc, bulk);
    }

    @Override
    public ArrayList getDetailsCollection(String visibleColumnsSpecification, SelectionCriteria c, boolean bulk) throws ServerArchipelException {
        return new PackingNotePDHelper().getDetailsCollection(visibleColumnsSpecification, c, bulk, getSession(), this, pdPackingNoteContainer);
    }

    @Override
    public boolean hasLinesWithPutup(long packingNoteID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            con = Transaction.getConnection();
            // A line matches when its putup type is at most 2 for customers with
            // DELNOTEFORBULKPUTUPITEMS greater than 0, at most 1 when that value is 0, or exactly
            // 3 in either case. Only the existence of a row matters.
            String sqlStatement =
                    "select PACKINGNOTELINE_ID\n"
                            + "  from PACKINGNOTELINE PNL\n"
                            + "  join PACKINGNOTE PN\n"
                            + "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"
                            + "  join DISTRIBUTIONPOINT DP\n"
                            + "    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n"
                            + "  join DEPARTMENT D\n"
                            + "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
                            + "  join CUSTOMER C\n"
                            + "    on C.CUSTOMER_ID = D.CUSTOMER_ID\n"
                            + " where PNL.PACKINGNOTE_ID = ?\n"
                            + "   and (((C.DELNOTEFORBULKPUTUPITEMS > 0 and PNL.PUTUPTYPE <= ?) or\n"
                            + "       (C.DELNOTEFORBULKPUTUPITEMS = 0 and PNL.PUTUPTYPE <= ?)) or\n"
                            + "       PNL.PUTUPTYPE = ?)";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, packingNoteID);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public boolean hasAnyLinesNotBulk(long idPackingNote) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        boolean result = false;
        try {
            con = Transaction.getConnection();
            // True when at least one line has a putup type other than 2 or 4; a line with a null
            // PUTUPTYPE does not match NOT(...) in SQL and is therefore not counted.
            sqlStatement = "SELECT PACKINGNOTELINE_ID FROM PACKINGNOTELINE WHERE PACKINGNOTE_ID = ? AND NOT(PUTUPTYPE = 2 OR PUTUPTYPE = 4)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, idPackingNote);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Get the invoice number for the given invoice header
     *
     * @param invoiceHeaderID long
     * @return long
     */
    public long getInvoiceNumber(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            con = Transaction.getConnection();
            sqlStatement = "SELECT INVOICENUMBER FROM INVOICEHEADER WHERE INVOICEHEADER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            // Returns 0 both for an unknown header and after a handled error, so callers cannot
            // tell these cases from invoice number 0.
            if (!rs.next()) {
                return 0;
            }
            return (rs.getLong(1));
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Getting Consignment Note number and email status by given ID
     *
     * @param consignmentNoteID long
     * @return ConsignmentNote
     * @throws obvatia.exceptions.ServerArchipelException
     *
     */
    public ConsignmentNote getConsignmentNoteNumberAndEmailStatus(long consignmentNoteID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        ConsignmentNote cn = null;
        try {
            con = Transaction.getConnection();
            sqlStatement = "SELECT CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, EMAILSTATUS FROM CONSIGNMENTNOTE WHERE CONSIGNMENTNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, consignmentNoteID);
            rs = stmt.executeQuery();
            // Returns null when the consignment note does not exist or the read fails.
            if (!rs.next()) {
                return cn;
            }
            int idx = 1;
            cn = new ConsignmentNote(rs.getLong(idx++));
            cn.setNoteNumber(rs.getLong(idx++));
            cn.setEmailStatus(rs.getInt(idx++));
            return cn;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return cn;
    }

    /**
     * update packingnotes for given stopid
     *
     * @param oldStopID old stop id
     * @param newStopID new stop id
     * @param rc        RouteControl
     * @throws ServerArchipelException
     */
    @Override
    public void updatePackingNotesForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr) throws ServerArchipelException {
        // Passing a null date leaves DELIVERYDATE unchanged.
        updatePackingNotesForMoveStop(oldStopID, newStopID, rc, stopnr, null);
    }

    /**
     * update packingnotes for given stopid
     *
     * @param oldStopID old stop id
     * @param newStopID new stop id
     * @param rc        RouteControl
     * @param newDate   the delivery date to update for delnote
     * @throws ServerArchipelException
     */
    @Override
    public void updatePackingNotesForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr, Date newDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement = "update PACKINGNOTE\r\n" +
                    "   set STOP_ID         = ?,\r\n" +
                    "       ROUTECONTROL_ID = ?,\r\n" +
                    "       STOPNUMBER      = ?,\r\n" +
                    "       ROUTE_ID        = ?,\r\n" +
                    "       DEADLINE        = ?,\r\n" +
                    "       SYSTEMUSER_ID   = ?,\r\n" +
                    "       TIMESTAMP       = ? ";
            // DELIVERYDATE is set only when a new date is given; its placeholder comes before the
            // WHERE parameter, so the bind order below follows the same condition.
            if (newDate != null) {
                sqlStatement += ", DELIVERYDATE = ? ";
            }
            // Every packing note on the old stop is moved, whatever its status.
            sqlStatement += " where STOP_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, newStopID);
            stmt.setLong(idx++, rc.getID());
            stmt.setLong(idx++, stopnr);
            stmt.setLong(idx++, rc.getRoute().getID());
            // DEADLINE is taken from the route control's packing deadline; when there is none, it
            // is explicitly set to null.
            if (rc.getPackingDeadline() == null) {
                stmt.setNull(idx++, Types.TIME);
            } else {
                stmt.setTime(idx++, rc.getPackingDeadline());
            }
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            if (newDate != null) {
                stmt.setDate(idx++, newDate);
            }
            stmt.setLong(idx++, oldStopID);

            stmt.executeUpdate();
        }
        catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * update packingnotes for given stopid
     *
     * @param stopID stop id
     * @throws ServerArchipelException
     */
    @Override
    public void updatePackingNotesForCancelStop(long stopID) throws ServerArchipelException {
        // Delegates to the list form so that a single stop and several stops are cleared the same
        // way.
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        updatePackingNotesForCancelStop(stopList);
    }

    /**
     * update packingnotes for given array of stopids
     *
     * @param stopList stop id
     * @throws ServerArchipelException
     */
    @Override
    public void updatePackingNotesForCancelStop(ArrayList stopList) throws ServerArchipelException {
        // An empty list would make the IN list empty, so nothing is done.
        if (stopList == null || stopList.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {

            // Detaches the notes from stop, route control and route; the stop number becomes 0
            // instead of null.
            sqlStatement = "update packingnote set " +
                    "stop_id = null," +
                    "routecontrol_id = null," +
                    "stopnumber = 0," +
                    "route_id = null," +
                    "systemuser_id = ?," +
                    "timestamp = ? " +
                    "where stop_id in (" + getParams(stopList.size()) + ")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            // Stop IDs start at placeholder 3, after the user ID and timestamp. Each list element
            // must be a Stop, or the cast fails.
            for (int i = 0; i < stopList.size(); i++) {
                stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
            }

            stmt.executeUpdate();
        }
        catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * update packingnotes for given stopid
     *
     * @param stopID stop id
     * @param stopnr stopnumber
     * @throws ServerArchipelException
     */
    @Override
    public void updatePackingNotesForStopNumber(long stopID, int stopnr) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement = "update packingnote set " +
                    "stopnumber = ?," +
                    "systemuser_id = ?," +
                    "timestamp = ? " +
                    "where stop_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, stopnr);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, stopID);

            stmt.executeUpdate();

        }
        catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber) throws ServerArchipelException {
        // Delegates with the third argument set to false.
        return getNotAssignedDelNotes(routeControl, tabNumber, false);
    }



    @Override
    public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber, boolean forRouteFinalization)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null  ;
        ResultSet rs = null;

        long statusPN = appServerCache.getStatusID("PN", "10", getSession().getLocale());
        long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
        long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

        try {

    		// True when the driving date is today or later; such route controls take unassigned
    		// notes of any delivery date, past ones only notes dated up to the driving date.
    		boolean isFutureRouteControl = ABSDateUtils.compareSQLDates(routeControl.getDrivingDate(),
    				new Date(System.currentTimeMillis())) >= 0;

            String sqlColumns = "select DISTINCT PN.PACKINGNOTE_ID, PN.NOTENUMBER noteNr, PN.DELIVERYPOINT_ID, "
                + "CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, "
            	+  "\t\tPN.DELIVERYDATE, STOP.STOP_ID, PN.STATUS_ID, STOP.SERVICES, STOP.STOPNUMBER, "
            	+  "PN.ORIGIN, PN.SYSTEMUSER_ID, PN.TIMESTAMP, PN.ROUTECONTROL_ID ";

            String sqlTables = "from PACKINGNOTE PN, STOP, DISTRIBUTIONPOINT, DEPARTMENT, CUSTOMER, BUSINESSUNIT BU ";

            String sqlWhere =
                    "where PN.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
                    // link between customer and the RC
                    + " and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
                    + " and DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "

                    + " and STOP.ROUTECONTROL_ID = ? "                           // routeControl.getID()
                    + " and STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID "
                    + " and PN.STATUS_ID IN ("+ statusPN +", "+ statusInProgress +", "+ statusPrinted +") "
                    + " and STOP.STATUS IN (0, 3) "
                    + " and (PN.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR nvl(PN.DELIVERYPOINT_ID, 0) = 0 "
                    + " OR nvl(STOP.DELIVERYPOINT_ID, 0) = 0) "
                    + " and PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
                    + " and BU.PLANT_ID = ? " // routeControl.getPlant().getID()
                    ;

            // Finalization also includes notes already assigned to this route control that still
            // have at least one uninvoiced line, and unassigned notes for the next 7 days whose
            // delivery date falls on no active route day of the customer.
            if (forRouteFinalization){
                sqlWhere +=
                    " and ( "
                        +    "(nvl(PN.ROUTECONTROL_ID, 0) = 0 "
                        +     "  and PN.INVOICESTATUS = 0"
                        +     "  and PN.DELIVERYDATE <= ?) "// routeControl.getOriginalDrivingDate()
                        + " or "  // or
                        +    " (PN.ROUTECONTROL_ID = ? "// routeControl.getID()
                        +     "  and exists (select 1 "
                        +         "        from PACKINGNOTELINE PNL "
                        +         "       where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                        +         "         and PNL.INVOICEHEADER_ID is null)) "
                        + "or "  // or
                        +    " (nvl(PN.ROUTECONTROL_ID, 0) = 0 "
                        +     "  and PN.INVOICESTATUS = 0"
                        +     "  and PN.DELIVERYDATE > ? and PN.DELIVERYDATE < ?" // original driving date and seven days later
                        +     "  and not exists   (select 1 "
                        +         "        from ROUTESTOP RS "
                        +         "        join ROUTE R "
                        +         "          on R.ROUTE_ID = RS.ROUTE_ID "
                        +         "       where PN.DELIVERYDATE between RS.DATEACTIVE and RS.DATEINACTIVE "
                        +         "         and RS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
                        +         "         and GETDAYNUMBER(PN.DELIVERYDATE) = R.DRIVINGDAY_ID)"
                        +     ")"
                        + ") "
                         ;
            } else {
                sqlWhere +=
                    	// link between the PN and the RC
                        " and nvl(PN.ROUTECONTROL_ID, 0) = 0 "
                        + " and PN.INVOICESTATUS = 0";
                if(!isFutureRouteControl)
                	sqlWhere += " and PN.DELIVERYDATE <= ? ";
             }

            if (tabNumber > 0) {
                sqlWhere += getOriginClauseForNotAssinedDelNote(tabNumber);
            }

            String sqlStatement = sqlColumns + sqlTables + sqlWhere;
            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound in the order the placeholders appear: route control and plant
            // first, then the branch-specific dates, then the origin for the tab clause.
            // Reordering any appended clause requires reordering these binds.
            int idx = 1;
            stmt.setLong(idx++, routeControl.getID());
            stmt.setLong(idx++, routeControl.getPlant().getID());

            // Finalization binds four values: original driving date, route control ID, original
            // driving date again as the lower bound, and that date plus 7 as the upper bound.
            if (forRouteFinalization){
                stmt.setDate(idx++, routeControl.getOriginalDrivingDate());
                stmt.setLong(idx++, routeControl.getID());

                // The third finalization branch takes notes dated strictly after the original
                // driving date and before that date plus 7 days, e.g. original 2 -> 3..8 of the
                // same month; dates 3 to 8 qualify, the 9th does not.
                Date originalDrivingDatePlus7 = Date.valueOf(routeControl.getOriginalDrivingDate().toLocalDate().plusDays(7));
                stmt.setDate(idx++, routeControl.getOriginalDrivingDate());
                stmt.setDate(idx++, originalDrivingDatePlus7);
            } else if (!isFutureRouteControl){
                java.sql.Date drivingDate = routeControl.getDrivingDate();
                stmt.setDate(idx++, drivingDate);
            }

            // Only tabs 1 and 3 add a placeholder; for any other positive tab the clause is empty,
            // so binding index idx here relies on the driver accepting or ignoring the extra
            // value.
            if (tabNumber > 0) {
                // origin value compared in the tab-specific clause
                stmt.setInt(idx, 11);
            }

            ArrayList<PackingNote> al = new ArrayList<>();

            int index;
            rs = stmt.executeQuery();

            // Columns are read by position, so this sequence must match the order of the select
            // list exactly.
            while (rs.next()) {

                index = 1;

                PackingNote pn = new PackingNote(rs.getLong(index++));
                pn.setNoteNumber(rs.getLong(index++));
                pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                genericLoadInfo(pn.getDeliveryPoint());
                pn.getDeliveryPoint().setCustomer(new Customer(rs.getLong(index++)));
                pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(index++));
                pn.setDeliveryDate(rs.getDate(index++));
                pn.setStop(new Stop(rs.getLong(index++)));
                pn.setStatus(new Status(rs.getLong(index++)));
                genericLoadInfo(pn.getStatus());
                pn.getStop().setServices(rs.getInt(index++));
                pn.getStop().setStopNumber(rs.getInt(index++));
                pn.setOrigin(rs.getInt(index++));
                pn.setSystemUserID(rs.getLong(index++));
                pn.setTimestamp(rs.getTimestamp(index++));

                // ROUTECONTROL_ID is nullable; getLong returns 0 for NULL, so wasNull decides
                // whether a route control is attached.
                long id = rs.getLong(index++);
                if(!rs.wasNull()) {
                    pn.setRouteControl(new RouteControl(id));
                }

                al.add(pn);
            }

            // DISTINCT in SQL does not order rows; results are sorted here by note number
            // ascending.
            Collections.sort(al, new MyPNComparator());
            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any failure the exception handler is called and null is returned, so callers must
            // handle null as well as an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * For every batch type, an according 'Origin' of the 'PackingNote' does exist.
     * Based no the batch type this method creates an additional 'where'-part.
     *
     * @param tabNumber batch type
     */
    private static String getOriginClauseForNotAssinedDelNote(int tabNumber) {
        String result = "";
        switch (tabNumber) {
            case 1 : // INTERNAL: in case it's not a direct sale, then retrieve direct sales delivery notes
                result = "and PN.ORIGIN <> ?\r\n";
                break;
            case 3 : // SHOPSNOW: in case it's a shopsnow, then retrieve shopsnow delivery notes
                result = "and PN.ORIGIN = ?\r\n";
                break;
            default : // in any other case: the DeliveryNote.origin is not relevant
        }
        return result;
    }

   /**
    * Links the Delivery Note to the given stop
    */
    @Override
    public void updatePackingNoteWithStop (long packingNoteID, Stop stop) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // for delivery date : Update only if the packingnote status != 'Printed' (status row = 30)
        	sqlStatement = "UPDATE PACKINGNOTE SET STOPNUMBER = ?, STOP_ID = ?, " +
                   "ROUTECONTROL_ID = ?, ROUTE_ID = ?, " + ((stop.getRouteControl().getDrivingDate() != null) ?
                    		" DELIVERYDATE = ( CASE WHEN PACKINGNOTE.STATUS_ID != " +
                    		"                    ( SELECT S.STATUS_ID " +
                    		"FROM STATUS S WHERE S.STATUSTYPE='PN' " +
                    		"AND S.CODE='30') then ?" +
                    		"                    ELSE PACKINGNOTE.DELIVERYDATE END ), ":" ") +
                           "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setInt(idx++, stop.getStopNumber());
            stmt.setLong(idx++, stop.getID());
            stmt.setLong(idx++, stop.getRouteControl().getID());
            stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());

            // Binding must follow the same null check used to build the SQL so the placeholder
            // count matches.
            if (stop.getRouteControl().getDrivingDate() != null)
                stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());

            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, packingNoteID);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

   /**
    * Links the Delivery Note to the given stop and sets its delivery date
    */
    @Override
    public void updatePackingNoteWithStopForDelivery (long packingNoteID, Stop stop) throws ServerArchipelException{

       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       String sqlStatement = null;
       try {
       	// Unlike updatePackingNoteWithStop, DELIVERYDATE always has a placeholder here, regardless
       	// of status.
       	sqlStatement = "update PACKINGNOTE SET STOPNUMBER = ?, STOP_ID = ?, " +
                  "ROUTECONTROL_ID = ?, ROUTE_ID = ?,  DELIVERYDATE = ? , "
                        + "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                        + " where PACKINGNOTE_ID = ? ";

           stmt = con.prepareStatement(sqlStatement);

           int idx = 1;
           stmt.setInt(idx++, stop.getStopNumber());
           stmt.setLong(idx++, stop.getID());
           stmt.setLong(idx++, stop.getRouteControl().getID());
           stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());

           // When the driving date is null the DELIVERYDATE placeholder still exists but is
           // skipped here, so every later value shifts one position and the last placeholder is
           // left unbound.
           if (stop.getRouteControl().getDrivingDate() != null)
               stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());

           stmt.setLong(idx++, getSession().getSysUserProfile().getID());
           stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(idx++, packingNoteID);

           stmt.executeUpdate();
       } catch (SQLException e) {
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(stmt);
       }
   }

    @Override
    public void setBtCreatedPerCust(Hashtable btCreatedPerCust){
        setSessionVariable("btCreatedPerCust", btCreatedPerCust);
    }

    @Override
    public Hashtable getBtCreatedPerCust(){
        // The supplied empty Hashtable is returned when the session holds no value under this key.
        return getSessionVariable("btCreatedPerCust", new Hashtable());
    }

    // comparator class to sort Packing Notes by their notenumber
    private static class MyPNComparator implements Comparator{
    	MyPNComparator () {}  // constructor

    	@Override
        public int compare ( Object o1 , Object o2 ) {
            long pnNumber1 = ((PackingNote) o1).getNoteNumber();
            long pnNumber2 = ((PackingNote) o2).getNoteNumber();
            return Long.compare(pnNumber1, pnNumber2);
        }
}

    /**
     * checks if there exists delivery notes of type bulk
     */
     @Override
    public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null ;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // A bulk note is one that references itself as its bulk note; only departments flagged
            // for bulk deliveries and notes in status codes 10 or 20 count.
            sqlStatement = "SELECT COUNT(*) FROM CUSTOMER C, DEPARTMENT D, DISTRIBUTIONPOINT DP, PACKINGNOTE P, " +
                           "STATUS S WHERE P.STATUS_ID = S.STATUS_ID " +
                           "      AND S.STATUSTYPE = ? AND (S.CODE = ? OR S.CODE = ?) " +
                           "      AND C.CUSTOMER_ID = ? " +
                           "      AND P.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                           "      AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID " +
                           "      AND D.CUSTOMER_ID = C.CUSTOMER_ID " +
                           "      AND P.PACKINGNOTE_ID = P.BULKPACKINGNOTE_ID " +
                           "      AND D.BULKDELIVERIESDEPT = 'Y' " +
                           "      AND D.DEPARTMENT_ID = ? AND P.ORIGIN = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, "PN");
            stmt.setString(2, "20");
            stmt.setString(3, "10");
            stmt.setLong(4, customerID);
            stmt.setLong(5, departmentID);
            // The origin value 6 is bound as the fixed origin for bulk notes.
            stmt.setInt(6, 6);

            rs = stmt.executeQuery();
            if (!rs.next()) return false;

            long k = rs.getLong(1);
            // COUNT(*) always yields one row, so the false branch above is reached only on an
            // unexpected empty result.
            return (k > 0) ? true : false;
        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
              return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // finds the PN for the given delivery date and distribution point that has not been invoiced,
    // and which can therefore be updated with the bulk packing note. If there is none,
    // null is returned and the Packing Note has to be created
    @Override
    public PackingNote getNotInvoicedPackingNote(long distributionPointID,
			Date deliveryDate,
			int origin)
    		throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Only self-referencing bulk notes in status 10 or 20 whose INVOICESTATUS differs from
            // 2 are candidates; if several match, the first row returned is used, in no specified
            // order.
            sqlStatement = "select P.PACKINGNOTE_ID, P.NOTENUMBER from PACKINGNOTE P, STATUS S " +
                    " where P.DISTRIBUTIONPOINT_ID = ? and P.DELIVERYDATE = ? and P.STATUS_ID = S.STATUS_ID" +
                    " and S.STATUSTYPE = ? and (S.CODE = ? OR S.CODE = ?) and P.PACKINGNOTE_ID = P.BULKPACKINGNOTE_ID" +
                    " and P.ORIGIN = ? and P.INVOICESTATUS <> ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointID);
            stmt.setDate(2, deliveryDate);
            stmt.setString(3, "PN");
            stmt.setString(4, "20");
            stmt.setString(5, "10");
            stmt.setInt(6, origin);
            stmt.setInt(7, 2);

            rs = stmt.executeQuery();
            if (!rs.next()) return null;

            PackingNote pn = new PackingNote(rs.getLong(1));
            pn.setNoteNumber(rs.getLong(2));
            pn.setOrigin(origin);
            return pn;
        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
              return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    //-----------------------------------------------------------------------------
    @Override
    // updates the Packing Note with the 'bulk packing note ID'
    public void setBulkPackingNote(long pnID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // Marks the note as its own bulk note, which is the condition the bulk queries above
            // test for.
            sqlStatement = "update PACKINGNOTE set BULKPACKINGNOTE_ID = PACKINGNOTE_ID where PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, pnID);

            stmt.executeUpdate();

        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    // returns the number of additional delivery notes for the given PN
    //-----------------------------------------------------------------------------
    public int getNumberOfAdditionalDeliveryNotes(long pnID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Sequence numbers 2 and higher count as additional notes, so a note with containers
            // 1, 2 and 3 returns 2.
            sqlStatement = "select count(*) from packingnotecontainer pnc where pnc.packingnote_id = ?" +
                      " and pnc.sequencenumber >= 2 ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnID);
            rs = stmt.executeQuery();
            if (!rs.next()) return 0;
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    //-----------------------------------------------------------------------------
    @Override
    public Date getDeliveryDate (long packingnoteID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select PN.DELIVERYDATE from PACKINGNOTE PN " +
                           "where PN.PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);

            rs = stmt.executeQuery();
            if (!rs.next()) return null;

            return rs.getDate(1);
        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    @Override
    // locks the packing notes of the given routecontrol
    //-----------------------------------------------------------------------------
    public void lockPackingNotes(long routeControlID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt  = null;

        try {
            // NOWAIT makes the lock attempt fail at once if another session holds any of these
            // rows; the rows stay locked until the surrounding transaction ends, and the result
            // set is never read.
            stmt = con.prepareStatement("select p.packingnote_id from packingnote p " +
                                        " where p.routecontrol_id = ? " +
                                        " for update nowait");

            stmt.setLong(1, routeControlID);
            stmt.execute();

        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    //-----------------------------------------------------------------------------
    @Override
    public void updatePackingNoteStatus (long packingNoteID, long statusID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt  = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update packingnote set status_id = ?,systemuser_id = ?,timestamp = ? where packingnote_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, statusID);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, packingNoteID);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing is wrapped separately so a close failure goes through the exception handler
            // rather than escaping from finally.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    //-------------------------------------------------------------------------------------
   private static String getLockAndGetUpdateInfo() {
       // FOR UPDATE locks the note row until the transaction ends, reading who last changed it and
       // when.
       return "select systemuser_id, timestamp from PACKINGNOTE " +
              "where packingnote_id = ? for update";
   }

   //----------------------------------------------------------------------
    /**
     * returns a list of outstanding packing notes for the customer. These are packing notes
     * with status code 10 or 20
     */
    @Override
    public ArrayList getOutstandingNotes(long customerID, long buID)
                    throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt  = null;
        ResultSet rs = null;
        try {
            // Outstanding means status code 10 or 20, restricted to the processing business unit
            // and ordered by note number in SQL.
            long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.NOTENUMBER " +
                                 "from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                                 "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                                 "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? " +
                                 "and PN.STATUS_ID in (?, ?) and PN.PROCESSBUSINESSUNIT_ID = ? " +
                                 "order by PN.NOTENUMBER ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, statusNew);
            stmt.setLong(3, statusInProgress);
            stmt.setLong(4, buID);

            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();
            while (rs.next()) {
                PackingNote pn = new PackingNote(rs.getLong(1));
                pn.setDeliveryDate(rs.getDate(2));
                pn.setNoteNumber(rs.getLong(3));

                al.add(pn);
            }
            return al;
        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
              // Failures return null instead of an empty list.
              return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    @Override
    public ArrayList getOutstandingNotInvoicedNotes(long customerID, long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Status IDs are resolved through the cache for the session locale before the query,
            // then bound as numeric IDs.
            long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
            long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());

            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.NOTENUMBER " + "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
                    "from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " + "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
                    "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " + "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
                    "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                    "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" + "DEP.CUSTOMER_ID = ? and " +
                    "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" + "PN.STATUS_ID in (?, ?, ?) and " +
                    "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" + "PN.INVOICEBUSINESSUNIT_ID = ? and \n" +
                    "                                 exists ( SELECT 1 \n" +
                    "                                              FROM  PACKINGNOTELINE PNLINE\n" +
                    "                                              WHERE PNLINE.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and \n" +
                    "                                                    nvl(PNLINE.INVOICEHEADER_ID, 0) = 0)\n" +
                    "                            order by PN.NOTENUMBER ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, statusNew);
            stmt.setLong(3, statusInProgress);
            stmt.setLong(4, statusProcessed);
            stmt.setLong(5, buID);

            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();

            PackingNote pn;
            while (rs.next()) {
                // Only ID, delivery date and note number are filled. Other fields of the returned
                // notes stay at their defaults.
                pn = new PackingNote(rs.getLong(1));
                pn.setDeliveryDate(rs.getDate(2));
                pn.setNoteNumber(rs.getLong(3));
                al.add(pn);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after the handler returned without throwing. Callers then get null instead
        // of a list.
        return null;
    }

    @Override
    public List<PackingNote> getNotesForBulkConsignment(long customerID, Date toDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select PN.PACKINGNOTE_ID, PN.NOTENUMBER\n" + "  from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP\n" +
                            " where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
                            "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" + "   and DEP.CUSTOMER_ID = ?\n" +
                            "   and PN.STATUS_ID = ?\n" + "   and PN.DELIVERYDATE = ?\n" +
                            "   and NVL(PN.CONSIGNMENTNOTE_ID, 0) = 0\n" +
                            "   and PN.CORRECTCONSIGNMENTNOTE = 0\n" + "   and PN.ORIGIN = 3\n" +
                            "   and (not exists (select 1\n" + "                      from PACKINGNOTE CN\n" +
                            "                     where CN.CORRECTIONFORNOTE_ID = PN.PACKINGNOTE_ID\n" +
                            "                       and CN.CORRECTCONSIGNMENTNOTE = 1))";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setDate(index++, toDate);

            List<PackingNote> al = new ArrayList<>();

            rs = stmt.executeQuery();
            PackingNote pn;
            while (rs.next()) {
                // Reset per row because the index is shared with the parameter binding above.
                index = 1;
                pn = new PackingNote(rs.getLong(index++));
                pn.setNoteNumber(rs.getLong(index++));
                al.add(pn);
            }

            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Same as above: null signals a failure that the handler did not rethrow.
        return null;
    }

    @Override
    public double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean weightBySize)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = null;

            // With weightBySize the weight comes from the product size row matching the line's
            // size definition. Lines without such a row drop out of the sum.
            if (weightBySize) {
                sqlStatement =
                        "select sum(b.deliveredamount * prod.theoreticalweight)\n" + "  from packingnote a, packingnoteline b, productsize prod\n" +
                                " where a.packingnote_id = ?\n" + "   and a.packingnote_id = b.packingnote_id\n" +
                                "   and b.product_id = prod.product_id\n" +
                                "   and prod.sizedefinition_id = b.sizedefinition_id";
            } else {
                sqlStatement =
                        "select sum(b.deliveredamount*c.theoreticalweight) from packingnote a, packingnoteline b, product c " +
                                "where a.packingnote_id = ? and a.packingnote_id = b.packingnote_id and b.product_id = c.product_id ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            rs = stmt.executeQuery();
            // An aggregate without group by always returns one row. A null sum, such as a note
            // with no lines or no matching product size, is read as 0 by getDouble.
            if (!rs.next()) {
                return 0d;
            }
            return rs.getDouble(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler does not throw, so a failure is returned as weight 0.
        return 0d;
    }

    @Override
    public boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from packingnoteline l , packingnote n " +
                    "where n.packingnote_id = ? " +
                    "      and n.packingnote_id = l.packingnote_id " +
                    "      and l.deliveredamount < l.tobedeliveredamount ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, bulkPackingnoteID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            // Any line whose delivered amount is below the amount to be delivered counts as a
            // shortage.
            return rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // A failure that is not rethrown reads as no shortages.
        return false;
    }

    @Override
    public long getPackingNoteInProgress(long distributionpointID, long deliverypointID, long processBUID,
                                         Date deliveryDate, long plantDeptID, long internalBusinessUnitId)
            throws ServerArchipelException {
        // Same lookup with fromScansAndCounts false, so the origin filter is added only when the
        // internal calculation module is active.
        return getPackingNoteInProgress(distributionpointID, deliverypointID, processBUID, deliveryDate, plantDeptID,
                internalBusinessUnitId, false);
    }


    @Override
    public long getPackingNoteInProgress(long distributionpointID, long deliverypointID, long processBUID,
                                         Date deliveryDate, long plantDeptID, long internalBusinessUnitId,
                                         boolean fromScansAndCounts) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // whether the internal calculation module is active
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        try {
            String sqlStatement = "select a.packingnote_id \n" +
                    "from packingnote a, status s \n" + "where a.distributionpoint_id = ? \n" +
                    "      and a.deliverypoint_id = ? \n" + "      and a.processbusinessunit_id = ? \n" +
                    "      and a.deliverydate = ? \n" + "      and a.status_id = s.status_id \n" +
                    "      and (s.code = ? or s.code = ?) \n" +
                    (plantDeptID > 0 ? "      and a.plantdepartment_id = ? \n" : "");
            // The same condition must guard the bind at the origin parameter, or every later
            // placeholder shifts by one.
            if (hasInternalCalc || fromScansAndCounts) {
                sqlStatement = sqlStatement + " and a.origin = ? ";
            }

            if (hasInternalCalc) {
                sqlStatement = sqlStatement + "      and a.internalprocessingbu_id = ? \n";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, distributionpointID);
            stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, processBUID);
            stmt.setDate(idx++, deliveryDate);
            // Codes are bound as strings because the query compares STATUS.CODE, not STATUS_ID.
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "20");
            // Must mirror the plantDeptID > 0 check in the SQL text so the placeholder count
            // matches.
            if (plantDeptID > 0) {
                stmt.setLong(idx++, plantDeptID);
            }

            // Binds must follow the order in which the optional clauses were appended: plant
            // department, origin, then internal processing business unit.
            if (hasInternalCalc || fromScansAndCounts) {
                stmt.setInt(idx++, 2);
            }

            if (hasInternalCalc) {
                stmt.setLong(idx++, internalBusinessUnitId);
            }

            rs = stmt.executeQuery();
            // No matching note gives 0. If several match, only the first row's ID is returned.
            if (!rs.next()) {
                return 0;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // 0 is returned both when no note matches and on a failure the handler does not rethrow.
        return 0;
    }

    @Override
    public long getRouteID(long packingnoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select PN.ROUTE_ID " + "from PACKINGNOTE PN " + "where PN.PACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An unknown packing note yields 0, and so does a null ROUTE_ID, because getLong
                // returns 0 for SQL null.
                return 0;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public PackingNote getPackingNoteInfoForPrintingContainerLabels(long packingnoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select pn.packingnote_id, pn.notenumber, pn.deliverydate, " +
                    "        dp.distributionpoint_id, dp.distributionpointnumber, dp.description," +
                    "        d.department_id, d.departmentnumber, d.description," +
                    "        c.customer_id, c.customernumber, c.name," +
                    "        r.route_id, r.routenumber, r.description, " +
                    "        dy.day_id, dy.daynumber," + "        e.employee_id, e.employeenumber, e.name," +
                    "        pn.stopnumber from packingnote pn " +
                    "         left outer join (route r " +
                    "            left outer join employee e on e.employee_id = r.driver_id and e.plant_id = r.plant_id " +
                    "           left outer join day dy on dy.day_id = r.drivingday_id) " +
                    "        on r.route_id = pn.route_id, " +
                    "       distributionpoint dp, department d, customer c " +
                    "where pn.distributionpoint_id = dp.distributionpoint_id " +
                    "       and dp.department_id = d.department_id " + "       and d.customer_id = c.customer_id " +
                    "       and pn.packingnote_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            rs = stmt.executeQuery();
            // The inner joins on distribution point, department and customer mean a note missing
            // any of these yields null, like an unknown ID.
            if (!rs.next()) {
                return null;
            }
            PackingNote pn = new PackingNote(packingnoteID);
            pn.setNoteNumber(rs.getLong(2));
            pn.setDeliveryDate(rs.getDate(3));
            pn.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
            pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(5));
            pn.getDistributionPoint().setDescription(rs.getString(6));
            pn.getDistributionPoint().setDepartment(new Department(rs.getLong(7)));
            pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(8));
            pn.getDistributionPoint().getDepartment().setDescription(rs.getString(9));
            pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(10)));
            pn.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(11));
            pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(12));

            long id = rs.getLong(13);
            // The route comes from an outer join. A null ROUTE_ID means no route, and then the
            // route, driving day, driver and stop number all stay unset.
            if (!rs.wasNull()) {
                pn.setRoute(new Route(id));
                pn.getRoute().setRouteNumber(rs.getInt(14));
                pn.getRoute().setDescription(rs.getString(15));
                pn.getRoute().setDrivingDay(new Day(rs.getLong(16)));
                pn.getRoute().getDrivingDay().setDayNumber(rs.getByte(17));
                id = rs.getLong(18);
                // The driver is joined separately, so a route can exist without a driver. Column
                // 18 is checked for null on its own.
                if (!rs.wasNull()) {
                    pn.getRoute().setDriver(new Employee(id));
                    pn.getRoute().getDriver().setEmployeeNumber(rs.getLong(19));
                    pn.getRoute().getDriver().setName(rs.getString(20));
                }
                // Stop number is set only when a route exists, even though it is a packing note
                // column.
                pn.setStopNumber(rs.getInt(21));
            }

            return pn;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList<PackingNote> getAllForExportToPassePartout(Date minDate, Date maxDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null if preparing or running the query fails, so callers get null rather than an
        // empty list in that case.
        ArrayList<PackingNote> al = null;
        try {
            String sqlStatement = "select A.PACKINGNOTE_ID,\n" + "       A.NOTENUMBER,\n" +
                    "       E.CUSTOMERNUMBER,\n" + "       E.NAME,\n" + "       A.DELIVERYDATE,\n" + "       P.CODE,\n" +
                    getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT",
                            String.valueOf(getSession().getCurrentLanguage().getID())) + "       B.DELIVEREDAMOUNT,\n" +
                    "       SZ.CODE           SZ_CODE,\n" + "       FM.CODE           FM_CODE\n" +
                    "  from PACKINGNOTE A\n" + "  left outer join(PACKINGNOTELINE B\n" +
                    "  join PRODUCT P\n" + "    on B.PRODUCT_ID = P.PRODUCT_ID\n" + "  join SIZEDEFINITION SZ\n" +
                    "    on B.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\n" + "  join FINISHINGMETHOD FM\n" +
                    "    on B.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID) on A.PACKINGNOTE_ID = B.PACKINGNOTE_ID, DISTRIBUTIONPOINT C, DEPARTMENT D, CUSTOMER E, STATUS S\n" +
                    " where A.STATUS_ID = S.STATUS_ID\n" + "   and S.CODE = ?\n" +
                    "   and A.PROCESSBUSINESSUNIT_ID = ?\n" + "   and A.DELIVERYDATE >= ?\n" +
                    "   and A.DELIVERYDATE <= ?\n" + "   and A.DISTRIBUTIONPOINT_ID = C.DISTRIBUTIONPOINT_ID\n" +
                    "   and C.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + "   and D.CUSTOMER_ID = E.CUSTOMER_ID\n" +
                    " order by E.CUSTOMERNUMBER, A.DELIVERYDATE, A.NOTENUMBER";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "30");
            // Uses the session's current business unit, not a parameter, so results depend on the
            // caller's session.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setDate(index++, minDate);
            // Both date bounds are inclusive.
            stmt.setDate(index, maxDate);

            rs = stmt.executeQuery();
            // The fetch size is only used as the initial capacity. The list still grows as rows
            // are added.
            al = new ArrayList<>(rs.getFetchSize());

            // -1 is never a real note ID, so the first row always opens a new note.
            long prevID = -1;
            long id;
            PackingNote pn = null;
            PackingNoteLine pnl;
            while (rs.next()) {
                index = 1;
                id = rs.getLong(index++);
                // Rows are grouped by note ID. A new note starts whenever the ID changes, so lines
                // of one note are collected together only when their rows arrive one after
                // another.
                if (id != prevID) {
                    if (pn != null) {
                        al.add(pn);
                    }
                    pn = new PackingNote(id);
                    pn.setNoteNumber(rs.getLong(index++));
                    pn.setDistributionPoint(new DistributionPoint());
                    pn.getDistributionPoint().setDepartment(new Department());
                    pn.getDistributionPoint().getDepartment().setCustomer(new Customer());
                    pn.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
                    pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
                    pn.setDeliveryDate(rs.getDate(index++));
                    prevID = id;
                }
                // Whether a line is read depends on wasNull() for the column read just before. For
                // a new note that is the delivery date. For a further row of the same note it is
                // the note ID.
                if (!rs.wasNull()) {
                    pnl = new PackingNoteLine();
                    pnl.setProduct(new Product());
                    pnl.getProduct().setCode(rs.getString(index++));
                    pnl.getProduct()
                            .addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                                    rs.getString(index++)));
                    pnl.setDeliveredAmount(rs.getInt(index++));
                    pnl.setSizeDefinition(new SizeDefinition());
                    pnl.getSizeDefinition().setCode(rs.getString(index++));
                    pnl.setFinishingMethod(new FinishingMethod());
                    pnl.getFinishingMethod().setCode(rs.getString(index));
                    pn.addPackingNoteLine(pnl);
                }
            }
            // The loop adds a note only when the next ID appears, so the last note is added here.
            // With no rows the list stays empty.
            if (pn != null) {
                al.add(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void insertPackingNoteTax(PackingNoteTax pnt) throws ServerArchipelException {
        PreparedStatement stmt = null;
        // One timestamp per insert, taken before the statement runs.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        java.sql.Connection conn = Transaction.getConnection();

        try {
            String sqlStatement =
                    "insert into PACKINGNOTETAX (PACKINGNOTE_ID, TAXGROUPCODE, TAXGROUPDESCRIPTION, TAXPERCENTAGE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, pnt.getPackingnoteID());
            stmt.setString(2, pnt.getTaxGroupCode());
            stmt.setString(3, pnt.getTaxGroupDescription());
            stmt.setDouble(4, pnt.getTaxPercentage());
            stmt.setDouble(5, pnt.getAmount());
            // The inserting user is taken from the session profile, not from the tax object.
            stmt.setLong(6, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(7, timestamp);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // A failure while closing is passed to the handler separately, so it is not lost
            // behind an insert failure already handled.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }


    /**
     * This method gets delivery notes to deliver for an ASCII file.
     *
     * @param passNumbers If true, delivery numbers are passed in, otherwise
     * delivery ids.
     * @return ArrayList of PackingNote objects.
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getDeliveryNotesForAsciiPrinting(ArrayList notes, boolean passNumbers) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            // An empty or null list gives null, not an empty list.
            if (notes == null || notes.isEmpty()) {
                return null;
            }
            String inClause = "";
            Iterator it = notes.iterator();
            StringBuilder resultInClause = new StringBuilder("");
            while (it.hasNext()) {

                long id = ((Long) it.next()).longValue();
                // No comma before the first id, e.g. ids 5 and 7 give "5,7".
                if ("".equals(resultInClause.toString())) {
                    ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, ""+id);
                } else {
                    ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, ","+id);
                }
            }

            // The same list is matched against note numbers or packing note ids depending on
            // passNumbers.
            if (passNumbers) {
                inClause = " and h.notenumber in (" + resultInClause.toString() + ") ";
            } else {
                inClause = " and h.packingnote_id in (" + resultInClause.toString() + ") ";
            }
            String sqlStatement = "select h.packingnote_id, h.notenumber, h.deliverydate, " +
                    "       dp.distributionpoint_id, dp.distributionpointnumber, dp.description dp_desc, " +
                    "       d.department_id, d.departmentnumber, d.description dep_desc, " +
                    "       c.customer_id, c.customernumber, c.name cust_name, c.extraname1, c.extraname2, " +
                    "       c.language_id, lang.code lang_code, " +
                    "       c.visitaddress_id, a.street, a.street2, a.city, a.state, a.zipcode, " +
                    "       h.routecontrol_id, rc.drivernumber, h.daynumber, " +
                    "       r.route_id, r.routenumber, r.description route_desc, " +
                    "       e.employee_id, e.employeenumber, e.name, e.searchname, " +
                    "       h.remark, h.stopnumber " +
                    "from packingnote h left outer join routecontrol rc on h.routecontrol_id = rc.routecontrol_id " +
                    "                   left outer join route r on h.route_id = r.route_id " +
                    "                   left outer join employee e on h.employee_id = e.employee_id " +
                    "     , distributionpoint dp, department d, customer c, address a, languages lang " +
                    "where h.distributionpoint_id = dp.distributionpoint_id " +
                    "      and dp.department_id = d.department_id " +
                    "      and d.customer_id = c.customer_id " +
                    "      and c.language_id = lang.language_id " +
                    "      and c.visitaddress_id = a.address_id " + inClause +
                    " order by h.notenumber ";

            // Distribution point, department, customer, language and visit address are inner
            // joins, so notes lacking any of them are not returned. Route control, route and
            // employee are outer joins and may be null.
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                long id;
                PackingNote pn = new PackingNote(rs.getLong(1));
                pn.setNoteNumber(rs.getLong(2));
                pn.setDeliveryDate(rs.getDate(3));
                pn.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(5));
                pn.getDistributionPoint().setDescription(rs.getString(6));
                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(7)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(8));
                pn.getDistributionPoint().getDepartment().setDescription(rs.getString(9));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(10)));
                pn.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(11));
                pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(12));
                pn.getDistributionPoint().getDepartment().getCustomer().setExtraname1(rs.getString(13));
                pn.getDistributionPoint().getDepartment().getCustomer().setExtraname2(rs.getString(14));
                pn.getDistributionPoint().getDepartment().getCustomer().setLanguage(new Language(rs.getLong(15)));
                pn.getDistributionPoint().getDepartment().getCustomer().getLanguage().setCode(rs.getString(16));
                Address delivAddress = new Address(rs.getLong(17));
                delivAddress.setStreet(rs.getString(18));
                delivAddress.setStreet2(rs.getString(19));
                delivAddress.setCity(rs.getString(20));
                delivAddress.setState(rs.getString(21));
                delivAddress.setZipCodeNotNull(rs.getString(22));
                pn.getDistributionPoint().getDepartment().getCustomer().setVisitAddress(delivAddress);
                id = rs.getLong(23);
                // Route control is only set when the outer join found one. The driver then gets
                // only an employee number.
                if (!rs.wasNull()) {
                    pn.setRouteControl(new RouteControl(id));
                    pn.getRouteControl().setDriver(new Employee());
                    id = rs.getLong(24);
                    pn.getRouteControl().getDriver().setEmployeeNumber(id);
                }
                pn.setDayNumber(rs.getInt(25));
                id = rs.getLong(26);
                // Route is left null when the note has none.
                if (!rs.wasNull()) {
                    pn.setRoute(new Route(id));
                    pn.getRoute().setRouteNumber(rs.getInt(27));
                    pn.getRoute().setDescription(rs.getString(28));
                }                
                id = rs.getLong(29);
                // Employee is left null when the note has none.
                if (!rs.wasNull()) {
                    pn.setEmployee(new Employee(id));
                    pn.getEmployee().setEmployeeNumber(rs.getLong(30));
                    pn.getEmployee().setName(rs.getString(31));
                    pn.getEmployee().setSearchName(rs.getString(32));
                }                

                String remark = rs.getString(33);
                if (rs.wasNull()) {
                    pn.setRemark(null);
                } else {
                    pn.setRemark(remark);
                }                                

                int i = rs.getInt(34);
                if (!rs.wasNull()) {
                    pn.setStopNumber(i);
                } else {
                    // A null stop number is stored as -999.
                    pn.setStopNumber(-999);
                }                
                                                
                result.add(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error the notes read so far are returned.
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }//getDeliveryNotesForAsciiPrinting

  /**
   * Update ShowOnInvoiceAppendix field of Packingnote record.
     * If the flag is set to false, the packing notes that correct the given
     * Packingnote record and still have showOnInvoiceAppendix = true get the
     * flag set to false as well. Method returns the ArrayList of ids of those
     * correcting packing notes. Returns null when the flag is set to true or
     * when the given id is not valid.
   * @param packingNoteID long
   * @param newShowOnInvoiceAppendix boolean
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long
                                   packingNoteID, boolean newShowOnInvoiceAppendix)
   throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();
    try {
      if (packingNoteID <= 0) {
        return null;
      }

      String sqlStatement = "";
      // Correcting packing notes (origin 3) that still show on the appendix are only collected
      // when the flag is switched off. When switching on, result is null and only the given note
      // is updated.
      if (newShowOnInvoiceAppendix == false) { //If variable have to be set to false.

           // origin 3: correcting packing notes
           sqlStatement = "select pn.packingnote_id " +
                          "from packingnote pn " +
                          " where pn.origin = 3 " +
                          "      and pn.showoninvoiceappendix = ? " +
                          "      and pn.correctednotenumber = (select n.notenumber from packingnote n " +
                          "                                     where n.packingnote_id = ?) ";
           stmt = con.prepareStatement(sqlStatement);
           // "Y" is the stored form of true for this flag.
           stmt.setString(1, "Y"); //ShowOnInvoiceAppendix = true
           stmt.setLong(2, packingNoteID);
           rs = stmt.executeQuery();
           long id = -1;
           while (rs.next()) {
             id = rs.getLong(1);
             result.add(Long.valueOf(id));
          }
          // Closed here because stmt and rs are reused for the update below.
          DbUtils.close(rs, stmt);
     } else {
          result = null;
      }

      //Update PACKINGNOTE records on the chain.
      ArrayList all = new ArrayList();
      if (result != null && !result.isEmpty()) {
          all.addAll(result);
      }
      // The given note is always updated, added after its correcting notes.
      all.add(Long.valueOf(packingNoteID));

      sqlStatement = "update PACKINGNOTE set SHOWONINVOICEAPPENDIX = ?, systemuser_id = ?, " +
                     "timestamp = ? where packingnote_id in ( ";

      StringBuilder resultSqlStmt = new StringBuilder("");
      // One placeholder per id, e.g. 3 ids give " ? ,  ? ,  ? ". This must match the number of ids
      // bound from index 4 on.
      for (int k = 0; k < all.size(); k++) {
          if (k != all.size() - 1) {
              ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, " ? , ");
          } else {
              ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, " ? ");
          }
      }
      sqlStatement = sqlStatement + resultSqlStmt.toString() + " ) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, (newShowOnInvoiceAppendix == true) ? "Y" : "N");
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));

      // Ids are bound from index 4, after the flag, user and timestamp.
      for (int k = 0; k < all.size(); k++) {
          stmt.setLong(4 + k, ((Long) all.get(k)).longValue());
      }
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On error the collected ids, or null, are returned even though the update may not have run.
      return result;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Updates the packingnote_id field in the outofcirculationhistory table for
   * every out of circulation history record which has not got a packingnote_id
   * yet and which has a uniqueitem, when the packing note contains products of
   * type of merchandise 2. The packingnote_id of the given packing note is
   * written when scanOnDeliveryNote is at least 8 or the OUTOFCIRCHISTORYTOPN
   * setting is 1, otherwise -1 is written.
   *
   * @param pn, the packing note
   * @param scanOnDeliveryNote
   * @throws obvatia.exceptions.ServerArchipelException
   */
  @Override
  public void updateOutOfCirculationHistoryForPackingNote(PackingNote pn, int scanOnDeliveryNote) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    int settingOutOfCircHistOpn = 0;
    // Based on the presence of the internal calc module, the query 
    // is different for solution A (with internal calc module) 
    // and solution B (without internal calc)
    boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    
    // If the setting cannot be read it counts as 0, so only scanOnDeliveryNote decides whether the
    // real id is written.
    try {      
        //Check the value in the out of circulation history setting  
        settingOutOfCircHistOpn =
                systemSettingsAndModulesMgr.getIntSettingValue("OUTOFCIRCHISTORYTOPN");
    } catch (Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex,
                getResourceBundle().getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
        settingOutOfCircHistOpn = 0;
    }
    
    try {
      
        String sqlStatement = 
            "update outofcirculationhistory \n" +
            " set packingnote_id = ?, systemuser_id = ?, timestamp = ? \n" + 
            " where outofcirculationhistory_id in \n" + 
            " ( \n" +
            " select distinct outofcirculationhistory.outofcirculationhistory_id \n" + 
            " from outofcirculationhistory " + (hasInternalCalc ? " " : " ,workstation, packingnote") + " \n" + 
            "  where         nvl(outofcirculationhistory.packingnote_id, 0) = 0 \n " +
                            (hasInternalCalc ? " " : " and outofcirculationhistory.forbusinessunit_id = packingnote.processbusinessunit_id \n ") +
            "      and outofcirculationhistory.distributionpoint_link_id = " +
                    (hasInternalCalc ? pn.getDistributionPoint().getID() + " " : "packingnote.distributionpoint_id \n  and packingnote.packingnote_id = ? ") +
            "      and outofcirculationhistory.uniqueitem_link_id is not null \n " +
                    (hasInternalCalc ? " " : "      and outofcirculationhistory.workstationcode = workstation.code \n       and workstation.plantdepartment_id = packingnote.plantdepartment_id \n ") +
            ")   and exists (select 1 from  packingnoteline pnl, product pr where pnl.packingnote_id=? \n" +
            "  and pnl.product_id = pr.product_id \n" + 
            "  and pr.typeofmerchandise=? \n" +
            "  )"
                            ;
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
                    
          // The note's own id is written only when scanOnDeliveryNote is at least 8 or the setting
          // is 1. Otherwise -1 is written, which still marks the rows as handled:
          // nvl(packingnote_id, 0) = 0 no longer matches them, so a later call will not pick them
          // up again.
          if (scanOnDeliveryNote >= 8 || settingOutOfCircHistOpn == 1) {
            stmt.setLong(idx++, pn.getID());
          } else {
            stmt.setLong(idx++, -1 );
          }            
            
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
        // Placeholder order must follow the SQL text: 1 value, 2 user, 3 timestamp, then the
        // packingnote_id of the join (without internal calc only), then the packing note of the
        // exists clause, then the type of merchandise.
        if (!hasInternalCalc) {
            stmt.setLong(idx++, pn.getID());            
        }            
            
            stmt.setLong(idx++, pn.getID());
            // Rows are only updated when the note has at least one line whose product has type of
            // merchandise 2.
            stmt.setLong(idx++, 2L); // type of merchandise
           stmt.executeUpdate();
    } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
        // Errors go to the handler and the method returns without rethrowing.
        return;
    } finally {
        DbUtils.close(stmt);
    }
  }
  /**
   * This method checks whether the given PackingNote has packing lines that
   * contain wipers and a box.
   * For BDE a box line is matched with a wiper line by the size definition
   * code; otherwise the pack contents of the products are checked.
   * In both cases the putup type of the box product is 3.
   * @param packingNoteID long
   * @param isBDE boolean
   * @return boolean
   * @throws ServerArchipelException
   */
  @Override
  public boolean containsWiperBox(long packingNoteID, boolean isBDE)
          throws ServerArchipelException {

    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean result = false;
    try {
      // For BDE a box line (putup type 3) counts when its product code equals the size definition
      // code of any line on the same note.
      if (isBDE) {
        stmt = conn.prepareStatement("select count(box.packingnoteline_id) " +
                                     "from packingnoteline box, product boxp, " +
                                     "      packingnoteline wiper, sizedefinition wipersz " +
                                     "where box.packingnote_id = ? " +
                                     "      and wiper.packingnote_id = ? " +
                                     "      and box.product_id = boxp.product_id " +
                                     "      and boxp.putuptype = ? " +
                                     "      and wiper.sizedefinition_id = wipersz.sizedefinition_id " +
                                     "      and boxp.code = wipersz.code ");
        stmt.setLong(1, packingNoteID);
        stmt.setLong(2, packingNoteID);
        stmt.setInt(3, 3);
      } else {
        // Otherwise a line counts only if its product is a pack of putup type 3 with exactly two
        // contents: one of amount 1 (box) and one of amount above 1 (wipers). The note must also
        // have a route control, and the amount checked depends on status (30 delivered, 10/20 to
        // be delivered).
        stmt = conn.prepareStatement("select count(pnl.packingnoteline_id) " +
                                    "	from packingnote pn, packingnoteline pnl, product p, status s " +
                                    "	where pn.packingnote_id = ? and " +
                                    "			pn.packingnote_id = pnl.packingnote_id and " +
                                    "			pnl.product_id = p.product_id and " +
                                    "			pn.status_id = s.status_id and" +
                                    "			p.putuptype = ? and " +
                                    "			p.pack = 'Y' and " +
                                    "			pn.routecontrol_id is not null and " +
                                    "			((s.code = '30' and pnl.deliveredamount > 0) or (s.code in ('10', '20') and pnl.tobedeliveredamount > 0)) and " +
                                    "			exists (select box.product_id from packcontents box " +
                                    "						where p.product_id = box.pack_id and box.amount = 1) and " +
                                    "			exists (select wipers.product_id from packcontents wipers " +
                                    "						where p.product_id = wipers.pack_id and wipers.amount > 1) and " +
                                    "			(select count(pack.packcontents_id) from packcontents pack where pack.pack_id = p.product_id) = 2");
        stmt.setLong(1, packingNoteID);
        stmt.setInt(2, 3);
      }
      rs = stmt.executeQuery();
      // A count query always returns one row, so next() is not checked.
      rs.next();
      result = rs.getInt(1) > 0;
    } catch (Exception e) {
      // On error false is returned.
      ExceptionHandlerServer.handle(e);
      return result;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }//containsWiperBox

  /**
   * This method retrieves Packingnotes with their PackingNoteLines that result in
   * POD WiperStickers ( specifically: only for BNL ).
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getPackingNotesForWiperStickerBNL(ArrayList packingNoteIDs)
          throws ServerArchipelException {

    if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
        return null;
    }
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;
    try {
        String sqlStatement =
                "select pn.packingnote_id, pn.notenumber, rc.routecontrol_id, rc.drivingdate, r.route_id, r.routenumber, \n" +
                "        pn.deliverypoint_id, dp.deliveryaddress_id, c.customer_id, c.customernumber, c.name, \n" +
                "        a.street, a.zipcode, a.city, a.state, a.county, a.street2, a.housenumber, a.housenumberext, \n" +
                "        st.status_id, st.code, \n" +
                "        pnl.packingnoteline_id, pnl.product_id, p.code, \n" +
                "        (select pd.description from product_desc pd where pd.product_id = pnl.product_id and pd.language_id = ?), \n" +
                "        pnl.finishingmethod_id, \n" +
                "        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = pnl.finishingmethod_id and fd.language_id = ?), \n" +
                "        pnl.tobedeliveredamount, pnl.deliveredamount \n" +
                " from packingnote pn, status st, routecontrol rc, route r, deliverypoint dp, address a, customer c, \n" +
                "      packingnoteline pnl, product p \n" +
                " where pn.deliverypoint_id = dp.deliverypoint_id \n" +
                "       and dp.deliveryaddress_id = a.address_id \n" +
                "       and dp.customer_id = c.customer_id \n" +
                "       and pn.status_id = st.status_id \n" +
                "       and pn.routecontrol_id = rc.routecontrol_id \n" +
                "       and rc.route_id = r.route_id \n" +
                "       and pn.packingnote_id = pnl.packingnote_id \n" +
                "       and pnl.product_id = p.product_id \n" +
                "       and p.pack = 'Y' and p.putuptype = ? \n" +
                "       and exists (select * from packingnotelinecontent box where box.packingnoteline_id = pnl.packingnoteline_id \n" +
                "                         and box.quantity = 1) \n" +
                "       and exists (select * from packingnotelinecontent wiper where wiper.packingnoteline_id = pnl.packingnoteline_id \n" +
                "                         and wiper.quantity > 1) \n" +
                "       and ((st.code in ('20', '10') and pnl.tobedeliveredamount > 0) or \n" +
                "            (st.code not in ('20', '10') and pnl.deliveredamount > 0)) " +
                "       and pn.packingnote_id in ( ";

        StringBuilder resultSqlStmt = new StringBuilder("");
        for (int i = 0; i < packingNoteIDs.size(); i++) {
            if (i < packingNoteIDs.size() - 1) {
                // Ids are joined with commas, e.g. 5 and 7 give "5, 7  ".
                ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, ((Long) packingNoteIDs.get(i)).longValue() + ", ");
            } else {
                ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, ((Long) packingNoteIDs.get(i)).longValue() + "  ");
            }
        }
        sqlStatement = sqlStatement + resultSqlStmt.toString() + " ) ";
        sqlStatement += " ORDER BY r.routenumber, pn.packingnote_id ";
        stmt = conn.prepareStatement(sqlStatement);
        int idx = 1;
        // The current language is bound twice, once for each description subselect, followed by
        // putup type 3.
        stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
        stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
        stmt.setInt(idx++, 3);
      rs = stmt.executeQuery();

      long prevPackingNoteID = -1;
      long id = -1;
      PackingNote pn = null;
      PackingNoteLine pnl = null;
      int toBeDelAmt = 0;
      int delAmt = 0;
      while (rs.next()) {
        idx = 1;
        id = rs.getLong(idx++);
        // Grouping depends on all rows of one packing note coming one after another. ORDER BY
        // routenumber, packingnote_id keeps them together as long as a note has a single route.
        if (id != prevPackingNoteID) {   //The first packingNoteLine on this packingnote.
          prevPackingNoteID = id;
          pn = new PackingNote(id);
          pn.setAllPackingNoteLines(new ArrayList());
          // Header columns 2 to 21 are read only on the first row of each note; later rows carry
          // the same values.
          idx = 2;
          pn.setNoteNumber(rs.getLong(idx++));
          pn.setRouteControl(new RouteControl(rs.getLong(idx++)));
          pn.getRouteControl().setDrivingDate(rs.getDate(idx++));
          pn.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
          pn.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
          pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
          pn.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
          pn.getDeliveryPoint().setCustomer(new Customer(rs.getLong(idx++)));
          pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(idx++));
          pn.getDeliveryPoint().getCustomer().setName(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++));
          // A null house number is stored as -1.
          id = rs.getLong(idx++);
          if (rs.wasNull()) {
            pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(-1);
          } else {
            pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(id);
          }
          pn.getDeliveryPoint().getDeliveryAddress().setHouseNrExt(rs.getString(idx++));
          pn.setStatus(new Status(rs.getLong(idx++)));
          pn.getStatus().setCode(rs.getString(idx++));

          // Result stays null, not an empty list, when no row matches.
          if (result == null) {
            result = new ArrayList();
          }
          result.add(pn);
        }

        // Line columns always start at 22, whether or not the header was read on this row.
        idx = 22;
        pnl = new PackingNoteLine(rs.getLong(idx++));
        pnl.setProduct(new Product(rs.getLong(idx++)));
        pnl.getProduct().setCode(rs.getString(idx++));
        pnl.getProduct().addDescription( new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        pnl.getFinishingMethod().addDescription( new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        toBeDelAmt = rs.getInt(idx++);
        delAmt = rs.getInt(idx++);
        // Amount choice mirrors the SQL filter. For status 10 or 20 the to-be-delivered amount is
        // used, for any other status the delivered amount.
        if (pn.getStatus().getCode().equals("20") ||
            pn.getStatus().getCode().equals("10")) {
          pnl.setToBeDeliveredAmount(toBeDelAmt);
        } else {
          pnl.setToBeDeliveredAmount(delAmt);
        }
        // One extra query is run per line to load its box and wiper contents.
        pnl.getProduct().setAllPackContents( getPackContentsForWiperStickers(pnl.getID()) );

        pn.getAllPackingNoteLines().add(pnl);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      // On error the notes read so far, or null, are returned.
      return result;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }//getPackingNotesForWiperStickerBNL


  /**
   * Method creates and fills an arraylist of productPackContents and returns it.
   * One PackCont item is the box and one is the wiper.
   * @param packingNoteLineID long
   * @throws ServerArchipelException
   * @return ArrayList
   */
    private ArrayList getPackContentsForWiperStickers(long packingNoteLineID)
            throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // Order is fixed: the box entry comes first, the wiper entry second.
        result.add(getPackContentsForWiperStickers(packingNoteLineID, true));
        result.add(getPackContentsForWiperStickers(packingNoteLineID, false));
        return result;
    }



	/**
	 * Returns the first content row of the line whose quantity is exactly 1 when getBoxProduct is
	 * true, and greater than 1 otherwise. Returns null when no row matches or the query fails.
	 */
	private PackContents getPackContentsForWiperStickers(long packingNoteLineID
	, boolean getBoxProduct)
		throws ServerArchipelException
	{
		Connection  conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet   rs = null;
		PackContents pc = null;
		try
		{
			String sqlStatement =
				"select box.product_id, box.finishingmethod_id, box.quantity, "
				+ "\n        (select pd.description from product_desc pd where pd.product_id = box.product_id and pd.language_id = ?), "
				+ "\n        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = box.finishingmethod_id and fd.language_id = ?) "
				+ "\n from packingnotelinecontent box "
				+ "\n where box.packingnoteline_id = ? and box.quantity "
				+ (getBoxProduct ? " = 1 " : " > 1 ")
				+ " ";
			stmt = conn.prepareStatement(sqlStatement);// Parameters start with 1
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, packingNoteLineID);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				idx = 1;
				pc = new PackContents();
				pc.setProduct(new Product(rs.getLong(idx++)));
				pc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				pc.setAmount(rs.getInt(idx++));
				pc.getProduct().addDescription(
					new DescriptionObject('X'
					, getSession().getCurrentLanguage()
					, rs.getString(idx++)));
				pc.getFinishingMethod().addDescription(
					new DescriptionObject('X'
					, getSession().getCurrentLanguage()
					, rs.getString(idx++)));
			}
		}
		catch (Exception e)
		{
			// If the handler returns rather than throwing, the method returns pc. That is null, or
			// partly filled when the failure came midway through reading the row.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return pc;
	}

	@Override
	public ArrayList getPackingNotesForWiperStickerBDE(ArrayList packingNoteIDs)
		throws ServerArchipelException
	{
		if ((packingNoteIDs == null) || (packingNoteIDs.isEmpty()))
		{
			// A null or empty id list returns null, not an empty list. A query that matches no
			// rows also returns null.
			return null;
		}

		Connection  conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet   rs = null;
		String      sqlStatement;
		ArrayList result = null;
		try
		{
			sqlStatement =
				"select l1.language_id, pl.language_id "
				+ "\n from languages l1, businessunit bu, plant pl "
				+ "\n where l1.code = 'NL_NL' "
				+ "\n       and bu.businessunit_id = ? "
				+ "\n       and bu.plant_id = pl.plant_id "
				+ "";
			stmt = conn.prepareStatement(sqlStatement);// Parameters start with 1
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			long languageID = -1;
			idx = 1;
			if (rs.next())
			{
				// The first column is the language id of the 'NL_NL' language, and the second is
				// the plant's. The plant language is used only when the first is SQL NULL. If
				// there is no row, languageID stays -1, and the description subqueries then return
				// null.
				languageID = rs.getLong(idx++);
				if (rs.wasNull())
				{
					languageID = rs.getLong(idx++);
				}
			}
			// This statement is closed here so that stmt can be reused for the main query. The
			// finally block closes only the last statement.
			DbUtils.close(rs, stmt);

			sqlStatement =
				"select pn.packingnote_id, pn.notenumber, rc.routecontrol_id, rc.drivingdate, "
				+ "\n        r.route_id, r.routenumber, r.drivingday_id, "
				+ "\n        pn.deliverypoint_id, pn.deliverydate, pn.week, pn.daynumber, "
				+ "\n        dp.deliveryaddress_id, c.customer_id, c.customernumber, c.name, "
				+ "\n        a.street, a.zipcode, a.city, a.state, a.county, a.street2, a.housenumber, a.housenumberext, "
				+ "\n        st.status_id, st.code, "
				+ "\n        boxline.packingnoteline_id, boxline.product_id, boxp.code, "
				+ "\n        (select pd.description from product_desc pd where pd.product_id = boxline.product_id and pd.language_id = ?), "
				+ "\n        boxline.finishingmethod_id, "
				+ "\n        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = boxline.finishingmethod_id and fd.language_id = ?), "
				+ "\n        boxline.tobedeliveredamount, boxline.deliveredamount, "
				+ "\n        wiperline.packingnoteline_id, wiperline.product_id, wiperp.code, "
				+ "\n        (select pd.description from product_desc pd where pd.product_id = wiperline.product_id and pd.language_id = ?), "
				+ "\n        wiperline.finishingmethod_id, "
				+ "\n        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = wiperline.finishingmethod_id and fd.language_id = ?), "
				+ "\n        wiperline.tobedeliveredamount, wiperline.deliveredamount  "
				+ "\n from packingnote pn, status st, routecontrol rc, route r, deliverypoint dp, address a, customer c, "
				+ "\n      packingnoteline boxline, product boxp, "
				+ "\n      packingnoteline wiperline, product wiperp, finishingmethod wiperfm, sizedefinition wipersz "
				+ "\n where pn.deliverypoint_id = dp.deliverypoint_id "
				+ "\n       and dp.deliveryaddress_id = a.address_id "
				+ "\n       and dp.customer_id = c.customer_id "
				+ "\n       and pn.status_id = st.status_id "
				+ "\n       and pn.routecontrol_id = rc.routecontrol_id "
				+ "\n       and rc.route_id = r.route_id "
				+ "\n       and pn.packingnote_id = boxline.packingnote_id  "
				+ "\n       and boxline.product_id = boxp.product_id "
				+ "\n       and boxp.putuptype = 3 "
				+ "\n       and pn.packingnote_id = wiperline.packingnote_id "
				+ "\n       and wiperline.product_id = wiperp.product_id "
				+ "\n       and wiperline.finishingmethod_id = wiperfm.finishingmethod_id "
				+ "\n       and wiperline.sizedefinition_id = wipersz.sizedefinition_id "
				+ "\n       and wipersz.code = boxp.code "
				// Status 10/20 with an amount still to deliver, or status 30 with a delivered amount
				+ "\n       and ((st.code in ('10', '20') and boxline.tobedeliveredamount > 0) or \n            (st.code = '30' and boxline.deliveredamount > 0)) "
				+ "\n       and boxline.packingnoteline_id != wiperline.packingnoteline_id "
				+ "\n       and pn.packingnote_id in ( "
				// ids
				;
			// The ids are put directly into the SQL text as long values. Every element must be a
			// Long, or the cast throws. For example, [5, 9] becomes "5, 9  ".
			StringBuilder resultSqlStmt = new StringBuilder("");
			// The separator and padding are added inside the loop: every id except the last gets
			// ", ". This keeps the IN list free of a trailing comma.
			for (int i = 0; i < packingNoteIDs.size(); i++)
			{
				if (i < (packingNoteIDs.size() - 1))
				{
					ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt
					, new String[] {
						((Long) packingNoteIDs.get(i)).longValue() + ", "});
				}
				else
				{
					ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt
					, new String[] {
					((Long) packingNoteIDs.get(i)).longValue() + "  "});
				}
			}
			sqlStatement = sqlStatement + resultSqlStmt.toString() + " ) "
				+ " ORDER BY r.routenumber, pn.packingnote_id ";

			stmt = conn.prepareStatement(sqlStatement);// Parameters start with 1
			idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			rs = stmt.executeQuery();

			long prevPackingNoteID = -1;
			long id = -1;
			PackingNote pn = null;
			PackingNoteLine boxLine = null;
			PackingNoteLine wiperLine = null;
			int toBeDelAmt = 0;
			int delAmt = 0;
			while (rs.next())
			{
				idx = 1;
				id = rs.getLong(idx++);
				// Rows come ordered by route number, then packing note id, so all rows of one note
				// are adjacent and a change of id starts a new note. The note's header columns are
				// read only once per note.
				if (id != prevPackingNoteID)
				{
					pn = new PackingNote(id);
					pn.setAllPackingNoteLines(new ArrayList());
					idx = 2;
					pn.setNoteNumber(rs.getLong(idx++));
					pn.setRouteControl(new RouteControl(rs.getLong(idx++)));
					pn.getRouteControl().setDrivingDate(rs.getDate(idx++));
					pn.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
					pn.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
					pn.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
					pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
					pn.setDeliveryDate(rs.getDate(idx++));
					pn.setWeek(rs.getInt(idx++));
					pn.setDayNumber(rs.getInt(idx++));
					pn.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
					pn.getDeliveryPoint().setCustomer(new Customer(rs.getLong(idx++)));
					pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(idx++));
					pn.getDeliveryPoint().getCustomer().setName(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(idx++));
					pn.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++));
					// From here on, id holds the house number, not the packing note id. So
					// prevPackingNoteID stays as the note id only for notes whose rows continue on
					// the else branch.
					id = rs.getLong(idx++);
					if (rs.wasNull())
					{
						pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(-1L);
					}
					else
					{
						pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(id);
					}
					pn.getDeliveryPoint().getDeliveryAddress().setHouseNrExt(rs.getString(idx++));
					pn.setStatus(new Status(rs.getLong(idx++)));
					pn.getStatus().setCode(rs.getString(idx++));
				}
				else
				{
					// Column 26 is boxline.packingnoteline_id; the 25 packing-note columns before
					// it are read only for the first row of each note. Adding a column ahead of it
					// means updating this index.
					idx = 26;
				}
				boxLine = new PackingNoteLine(rs.getLong(idx++));
				boxLine.setProduct(new Product(rs.getLong(idx++)));
				boxLine.getProduct().setCode(rs.getString(idx++));
				// The query keeps only box products with putuptype 3, so that value is set
				// directly instead of being read. Wiper lines get 0.
				boxLine.getProduct().setPutUpType(3);
				boxLine.getProduct().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				boxLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				boxLine.getFinishingMethod().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				toBeDelAmt = rs.getInt(idx++);
				delAmt = rs.getInt(idx++);
				// When status PN = 20 or 10, then boxline->ToBeDeliveredAmount = Stickers needed amount.
				// Else the boxline->DeliveredAmount = stickers needed amount.
				if (pn.getStatus().getCode().equals("20")
						|| pn.getStatus().getCode().equals("10"))
				{
					boxLine.setToBeDeliveredAmount(toBeDelAmt);
				}
				else
				{
					boxLine.setToBeDeliveredAmount(delAmt);
				}
				pn.getAllPackingNoteLines().add(boxLine);

				wiperLine = new PackingNoteLine(rs.getLong(idx++));
				wiperLine.setProduct(new Product(rs.getLong(idx++)));
				wiperLine.getProduct().setCode(rs.getString(idx++));
				wiperLine.getProduct().setPutUpType(0);
				wiperLine.getProduct().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				wiperLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wiperLine.getFinishingMethod().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				toBeDelAmt = rs.getInt(idx++);
				delAmt = rs.getInt(idx++);
				// When status PN = 20 or 10, then wiperline->ToBeDeliveredAmount = Stickers needed amount.
				// Else the wiperline->DeliveredAmount = stickers needed amount.
				if (pn.getStatus().getCode().equals("20")
						|| pn.getStatus().getCode().equals("10"))
				{
					wiperLine.setToBeDeliveredAmount(toBeDelAmt);
				}
				else
				{
					wiperLine.setToBeDeliveredAmount(delAmt);
				}
				pn.getAllPackingNoteLines().add(wiperLine);

				if (result == null)
				{
					result = new ArrayList();
				}
				// The same PackingNote object is added again for each further row of that note. A
				// note with three box/wiper pairs appears three times in the result.
				result.add(pn);
				prevPackingNoteID = id;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns true if another packing note of the same customer with status 10 or 20 exists on the same delivery date.
	 */
	@Override
	public boolean existOtherPNNotCompleted(long packingNoteID
	, List<String> packingNoteForConsignmentFound
	, String pnReferenceNumber)
		throws ServerArchipelException
	{
		Connection  conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet   rs = null;
		try
		{
			String sqlStatement =
				"select c.consignmentnotelevel "
				+ "   from customer c, department dept, distributionpoint dip, packingnote p "
				+ " where p.packingnote_id = ? "
				+ "   and dip.distributionpoint_id = p.distributionpoint_id "
				+ "   and dip.department_id = dept.department_id "
				+ "   and dept.customer_id = c.customer_id "
				+ (pnReferenceNumber != null ? " and p.referencenumber = ? " : "")
				+ "";
			stmt = conn.prepareStatement(sqlStatement);// Parameters start with 1
			stmt.setLong(1, packingNoteID);
			if (pnReferenceNumber != null)
			{
				stmt.setString(2, pnReferenceNumber);
			}

			rs = stmt.executeQuery();
			// If there is no customer row, the method reports true. A reference number that does
			// not match also lands here. A consignment note level of 0 also returns true, before
			// any search is made.
			if (!rs.next())
			{
				return true;
			}
			int consignmentNoteLevel = rs.getInt(1);
			if (consignmentNoteLevel == 0)
			{
				return true;
			}
			DbUtils.close(rs, stmt);

			String packingNoteIDNotIn = "";
			{
				StringBuilder result = new StringBuilder("");
				if ((packingNoteForConsignmentFound != null)
						&& (!packingNoteForConsignmentFound.isEmpty()))
				{
					Iterator<String> it = packingNoteForConsignmentFound.iterator();
					while (it.hasNext())
					{
						// Only numeric ids go into the SQL text
						ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {
								Long.parseLong(it.next().trim()) + ", "});
					}
				}
				// The "-1" ends the list even when it is empty, so "not in (...)" is always valid
				// SQL. For ["12", " 7"] the list becomes "12, 7, -1". Parsing as long means only
				// numeric ids are accepted; a non-numeric entry throws and leads to the catch.
				packingNoteIDNotIn += result.toString() + "-1";
			}

			sqlStatement =
				"select min(other.packingnote_id) "
				+ "  from packingnote orig, packingnote other, department dept, distributionpoint dip, department depto, distributionpoint dipo "
				+ " where orig.packingnote_id = ? "
				+ "   and orig.packingnote_id <> other.packingnote_id "
				+ "   and (other.origin = 0 "
				+           " or other.origin = 2) "
				+ "   and dip.distributionpoint_id = orig.distributionpoint_id "
				+ "   and dip.department_id = dept.department_id "
				+ "   and other.distributionpoint_id = dipo.distributionpoint_id "
				+ "   and dipo.department_id = depto.department_id "
				+ "   and dept.customer_id = depto.customer_id "
				+ "   and orig.deliverydate = other.deliverydate "
				+ (pnReferenceNumber != null ? "and orig.referencenumber = other.referencenumber" : "")
				+ "   and other.status_id in ( "
				+ appServerCache.getStatusID("PN", "10", getSession().getLocale())
				+ " , "
				+ appServerCache.getStatusID("PN", "20", getSession().getLocale())
				+ " ) "
				+ "";
			sqlStatement += " and other.packingnote_id not in (" + packingNoteIDNotIn + ")";
			// Level 2 narrows the match to the same department, and level 3 to the same delivery
			// point. Any other non-zero level matches across the whole customer.
			if (consignmentNoteLevel == 2)
			{
				sqlStatement += " and dept.department_id = depto.department_id ";
			}
			else if (consignmentNoteLevel == 3)
			{
				sqlStatement += " and other.deliverypoint_id = orig.deliverypoint_id ";
			}
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			rs = stmt.executeQuery();
			// min() always yields one row, and it is NULL when nothing matched. getLong then
			// returns 0, so the id > 0 test decides the result.
			if (!rs.next())
			{
				return false;
			}
			long id = rs.getLong(1);
			if (id > 0)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// After any failure, the method reports that another unfinished note exists.
			return true;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	private String getTextToExport(String originalText)
	{
	    return ABSStringUtils.formatXMLString(originalText);
	}

	private String getNameValue(String name, String value)
	{
	    if (value == null)
	    {
	        value = "";
	    }
	    value = getTextToExport(value);

	    // The quotes are emitted as backslash plus quote, for example ' code=\"A\"'. The value is
	    // escaped by formatXMLString after null is turned into "".
	    return " " + name + "=\\\"" + value + "\\\"";
	}

	private double getPickQtySER(long serID, PreparedStatement stmt)
		throws ServerArchipelException
	{
		ResultSet result = null;
		// The result stays -1 when the statement returns no row. The caller owns the statement and
		// keeps it open; only the result set is closed here.
		double pickQty = -1;
		try
		{
			stmt.setLong(1, serID);
			result = stmt.executeQuery();
			if (result.next())
			{
				pickQty = result.getDouble(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(result);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return pickQty;
	}


  /**
   * Get the countsheet per stop per plant
   *
   * @param stop the stop
   * @param plant the plant
   * @param rc the route control giving the count date
   * @return the count data as XML, or an empty string
   * @throws ServerArchipelException
   */
  public String getSoilCountForPDAEU(Stop stop, Plant plant, RouteControl rc) throws ServerArchipelException {

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    StringBuilder result = new StringBuilder("");
    boolean isSOILCOUNTINSTREVENEXCH = false;
    try {
      // Get system settings for SOILCOUNTINSTREVENEXCH
      try {
        isSOILCOUNTINSTREVENEXCH = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
            "SOILCOUNTINSTREVENEXCH");
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e,
            getResourceBundle().getString("Error_setting") + "SOILCOUNTINSTREVENEXCH");
        isSOILCOUNTINSTREVENEXCH = false;
      }
      // When the plant setting is off or cannot be read, no connection is opened and an empty
      // string is returned.
      if (!isSOILCOUNTINSTREVENEXCH) {
        return "";
      }

      con = Transaction.getConnection();
      stmt = null;
      rs = null;
      String strSelect =
          " select distinct dp.description, d.departmentnumber , d.description , " +
              "  \n                dbp.distributionpointnumber, dbp.description, dbp.proofofvisitbarcode, " +
              "dbp.driverinstruction, " +
              " -1, \n                scl.soilcountline_id,  p.code, \n                pd.description, " +
              "sdd.description,  \n                fnd.description ,  \n                pg.code, p.product_id,\n " +
              "               fm.finishingmethod_id, sd.sizedefinition_id, dbp.distributionpoint_id ,  \n          " +
              "      pg.code, dp.signaturebarcode " +
              "     from  " +
              " productlistpercustomer plpc,deliverypoint dp, distributionpoint dbp, distributionpoint_link dpl, " +
              "department d,  customer c, stop s, \n           soilcountline scl, soilcount sc,  product_link pl, " +
              "sizedefinition_link sdl,  \n           product p \n             left outer join product_desc pd on " +
              "pd.product_id = p.product_id and pd.language_id = ? , \n           finishingmethod fm \n" +
              "             left outer join finishingmethod_desc fnd on fnd.finishingmethod_id = fm" +
              ".finishingmethod_id and \n                               fnd.language_id = ?, \n           " +
              "sizedefinition sd\n             left outer join sizedefinition_desc sdd on sdd.sizedefinition_id = sd" +
              ".sizedefinition_id and sdd.language_id = ?,  \n" +
              "           productsize ps left outer join provisiongroup pg on pg.provisiongroup_id = ps" +
              ".provisiongroup_id     \n     where \n          plpc.customer_id = c.customer_id and " +
              "          plpc.product_id = p.product_id and plpc.sizedefinition_id = sd.sizedefinition_id and " +
              "          plpc.finishingmethod_id = fm.finishingmethod_id and " +
              "          plpc.soilcountmethod = 1 and plpc.straightevenexchange = 'N' and " +
              "           dp.deliverypoint_id = dbp.deliverypoint_id and\n           dbp.distributionpoint_id = dpl" +
              ".distributionpoint_id and\n           dpl.distributionpoint_link_id = sc.distributionpoint_link_id and " +
              "  \n           sc.soilcount_id = scl.soilcount_id and \n           dbp.department_id = d.department_id " +
              "and \n           p.product_id = pl.product_id and \n           pl.product_link_id = scl" +
              ".product_link_id and                 \n           sd.sizedefinition_id = sdl.sizedefinition_id " +
              "and\n           scl.sizedefinition_link_id = sdl.sizedefinition_link_id and \n           scl" +
              ".finishingmethod_id = fm.finishingmethod_id  and \n           ps.product_id = p.product_id and \n   " +
              "        ps.sizedefinition_id = sd.sizedefinition_id  and \n           c.customer_id = d.customer_id " +
              "and s.customer_link_id = d.customer_id and s.stop_id = ? and             sc.countdate =  ? and" +
              "            not exists( select pnl.packingnoteline_id from packingnoteline pnl, packingnote pn \n     " +
              "            where pnl.product_id = p.product_id and\n                 pnl.finishingmethod_id = fm" +
              ".finishingmethod_id and pnl.sizedefinition_id = sdl.sizedefinition_link_id  and\n                 pn" +
              ".packingnote_id = pnl.packingnote_id and pn.distributionpoint_id  = dbp.distributionpoint_id and\n  " +
              "               pn.stop_id = ?)  and\n           not exists(select * from straightevenreturn str where " +
              "str.product_id = p.product_id and \n               str.sizedefinition_id = sd.sizedefinition_id and " +
              "str.finishingmethod_id = fm.finishingmethod_id and\n               str.distributionpoint_id = dp" +
              ".deliverypoint_id and str.distributionpoint_id = dbp.distributionpoint_id and\n               str." +
              "stop_id = ?) \n           order by 1, 2, 4";

      // The bind order follows the placeholders in the text: three language ids for the
      // left-joined description tables, then the stop, then the count date, then the stop twice
      // for the two not-exists subqueries.
      stmt = con.prepareStatement(strSelect);
      stmt.setLong(1, plant.getLanguage().getID());
      stmt.setLong(2, plant.getLanguage().getID());
      stmt.setLong(3, plant.getLanguage().getID());
      stmt.setLong(4, stop.getID());
      stmt.setDate(5, rc.getDrivingDate());
      stmt.setLong(6, stop.getID());
      stmt.setLong(7, stop.getID());

      rs = stmt.executeQuery();
      result = new StringBuilder(
          "<DelNotesData " + getNameValue("StopID", String.valueOf(stop.getID())) + "><Delnotes>");
      String departmentCode = "";
      long departmentNumber = -1;
      long consumptionPoint = -1;
      long deliveryNote = -2;
      long deliveryNoteLineID = -1;

      while (rs.next()) {
        // The grouping only works because the query orders by delivery point, department number
        // and distribution point (columns 1, 2, 4). Each change of a key closes every open element
        // below it and opens a new one.
        if (!departmentCode.equals(rs.getString(1))) {
          departmentNumber = -1;
          if (!departmentCode.isEmpty()) {
            result.append("</Lines></Delnte></Conspnt></Conspnts></Dpt></Dpts></Delpnt>");
          }
          departmentCode = rs.getString(1);
          result.append(
              "<Delpnt" + getNameValue("DD", rs.getString(1)) + getNameValue("SBC", rs.getString(20)) + "><Dpts>");
        }

        // A department change closes the open Conspnt and Delnte as well. Resetting
        // consumptionPoint to -1 makes the next block open a new Conspnt without closing it a
        // second time.
        if (departmentNumber != rs.getLong(2)) {
          consumptionPoint = -1;
          if (departmentNumber != -1) {
            result.append("</Lines></Delnte></Conspnt></Conspnts></Dpt>");
          }
          departmentNumber = rs.getLong(2);
          result.append("<Dpt" + getNameValue("Code", String.valueOf(departmentNumber)) + getNameValue("Desc",
              rs.getString(3)) + "><Conspnts>");
        }

        if (consumptionPoint != rs.getLong(4)) {
          // Resetting to -2 forces a new Delnte to open under the new consumption point, even
          // though column 8 is always -1.
          deliveryNote = -2;
          if (consumptionPoint != -1) {
            result.append("</Lines></Delnte></Conspnt>");
          }
          consumptionPoint = rs.getLong(4);
          result.append("<Conspnt" + getNameValue("Code", String.valueOf(consumptionPoint)) +
              getNameValue("Desc", rs.getString(5)) +
              getNameValue("POV", rs.getString(6)) +
              getNameValue("Instr", rs.getString(7)) +
              ">");
        }

        // Column 8 is the constant -1 in the select, so this block runs once per consumption point
        // and opens one Delnte with Nr -1. The starting value -2 is chosen so that the first row
        // always differs from -1.
        if (deliveryNote != rs.getLong(8)) {
          deliveryNoteLineID = -1;
          if (deliveryNote != -2) {
            result.append("</Lines></Delnte>");
          }
          deliveryNote = rs.getLong(8);
          result.append("<Delnte" + getNameValue("Nr", String.valueOf(-1)) + "><Lines>");
        }

        // The line ID is the soil count line id with a "*" prefix, for example "*1234". Delivered
        // and picked quantities are always written as 0.
        deliveryNoteLineID = rs.getLong(9);
        result.append("<Line" +
            getNameValue("ID", "*" + deliveryNoteLineID) +
            getNameValue("Code",
                rs.getString(9) != null ? rs.getString(9) : "") +
            getNameValue("Desc", rs.getString(10) != null ? rs.getString(10) : "") +
            getNameValue("Size",
                rs.getString(11)) +
            getNameValue("Fin",
                rs.getString(12)) +
            getNameValue("DelQty", "0") +
            getNameValue("Pickqty", "0") +
            getNameValue("Tube", "") +
            getNameValue("Freq", "") +
            getNameValue("ProvGrp", rs.getString(16)) +
            "/>");

      }

      // The closing tags are written innermost first. Each one is guarded by its tracker's
      // starting value so that elements that were never opened are not closed.
      if (deliveryNote != -2) {
        result.append("</Lines></Delnte>");
      }
      if (consumptionPoint != -1) {
        result.append("</Conspnt>");
      }
      if (departmentNumber != -1) {
        result.append("</Conspnts></Dpt>");
      }
      if (!departmentCode.isEmpty()) {
        result.append("</Dpts></Delpnt>");
      }
      // Nothing was appended inside the loop when all four trackers still hold their starting
      // values, so the query returned no rows and the method returns an empty string instead of an
      // empty DelNotesData wrapper.
      if (deliveryNote == -2 && consumptionPoint == -1 && departmentNumber == -1 && departmentCode.isEmpty()) {
        result = new StringBuilder("");
      } else {
        result.append("</Delnotes></DelNotesData>");
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      result = new StringBuilder("");
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result.toString();
  }

  /**
   * Writes the packing notes for export to DELNOTE and returns how many were written
   *
   * @param plant the plant
   * @return the number of exported records, 0 on error
   */
  @Override
  public long getPackingNotesForExportToDelNote(Plant plant, OutputStreamWriter osw,
      FileWriter log) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long countRec = 0;
    try {
      String sqlStatement =
          "select  pn.deliverydate, c.customernumber," +
              "c.legacycustomernumber,\n" +
              "     ps.legacycode , p.code , \n" +
              "     pn.notenumber, sum(pnl.deliveredamount)\n" +
              " from packingnote pn , status st , businessunit b , packingnoteline pnl, productsize ps, \n" +
              "      deliverypoint dp ,  customer c, product p \n" +
              " where pn.status_id = st.status_id and st.statustype = ? and st.code = ? and\n" +
              "      pn.exported = ? and\n" +
              "      pn.processbusinessunit_id = b.businessunit_id and \n" +
              "      b.plant_id = ? and pnl.packingnote_id = pn.packingnote_id and\n" +
              "      ps.product_id = pnl.product_id and\n" +
              "      ps.sizedefinition_id = pnl.sizedefinition_id and\n" +
              "      dp.deliverypoint_id = pn.deliverypoint_id and\n" +
              "      dp.customer_id = c.customer_id and p.product_id = ps.product_id \n" +
              "  group by pn.deliverydate, " +
              " c.customer_id,c.customernumber,c.legacycustomernumber,\n" +
              "      pnl.product_id, pnl.sizedefinition_id , ps.legacycode, ps.product_id, p.code, pn.notenumber ";

      stmt = conn.prepareStatement(sqlStatement);
      // Only packing notes of status type PN with code 30 that are not yet exported ('N') for this
      // plant are selected.
      stmt.setString(1, "PN");
      stmt.setString(2, "30");
      stmt.setString(3, "N");
      stmt.setLong(4, plant.getID());
      rs = stmt.executeQuery();
      PackingNote pn = null;

      // One record is written per grouped row, that is per delivery date, customer, product size
      // and note number. Rows are counted, not distinct notes.
      while (rs.next()) {
        countRec += 1;
        pn = new PackingNote();
        pn.setDeliveryDate(rs.getDate(1));
        pn.setDeliveryPoint(new DeliveryPoint());
        pn.getDeliveryPoint().setCustomer(new Customer());
        pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(2));
        pn.getDeliveryPoint().getCustomer().setLegacyCustomerNumber(rs.getString(3));
        // Column 4 (legacy size code) goes into the reference number and column 5 (product code)
        // into the remark, because the export writer reads them from those fields.
        pn.setReferenceNumber(rs.getString(4));
        pn.setNoteNumber(rs.getLong(6));
        pn.setRemark(rs.getString(5));
        // The total is the summed delivered amount of the grouped lines.
        pn.setTotalAmount(rs.getDouble(7));
        ExportDeliveryNotes.writeLineinLogs(DateTimeFormatter.ofPattern("yyyyMMdd"), pn, osw, log);
      }
    } catch (Exception e) {
      // A failure returns 0, even if some records were already written to the stream.
      ExceptionHandlerServer.handle(e);
      countRec = 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return countRec;
  }

  @Override
  public void updateExportedPackingNotes(Plant plant) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // This marks the notes with the same status (PN 30) and unexported flag that the export
      // query reads as exported. If this ran before the export, those notes would not be written.
      long printedPNStatusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
      String sqlStatement =
          " update packingnote " + "set exported = ?, " +
              "systemuser_id = ?, " +
              "timestamp = ? " +
              " where status_id = ? and  processbusinessunit_id in (select businessUnit_id from  businessunit b where" +
              " b.plant_id = ? and exported = ?)";
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setString(1, "Y");
      stmt.setLong(2, getSysUserID());
      // The user and timestamp record who marked the notes and when.
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

      stmt.setLong(4, printedPNStatusID);
      stmt.setLong(5, plant.getID());
      stmt.setString(6, "N");
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public ArrayList getTransportArticlesForExternalRouteOptimization(long stopID, long languageID)
      throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;
    // A single date is taken for all four date bindings, so both subqueries compare against the
    // same day.
    Date currentdate = new java.sql.Date(System.currentTimeMillis());
    try {
      String sqlStatement =
          "select min(pn.packingnote_id), --pn.packingnote_id,\n"
              + "       count(pn.packingnote_id) deliveredQty , "
              + "\n       null deliveredQty,\n       null deliveredQty,\n"
              + "       ta.transportarticle_id,\n       ta.code,"
              + "\n       (select tad.description\n          from transportarticle_desc tad"
              + "\n         where tad.transportarticle_id = ta.transportarticle_id"
              + "\n           and tad.language_id = ?),"
              + "\n        min(sdl.dateactive), max(sdl.dateactive),"
              + "\n     --  pn.distributionpoint_id," + "\n       min(dp.distributionpointnumber),"
              + "        min(dp.description),"
              + "        'Y' isTransportArticle, " + "\n        0, "
              + "\n        null frequency "
              + "\n  from packingnote       pn,"
              + "\n       transportarticle  ta,"
              + "\n       distributionpoint dp,"
              + "\n       packingnoteline   pnl,"
              + "\n       product           p,      "
              + "\n       productlistperdistribpoint plpd, standarddeliveryline sdl"
              + "\n where pn.status_id not in (?, ?) " + "\n   and pn.transportarticle_id = ta.transportarticle_id" +
              "\n   and pn.distributionpoint_id = dp.distributionpoint_id" + "\n   and pn.stop_id = ? " +
              "\n   and pn.packingnote_id = pnl.packingnote_id" + "\n   and pnl.product_id = p.product_id" +
              "\n   and p.typeofmerchandise <> ? " + "\n   and pn.distributionpoint_id = plpd.distributionpoint_id" +
              "\n   and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id" +
              "\n group by " + "\n          -- pn.deliverypoint_id," +
              "\n          ta.transportarticle_id" + "\n          , ta.code" +
              // Non garment articles of the packing notes
              "\nUNION ALL"
              + "\nselect min(pn.packingnote_id)," + "\n       sum(pnlds.deliveredqty) ,"
              + "\n       sum(pnlns.deliveredqty) ,"
              + "\n       sum(pnl.deliveredamount) delAmount, "
              + "\n       p.product_id,"
              + "\n       p.code," + "\n       (select pd.description"
              + "\n          from product_desc pd" + "\n         where pd.product_id = p.product_id"
              + "\n           and pd.language_id = ? ),"
              + "\n       (select min(sdl.dateactive) "
              + "from  standarddeliveryline sdl, productlistperdistribpoint plpd "
              + "where   sdl.dateactive <= ? "
              + "\n                                                                                                           and sdl.dateinactive > ? "
              + "\n                                                                                                           and plpd" +
              ".productlistperdistribpoint_id = sdl.productlistperdistribpoint_id"
              + "\n                                                                                                            and plpd.product_id = p.product_id"
              + "\n        ),"
              + "\n        (select max(sdl.dateactive) "
              + "from  standarddeliveryline sdl, productlistperdistribpoint plpd "
              + "where   sdl.dateactive <= ? "
              + "\n                                                                                                           and sdl.dateinactive > ? "
              + "\n                                                                                                           and plpd" +
              ".productlistperdistribpoint_id = sdl.productlistperdistribpoint_id"
              + "\n                                                                                                            and plpd.product_id = p.product_id"
              + "\n        ),"
              + "\n     --  pn.distributionpoint_id," + "\n        min(dp.distributionpointnumber),"
              + "\n        min(dp.description),"
              + "\n      'N' isTransportArticle, "
              + "\n         ds.frequency,"
              + "\n       ds2.frequency "
              + "\n  from packingnote pn, packingnoteline pnl " +
              "           left outer join (packingnotelineperdelscheme pnlds left outer join deliveryscheme ds" +
              "\n                                         on pnlds.deliveryscheme_id=ds.deliveryscheme_id) " +
              "\n                                         on pnl.packingnoteline_id=pnlds.packingnoteline_id " +
              "\n           left outer join (pnlineperdelschemenonsee pnlns left outer join deliveryscheme ds2 " +
              "\n                                         on pnlns.deliveryscheme_id=ds2.deliveryscheme_id) " +
              "\n                                         on pnlns.packingnoteline_id=pnl.packingnoteline_id " +
              "\n        , product p, distributionpoint dp"
              + "\n where pn.status_id not in (?, ?) " +
              "\n   and pn.stop_id = ? " +
              "\n   and pn.packingnote_id = pnl.packingnote_id" +
              "\n   and pnl.product_id = p.product_id" +
              "\n   and pn.distributionpoint_id = dp.distributionpoint_id" +
              "\n   and p.typeofmerchandise = ? " +
              "-- non garm " +
              "\n group by p.product_id," +
              "\n          p.code," +
              "\n          --pn.packingnote_id," +
              "\n          ds.frequency, ds2.frequency " +
              "\n order by 6 " +
              "\n";
      stmt = conn.prepareStatement(sqlStatement);

      // Packing notes in status 40 or 60 of type PN are excluded from both parts of the query.
      long statusPNCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      long statusPNPrepackingNote = appServerCache.getStatusID("PN", "60", getSession().getLocale());

      // The 14 bindings must follow the placeholder order in the UNION text. For the transport
      // article part these are language, two excluded statuses, stop and merchandise type 1. For
      // the second part they are language, the current date four times for the two date
      // subqueries, two statuses, stop and merchandise type 1. Adding a placeholder shifts every
      // binding after it.
      int i = 1;
      stmt.setLong(i++, languageID);
      stmt.setLong(i++, statusPNCancelled);
      stmt.setLong(i++, statusPNPrepackingNote);
      stmt.setLong(i++, stopID);
      stmt.setLong(i++, 1);

      stmt.setLong(i++, languageID);
      stmt.setDate(i++, currentdate);
      stmt.setDate(i++, currentdate);

      stmt.setDate(i++, currentdate);
      stmt.setDate(i++, currentdate);
      stmt.setLong(i++, statusPNCancelled);

      stmt.setLong(i++, statusPNPrepackingNote);
      stmt.setLong(i++, stopID);
      stmt.setLong(i++, 1);
      rs = stmt.executeQuery();
      int idx = 1;
      int qty = 0;
      PackingNote pn = null;
      // Each row becomes one PackingNote used as a carrier. The first branch of the UNION gives
      // transport articles, and the second gives non-garment products grouped by product and both
      // delivery scheme frequencies.
      while (rs.next()) {
        idx = 1;
        pn = new PackingNote(rs.getLong(idx++)); // 1
        // The quantity takes the first positive, non-null value from column 2 or 3. Otherwise
        // column 4 is used as it is. idx is always left on column 5. For a transport article row,
        // column 2 is the packing note count and columns 3 and 4 are null.
        qty = rs.getInt(idx++);
        if (!rs.wasNull() && qty > 0) {
          pn.setNoOfLockers(qty); // 2 redeemed qty
          idx++; // 3 sales product nb
          idx++; // 4 Del. Amount
        } else {
          qty = rs.getInt(idx++); // 3 sales product nb
          if (!rs.wasNull() && qty > 0) {
            pn.setNoOfLockers(qty);
            idx++; // 4 Del. Amount
          } else {
            pn.setNoOfLockers(rs.getInt(idx++)); // 4 Del. Amount
          }
        }
        pn.setTransportArticle(new TransportArticle(rs.getLong(idx++))); // 5
        pn.getTransportArticle().setCode(rs.getString(idx++)); // 6
        pn.getTransportArticle()
                .addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(idx++))); // 7
        pn.setProductionDate(rs.getDate(idx++)); // 8 Validfrom
        pn.setReturnDateLoan(rs.getDate(idx++)); // 9 Validuntil
        pn.setDistributionPoint(new DistributionPoint()); // 10-11 Department code and name
        pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++)); // 10 Department code
        pn.getDistributionPoint().setDescription(rs.getString(idx++)); // 11 Department name
        // Column 12 is 'Y' only for the transport article branch, so the remark flag marks those
        // rows.
        pn.setDeliveryRemark("Y".equals(rs.getString(idx++))); // 12
        // The frequency comes from column 13 (ds) when that is not null, otherwise from column 14
        // (ds2). When both are null it defaults to 1. Transport article rows select null for both,
        // so they always get 1.
        pn.setNoOfGarmentsInLocker(rs.getInt(idx)); // 13 Frequency
        if (!rs.wasNull()) {
          idx++; // 13 frequency
          idx++; // 14 second frequency
        } else {
          idx++;
          pn.setNoOfGarmentsInLocker(rs.getInt(idx++)); //14
          if (rs.wasNull()) {
            pn.setNoOfGarmentsInLocker(1);
          }
        }
        // The list is created only when the first row arrives, so the caller gets null both when
        // there are no rows and when an error occurs.
        if (result == null) {
          result = new ArrayList();
        }
        result.add(pn);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      result = null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Update the packingnote items STOPNUMBER, ROUTECONTROL_ID, ROUTE_ID and STOP_ID depending on the
   * values passed as parameters
   *
   * @param oldStopID the old stop, against which the update is done <br/>
   * @param newStopID the new stop, for which the change is made <br/>
   * @param newRouteControlID the new route control id
   * @param newStopNumber the new stop number of the stopID
   * @param newRouteID the new route id
   * @throws ServerArchipelException overall exception of module if anything goes wrong
   */
  @Override
  public void updateForExternalOptimizing(long oldStopID, long newStopID, long newRouteControlID, int newStopNumber,
      long newRouteID) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // The routecontrol_id, route_id and stop_id assignments are included only when their value
      // is above zero. Otherwise the current value is kept. The bindings below must test the same
      // conditions in the same order.
      String sqlStatement =
          "update packingnote pn \n set pn.stopnumber = ? \n " +
              (newRouteControlID > 0 ? "      , pn.routecontrol_id = ? \n " : " ") +
              (newRouteID > 0 ? "      , pn.route_id = ? " : " ") +
              (newStopID > 0 ? "      , pn.stop_id = ? " : " ") +
              "      , pn.systemuser_id = ?, pn.timestamp = ? \n where pn.stop_id = ? \n ";

      stmt = conn.prepareStatement(sqlStatement);
      // idx goes up only for the clauses that were included. For example, with only newStopID
      // above zero, the stop number is 1, the new stop is 2, the user is 3, the timestamp is 4 and
      // the old stop is 5.
      int idx = 1;
      stmt.setInt(idx++, newStopNumber);

      if (newRouteControlID > 0) {
        stmt.setLong(idx++, newRouteControlID);
      }
      if (newRouteID > 0) {
        stmt.setLong(idx++, newRouteID);
      }
      if (newStopID > 0) {
        stmt.setLong(idx++, newStopID);
      }
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      // All packing notes on the old stop are moved, not a single note.
      stmt.setLong(idx++, oldStopID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Return PackingNote for container stickers
   *
   * @param packingNoteID the packing note id
   * @return the packing note, or null if none was found
   * @throws ServerArchipelException
   */
  @Override
  public PackingNote getPackingNoteForContainerStickerLST(long packingNoteID) throws ServerArchipelException {
    // A single id is wrapped in a one-element list so the list-based lookup can be reused. Only
    // the first result is returned.
    ArrayList pnIDs = new ArrayList(1);
    pnIDs.add(packingNoteID);
    ArrayList result = getPackingNotesForContainerStickerLST(pnIDs);
    PackingNote pn = null;
    // Null is returned when the lookup gives null or an empty list.
    if (result != null && !result.isEmpty()) {
      pn = (PackingNote) result.get(0);
    }
    return pn;
  }


    /**
     * Loads the packing notes used for the container stickers report.
     * @param packingNoteIDs
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getPackingNotesForContainerStickerLST(ArrayList packingNoteIDs) throws ServerArchipelException {
    	// Returns null, not an empty list, for a null or empty id list; callers must handle null.
    	if ((packingNoteIDs == null) || packingNoteIDs.isEmpty()) {
    		return null;
    	}

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNote pn = null;
        ArrayList result = new ArrayList();
        try {
            // The ids are placed straight into the SQL text instead of bound parameters, so the
            // statement text changes with the list size.
            String sqlIn = " ( ";
            StringBuilder resultIn = new StringBuilder("");
            // Builds a comma separated id list such as "5, 8, 13" for the IN clause; every element
            // must be a Long or the cast fails.
            for (int i=0; i<packingNoteIDs.size(); i++)
                ABSStringUtils.concatenateStringsToStringBuilder(resultIn, new String[] {((Long) packingNoteIDs.get(i)) + ((i == (packingNoteIDs.size()-1)) ? "" : ", ")});
            sqlIn = sqlIn + resultIn.toString() + " ) ";

            String sqlStatement = 
                "select pn.packingnote_id, pn.route_id, r.routenumber, pn.stopnumber, \n" +
                "       dp.distributionpoint_id, dp.distributionpointnumber, \n" +
                "       d.department_id, d.departmentnumber, \n" +
                "       c.customer_id, c.customernumber, c.name, \n" +
                "       c.visitaddress_id, a.street, a.street2, a.city, a.zipcode, \n" +
                "       pn.processbusinessunit_id, bu.code, re.code \n" +
                "from packingnote pn left outer join route r on pn.route_id = r.route_id, \n" +
                "     distributionpoint dp, department d, customer c, address a, \n" +
                "     businessunit bu, region re \n" +
                "where pn.packingnote_id in " + sqlIn + 
                " \n      and pn.distributionpoint_id = dp.distributionpoint_id \n" +
                "      and dp.department_id = d.department_id \n" +
                "      and d.customer_id = c.customer_id \n" +
                "      and c.visitaddress_id = a.address_id \n" +
                "      and pn.processbusinessunit_id = bu.businessunit_id \n" +
                "      and bu.region_id = re.region_id ";
            stmt = conn.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read in select-list order through one running index, so any change
                // to the select list must be mirrored in the reads below.
                int i = 1;
                pn = new PackingNote(rs.getLong(i++));

                // The route is optional (left outer join), so the route id may be SQL NULL;
                // wasNull must be checked right after this read.
                long id = rs.getLong(i++);
                if (!rs.wasNull()) {
                    pn.setRoute(new Route(id));
                    // Reads column 3, the route number, only when a route exists.
                    pn.getRoute().setRouteNumber(rs.getInt(i++));
                } else {
                    // Skip the route number column when there is no route so the column counter
                    // stays aligned with the select list.
                    i++;
                }

                pn.setStopNumber(rs.getInt(i++));
                // A NULL stop number would read as 0, so -1 is stored instead to tell "no stop"
                // apart from stop 0.
                if (rs.wasNull()) {
                    pn.setStopNumber(-1);
                }

                pn.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(i++));
                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(i++)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(i++));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(i++)));
                pn.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(i++));
                pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(i++));
                pn.getDistributionPoint().getDepartment().getCustomer().setVisitAddress(new Address(rs.getLong(i++)));
                pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setStreet(rs.getString(i++));
                pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setStreet2(rs.getString(i++));
                pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setCity(rs.getString(i++));
                pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(i++));
                pn.setProcessBU(new BusinessUnit(rs.getLong(i++)));
                pn.getProcessBU().setCode(rs.getString(i++));
                // The region is created without an id; only its code from the joined region row is
                // filled in.
                pn.getProcessBU().setRegion(new Region());
                pn.getProcessBU().getRegion().setCode(rs.getString(i++));  
                
                result.add(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any failure the error is handled and null is returned instead of a partial list.
            result = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * For each route control, adds automatic replacement quantities for customer products billed
     * with method 2 and flagged for automatic replacement, so the delivered amount reaches the
     * minimum quantity.
     */
    @Override
    public void automaticReplacementUnitex(List<RouteControl> rcList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        String sqlStatementSelectPLPC =  null;
        String sqlStatementRent = null;
        String sqlStatementPNL = null;
        String sqlStatementPNLInsert = null;
        String sqlStatementDP = null;
        PreparedStatement stmtSelectPLPC = null;
        PreparedStatement stmtRent = null;
        PreparedStatement stmtPNL = null;
        PreparedStatement stmtPNLInsert = null;
        PreparedStatement stmtDP = null;
        ResultSet rsSelectPLPC = null;
        ResultSet rsRent = null;
        ResultSet rsPNL = null;
        ResultSet rsPNLInsert = null;
        ResultSet rsDP = null;

        //prepared statementString for automatic replacement settings
        sqlStatementSelectPLPC =
                "select distinct plpc.productlistpercustomer_id, plpc.customer_id,\n" +
                        " plpc.product_id, plpc.sizedefinition_id, plpc.finishingmethod_id, plpc.minimumquantity , plpc.minimumturnaround, s.stop_id, s.stopnumber, ca.invoicebusinessunit_id " +
                        " from routecontrol rc, stop s, productlistpercustomer plpc \n" +
                        " left outer join customeractivities ca on ca.customer_id = plpc.customer_id " +
                        " and  ca.processbusinessunit_id = ?" +
                        " where rc.routecontrol_id = s.routecontrol_id" +
                        " and\n" +
                        "       rc.routecontrol_id = ? and \n" +
                        "       plpc.customer_id = s.customer_link_id and\n" +
                        "       plpc.billingmethod = 2 and\n" +
                        "       plpc.autoreplacementdifference = 'Y' and\n" +
                        "       plpc.sizedefinition_id <> ? " +
                        " and" +
                        "       plpc.dateactive <= ? and " +
                        "       plpc.dateinactive >= ?";
        //prepare statement for selecting current rental balance for customer/product/size/finish
        sqlStatementRent =
                 "SELECT SUM(R.QUANTITY) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD, "+
                 "   DISTRIBUTIONPOINT DIP, DEPARTMENT D\n"+
                 "    WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"+
                 "       AND PLPD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
                 "       AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n"+
                 "       AND D.CUSTOMER_ID = ?\n"+
                 "       AND PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? AND PLPD.FINISHINGMETHOD_ID = ?\n"+
                 "       AND R.ADJUSTMENTDATE <= ?";
        
        //prepare statement for selecting current balance for customer/product/size/finish from packing notelines, ordered by notenumber
        sqlStatementPNL = 
        		" SELECT PN.PACKINGNOTE_ID, PN.NOTENUMBER, " +
        		"    sum(PNL.DELIVEREDAMOUNT)\n" +
                "                FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DIP, DEPARTMENT D \n" +
                "                WHERE PN.ROUTECONTROL_ID = ? \n" +
                "                      AND PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                "                      AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID \n" +
                "                      AND D.CUSTOMER_ID = ?\n" +
                "                      AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  \n" +
                "                      AND PNL.PRODUCT_ID = ? \n" +
                "                      AND PNL.SIZEDEFINITION_ID = ?   \n" +
                "                      AND PNL.FINISHINGMETHOD_ID = ? AND PN.STATUS_ID <> ?   group by PN.PACKINGNOTE_ID, PN.NOTENUMBER order by 2";

        sqlStatementPNLInsert =
                "SELECT PN.PACKINGNOTE_ID, PN.NOTENUMBER \n"+
                "        FROM PACKINGNOTE PN,   DISTRIBUTIONPOINT DIP, DEPARTMENT D,\n"+
                "        PRODUCTLISTPERDISTRIBPOINT PLPD \n"+
                "        WHERE PN.ROUTECONTROL_ID = ? \n"+
                "        AND PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
                "        AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID  \n" +
                "        AND D.CUSTOMER_ID = ?\n" +
                "        AND DIP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID AND \n"+
                "        PLPD.PRODUCT_ID = ? AND \n"+
                "        PLPD.SIZEDEFINITION_ID = ? AND\n"+
                "        PLPD.FINISHINGMETHOD_ID = ? AND PN.STATUS_ID <> ? order by 2";


        //prepared statement returns the distribution points of a customer which uses a certain product/size/finish
        //or which have a standard delivery
        sqlStatementDP = "select d.departmentnumber, dp.distributionpointnumber, dp.distributionpoint_id, dp.deliverypoint_id,\n"+
                "       sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber, dp.remarkonpackingnote,d.occupancy  \n"+
                "   from productlistperdistribpoint plpd , distributionpoint dp,\n"+
                "      department d, standarddelivery sd , standarddeliveryline sdl \n"+
                "   where plpd.product_id = ? and plpd.sizedefinition_id = ? and\n"+
                "         plpd.finishingmethod_id = ? and dp.distributionpoint_id = plpd.distributionpoint_id  and\n"+
                "         d.department_id = dp.department_id and d.customer_id = ? and \n"+
                "         sd.standarddelivery_id = sdl.standarddelivery_id and\n"+
                "         sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n"+
                "union \n"+
                "select d.departmentnumber ,dp.distributionpointnumber, dp.distributionpoint_id, dp.deliverypoint_id ,\n"+
                "       sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber, dp.remarkonpackingnote, d.occupancy   \n"+
                "       from standarddelivery sd , department d, distributionpoint dp   \n"+
                "       where sd.distributionpoint_id = dp.distributionpoint_id and \n"+
                "             d.department_id = dp.department_id and d.customer_id = ?  \n"+
                "order by 1, 2";
        try {
            stmtSelectPLPC = con.prepareStatement(sqlStatementSelectPLPC);
            stmtRent = con.prepareStatement(sqlStatementRent);
            stmtPNL = con.prepareStatement(sqlStatementPNL);
            stmtPNLInsert = con.prepareStatement(sqlStatementPNLInsert);
            stmtDP = con.prepareStatement(sqlStatementDP);

            // Status "40" is the packing note status excluded from every balance and lookup query
            // below.
            Status status = new Status(appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            // Size lines using this size definition are excluded from automatic replacement.
            long sizeStarID = pdSizeDefinition.getSizeStarID();

            Iterator it = rcList.iterator();
            while (it.hasNext()) {
                RouteControl rc =(RouteControl)it.next();
                // Parameter order follows the select: process business unit in the outer join,
                // route control, excluded size, then the driving date twice for the active period
                // check.
                stmtSelectPLPC.setLong(1, getSession().getCurrentBusinessUnit().getID());
                stmtSelectPLPC.setLong(2, rc.getID());
                stmtSelectPLPC.setLong(3, sizeStarID);
                stmtSelectPLPC.setDate(4, rc.getDrivingDate());
                stmtSelectPLPC.setDate(5, rc.getDrivingDate());
                // The previous result set is closed before each re-execution of the reused
                // statement; the same pattern applies to every query in this loop.
                DbUtils.close(rsSelectPLPC);
                rsSelectPLPC = stmtSelectPLPC.executeQuery();
                int mDeliveryQty    = 0;
                int mMinumumQty     = 0;
                int mAutoReplQty    = 0;
                double qtyRent          = 0;
                while (rsSelectPLPC.next()) {
                    ProductListPerCustomer plpc = new ProductListPerCustomer(rsSelectPLPC.getLong(1));
                    plpc.setCustomer(new Customer(rsSelectPLPC.getLong(2)));
                    plpc.setProduct(new Product(rsSelectPLPC.getLong(3)));
                    plpc.setSizeDefinition(new SizeDefinition(rsSelectPLPC.getLong(4)));
                    plpc.setFinishingMethod(new FinishingMethod(rsSelectPLPC.getLong(5)));
                    plpc.setMinimumQuantity(rsSelectPLPC.getInt(6));
                    plpc.setMinimumTurnAround(rsSelectPLPC.getInt(7));
                    // A positive minimum quantity wins; otherwise the minimum is derived from the
                    // turnaround percentage of the rental balance.
                    if (plpc.getMinimumQuantity() > 0) {
                        mMinumumQty = rsSelectPLPC.getInt(6);
                    } else {
                        //dont get the minimum quantity but minimumturnaround %
                        //first get the rental balance (current)
                        stmtRent.setLong(1, plpc.getCustomer().getID());
                        stmtRent.setLong(2, plpc.getProduct().getID());
                        stmtRent.setLong(3, plpc.getSizeDefinition().getID ());
                        stmtRent.setLong(4, plpc.getFinishingMethod().getID ());
                        stmtRent.setDate(5, rc.getDrivingDate());
                        DbUtils.close(rsRent);
                        rsRent = stmtRent.executeQuery();
                        // Reset so a customer without rental adjustments gets a minimum of 0
                        // instead of the previous customer's balance.
                        qtyRent = 0;
                        if (rsRent.next()) {
                            qtyRent =  rsRent.getDouble(1);
                        }
                        // Integer truncation of the percentage, for example a turnaround of 15 on
                        // a rental balance of 130 gives 19.5, stored as 19.
                        mMinumumQty = (int)( (plpc.getMinimumTurnAround() * qtyRent) / 100);
                    }
                    //get existing packing note for customer/product/size/finish
                    stmtPNL.setLong(1,rc.getID());
                    stmtPNL.setLong(2,plpc.getCustomer().getID());
                    stmtPNL.setLong(3,plpc.getProduct().getID());
                    stmtPNL.setLong(4,plpc.getSizeDefinition().getID());
                    stmtPNL.setLong(5,plpc.getFinishingMethod().getID());
                    stmtPNL.setLong(6, status.getID());
                    DbUtils.close(rsPNL);
                    rsPNL =  stmtPNL.executeQuery();
                    long packingNote = 0;
                    mDeliveryQty = 0;
                    // Sums the delivered amounts over all matching packing notes on this route
                    // control; the rows are ordered by note number, so the lowest note number is
                    // kept.
                    while (rsPNL.next()) {
                        mDeliveryQty += rsPNL.getInt(3);
                        if (packingNote == 0) {
                            packingNote= rsPNL.getLong(2);
                        }
                    }
                    // Nothing is added when the delivered amount already reaches the minimum,
                    // including when both are 0.
                    if (mDeliveryQty >= mMinumumQty ) {
                        //minimum quantitity is reached no additional quantities needed
                        //skip all actions;
                    } else {

                        // The shortfall, for example a minimum of 40 with 25 already delivered
                        // gives 15 to add.
                        mAutoReplQty = mMinumumQty - mDeliveryQty;

                        //Update the qty on the packingnoteline if there is already
                        //an existing line
                        if (packingNote != 0) {

                            // The existing lines are updated with the shortfall and the minimum,
                            // identified by the first note number found.
                            pdPackingNoteLine.updateLinesForUNIAutoReplacement(rc.getID(),plpc.getProduct().getID(),
                                    plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),plpc.getCustomer().getID(),
                                    mAutoReplQty,mMinumumQty,packingNote);
                        }
                        // Without an existing line for this product, a distribution point is
                        // looked up and a new line is created.
                        if (packingNote == 0) {

                            //getAllDistributionPoints
                            stmtDP.setLong(1, plpc.getProduct().getID());
                            stmtDP.setLong(2, plpc.getSizeDefinition().getID());
                            stmtDP.setLong(3, plpc.getFinishingMethod().getID());
                            stmtDP.setLong(4, plpc.getCustomer().getID());
                            // The customer id is bound twice, once for each branch of the union.
                            stmtDP.setLong(5, plpc.getCustomer().getID());

                            DbUtils.close(rsDP);
                            rsDP = stmtDP.executeQuery();
                            long dpID      = 0;
                            long delPointID = 0;
                            long plantDeptID = 0;
                            long transportArtID = 0;
                            long seqNr = 0;
                            // Only the first row is used; the query is ordered by department
                            // number and distribution point number.
                            if (rsDP.next()) {
                                dpID = rsDP.getLong(3);
                                delPointID = rsDP.getLong(4);
                                plantDeptID = rsDP.getLong(6);
                                // A standard delivery without a plant department falls back to the
                                // workstation's plant department, then to the first plant
                                // department of the current business unit's plant.
                                if (rsDP.wasNull()) {
                                    if (getSession().getWorkstation().getPlantDepartment() != null) {
                                        plantDeptID = getSession().getWorkstation().getPlantDepartment().getID();
                                    } else if (getSession().getWorkstation().getPlantDepartment() == null
                                            && getSession().getCurrentBusinessUnit() != null
                                            && getSession().getCurrentBusinessUnit().getPlant() != null) {
                                        try {
                                            plantDeptID = helperService.getFirstID("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", "PLANT_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()));
                                            } catch (Exception e) {
                                                ExceptionHandlerServer.handle(e);
                                        }
                                    }
                                }
                                transportArtID = rsDP.getLong(7);
                                seqNr          = rsDP.getLong(8);
                            }

                            //check if a packing note already exists on this route control for the customer
                            stmtPNLInsert.setLong(1,rc.getID());
                            stmtPNLInsert.setLong(2,plpc.getCustomer().getID());
                            stmtPNLInsert.setLong(3,plpc.getProduct().getID());
                            stmtPNLInsert.setLong(4,plpc.getSizeDefinition().getID());
                            stmtPNLInsert.setLong(5,plpc.getFinishingMethod().getID());
                            stmtPNLInsert.setLong(6,status.getID());
                            DbUtils.close(rsPNLInsert);
                            rsPNLInsert = stmtPNLInsert.executeQuery();
                            // -1 marks "no open packing note found" for this customer, product,
                            // size and finishing method on the route control.
                            long pnID      = -1;
                            if (rsPNLInsert.next()) {
                                pnID = rsPNLInsert.getLong(1);
                            }
                            PackingNote pn = new PackingNote();
                            //if no packing note exists create it
                            if (pnID == -1 && dpID > 0 && plantDeptID > 0) {
                                
                                pn.setProductionDate(new Date(System.currentTimeMillis()));
                                pn.setDeliveryDate(rc.getDrivingDate());
                                pn.setEndDateForUse(rc.getDrivingDate());
                                // New automatic replacement notes start with status "10".
                                pn.setStatus(new Status(appServerCache.getStatusID("PN", "10", getSession().getLocale())));
                                pn.setDistributionPoint(new DistributionPoint(dpID));
                                pn.setDeliveryPoint(new DeliveryPoint(delPointID));
                                pn.setPlantDepartment(new PlantDepartment(plantDeptID));
                                pn.setTransportArticle(new TransportArticle(transportArtID));
                                // The sequence number is narrowed to a byte; values above 127 wrap
                                // around.
                                pn.setSequenceNumber((byte)seqNr);
                                pn.setEmployee(null); //employee is null for auto replacement
                                pn.setProcessBU(getSession().getCurrentBusinessUnit());
                                // The invoice business unit comes from the customer activities
                                // outer join, so it reads as 0 when no activity row matched.
                                pn.setInvoiceBU(new BusinessUnit(rsSelectPLPC.getLong(10)));
                                pn.setRoute(rc.getRoute());
                                // Column 10 of the distribution point query is the department
                                // occupancy and column 9 the packing note remark.
                                pn.setOccupancy(rsDP.getShort(10));
                                pn.setDeadline(null);
                                pn.setRemark(rsDP.getString(9));
                                pn.setDeliveryRemark(false);
                                pn.setOrigin(0);
                                pn.setRouteControl(rc);
                                pn.setConsignmentNoteID(-1);
                                pn.setStop(new obvatia.bl.billing.Stop(rsSelectPLPC.getLong(8)));
                                pn.setStopNumber(rsSelectPLPC.getInt(9));
                                pn.setCleanReturn(false);
                                pn.setStraightEvenReturn(false);
                                pn.setOriginalDate(rc.getDrivingDate());
                                // create is expected to assign the id of pn, which the new line
                                // below refers to.
                                create(pn);
                            } else if (pnID >= 0) {
                                pn.setID(pnID);
                            }
                            // The line is built even if neither branch above set an id on pn, for
                            // example when no distribution point was found.
                            PackingNoteLine pnl = new PackingNoteLine();
                            pnl.setPackingNote(pn);
                            pnl.setProduct(new Product(plpc.getProduct().getID()));
                            pnl.setSizeDefinition(new SizeDefinition(plpc.getSizeDefinition().getID()));
                            pnl.setFinishingMethod(new FinishingMethod(plpc.getFinishingMethod().getID()));
                            pnl.setOrigin(0);
                            pnl.setStandardAmount(0);
                            pnl.setAutoReplacementQty(mAutoReplQty);
                            // The variation, to-be-delivered and delivered amounts are all set to
                            // the full minimum, while the automatic replacement amount holds only
                            // the shortfall.
                            pnl.setVariationAmount(mMinumumQty); 
                            pnl.setToBeDeliveredAmount(mMinumumQty);
                            pnl.setDeliveredAmount(mMinumumQty);
                            pnl.setDetPlantProductSettings(false); 
                            //de is false if nominal is filled in by hand so when
                            //done in pda and done by auto replacement packing note line is kept,
                            //so no updating of packingnotline when new productlistperdistpoint is defined
                            genericCreate(pnl);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Errors are handled without rethrowing, so rows processed before the failure are not
            // rolled back here.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // All five statements and their last result sets are closed whether or not the loop
            // completed.
            DbUtils.close(rsSelectPLPC, stmtSelectPLPC);
            DbUtils.close(rsRent, stmtRent);
            DbUtils.close(rsPNL, stmtPNL);
            DbUtils.close(rsPNLInsert, stmtPNLInsert);
            DbUtils.close(rsDP, stmtDP);
        }
    }

    /**
     * Verifies, if packing note is finished or not.
     * @param packingNoteId
     * @return true if the packing note is in progress and all its lines are fully delivered
     * @throws ServerArchipelException
     */
    @Override
    public boolean verifyFinishedPacking(long packingNoteId)throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs=null;
        String sqlStatement=null;
        boolean bool=false;

        // Status "20" is the in-progress status the note must have.
        long statusIDInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

        try{
            // Counts the note only when it is in progress, finishedpacking is below 2, and no line
            // has a delivered amount below its to-be-delivered amount; a note with no lines also
            // counts.
            sqlStatement=" select count(p.packingnote_id) \n"+ 
                        "from packingnote p\n"+
                        "where p.packingnote_id= ? \n"+
                        "and p.finishedpacking<2\n"+
                        "and p.status_id= "+statusIDInProgress+"\n"+
                        "and not exists(select pnl.packingnoteline_id from packingnoteline pnl \n"+
                        "              where pnl.packingnote_id=p.packingnote_id and pnl.deliveredamount<pnl.tobedeliveredamount)";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,packingNoteId);
            rs=stmt.executeQuery();
            // A failed query leaves the result false.
            if(rs.next() && rs.getInt(1)!=0)
                bool=true;
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally{
            DbUtils.close (rs,stmt);
        }
        return bool;
    }



	/**
	 * Loads the packing note info needed for an error message, together with its distribution point,
	 * delivery point, department and customer. Do it directly in a single statement.
	 * @param pnID : the PackingNote.ID field
	 * @return PackingNote object with set fields:
	 * 		ID
	 * 		NoteNumber
	 * 		DeliveryDate
	 * 		DistributionPoint
	 * 		DistributionPoint.DistributionPointNumber
	 * 		DistributionPoint.DeliveryPoint
	 * 		DistributionPoint.DeliveryPoint.Code
	 * 		DistributionPoint.Department
	 * 		DistributionPoint.Department.Number
	 * 		DistributionPoint.Department.DelNoteToEmail
	 * 		DistributionPoint.Department.Customer
	 * 		DistributionPoint.Department.Customer.Number
	 * 		DistributionPoint.Department.Customer.Name
	 * @throws ServerArchipelException
	 */
	@Override
	public PackingNote loadInfoForErrorMessage (long pnID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote pn = null;

		try {

			String sqlStatement = 
			"SELECT PN.Packingnote_Id, PN.Notenumber, PN.Deliverydate \n" +
			"       , PN.Distributionpoint_Id, DP.Distributionpointnumber, dyp.deliverypoint_id, dyp.code \n" +
			"       , DP.Department_Id, D.Departmentnumber, D.Delnotetoemail \n" +
			"       , C.CUSTOMER_ID, C.Customernumber, C.Name \n" +
			"FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, DELIVERYPOINT DYP \n" +
			"WHERE pn.packingnote_id = ? \n" +
			"      AND PN.Distributionpoint_Id = DP.Distributionpoint_Id \n" +
			"      and DP.Department_Id = D.Department_Id \n" +
			"      and D.Customer_Id = C.Customer_Id \n" +
			"      and DYP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ";

			stmt = con.prepareStatement (sqlStatement);

			int idx = 1;
			stmt.setLong (idx++, pnID);

			rs = stmt.executeQuery ();
			// Inner joins mean no row, and so a null result, when the note or any of its linked
			// distribution point, department, customer or delivery point is missing.
			if (rs.next()) {
				idx = 1;
				// Columns are read by a running index, so the setter order must match the SELECT
				// column order.
				pn = new PackingNote (rs.getLong (idx++));
				pn.setNoteNumber (rs.getLong (idx++));				// PN.Notenumber
				pn.setDeliveryDate (rs.getDate (idx++));			// PN.Deliverydate
				pn.setDistributionPoint (new DistributionPoint (rs.getLong (idx++)));		/* PN.Distributionpoint_Id */
				pn.getDistributionPoint().setDistributionPointNumber (rs.getLong (idx++));	// DP.Distributionpointnumber
				pn.getDistributionPoint().setDeliveryPoint (new DeliveryPoint (rs.getLong (idx++)));
				pn.getDistributionPoint().getDeliveryPoint().setCode (rs.getString (idx++));
				pn.getDistributionPoint().setDepartment (new Department (rs.getLong (idx++)));	/* DP.Department_Id */
				pn.getDistributionPoint().getDepartment().setNumber (rs.getLong (idx++));		// D.Departmentnumber
				// Only the value "Y", in any case, counts as true; NULL or any other value gives
				// false.
				pn.getDistributionPoint().getDepartment().setDelNoteToEmail ("Y".equalsIgnoreCase (rs.getString (idx++)));	// D.Delnotetoemail
				pn.getDistributionPoint().getDepartment().setCustomer (new Customer (rs.getLong (idx++)));	/* C.Customer_Id */
				pn.getDistributionPoint().getDepartment().getCustomer().setNumber (rs.getLong (idx++));		// C.Customernumber
				pn.getDistributionPoint().getDepartment().getCustomer().setName (rs.getString (idx++));		// C.Name
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return pn;
	}

	/**
	 * Checks if a packing note has at least one deliverable line. For a packing note to be deliverable means
	 * a packing note to either have a packing note line with delivered amount != 0 or to have a packing
	 * note container with gross weight != 0
	 * @param packingNoteID : the packing note to check
	 * @return true if the packing note has a deliverable line or container
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean packingNoteHasDeliverableLine (long packingNoteID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// packing notes in status PN 30 are excluded; a PNL or PNC with delivered amount or gross-weight <> 0 is required

			String sqlStatement =
			" SELECT PN.PACKINGNOTE_ID, PNL.PACKINGNOTELINE_ID, PNC.PACKINGNOTECONTAINER_ID " +
			" FROM PACKINGNOTE PN left outer join PACKINGNOTELINE PNL on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND PNL.DELIVEREDAMOUNT != 0 " +
			"left outer join PACKINGNOTECONTAINER PNC on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PNC.GROSSWEIGHT != 0 " +
			" WHERE PN.PACKINGNOTE_ID = ? AND PN.STATUS_ID != ?  ";

			stmt = con.prepareStatement (sqlStatement);

			stmt.setLong (1, packingNoteID);
			// Packing notes in status PN 30 are excluded; if none match, no row comes back and
			// false is returned.
			stmt.setLong (2, appServerCache.getStatusID ("PN", "30", getSession().getLocale()));

			rs = stmt.executeQuery ();

			if (!rs.next()) {
				return false;
			}

			// With the outer joins a packing note with no qualifying line or container still
			// returns a row, with NULL IDs; those are mapped to -1 so they count as not
			// deliverable.
			long pnlID = rs.getLong (2);
			if (rs.wasNull()) {
				pnlID = -1;
			}
			long pncID = rs.getLong (3);
			if (rs.wasNull()) {
				pncID = -1;
			}

			// Checking only the first row is enough: any qualifying line or container gives a
			// non-null ID on every joined row.
			if (pnlID <= 0 && pncID <= 0) {
				return false;
			}

			return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		// Reached only when an exception was handled without being rethrown.
		return false;
	}

	/**
	 * To be used for garment.
	 * <br>
	 * Unlinks PNs for a certain static stop, particularly for RSC type of static stops
	 * @param stopID
	 * @throws ServerArchipelException
	 */
	@Override
	public void unlinkPNFromStop (long stopID) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement =
			" UPDATE PACKINGNOTE " +
			"    SET ROUTECONTROL_ID = NULL, " +
			"        STOP_ID = NULL, " +
			"        SYSTEMUSER_ID = ?, " +
			"        TIMESTAMP = ? " +
			"  WHERE STOP_ID = ? "; 

			stmt = con.prepareStatement (sqlStatement);

			int idx = 1;
			// Every unlinked packing note is stamped with the current user and time.
			stmt.setLong (idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp (idx++, new Timestamp (System.currentTimeMillis()));
			stmt.setLong (idx++, stopID);

			// The UPDATE runs through executeQuery and the row count is not returned to the
			// caller.
			rs = stmt.executeQuery ();

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close (rs, stmt);
		}
	}

	@Override
	public ArrayList getCollectionFromVCreatePickListRscPnas (long routeControlId) throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		/*
		 * The order of PN lines matters for the truck load list, so PACKINGNOTELINE_ID
		 * is part of the GROUP BY and ORDER BY clauses.
		 */
		QuantityDTO quantityDTO = new QuantityDTO(-1);

		try {

			String sqlString =
			" SELECT PRODUCT_ID, SIZEDEFINITION_ID,   CODEUNIQUELY, PACKINGNOTELINE_ID, SUM( QUANTITY ), " +
			"   PRODUCT_CODE, SIZE_DEFINITION_CODE, NOTENUMBER " +
			" FROM V_CREATEPICKLIST_RSC_PNAS " +
			"  WHERE ROUTECONTROL_ID = ? " +
			" GROUP BY PRODUCT_CODE, PRODUCT_ID, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, " +
			" PACKINGNOTELINE_ID,NOTENUMBER " + 
			" ORDER BY PRODUCT_CODE, PRODUCT_ID, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, " +
			" PACKINGNOTELINE_ID ";

			stmt = con.prepareStatement (sqlString);

			stmt.setLong (1, routeControlId);

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint; the list grows as needed.
			al = new ArrayList (rs.getFetchSize());

			long crtProductID = -1;
			long crtSizeDefinitionID = -1;
			boolean crtUniquelyCoded = false;
			long prevProductID = -1;
			long prevSizeDefinitionID = -1;
			boolean prevUniquelyCoded = false;

			VCreatePickListRscPnas vcplRscPnas = null;

			while (rs.next()) {

				crtProductID = rs.getLong (1);
				crtSizeDefinitionID = rs.getLong (2);
				crtUniquelyCoded = "Y".equals(rs.getString (3));
				// Consecutive rows with the same product, size definition and coded uniquely flag
				// are folded into one record; this relies on the ORDER BY keeping such rows
				// adjacent.
				if (crtProductID == prevProductID && crtSizeDefinitionID == prevSizeDefinitionID && crtUniquelyCoded == prevUniquelyCoded) {
		            // Each merged row adds its own packing note line and quantity to the list and
		            // to the running total of the current record.
		            quantityDTO = new QuantityDTO(rs.getLong (4));
		            quantityDTO.setQuantity(rs.getInt (5));
		            vcplRscPnas.getPackingNoteLineIDs().add(quantityDTO);

		            vcplRscPnas.setQuantity (vcplRscPnas.getQuantity() + rs.getInt (5));
					continue;
				}

				// if here, then the product id, the size definition or the coded uniquely flag changed. A brand new record

				vcplRscPnas = new VCreatePickListRscPnas();
				vcplRscPnas.setProduct (new Product (crtProductID));
				vcplRscPnas.setSizeDefinition (new SizeDefinition (crtSizeDefinitionID));
				vcplRscPnas.setCodeUniquely ("Y".equals(rs.getString (3)));
				// The list is created only if the new object does not already provide one.
				if (vcplRscPnas.getPackingNoteLineIDs() == null) {
					vcplRscPnas.setPackingNoteLineIDs (new ArrayList());
				}
				quantityDTO = new QuantityDTO(rs.getLong (4));
                quantityDTO.setQuantity(rs.getInt (5));
                vcplRscPnas.getPackingNoteLineIDs().add(quantityDTO);

				vcplRscPnas.setQuantity (rs.getInt (5));
				vcplRscPnas.getProduct().setCode (rs.getString (6));
				vcplRscPnas.getSizeDefinition().setCode (rs.getString (7));
				// Only the note number of the first row in a group is kept; the packing note ID is
				// a placeholder of -1.
				vcplRscPnas.setPackingNote(new PackingNote(-1));
				vcplRscPnas.getPackingNote().setNoteNumber(rs.getLong(8));

				prevProductID = rs.getLong (1);
				prevSizeDefinitionID = rs.getLong (2);
				prevUniquelyCoded = "Y".equals(rs.getString (3));

				al.add (vcplRscPnas);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close (rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getCollectionFromVCreatePickListRscPnps (long routeControlId, long stockRoomId) throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		/*
		 * The order of PN lines matters for the truck load list, so PACKINGNOTELINE_ID
		 * is part of the GROUP BY and ORDER BY clauses. Consecutive rows with the same
		 * stock reservation per grade and coded uniquely flag are consolidated.
		 */
		long crtSrgID = -1;
		boolean crtUniquelyCoded = false;
		long prevSrgID = -1;
		boolean prevUniquelyCoded = false;
		QuantityDTO quantityDTO = new QuantityDTO(-1);

		try {

			String sqlString =
			" SELECT PRODUCT_ID, SIZEDEFINITION_ID, CODEUNIQUELY,  PACKINGNOTELINE_ID, SUM( QUANTITY ), NOTENUMBER," +
			"  PRODUCT_CODE, SIZE_DEFINITION_CODE" +
			"   ,(SELECT SRG.STOCKRESERVATIONPERGRADE_ID FROM STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG" +
			"         WHERE SDI.STOCKROOM_ID = ?" +
			"         AND SDI.PRODUCT_ID = V_CREATEPICKLIST_RSC_PNPS.PRODUCT_ID" +
			"         AND SDI.SIZEDEFINITION_ID = V_CREATEPICKLIST_RSC_PNPS.SIZEDEFINITION_ID" +
			"         AND nvl(SDI.CUSTOMER_ID, 0) = 0" +
			"         AND SDI.CUSTOMEROWNED = 'N'" +
			"         AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID" +
			"         AND SRG.QUALITYGRADE_ID =" +
			"            ( SELECT T.QUALITYGRADE_ID" +
			"                FROM QUALITYGRADE T" +
			"               WHERE T.PRIORITY = (SELECT MIN(T1.PRIORITY)" +
			"                                   FROM QUALITYGRADE T1" +
			"                                   WHERE T1.NEWGARMENT  = 'Y'" + 
            "                                 AND T1.DEFECTITEM =  'N'" +
            "                                  )" +
			"           ) )" +
			"  ,( SELECT T.CODE" +
			"       FROM QUALITYGRADE T" +
			"     WHERE T.PRIORITY = ( SELECT MIN(T1.PRIORITY)" +
			"                         FROM QUALITYGRADE T1" +
			"                         WHERE T1.NEWGARMENT  = 'Y'" +
            "                       AND T1.DEFECTITEM =  'N'" +
			"                         )" +
			"    )" +
			"   FROM V_CREATEPICKLIST_RSC_PNPS" +
			"   WHERE ROUTECONTROL_ID = ?" +
			"  GROUP BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, PACKINGNOTELINE_ID, NOTENUMBER" +
			"   ORDER BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, PACKINGNOTELINE_ID, NOTENUMBER ";

			stmt = con.prepareStatement (sqlString);

			stmt.setLong (1, stockRoomId);
			stmt.setLong (2, routeControlId);

			rs = stmt.executeQuery();

			al = new ArrayList (rs.getFetchSize());

			VCreatePickListRscPnps vcplPnps = null;

			while (rs.next()) {
				crtUniquelyCoded = "Y".equals(rs.getString (3));
				crtSrgID = rs.getLong (9);

				// Rows are merged only when the reservation per grade ID is non-null; wasNull here
				// refers to column 9 just read, so rows with no reservation always start a new
				// record even if the previous one also had none.
				if (crtSrgID == prevSrgID && crtUniquelyCoded == prevUniquelyCoded && !rs.wasNull()) {

		            quantityDTO = new QuantityDTO(rs.getLong (4));
		            quantityDTO.setQuantity(rs.getInt (5));
		            vcplPnps.getPackingNoteLineIDs().add(quantityDTO);

					vcplPnps.setQuantity (vcplPnps.getQuantity() + rs.getInt (5));
					continue;
				}

				// if here, then the stock reservation per grade id changed or the coded uniquely changed. A brand new record

				vcplPnps = new VCreatePickListRscPnps();
				vcplPnps.setProduct (new Product (rs.getLong (1)));
				vcplPnps.setSizeDefinition (new SizeDefinition (rs.getLong (2)));
				vcplPnps.setCodeUniquely ("Y".equals(rs.getString (3)));
				if (vcplPnps.getPackingNoteLineIDs() == null) {
					vcplPnps.setPackingNoteLineIDs (new ArrayList());
				}
				quantityDTO = new QuantityDTO(rs.getLong (4));
                quantityDTO.setQuantity(rs.getInt (5));
                vcplPnps.getPackingNoteLineIDs().add(quantityDTO);
				vcplPnps.setQuantity (rs.getInt (5));
				vcplPnps.setNoteNumber (rs.getLong (6));
				vcplPnps.getProduct().setCode (rs.getString (7));
				vcplPnps.getSizeDefinition().setCode (rs.getString (8));

				// The previous values are taken from this row only after a new record is started,
				// so merged rows compare against the first row of their group.
				prevSrgID = crtSrgID;
				prevUniquelyCoded = crtUniquelyCoded;

				// Re-reads column 9 so that wasNull reflects this column and not the string
				// columns read in between.
				crtSrgID = rs.getLong (9);
				if (rs.wasNull()) {
					vcplPnps.setStockReservationPerGrade (null);
				} else {
					vcplPnps.setStockReservationPerGrade (new StockReservationPerGrade (crtSrgID));
				}

				// The quality grade has no ID from this query, only the code of the
				// lowest-priority new, non-defective grade, which is the same for every row.
				vcplPnps.setQualityGrade (new QualityGrade (-1));
				vcplPnps.getQualityGrade().setCode (rs.getString (10));

				al.add (vcplPnps);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close (rs, stmt);
		}
		return al;
	}

	/**
	 * Updates all packing notes having at least one pn line involved, by setting the
	 * pick list printed status (PickListPrinted = 'Y') and system user id info.
	 * @param packingNoteLineForUpdateIds : the packing note line IDs to be used for building the SQL statement.
	 * @return int : the number of updated packing notes
	 * @throws ServerArchipelException
	 */
	@Override
	public int updatePackingNoteForTruckLoadList (ArrayList packingNoteLineForUpdateIds) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int noOfRecs = 0;

		try {

			String sqlStatement = 
			"UPDATE PACKINGNOTE " +
			"   SET PACKINGNOTE.PICKLISTPRINTED = 'Y', " +
			"        PACKINGNOTE.SYSTEMUSER_ID   = ?, " +
			"        PACKINGNOTE.TIMESTAMP       = ? " +
			"  WHERE PACKINGNOTE.PACKINGNOTE_ID IN " +
			"  (SELECT DISTINCT PN.PACKINGNOTE_ID " +
			" FROM PACKINGNOTELINE PNL, PACKINGNOTE PN " +
			" WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
			" AND " + prepareConditionsForOptimizedSqlIn("PNL.PACKINGNOTELINE_ID", packingNoteLineForUpdateIds) + " ) ";

			stmt = con.prepareStatement (sqlStatement);

			int idx = 1;
			stmt.setLong (idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp (idx++, new Timestamp (System.currentTimeMillis()));

			// Returns the number of packing notes updated, not the number of lines passed in.
			noOfRecs = stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (stmt);
		}

		return noOfRecs;
	}

	/**
	 * Finds the ID of the first packing note conform to an invoice header and a certain origin.
	 * <br>
	 * All PNLs belonging to an invoice should have an fm link to an invoice header record or be the link updated
	 * to a single value.
	 * @param invoiceHeaderID : f.m. from IH
	 * @param packingNoteOrigin : PN origin
	 * @return the ID found or 0
	 * @throws ServerArchipelException
	 */
	@Override
	public long getPackingNoteIDForinvoiceAndOrigin (long invoiceHeaderID, int packingNoteOrigin) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long pnID = 0;

		try {

			String sqlStatement = 
			"select MIN(pn.packingnote_id) \n" +
			"from packingnote pn, packingnoteline pnl \n" +
			"where pn.packingnote_id = pnl.packingnote_id \n" +
			"      and pn.origin = ? \n" +
			"      and pnl.invoiceheader_id = ? ";

			stmt = con.prepareStatement (sqlStatement);

			int idx = 1;
			stmt.setInt (idx++, packingNoteOrigin);
			stmt.setLong (idx++, invoiceHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// MIN over no matching rows gives one NULL row, mapped to 0 as the not-found
				// value.
				pnID = rs.getLong (1);
				if (rs.wasNull()) {
					pnID = 0;
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return pnID;
	}

	/**
	 * Finds the packing notes which have lines linked to invoices listed in the
	 * INVOICESTOBEDELETED table.
	 * @return the distinct packing note IDs found
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getPackingNotesForInvoices() throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList packingNoteIDs = new ArrayList();

		try {

			String sqlStatement = 
			"SELECT DISTINCT L.PACKINGNOTE_ID \n" +
			"FROM PACKINGNOTELINE L \n" +
			"WHERE EXISTS (SELECT INVOICE_ID FROM INVOICESTOBEDELETED WHERE INVOICE_ID = L.INVOICEHEADER_ID) ";

			stmt = con.prepareStatement (sqlStatement);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// DISTINCT ensures each packing note ID appears once even when several of its
				// lines point to invoices being deleted.
				packingNoteIDs.add (rs.getLong (1));
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return packingNoteIDs;
	}

	/**
	 * Updates an individual packing note invoice status, by invoking the corresponding
	 * method for the standard array list approach.
	 * @param packingNoteID : the record ID whose status is to be updated 
	 * @throws ServerArchipelException
	 */
	private void updateInvoiceStatus(long packingNoteID) throws ServerArchipelException
	{
		// Wraps a single ID so it goes through the same batched path.
		ArrayList packingNoteIDs = new ArrayList (1);
		packingNoteIDs.add (packingNoteID);
		updateInvoiceStatus(packingNoteIDs);
	}

	/**
	 * Updates the invoice status field for a batch of packing notes.
	 * @param packingNoteIDs : the record ID list whose status is to be updated 
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateInvoiceStatus (ArrayList packingNoteIDs) throws ServerArchipelException {
		// Without a stop, null is passed on to the batch update.
		updateInvoiceStatus (packingNoteIDs, null);
	}

	@Override
	public void updateInvoiceStatus (ArrayList packingNoteIDs, Stop invoiceStop) throws ServerArchipelException {
		
		// the IDs are processed in chunks of at most 1000 records
		ArrayList temp = new ArrayList();

		for (int i = 0; i < packingNoteIDs.size(); i++) {

			// Flushes before adding the element at index 1000, 2000, ... so each batch holds
			// exactly 1000 IDs; e.g. 2500 IDs give batches of 1000, 1000 and the final 500 sent
			// after the loop.
			if (i > 0 && i % 1000 == 0) {
				updateInvoiceStatusMax1000Rec (temp, invoiceStop);
				temp.clear();
			}

			temp.add (packingNoteIDs.get(i));
		}

		// Sends the last partial batch; for an empty input list nothing is sent at all.
		if (!temp.isEmpty()) {
			updateInvoiceStatusMax1000Rec (temp, invoiceStop);
		}
	}


		
	/**
	 * Update InvoiceStatus field in maximum 1000 PNs with the following logic:
	 * - if nothing of the PN is invoiced => 0 = to be completely invoiced (no update)
	 * - if the PN is partially invoiced => 1 = already partly invoiced.
	 * - if the PN is completely invoiced => 2 = completely invoiced.
	 * @param packingNoteIDs
	 * @param invoiceStop when not null, its route control, route, stop and stop number are written too
	 * @throws ServerArchipelException
	 */
	private void updateInvoiceStatusMax1000Rec(List<Long> packingNoteIDs, Stop invoiceStop) throws ServerArchipelException {
		// Null or empty input does nothing, so no statement with an empty IN list is built.
		if(packingNoteIDs == null || packingNoteIDs.isEmpty()) return;
		// Three IN lists of up to 1000 markers each; callers with larger lists must split them
		// into chunks first.
		if(packingNoteIDs.size() > 1000) throw new ServerArchipelException("no more than 1000 records");
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		try{
			String sqlStatement = 
					"update PACKINGNOTE set INVOICESTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
						(invoiceStop != null ? ", ROUTECONTROL_ID = ?, ROUTE_ID = ?, STOP_ID = ?, STOPNUMBER = ?\n"
												       : "") +
					"where PACKINGNOTE_ID = ? and INVOICESTATUS <> ?";		
			stmt2 = con.prepareStatement(sqlStatement);
			String sqlCount = 
					"with PNLLINESCOUNT as\n" +
					"(select PNL.PACKINGNOTE_ID,\n" +
					"        count(1) TOTALLINES,\n" +
					"        count(case when PNL.INVOICEHEADER_ID is not null then 1 end) INVOICEDLINES\n" +
				    "  from PACKINGNOTELINE PNL\n" +
					"  where PNL.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIDs.size()) + "\n" +
					"  group by PNL.PACKINGNOTE_ID),\n" +
					"PNCLINESCOUNT as\n" +
				    "(select PNC.PACKINGNOTE_ID,\n" +
					"        count(1) TOTALCONTAINERLINES,\n" +
				    "        count(case when PNC.INVOICEHEADER_ID is not null then 1 end) INVOICEDCONTAINERLINES\n" +
					"  from PACKINGNOTECONTAINER PNC\n" +
				    "  where PNC.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIDs.size()) + "\n" +
					"  group by PNC.PACKINGNOTE_ID)\n" +
					"select PN.PACKINGNOTE_ID,\n" +
					"      nvl(PNLLINESCOUNT.INVOICEDLINES, 0) + nvl(PNCLINESCOUNT.INVOICEDCONTAINERLINES, 0),\n" +
				  "      nvl(PNLLINESCOUNT.TOTALLINES, 0) + nvl(PNCLINESCOUNT.TOTALCONTAINERLINES, 0)\n" +
					"from PACKINGNOTE PN\n" +
					"left outer join PNLLINESCOUNT on PN.PACKINGNOTE_ID = PNLLINESCOUNT.PACKINGNOTE_ID\n" +
					"left outer join PNCLINESCOUNT on PN.PACKINGNOTE_ID = PNCLINESCOUNT.PACKINGNOTE_ID\n" +
					"where PN.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIDs.size());
			stmt = con.prepareStatement(sqlCount);
			// the IDs are bound once for each of the three IN lists
			int i = 1;
			// The count query has three IN lists, each with size() markers, so the IDs are bound
			// three times in the same order; with 5 IDs the markers run 1 to 15.
			for(int times = 0; times < 3; times++){
				for(Long pnID : packingNoteIDs) {
					stmt.setLong(i++, pnID.longValue());
				}
			}
			rs = stmt.executeQuery();
			while(rs.next()){
				int idx = 1;
				long pnId = rs.getLong(idx++);
				// The second column is the invoiced lines plus invoiced container lines, the third
				// the total of both; a PN with no lines gives 0 and 0.
				int invoiceStatus = calculatePNInvoiceStatus(rs.getInt(idx++), rs.getInt(idx));
				// only partly or completely invoiced PNs are updated;
				// the where InvoiceStatus <> ? skips rows that already have this value
				if(invoiceStatus > 0) {
					idx = 1;
					// Marker order must follow the update text: status, user, timestamp, then the
					// four stop columns only when invoiceStop is set, then ID and the status
					// filter.
					stmt2.setLong(idx++, invoiceStatus);
					stmt2.setLong(idx++, getSession().getSysUserProfile().getID());
					stmt2.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
					if(invoiceStop != null) {
						stmt2.setLong(idx++, invoiceStop.getRouteControl().getID());
						stmt2.setLong(idx++, invoiceStop.getRouteControl().getRoute().getID());
						stmt2.setLong(idx++, invoiceStop.getID());
						stmt2.setInt(idx++, invoiceStop.getStopNumber());
					}
					stmt2.setLong(idx++, pnId);
					// The last marker is the "INVOICESTATUS <> ?" filter, so a row that already
					// holds the new status is not touched and its user and timestamp are kept.
					stmt2.setLong(idx, invoiceStatus);
					stmt2.addBatch();
				}
			}
			// All updates are sent as one batch only after the whole count result has been read.
			stmt2.executeBatch();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
			DbUtils.close(stmt2);
		}
	}	

	// 1 = partly invoiced, 2 = completely invoiced, 0 = still to be completely invoiced
	private int calculatePNInvoiceStatus(int noOfInvoicedRecords, int totalNoOfRecords) {
		// With 3 of 5 lines invoiced this gives 1, with 5 of 5 it gives 2, with 0 of 5 or 0 of 0
		// it gives 0.
		if(noOfInvoicedRecords > 0 && noOfInvoicedRecords < totalNoOfRecords) {
			return 1;
		} 
		if(noOfInvoicedRecords > 0 && noOfInvoicedRecords == totalNoOfRecords) {
			return 2;
		}
		return 0;
	}

	@Override
	public ArrayList<Long> getPackingNotesForDeletedTestInvoices(ArrayList invoiceHeaders) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> packingNoteIDs = new ArrayList<Long>();
		try{		
			// The invoice header condition is appended directly as SQL text after "and", so it
			// must be a complete condition.
			String sqlIHID = getEquivalentINStatement("INVOICEHEADER_ID", invoiceHeaders, false);

			String sqlStatement = "select distinct pn.packingnote_id \n" +
					                        " from packingnote pn, packingnoteline pnl  \n " +
					                        "  where pn.packingnote_id = pnl.packingnote_id and \n" +
					                        sqlIHID;

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			while(rs.next()){
				packingNoteIDs.add(Long.valueOf(rs.getLong(1)));
			}
			
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return packingNoteIDs;
	}
	
	@Override
	public boolean isPackingNoteOnPickList(long pnID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try{
			String sqlStatement = "" +
					"  select count(1) " +
					"    from picklistlineorigin pllo " +
					"   where pllo.baselinetype = ? " +
					"     and upper(pllo.baselinetable) = ? " +
					"     and exists (select 1 " +
					"                   from packingnoteline pnl " +
					"                  where pnl.packingnote_id = ? " +
					"                    and pnl.packingnoteline_id = pllo.baselinetable_link_id)";
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Base line type 90 and table name PACKINGNOTELINE select pick list origins that point
			// at packing note lines; the table name is compared in upper case.
			stmt.setLong(idx++, 90L);
			stmt.setString(idx++, "PACKINGNOTELINE");
			stmt.setLong(idx++, pnID);
			rs = stmt.executeQuery();
			// count(1) always returns one row, so this branch is only a guard.
			if(!rs.next()) return false;
			result = rs.getLong(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}	

	@Override
	public boolean isPackingNoteLineOnPickList(long pnlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try{
			String sqlStatement = "" +
					"  select count(1) " +
					"    from picklistlineorigin pllo " +
					"   where pllo.baselinetype = ? " +
					"     and upper(pllo.baselinetable) = ? " +
					"     and pllo.baselinetable_link_id = ? ";
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Same base line type and table as isPackingNoteOnPickList, but matched directly on
			// one packing note line ID.
			stmt.setLong(idx++, 90L);
			stmt.setString(idx++, "PACKINGNOTELINE");
			stmt.setLong(idx++, pnlID);
			rs = stmt.executeQuery();
			if(!rs.next()) return false;
			result = rs.getLong(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}	

	
	@Override
	public ArrayList getPackingNotesForExportPDS(long routeControlID) throws ServerArchipelException	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Status codes 20 and 10 are looked up by code per locale; a newly built note gets the
		// code 20 status.
		long pnInProgressID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long pnPackingNoteID = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		
		ArrayList list = new ArrayList();

		try{
			// the first column is the existing packing note of the stop or -1 when there is none yet
			String sqlStatement = 
				"select distinct \t\t\t\tcoalesce((select min(pn.packingnote_id)" +
				"                    from packingnote pn" +
				"                   where pn.processbusinessunit_id =" +
				"                         ser.processbusinessunit_id" +
				"                     and pn.distributionpoint_id = ser.distributionpoint_id" +
				"                     and pn.stop_id = ser.stop_id" +
				"                     and pn.status_id in (?, ?)" +
				"                     and pn.origin = ?" +
				"                     and pn.invoicebusinessunit_id =" +
				"                         ca.invoicebusinessunit_id" +
				"                 )," +
				"                 -1)," +
				"        rc.drivingdate," +
				"        dip.remarkondeliverynote," +
				"        ser.distributionpoint_id," +
				"        dip.deliverypoint_id," +
				"        ser.processbusinessunit_id," +
				"        rc.route_id," +
				"        s.stop_id," +
				"        ca.invoicebusinessunit_id," +
				"        ser.pickupdate," +
				"       coalesce(" +
				"            (select pdd.plantdepartment_id" +
				"               from packingdepartmentdefinition pdd," +
				"                    businessunit                bu" +
				"              where pdd.plant_id = bu.plant_id" +
				"                and bu.businessunit_id = ser.processbusinessunit_id" +
				"                and pdd.productgroup_id = pg.productgroup_id" +
				"             )," +
				"             (" +
				"             select min(pdd.plantdepartment_id)" +
				"               from packingdepartmentdefinition pdd," +
				"                    businessunit                bu" +
				"              where pdd.plant_id = bu.plant_id" +
				"                and bu.businessunit_id = ser.processbusinessunit_id" +
				"             )" +
				"         )," +
				"        coalesce(" +
				"            (select sd.transportarticle_id" +
				"               from standarddelivery sd" +
				"              where sd.distributionpoint_id = ser.distributionpoint_id" +
				"                and sd.sequencenumber = 1" +
				"            )," +
				"            (select ta.transportarticle_id" +
				"               from transportarticle ta" +
				"              where ta.defaulttransportarticle = 'Y'" +
				"            )" +
				"        )," +
				"        ser.product_id," +
				"        ser.sizedefinition_id, \t\t\t\tser.finishingMethod_id, \t\t\t\ts.customer_link_id," +
				"        coalesce((select pps.packingsequence" +
				"                    from plantproductsettings pps, businessunit bu" +
				"                   where bu.businessunit_id = ser.processbusinessunit_id" +
				"                     and pps.plant_id = bu.plant_id" +
				"                     and pps.product_id = ser.product_id)," +
				"                  p.packingsequence), \t\t\t\tser.deliveryscheme_id" +
				"   from routecontrol       rc," +
				"        stop               s," +
				"        straightevenreturn ser," +
				"        customeractivities ca," +
				"        department         d," +
				"        distributionpoint  dip," +
				"        product            p," +
				"        productgroup       pg" +
				"  where rc.routecontrol_id = ?" +
				"    and s.routecontrol_id = rc.routecontrol_id" +
				"    and s.status <> ?" +
				"    and s.status <> ?" +
				"    and ser.stop_id = s.stop_id" +
				"    and ser.product_id = p.product_id" +
				"    and p.productgroup_id = pg.productgroup_id" +
				"    and ca.customer_id = d.customer_id" +
				"    and ca.processbusinessunit_id = ser.processbusinessunit_id" +
				"    and ca.activity_id = pg.activity_id" +
				"    and dip.distributionpoint_id = ser.distributionpoint_id" +
				"    and dip.department_id = d.department_id  ";
		
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++,pnInProgressID);
			stmt.setLong(idx++,pnPackingNoteID);
			// Marker order: the two status IDs and origin 0 in the subquery, then the route
			// control, then stop statuses 1 and 2 that are excluded.
			stmt.setInt(idx++, 0);
			stmt.setLong(idx++,routeControlID);
			stmt.setLong(idx++,1L);
			stmt.setLong(idx++,2L);
			
			rs = stmt.executeQuery();
			
			while(rs.next()){
				idx = 1;
				PackingNote pn = new PackingNote(rs.getLong(idx++));
				
				ExportInfoVO dummy = new ExportInfoVO(); 
				pn.setDummyExportInfo(dummy);

				// -1 comes from the coalesce in the query: no packing note with status 10 or 20
				// and origin 0 exists yet for this stop, distribution point and business units, so
				// a new one is filled from the row.
				if(pn.getID() == -1) {
					pn.setDeliveryDate(rs.getDate(idx++));
					pn.setRemark(rs.getString(idx++));
					pn.setStatus(new Status(pnInProgressID));
					pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
					pn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
					pn.setRoute(new Route(rs.getLong(idx++)));
					pn.setStop(new Stop(rs.getLong(idx++)));
					pn.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
					pn.setRouteControl(new RouteControl(routeControlID));
					pn.setOriginalDate(rs.getDate(idx++));
					// A new note's end date for use starts equal to its pickup date.
					pn.setEndDateForUse(pn.getOriginalDate());
					pn.setSequenceNumber((byte) 1);
					pn.setShowOnInvoiceAppendix(false);
					pn.setPlantDepartment(new PlantDepartment(rs.getLong(idx++)))  ;
					pn.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
				}
				else{
					// Existing note: skip drivingdate, remark, distribution point, delivery point,
					// process BU, route, stop and invoice BU so the next read is pickupdate as the
					// original date.
					idx += 8; 
					pn.setOriginalDate(rs.getDate(idx++));
					// Skip plant department and transport article; after this, idx points at
					// product_id in both branches so the export info reads stay aligned.
					idx += 2;
				}
				
				dummy.setProductID(rs.getLong(idx++));
				dummy.setSizeID(rs.getLong(idx++));
				dummy.setFinMethodID(rs.getLong(idx++));
				dummy.setCustomerID(rs.getLong(idx++));
				dummy.setPackingSequence(rs.getInt(idx++));
				dummy.setDeliverySchemeID(rs.getLong(idx++));
				
				list.add(pn);				
			}
			
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	@Override
	public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException {
		// Null input returns null, while an empty list returns an empty list.
		if(packingNotes == null) return null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList al = new ArrayList();
		
		// holds the packing notes bound in the current batch so they can be removed from the parameter list
		ArrayList tmpProcessed = new ArrayList();

		try{
			while(!packingNotes.isEmpty()) {
				// The IDs are queried in batches of at most 100, for example 250 notes give
				// batches of 100, 100 and 50.
				int sizeListUsed = Math.min(100, packingNotes.size());
				String sqlStatement =
						"select pn.packingnote_id,      r.route_id, \n" +
					"     r.bundletagsflatw, r.bundletagsgarm \n" +
					" from packingnote pn, route r --,routecontrol rc \n" +
					"  where pn.packingnote_id in " + addMarksInSQLStatement(sizeListUsed) + " and \n" +
					"        pn.route_id = r.route_id ";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				Iterator rc = packingNotes.iterator();
				int idx = 1;				
				Object obj;
				while(rc.hasNext()){			
					obj = rc.next();
					// Elements that are neither PackingNote nor PackingNoteVO still count towards
					// the batch and are removed, but leave their marker unbound.
					if (obj instanceof PackingNote) {
						stmt.setLong(index++, ((PackingNote)obj).getID());
					} else if (obj instanceof PackingNoteVO) {
						stmt.setLong(index++, ((PackingNoteVO)obj).getID());
					}
					idx ++;
					// copy the already processed packingnotes so they can be removed later
					tmpProcessed.add(obj);
					// idx starts at 1, so the loop stops after exactly sizeListUsed elements.
					if (idx > sizeListUsed) break;
				}	
				// remove the processed packingnotes given as parameter
				Iterator rcTmp = tmpProcessed.iterator();
				while(rcTmp.hasNext()){
					obj = rcTmp.next();
					// Bound notes are removed from the caller's list, so the list is empty after a
					// successful call and the outer loop ends.
					if(packingNotes.contains(obj)){
						packingNotes.remove(obj);
					}
				}
				tmpProcessed.clear();
				rs = stmt.executeQuery();
				
				while(rs.next()){			
					PackingNote pn = new PackingNote(rs.getLong(1));
					pn.setRoute(new Route(rs.getLong(2)));
					pn.getRoute().setBundleTagsFlatw(rs.getInt(3));
					pn.getRoute().setBundleTagsGarm(rs.getInt(4));
					al.add(pn);
				}
				// Each batch closes its own statement before a new one is prepared; the finally
				// block closes the last one and the result set.
				DbUtils.close(stmt);
			}
			return al;
		} catch (Exception e){
          ExceptionHandlerServer.handle(e);
          return null;
		  } finally{
			  DbUtils.close(rs, stmt);
		  }
	}

	@Override
	public ArrayList getPackingNotesToMove(long oldStopID) throws ServerArchipelException	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList pnIDs = new ArrayList();
		try{
			sqlStatement = "SELECT PACKINGNOTE_ID FROM PACKINGNOTE WHERE STOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,oldStopID);
			rs = stmt.executeQuery();
			while(rs.next()) pnIDs.add(Long.valueOf(rs.getLong(1)));
		    
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pnIDs;
	}

	@Override
	public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{

			// The status IDs for codes 30 and 20 are numbers from the cache and are inserted into
			// the text; only the route control is a bound marker.
			long statusIDProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			long statusIDProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			String sqlStatement = 
					"select PN.PACKINGNOTE_ID, PN.STOPNUMBER,  C.SUPPRESSPRINTDELNOTE " +
					" from PACKINGNOTE PN, PLANTDEPARTMENT PD,DISTRIBUTIONPOINT DP, DEPARTMENT DEP,CUSTOMER C" +
					" where PN.STATUS_ID IN ( "+  statusIDProcessed + " , "+ statusIDProgress +" )"+
					" AND PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID" +
					" and PN.ROUTECONTROL_ID = ?" +
					" AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID" +
					" AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
					" AND DEP.CUSTOMER_ID = C.CUSTOMER_ID" +
					"  AND C.SUPPRESSPRINTDELNOTE = 'N'";
			                                              
		    // Stop number order follows sortAsc; ties are always sorted by origin ascending.
		    sqlStatement +=	" ORDER BY PN.STOPNUMBER " + ((!sortAsc)?" DESC " : " ") +  ", PN.ORIGIN ";
				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			while(rs.next()) al.add(Long.valueOf(rs.getLong(1)));
			return al;
		} catch (Exception e) {
          ExceptionHandlerServer.handle(e);
          return null;
		  } finally{
			  DbUtils.close(rs, stmt);
		  }
	}

	@Override
	public void updatePackingNoteDeliveryDate(long packingNoteID, Date newDate, boolean updateTimestamp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			// With updateTimestamp the user and time markers come before the packing note ID, so
			// index order changes with the flag.
			sqlStatement = "update packingnote set deliverydate = ?" + 
				((updateTimestamp) ? ", systemuser_id = ?,timestamp = ? " : " ") +
				"where packingnote_id = ? ";			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, newDate);
			if(updateTimestamp){
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			}
			stmt.setLong(index++,packingNoteID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}


    public void loadAndExportPackingNotesToCSV(List<Long> packingNoteIDs, ExportDeliveryNoteToCSV exporter) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PackingNote packingNoteToProcess = new PackingNote();

        //Define and execute selectionquery
        PreparedStatement stmtHeader = null;
        ResultSet rsHeader = null;
        String sqlStatementHeader = 
"select pn.packingnote_id,\n" +
"       pn.notenumber,\n" +
"       pn.sequencenumber,\n" +
"       pn.referencenumber,\n" +
"       pn.correctednotenumber,\n" +
"       pn.productiondate,\n" +
"       pn.deliverydate,\n" +
"       pn.originaldeliverydate,\n" +
"       pn.year,\n" +
"       pn.week,\n" +
"       pn.daynumber,\n" +
"       pn.returndateloan,\n" +
"       pn.stopnumber,\n" +
"       pn.occupancy,\n" +
"       pn.straightevenreturn,\n" +
"       pn.showoninvoiceappendix,\n" +
"       pn.picklistprinted,\n" +
"       pn.invoicestatus,\n" +
"       pn.numberofcolli,\n" +
"       pn.pricescalculated,\n" +
"       pn.totalamountexcludingvat,\n" +
"       pn.totalamount,\n" +
"       ibu.code invoicingbucode,\n" +
"       pbu.code processingbucode,\n" +
"       (select cn.consignmentnotenumber\n" +
"          from consignmentnote cn\n" +
"         where cn.consignmentnote_id = pn.consignmentnote_id) consignmentnotenumber,\n" +
"       (select bpn.notenumber\n" +
"          from packingnote bpn\n" +
"         where bpn.packingnote_id = pn.bulkpackingnote_id) bulkpackingnotenumber,\n" +
"       cul.customernumber,\n" +
"       cu.exportdelnoteinfo,\n" +
"       dpl.departmentnumber,\n" +
"       cpl.distributionpointnumber,\n" +
"       depl.code deliverypointnumber,\n" +
"       cc.code costcentercode,\n" +
"       (select rc.code\n" +
"          from reasoncode rc\n" +
"         where rc.reasoncode_id = pn.freeofchargereason_id) freeofchargereasoncode,\n" +
"       pd.description plantdepartmentdescription,\n" +
"       cu.language_id,\n" +
"       (select td.description\n" +
"          from transportarticle_desc td\n" +
"         where td.transportarticle_id = pn.transportarticle_id\n" +
"           and td.language_id = cu.language_id) transportarticledescription,\n" +
"       (select r.routenumber from route r where r.route_id = pn.route_id) routenumber,\n" +
"       (select r.description from route r where r.route_id = pn.route_id) routedescription,\n" +
"       mac.customernumber masteraccountnumber,\n" +
"       cu.masteraccount\n" +
"  from packingnote            pn,\n" +
"       businessunit           ibu,\n" +
"       businessunit           pbu,\n" +
"       deliverypoint_link     depl,\n" +
"       distributionpoint_link cpl,\n" +
"       customer_link          cul,\n" +
"       department_link        dpl,\n" +
"       distributionpoint      cp,\n" +
"       costcenter_link        cc,\n" +
"       customer               cu,\n" +
"       customer               mac,\n" +
"       plantdepartment        pd\n" +
" where ibu.businessunit_id = pn.invoicebusinessunit_id\n" +
"   and pbu.businessunit_id = pn.processbusinessunit_id\n" +
"   and depl.deliverypoint_link_id = pn.deliverypoint_id\n" +
"   and cpl.distributionpoint_link_id = pn.distributionpoint_id\n" +
"   and cul.customer_link_id = depl.customer_link_id\n" +
"   and dpl.department_link_id = cpl.department_link_id\n" +
"   and cp.distributionpoint_id = cpl.distributionpoint_id\n" +
"   and cc.costcenter_link_id = cp.costcenter_id\n" +
"   and cu.customer_id = cul.customer_id\n" +
"   and mac.customer_id = cu.masteraccount_id\n" +
"   and pd.plantdepartment_id = pn.plantdepartment_id\n";

        PreparedStatement stmtLine = null;
        ResultSet rsLine = null;
        String sqlStatementLine = 
"select \n" +
"cu.language_id, pnl.customcode, pnl.customdescription, pnl.packingsequence, pnl.location, pnl.standardamount, pnl.variationamount," +
"pnl.tobedeliveredamount, pnl.deliveredamount, pnl.deliveredcogqty, pnl.replacementqty, pnl.autoreplacementqty," +
"pnl.updaterentqty, pnl.nochargefirstissue, pnl.nochargefirstissuecog, pnl.nochargeactiveseason, pnl.bundleqty," +
"pnl.scannedbundles, pnl.nodeliveryamount, pnl.nochargeprevrejected, pnl.nochargeprevshortage, pnl.taxgroupcode," +
"pnl.price, pnl.discount, pnl.pricecog, pnl.amount," +
"       prl.code productcode,\n" +
"       (select pd.description\n" +
"          from product_link_desc pd\n" +
"         where pd.product_link_id = pnl.product_id\n" +
"           and pd.language_id = cu.language_id) productdescription,\n" +
"       (select sd.description\n" +
"          from sizedefinition_link_desc sd\n" +
"         where sd.sizedefinition_link_id = pnl.sizedefinition_id\n" +
"           and sd.language_id = cu.language_id) sizedescription,\n" +
"       (select fd.description\n" +
"          from finishingmethod_desc fd\n" +
"         where fd.finishingmethod_id = pnl.finishingmethod_id\n" +
"           and fd.language_id = cu.language_id) finishingmethoddescription,\n" +
"       pnl.origin,\n" +
"       pnl.putuptype,\n" +
"       (select arc.code\n" +
"          from reasoncode arc\n" +
"         where arc.reasoncode_id = pnl.adjustmentreason_id) adjustmentreasoncode,\n" +
"       (select ard.description\n" +
"          from reasoncode_desc ard\n" +
"         where ard.reasoncode_id = pnl.adjustmentreason_id\n" +
"           and ard.language_id = cu.language_id) adjustmentreasondescription,\n" +
"       (select arc.code\n" +
"          from reasoncode arc\n" +
"         where arc.reasoncode_id = pnl.freeofchargereason_id) freeofchargereasoncode,\n" +
"       (select frd.description\n" +
"          from reasoncode_desc frd\n" +
"         where frd.reasoncode_id = pnl.freeofchargereason_id\n" +
"           and frd.language_id = cu.language_id) freeofchargereasondescription,\n" +
"       (select tg.taxrate\n" +
"          from taxgroup tg, country c\n" +
"         where c.country_id = tg.country_id\n" +
"           and c.definetax = 'Y'\n" +
"           and tg.code = pnl.taxgroupcode) taxpercentage,\n" +
"       (select ih.invoicenumber\n" +
"          from invoiceheader ih\n" +
"         where ih.invoiceheader_id = pnl.invoiceheader_id) invoicenumber\n" +
"  from packingnote        pn,\n" +
"       packingnoteline    pnl,\n" +
"       product_link       prl,\n" +
"       deliverypoint_link dpl,\n" +
"       customer_link      cul,\n" +
"       customer           cu\n" +
" where pnl.packingnote_id = pn.packingnote_id\n" +
"   and prl.product_link_id = pnl.product_id\n" +
"   and dpl.deliverypoint_link_id = pn.deliverypoint_id\n" +
"   and cul.customer_link_id = dpl.customer_link_id\n" +
"   and cu.customer_id = cul.customer_id\n" +
"   and pn.packingnote_id = ?";

        try{


            /* ------------------- Set statement ----------------------------- */
            int indexHeader = 1;
            int intVal = 0;
            long longVal = -1;
            String strVal = null;

            // Appends one bind placeholder per requested id to the header query, so the ids bound
            // below must be set in the same count and order as packingNoteIDs. The header query
            // has no order by, so the packing notes reach the exporter in whatever order the
            // database returns them.
            stmtHeader = con.prepareStatement(sqlStatementHeader.concat(" and (")
                    .concat(prepareConditionsForSqlInSplitted("pn.packingnote_id", packingNoteIDs.size())).concat(")"));
            //Line query is prepared once and executed for every packing note
            stmtLine = con.prepareStatement(sqlStatementLine);
            
            Iterator iterator = packingNoteIDs.iterator();
            while (iterator.hasNext()){
                //Set all packing note ids
                stmtHeader.setLong(indexHeader++,((Long)(iterator.next())).longValue());
            }

            //Execute the query
            rsHeader = stmtHeader.executeQuery();
            while (rsHeader.next()) {
                 
                // A fresh PackingNote per header row, because the previous one has already been
                // handed to the exporter and must not be overwritten.
                packingNoteToProcess = new PackingNote();
                // The header reads are purely positional: each getter advances idxHeader by one,
                // so the order of these reads must match the select list of sqlStatementHeader
                // exactly. Adding, removing or reordering a column in the query requires the same
                // change here.
                int idxHeader = 1;
                packingNoteToProcess.setID(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setNoteNumber(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setSequenceNumber(rsHeader.getByte(idxHeader++));
                packingNoteToProcess.setReferenceNumber(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setCorrectedNoteNumber(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setProductionDate(rsHeader.getDate(idxHeader++));
                packingNoteToProcess.setDeliveryDate(rsHeader.getDate(idxHeader++));
                packingNoteToProcess.setOriginalDate(rsHeader.getDate(idxHeader++));
                packingNoteToProcess.setYear(rsHeader.getInt(idxHeader++));
                packingNoteToProcess.setWeek(rsHeader.getInt(idxHeader++));
                packingNoteToProcess.setDayNumber(rsHeader.getInt(idxHeader++));
                packingNoteToProcess.setReturnDateLoan(rsHeader.getDate(idxHeader++));

                // A null stop number is stored as -1, since getInt returns 0 for null and 0 would
                // be indistinguishable from a real stop.
                intVal = rsHeader.getInt(idxHeader++);
                if (rsHeader.wasNull()){
                    packingNoteToProcess.setStopNumber(-1);
                }
                else{
                    packingNoteToProcess.setStopNumber(intVal);
                }

                packingNoteToProcess.setOccupancy(rsHeader.getShort(idxHeader++));
                packingNoteToProcess.setStraightEvenReturn("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++))); 

                packingNoteToProcess.setShowOnInvoiceAppendix("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++))); 

                packingNoteToProcess.setPickListPrinted("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++)));

                packingNoteToProcess.setInvoiceStatus(rsHeader.getInt(idxHeader++));

                packingNoteToProcess.setNumberOfColli(rsHeader.getLong(idxHeader++));

                packingNoteToProcess.setPricesCalculated("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++)));

                packingNoteToProcess.setTotalAmountExcludingVat(rsHeader.getDouble(idxHeader++));

                packingNoteToProcess.setTotalAmount(rsHeader.getDouble(idxHeader++));

                BusinessUnit invoiceBU = new BusinessUnit();
                invoiceBU.setCode(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setInvoiceBU(invoiceBU);

                BusinessUnit processBU = new BusinessUnit();
                processBU.setCode(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setProcessBU(processBU);

                //Consignment note nr
                longVal = rsHeader.getLong(idxHeader++);
                if (rsHeader.wasNull()) {
                    packingNoteToProcess.setConsignmentNoteNr(-1L);
                }
                else{
                    packingNoteToProcess.setConsignmentNoteNr(longVal);
                }

                // No null check here, so a packing note without a bulk packing note ends up with
                // bulk number 0 rather than -1.
                packingNoteToProcess.setBulkPackingNoteNumber(rsHeader.getLong(idxHeader++));

                DeliveryPoint delPoint = new DeliveryPoint();
                Customer cust = new Customer();
                cust.setNumber(rsHeader.getLong(idxHeader++));

                cust.setExportDelNoteInfo("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++))); 
                delPoint.setCustomer(cust);
                packingNoteToProcess.setDeliveryPoint(delPoint);

                DistributionPoint distribPoint = new DistributionPoint();
                Department dept = new Department();
                dept.setNumber(rsHeader.getLong(idxHeader++));
                distribPoint.setDepartment(dept);
                distribPoint.setDistributionPointNumber(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setDistributionPoint(distribPoint);

                delPoint.setCode(rsHeader.getString(idxHeader++));

                CostCenter cc = new CostCenter();
                cc.setCode(rsHeader.getString(idxHeader++));
                distribPoint.setCostCenter(cc);

                //Free of charge reason Code
                strVal = rsHeader.getString(idxHeader++);
                if (strVal != null){
                    ReasonCode freeRC = new ReasonCode();
                    freeRC.setCode(strVal);
                    packingNoteToProcess.setFreeOfChargeReason(freeRC);
                }

                PlantDepartment plantDept = new PlantDepartment();
                plantDept.setDescription(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setPlantDepartment(plantDept);

                TransportArticle transArt = new TransportArticle();
                DescriptionObject desc = new DescriptionObject();
                // The customer's language id is read before the transport article description,
                // because that description was selected in the customer's language.
                desc.setLanguage(new Language(rsHeader.getLong(idxHeader++)));
                desc.setDescription(rsHeader.getString(idxHeader++));
                transArt.addDescription(desc);
                packingNoteToProcess.setTransportArticle(transArt);

                //Route number
                intVal = rsHeader.getInt(idxHeader++);
                if (!rsHeader.wasNull()) {
                    Route route = new Route();
                    route.setRouteNumber(intVal);
                    route.setDescription(rsHeader.getString(idxHeader++));
                    packingNoteToProcess.setRoute(route);
                }
                else{
                    // Keeps the column cursor aligned when the route number is null: the route
                    // description column is read only inside the non-null branch, so it must be
                    // skipped here or every later header field shifts by one.
                    idxHeader++;
                }
                //Set Master account information on customer of the packing note
                MasterAccount masterAcc = new MasterAccount();
                masterAcc.setNumber(rsHeader.getLong(idxHeader++));
                cust.setMasterAccount(masterAcc);
                cust.setMasterAccountRelation(rsHeader.getInt(idxHeader++));
                
                // Lines are collected into a new list for each packing note, so no lines carry
                // over from the previous note.
                packingNoteToProcess.setAllPackingNoteLines(new ArrayList());
                
                //Execute line query setting the corresponding packingnoteID
                int indexLine = 1;
                // The same prepared line statement is reused for every header row; only the
                // packing note id parameter changes.
                stmtLine.setLong(1, packingNoteToProcess.getID());
                //Make sure the previous resultset is closed
                DbUtils.close(rsLine);
                //And execute query to get the resultset
                rsLine = stmtLine.executeQuery();
                
                // Taken from every line row but constant for one packing note, since all rows join
                // to the same customer. All line descriptions below are tagged with this language.
                long customerLanguageID = 0L;
                while (rsLine.next()){
                    // Reset per row because the line reads are positional like the header ones;
                    // the order must match the select list of sqlStatementLine, starting with
                    // cu.language_id.
                    indexLine = 1;
                    //For sub objects
                    customerLanguageID = rsLine.getLong(indexLine++);
                    PackingNoteLine pnl = new PackingNoteLine();
                    pnl.setCustomCode(rsLine.getString(indexLine++));
                    pnl.setCustomDesc(rsLine.getString(indexLine++));

                    pnl.setPackingSequence(rsLine.getInt(indexLine++));
                    pnl.setLocation(rsLine.getString(indexLine++));
                    pnl.setStandardAmount(rsLine.getInt(indexLine++));
                    pnl.setVariationAmount(rsLine.getInt(indexLine++));
                    pnl.setToBeDeliveredAmount(rsLine.getInt(indexLine++));
                    pnl.setDeliveredAmount(rsLine.getInt(indexLine++));
                    pnl.setDeliveredCogQty(rsLine.getInt(indexLine++));
                    pnl.setReplacementQty(rsLine.getInt(indexLine++));
                    pnl.setAutoReplacementQty(rsLine.getInt(indexLine++));
                    pnl.setUpdateRentQty(rsLine.getInt(indexLine++));
                    pnl.setNoChargeFirstIssue(rsLine.getInt(indexLine++));
                    pnl.setNoChargeFirstIssueCog(rsLine.getInt(indexLine++));
                    pnl.setNoChargeActiveSeason(rsLine.getInt(indexLine++));
                    pnl.setBundleQty(rsLine.getInt(indexLine++));
                    pnl.setScannedBundles(rsLine.getLong(indexLine++));
                    pnl.setNoDeliveryAmount(rsLine.getInt(indexLine++));
                    pnl.setNoChargePrevRejected(rsLine.getInt(indexLine++));
                    pnl.setNoChargePrevShortage(rsLine.getInt(indexLine++));

                    pnl.setTaxGroupCode(rsLine.getString(indexLine++));
                    // Price is nullable: wasNull tells a missing price apart from 0.0, and a
                    // missing price is stored as null.
                    double doubleVal = rsLine.getDouble(indexLine++);
                    if (rsLine.wasNull()) {
                        pnl.setPrice(null);
                    }
                    else {
                        pnl.setPrice(doubleVal);
                    }
                    pnl.setDiscount(rsLine.getByte(indexLine++));
                    // The COG price follows the same rule as price: null stays null instead of
                    // becoming 0.0.
                    doubleVal = rsLine.getDouble(indexLine++);
                    if (rsLine.wasNull()) {
                        pnl.setPriceCOG(null);
                    }
                    else {
                        pnl.setPriceCOG(doubleVal);
                    }

                    pnl.setAmount(rsLine.getDouble(indexLine++));

                    //Get Product data for code and description
                    Product prod = new Product();
                    prod.setCode(rsLine.getString(indexLine++));
                    DescriptionObject prodDesc = new DescriptionObject();
                    // These descriptions come from correlated subqueries and may be null when no
                    // translation exists for the customer's language; they are stored as they are.
                    prodDesc.setDescription(rsLine.getString(indexLine++));
                    prodDesc.setLanguage(new Language(customerLanguageID));
                    prod.addDescription(prodDesc);
                    pnl.setProduct(prod);
                    
                    SizeDefinition size = new SizeDefinition();                    
                    DescriptionObject sizeDesc = new DescriptionObject();
                    sizeDesc.setDescription(rsLine.getString(indexLine++));
                    sizeDesc.setLanguage(new Language(customerLanguageID));
                    size.addDescription(sizeDesc);
                    pnl.setSizeDefinition(size);
                    
                    FinishingMethod fm = new FinishingMethod();
                    DescriptionObject fmDesc = new DescriptionObject();
                    fmDesc.setDescription(rsLine.getString(indexLine++));
                    fmDesc.setLanguage(new Language(customerLanguageID));
                    fm.addDescription(fmDesc);
                    pnl.setFinishingMethod(fm);
                    
                    pnl.setOrigin(rsLine.getInt(indexLine++));
                    pnl.setPutUpType(rsLine.getInt(indexLine++));

                    //Check if Adustment is a Reason Code (if retrieved value is not null)
                    strVal = rsLine.getString(indexLine++);
                    if (strVal != null){
                        ReasonCode arc = new ReasonCode();
                        arc.setCode(strVal);
                        DescriptionObject arcDesc = new DescriptionObject();
                        arcDesc.setDescription(rsLine.getString(indexLine++));
                        arcDesc.setLanguage(new Language(customerLanguageID));
                        arc.addDescription(arcDesc);
                        pnl.setAdjustmentReason(arc);
                    }
                    else{
                        // Skips the adjustment reason description column when no adjustment reason
                        // code is present, so the free of charge reason code is still read from
                        // its own column.
                        indexLine++;
                    }

                    //Check if freeofcharge reason is filled (if retrieved value is not null)
                    strVal = rsLine.getString(indexLine++);
                    if (strVal != null){
                        ReasonCode frc = new ReasonCode();
                        frc.setCode(strVal);
                        DescriptionObject frcDesc = new DescriptionObject();
                        frcDesc.setDescription(rsLine.getString(indexLine++));
                        frcDesc.setLanguage(new Language(customerLanguageID));
                        frc.addDescription(frcDesc);
                        pnl.setFreeOfChargeReason(frc);
                    }
                    else{
                        // Skips the free of charge reason description column when no code is
                        // present, so the tax percentage is still read from its own column.
                        indexLine++;
                    }

                    // The tax percentage subquery yields null when no taxgroup in a country with
                    // definetax 'Y' matches, and getDouble turns that into 0.0.
                    pnl.setTaxPercentage(rsLine.getDouble(indexLine++));
                    longVal = rsLine.getLong(indexLine++);
                    // The invoice header is set only for lines that are already invoiced;
                    // otherwise it is explicitly null.
                    if (rsLine.wasNull()) {
                        pnl.setInvoiceHeader(null);
                    }
                    else{
                        InvoiceHeader ih = new InvoiceHeader();
                        ih.setInvoiceNumber(longVal);
                        pnl.setInvoiceHeader(ih);
                    }

                    //Add the current line to the packing note
                    packingNoteToProcess.getAllPackingNoteLines().add(pnl);
               }
                // Each packing note is exported as soon as all of its lines are loaded, so only
                // one note and its lines are held in memory at a time.
                exporter.exportPackingNote(packingNoteToProcess);

            }//end while
        }
        catch (SQLException e)
        {
            // A SQL failure stops processing the remaining notes, but notes exported before the
            // failure stay exported.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // Both statement and result set pairs are closed even after a failure. rsLine may
            // still be null when no header row was read.
            DbUtils.close(rsHeader, stmtHeader);
            DbUtils.close(rsLine, stmtLine);
        }
    }

    /**
     * Updates status, timestamp and system user on every sort batch containing an item that was
     * delivery-scanned on the given packing note. If the note has no scans, no rows are updated.
     */
    public void updateSortBatchesForPN(long pnID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // One timestamp taken from ABSCalendar is written to all affected sort batches.
            java.sql.Timestamp time = new java.sql.Timestamp(ABSCalendar.getInstance().getTime().getTime());
            String sqlStatement = ""+
                "  update sortbatch sb1 "+
                "     set sb1.status = ?, sb1.timestamp = ?, sb1.systemuser_id = ? "+
                "   where sb1.sortbatch_id in ( "+
                "            select sbc.sortbatch_id "+
                "              from sortbatchcontents sbc, deliveryscan ds "+
                "             where sbc.uniqueitem_id = ds.uniqueitem_link_id "+
                "               and ds.packingnote_id = ?"+
                ")";
            stmt = con.prepareStatement(sqlStatement);
            // The status value is hard-coded to 5 for every matched sort batch.
            stmt.setInt(1, 5);
            stmt.setTimestamp(2,time);

            // Stamps the current session's system user as the one who made the change, so a
            // session with a user profile is required.
            stmt.setLong(3, getSession().getSysUserProfile().getID() );
            stmt.setLong(4, pnID );

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            // Any failure, including a missing session or user profile, goes to the central
            // handler instead of being rethrown here directly.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                // The close is wrapped separately so that a failure while closing is also passed
                // to the handler.
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }


  /**
   * Selects the delivery notes that are to be sent by email.
   * 
   * @param plantID : the ID of the plant. It could be a positive number, or <i>UNDEFINED</i> value.
   * @param persistentObjectId : IDs of the packing notes, used when no plant is given.
   * @return A list of <code>PackingNotes</code>.
   */
  @Override
  public ArrayList<SendReportsByEmail.POEmailEntity> getDeliveryNotesToBeSendByEmail(long plantID, ArrayList persistentObjectId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<SendReportsByEmail.POEmailEntity> data = null;
    String inClause = null;
    int settingSendEmailDeliveryNote = 0;
    Date currentDate = new Date(System.currentTimeMillis());

    // No plant and no ids means nothing to select; callers get null rather than an empty list.
    if (plantID < 0 && persistentObjectId == null) {
      return null;
    }

    // The email setting is read only for a plant lookup; with an id list it stays 0, so neither
    // the date nor the stop status filter is added.
    if (persistentObjectId == null) {
      try {
        Plant plant = new Plant(plantID);
        genericLoadInfo(plant);                                      // load the plant before reading its settings
        // Setting levels: 0 means no extra filter, 1 or more restricts to today's delivery date, 2
        // or more also requires StopStatus 2.
        settingSendEmailDeliveryNote = systemSettingsAndModulesMgr.getIntSettingValue(plant, "SENDEMAILDELIVERYNOTE");   
      }
      catch(Exception e) {
        // A failed plant load or setting read is only logged, leaving the setting at 0, so the
        // query still runs unfiltered by date.
        ExceptionHandlerServer.handleWithLogOnly(e,"");
      }
    }
    
    try {
      if (persistentObjectId != null) {
        inClause = prepareConditionsForSqlInSplitted("t.packingnote_id", persistentObjectId.size());
      }

      String sqlStatement = "SELECT t.packingnote_id, t.notenumber, t.customernumber, t.cu_name, t.cp_number, t.cp_name, t.cp_email, t.origin, t.deliverydate, t.StopStatus \n"
        + "FROM  V_DELIVERYNOTES2SEND t \n";
      // A positive plant selects by business units of that plant; otherwise the id IN clause is
      // used. A plantID of 0 with a null list passes the early return and yields "WHERE null".
      sqlStatement += "WHERE " + (plantID > 0L ? " t.businessunit_id IN (SELECT bu.businessunit_id from businessunit bu WHERE bu.plant_id = ?) " : inClause) + " \n";
      if (settingSendEmailDeliveryNote > 0) {
        sqlStatement += "AND t.deliverydate = trunc( ? ) \n";
      }
      if (settingSendEmailDeliveryNote > 1) {
        sqlStatement += "AND t.StopStatus = 2 \n";
      }
      sqlStatement += "ORDER BY t.code, t.packingnote_id ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      if (plantID > 0L) {
        stmt.setLong(idx++, plantID);
      }
      else {
        for (int i = 0; i < persistentObjectId.size(); i++) {
          // Binds placeholders 1..n in list order; every element must be a Long or the cast throws
          // and the whole lookup ends in the exception handler.
          stmt.setLong(i + 1, ((Long)persistentObjectId.get(i)).longValue());
        }
        // Placeholders 1..n hold the ids, so the date placeholder is n+1, but idx is set to n
        // here; with a date filter and an id list the date is bound to the last id placeholder and
        // the real date placeholder is left unbound.
        idx = persistentObjectId.size();
      }
      if (settingSendEmailDeliveryNote > 0) {
        stmt.setDate(idx++, currentDate);
      }

      // The list is created only after the statement is prepared and bound, so a failure before
      // this point returns null, not an empty list.
      data = new ArrayList<SendReportsByEmail.POEmailEntity>();
      int pnOrigin = -1;
      SendReportsByEmail.POEmailEntity pn = null;
      rs = stmt.executeQuery();
      while (rs.next()) {
        idx = 1;
        long id = rs.getLong(idx++);
        long noteNumber = rs.getLong(idx++);
        long custNr = rs.getLong(idx++);
        String custName = rs.getString(idx++);
        long cpNumber = rs.getLong(idx++);
        String cpName = rs.getString(idx++);
        String email = rs.getString(idx++);
        pnOrigin = rs.getInt(idx++);

        // Every row is marked with true; the delivery date and StopStatus columns are selected but
        // not read.
        pn = new SendReportsByEmail.POEmailEntity(id, noteNumber, custNr, custName, cpNumber, cpName, email, true, pnOrigin);
        data.add(pn);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return data;
  }

  /**
   * Checks if there is a new packingnote entitled to a selected distributionpoint.
   * 
   * @param distributionID : ID of the selected distribution point.
   * @param deliveryDate : the date of delivery.
   * @return <code>true</code> if there is at least one new entry.
   */
  @Override
  public boolean existsNewPackingNoteforDistribPoint(long distributionID, Date deliveryDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      // Status codes are restricted to type 'PN' so codes of other status types with the same
      // number are not matched.
      sqlStatement = "  select 1\n" + "  from packingnote pn\n" + "  where pn.deliverydate = ?\n" + "   and pn.distributionpoint_id = ?\n"
        + "   and pn.status_id in (select s.status_id\n" + "                          from status s\n" + "                         where s.statustype = 'PN'\n"
        + "                           and code in (10,20,30))";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, deliveryDate);
      stmt.setLong(2, distributionID);
      rs = stmt.executeQuery();
      // True as soon as one note with status code 10, 20 or 30 exists for that point and date.
      return rs.next();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Instantly retrieves the set up option for <b>sending Packing Notes by email</b> to the department (CUSTOMER).
   * 
   * @param packingNoteID : ID of this packing note.
   * @return <code>true</code> if sending Delivery Notes by email to this department is allowed.
   */
  @Override
  public boolean getDepartmentEmailMayBeSent(long packingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    boolean result = false;

    try {
      sqlStatement = "SELECT DT.DELNOTETOEMAIL\n" + "FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DT\n" + "WHERE\n"
        + "PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND\n" + "DP.DEPARTMENT_ID = DT.DEPARTMENT_ID AND\n" + "PN.PACKINGNOTE_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteID);
      rs = stmt.executeQuery();
      // If no row exists, getString on the empty result set throws and the error handler runs;
      // result then stays false.
      rs.next();
      // Only the exact value "Y" allows email; null or any other value means not allowed.
      result = "Y".equals(rs.getString(1));
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  // method is overloaded
  @Override
  public void updatePackingNoteSignature(long stopID) throws ServerArchipelException {
    // Signs every packing note of the stop.
    updatePackingNoteSignature(stopID, 0);
  }

  @Override
  public void updatePackingNoteSignature(long stopID, long packingNoteNumber) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement = " update packingnote pn set pn.signed = ?, pn.systemuser_id = ?, pn.timestamp = ?, pn.deliverysignature_id = ? where pn.stop_id = ?";
      // A note number of 0 means all packing notes of the stop are signed; any other value signs
      // only that note.
      if (packingNoteNumber != 0) {
        sqlStatement += " and pn.notenumber = ? ";
      }

      stmt = conn.prepareStatement(sqlStatement);
      stmt.setString(1, "Y");
      stmt.setLong(2, getSysUserID());

      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

      // signature ID
      stmt.setLong(4, stopID);
      stmt.setLong(5, stopID);
      if (packingNoteNumber != 0) {
        stmt.setLong(6, packingNoteNumber);
      }
      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Loads the packing note with the given note number, together with its status, route, customer, department
   * and distribution point info.
   * 
   * @param packingNoteNumber the number of the packing note to load
   * @return  PackingNote, or <code>null</code> if none was found
   * @throws ServerArchipelException
   */
  @Override
  public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    PackingNote note = null;

    try {
      // Column order here must match the index order in the reading block below; adding a column
      // means shifting every later getter.
      String sqlStatement = "select pn.packingnote_id,\n" + "       pn.notenumber,\n" + "       pn.deliverydate,\n" + "       pn.status_id,\n"
        + "       s.CODE," + getCFsDescriptionSubSelect("pn.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID()))
        + ",        pn.remark,\n" + "       pn.distributionpoint_id,\n" + "       pn.deliverypoint_id,\n" + "       pn.plantdepartment_id,\n"
        + "       pn.processbusinessunit_id,\n" + "       pn.route_id,\n" + "       pn.systemuser_id,\n" + "       pn.timestamp,\n"
        + "       pn.numberofcolli,\n" + "       pn.totalamount,\n" + "       pn.weighingticket_id,\n" + "       pn.origin,\n"
        + "       pn.routecontrol_id,\n" + "       dep.department_id,\n" + "       cu.customer_id,\n" + "       cu.name,\n" + "       cu.customernumber,\n"
        + "       dep.departmentnumber,\n" + "       dep.description,\n" + "       distrib.distributionpointnumber,\n" + "       distrib.description,\n"
        + "       cu.debtor_id,\n" + "       cu.commoncustomer_id,\n" + "       cu.othercustomer_id,\n" + "       cu.customerrelated,\n"
        + "       (select sum(b.deliveredamount * prod.theoreticalweight)\n" + "         from packingnote a, packingnoteline b, productsize prod\n"
        + "         where a.packingnote_id = pn.packingnote_id\n" + "         and a.packingnote_id = b.packingnote_id\n"
        + "         and b.product_id = prod.product_id\n" + "         and prod.sizedefinition_id = b.sizedefinition_id),\n"
        + "       cu.dateactive,cu.dateinactive from packingnote pn ,\n" + "     CUSTOMER cu,DEPARTMENT dep,DISTRIBUTIONPOINT distrib,STATUS s\n" + "where\n"
        + "     pn.distributionpoint_id = distrib.distributionpoint_id\n" + "     and distrib.department_id = dep.department_id\n"
        + "     and dep.customer_id = cu.customer_id\n" + "     and s.status_id =  pn.status_id\n" + "     and pn.notenumber = ? \n";

      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteNumber);

      rs = stmt.executeQuery();
      // Index is not reset because at most the first row is read; the note number is assumed
      // unique.
      int index = 1;
      if (rs.next()) {
        note = new PackingNote(rs.getLong(index++));
        note.setNoteNumber(rs.getLong(index++));
        note.setDeliveryDate(rs.getDate(index++));
        note.setStatus(new Status(rs.getLong(index++)));
        note.getStatus().setCode(rs.getString(index++));
        // status description in the current session language
        note.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
        note.setRemark(rs.getString(index++));
        note.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
        note.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
        note.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
        note.setProcessBU(new BusinessUnit(rs.getLong(index++)));
        // route id
        long routeid = rs.getLong(index++);
        // wasNull must be checked right after the matching getter; getLong returns 0 for SQL NULL,
        // so without it a route 0 would be created.
        if (!rs.wasNull()) {
          note.setRoute(new Route(routeid));
        }
        note.setSystemUserID(rs.getLong(index++));
        note.setTimestamp(rs.getTimestamp(index++));
        note.setNumberOfColli(rs.getLong(index++));
        note.setTotalAmount(rs.getDouble(index++));

        // weighingTicket Id
        long weighTicketId = rs.getLong(index++);
        if (!rs.wasNull()) {
          note.setWeighingTicket(new WeighingTicket(weighTicketId));
        }
        note.setOrigin(rs.getInt(index++));
        // routecontrol id
        routeid = rs.getLong(index++);
        if (!rs.wasNull()) {
          note.setRouteControl(new RouteControl(routeid));
        }

        // retrieve department,customer,debtor and distribution point info
        note.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
        note.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
        note.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
        note.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
        note.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
        note.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
        note.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
        note.getDistributionPoint().setDescription(rs.getString(index++));

        // retrieve debtor
        note.getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(index++)));
        long commonCustID = rs.getLong(index++);
        if (!rs.wasNull()) {
          note.getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(commonCustID));
        }
        long otherCustID = rs.getLong(index++);
        if (!rs.wasNull()) {
          note.getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(otherCustID));
        }
        note.getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(index++));
        // TOTALCALCULATEDWEIGHT
        note.setTotalCalculatedWeight(rs.getDouble(index++));

        note.getDistributionPoint().getDepartment().getCustomer().setDateActive(rs.getDate(index++));
        note.getDistributionPoint().getDepartment().getCustomer().setDateInactive(rs.getDate(index++));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // The result set is closed separately here; a close failure goes to the handler and does not
      // affect the returned note.
      try {
        if (rs != null) {
          rs.close();
        }
        DbUtils.close(stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return note;
  }

  /**
   * Updates for the Packing Note the following information :<br>
   * 1) delivery date<br>
   * 2) stop ID and stop number<br>
   * 3) route control ID<br>
   * 4) route ID
   * 
   * @param packingNoteID : the ID of the Packing Note that will be updated.
   * @param delivDate : new delivery date.
   * @param stopID : the stop ID (nullable). It could be any negative number if there is no valid stopID.
   * @param stopNumber : the stop number. It is stored only if <code>stopID</code> is a valid ID, otherwise it is set to null.
   * @param routecontrolID : the route control ID (nullable).  <br>
   *                      It could be any negative number if there is no valid ID.
   * @param routeID : Id of the route assigned to this packing note (nullable). <br>
   *                   It could be any negative number if there is no valid route ID.
   */
  @Override
  public void updateDeliveryDateAndRouteInfo(long packingNoteID, Date delivDate, long stopID, long stopNumber, long routecontrolID, long routeID)
    throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement = "update packingnote pn set \n"
        + "pn.deliverydate = ?, pn.stop_id = ?, pn.stopnumber = ?, pn.routecontrol_id = ?, pn.route_id = ?, pn.systemuser_id = ?, pn.timestamp = ?\n"
        + "where pn.packingnote_id = ?";
      stmt = conn.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setDate(idx++, delivDate);

      // special treatment for STOP ID
      if (stopID > -1) {
        stmt.setLong(idx++, stopID);
        stmt.setLong(idx++, stopNumber);
      }
      else {
        stmt.setNull(idx++, java.sql.Types.NUMERIC);
        stmt.setNull(idx++, java.sql.Types.NUMERIC);
      }

      // special treatment for ROUTE CONTROL ID
      if (routecontrolID > -1) {
        stmt.setLong(idx++, routecontrolID);
      }
      else {
        stmt.setNull(idx++, java.sql.Types.NUMERIC);
      }

      // special treatment for ROUTE ID
      if (routeID > -1) {
        stmt.setLong(idx++, routeID);
      }
      else {
        stmt.setNull(idx++, java.sql.Types.NUMERIC);
      }

      // currentUser & currentTimeStamp
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

      // where...
      stmt.setLong(idx++, packingNoteID);

      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Calculates the oldest (minimum) cutoff date for a packingnote.
   * 
   * @param packingNoteID : the ID of the packingnote for which the oldest cutoff date will be calculated.
   * @return : oldest cutoff date or <code>null</code> if no cutoff date is stored for this packingnote.
   * @throws ServerArchipelException
   */
  @Override
  public Date getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      sqlStatement = "select min(ca.cutoffdate)\n" + "from packingnote pn, packingnoteline pnl, productgroup pg, product p, customeractivities ca, "
        + "distributionpoint dp, department dep\n" + "where pnl.packingnote_id = pn.packingnote_id\n" + "and pnl.product_id = p.product_id\n"
        + "and p.productgroup_id = pg.productgroup_id\n" + "and pg.activity_id = ca.activity_id\n" + "and ca.customer_id = dep.customer_id \n"
        + "and dp.department_id = dep.department_id\n" + "and pn.distributionpoint_id = dp.distributionpoint_id\n"
        + "and ca.processbusinessunit_id = pn.processbusinessunit_id\n" + "and pn.packingnote_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return null;
      }

      Date date = rs.getDate(1);
      // MIN over no rows still returns one row with NULL, so this check rather than the row check
      // gives null when no cutoff date exists.
      if (rs.wasNull()) {
        return null;
      }

      return date;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Changes the "SIGNED" status of all the packingnotes entitled to this route control ID.
   * 
   * @param routeControlID : the ID of the Route Control that contains packing notes that their "signed" flag is going to be changed.
   * @param signed : the new "signed" value of packing notes.
   */
  @Override
  public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      sqlStatement = "UPDATE packingnote pn\n" + "   SET pn.signed = ?, pn.timestamp = ?, pn.systemuser_id = ?\n" + " WHERE pn.routecontrol_id = ?\n"
        + "   AND pn.signed <> ?";

      stmt = con.prepareStatement(sqlStatement);
      // The same Y/N value is bound twice: once as the new value and once as the filter.
      stmt.setString(1, signed ? "Y" : "N");
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(3, getSession().getSysUserProfile().getID());
      stmt.setLong(4, routeControlID);
      stmt.setString(5, signed ? "Y" : "N");

      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Loads the route controls with the given original driving date, optionally restricted to stops of the given customers.
   * 
   * @param deliveryDate
   * @param customers
   * 
   * @return list of routecontrols with status
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList<RouteControl> getRouteControlForSelectedDeliveryDate(Date deliveryDate, List<Long> customers) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;
    ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>();

    int index = 1;
    String sqlIn = "";
    StringBuilder result = new StringBuilder("");
    // A null or empty customer list adds no restriction, so all route controls of that driving
    // date are returned.
    if ( (customers != null) && !customers.isEmpty()) {
      ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { " AND s.customer_link_id IN (" });
      for (int i = 0; i < customers.size(); i++) {
        // Customer ids are concatenated straight into the SQL text; each is a Long, so only digits
        // and a sign appear. Example: [5, 7] gives " AND s.customer_link_id IN (5, 7) ".
        ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { customers.get(i) + ( (i == (customers.size() - 1)) ? "" : ", ") });
      }
      ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { ") " });
    }
    sqlIn = sqlIn + result.toString();

    try {
      // DISTINCT removes duplicate rows produced by joining one route control to its many stops.
      String sqlStatement = " SELECT DISTINCT (rc.routecontrol_id),\n"
        + "                rc.pocketpcstatus,\n"
        + "                rc.packingstatus,\n"
        + "                rc.soilcountstatus,\n"
        + "                rc.route_id,\n"
        + "                rc.invoicesgenerated,\n"
        + "                rc.plant_id,\n"
        + "                (SELECT r.routenumber\n"
        + "                   FROM route r\n"
        + "                  WHERE r.route_id = rc.route_id) routeNo, \n"
        + "                (SELECT r.description\n"
        + "                   FROM route r\n"
        + "                  WHERE r.route_id = rc.route_id) routeDesc \n"
        + "  FROM routecontrol rc,\n"
        + "       stop         s\n"
        + " WHERE rc.routecontrol_id = s.routecontrol_id\n"
        + "   AND rc.originaldrivingdate = ? \n" + sqlIn;

      stmt = con.prepareStatement(sqlStatement);
      // The date is always placeholder 1; the customer filter uses no placeholders.
      stmt.setDate(index, deliveryDate);
      rs = stmt.executeQuery();

      while (rs.next()) {
        index = 1;
        rc = new RouteControl(rs.getLong(index++));
        rc.setPocketPCStatus(rs.getInt(index++));
        rc.setPackingstatus(rs.getInt(index++));
        rc.setSoilcountstatus(rs.getInt(index++));
        rc.setRoute(new Route(rs.getLong(index++)));
        rc.setInvoicesGenStatus(rs.getInt(index++));
        // The plant id is read as int, so ids beyond the int range would be cut.
        rc.setPlant(new Plant(rs.getInt(index++)));
        rc.getRoute().setRouteNumber(rs.getInt(index++));
        // The last column is read without incrementing, as no column follows it.
        rc.getRoute().setDescription(rs.getString(index));
        routeControls.add(rc);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return routeControls;
  }


	// load the packing notes connected to a set of sales orders
	@Override
	public ArrayList getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException {
		// Status ids for the test and final invoice states; they are pasted straight into the
		// EXISTS clauses rather than bound.
		long testInvoiceStatus = appServerCache.getStatusID("IN", "1", getSession().getLocale());
		long finalInvoiceStatus = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<PackingNote> al = null;
		ResultSet rs = null;
		try {
			String sqlStatement1 = "select distinct (A.PACKINGNOTE_ID),\r\n" + 
					"                A.ORIGIN,\r\n" + 
					"                A.NOTENUMBER,\r\n" + 
					"                A.TIMESTAMP,\r\n" + 
					"                A.CREATIONTIMESTAMP,\r\n" + 
					"                A.INVOICESTATUS,\r\n" + 
					"                A.EMAILSTATUS,\r\n" + 
					"                A.EMAILMAYBESENT,\r\n" + 
					"                A.DELIVERYDATE,\r\n" + 
					"                A.PRODUCTIONDATE,\r\n" + 
					"                A.STATUS_ID,\r\n" + 
					"                PNL.INVOICEHEADER_ID,\r\n" + 
					"                (select IH.INVOICENUMBER\r\n" + 
					"                   from INVOICEHEADER IH\r\n" + 
					"                  where IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID),\r\n" + 
					"                CP.DISTRIBUTIONPOINT_ID,\r\n" + 
					"                CP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
					"                CP.DESCRIPTION,\r\n" + 
					"                DEPT.DEPARTMENT_ID,\r\n" + 
					"                DEPT.DEPARTMENTNUMBER,\r\n" + 
					"                DEPT.DESCRIPTION,\r\n" + 
					"                C.CUSTOMER_ID,\r\n" + 
					"                C.CUSTOMERNUMBER,\r\n" + 
					"                C.NAME,\r\n" + 
					"                DV.DELIVERYPOINT_ID,\r\n" + 
					"                DV.CODE,\r\n" + 
					"                DV.DESCRIPTION,\r\n" + 
					"                PLANT.PLANTDEPARTMENT_ID,\r\n" + 
					"                PLANT.CODE,\r\n" + 
					"                PLANT.DESCRIPTION,\r\n" + 
					"                A.EMPLOYEE_ID,\r\n" + 
					"                (select EMP.NAME\r\n" + 
					"                   from EMPLOYEE EMP\r\n" + 
					"                  where EMP.EMPLOYEE_ID = A.EMPLOYEE_ID),\r\n" + 
					"                A.INVOICEBUSINESSUNIT_ID,\r\n" + 
					"                A.PARCELTRACECODE\r\n" + 
					"  from WORKORDERLINE WL\r\n" + 
					"  join WORKORDER WO\r\n" + 
					"    on WO.WORKORDER_ID = WL.WORKORDER_ID\r\n" + 
					"  join PACKINGNOTE A\r\n" + 
					"    on A.SALESNOTE_ID = WO.WORKORDER_ID\r\n" + 
					"  join PACKINGNOTELINE PNL\r\n" + 
					"    on PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID\r\n" + 
					"   and PNL.PRODUCT_ID = WL.PRODUCT_LINK_ID\r\n" + 
					"   and PNL.SIZEDEFINITION_ID = WL.SIZEDEFINITION_LINK_ID\r\n" + 
					"   and PNL.FINISHINGMETHOD_ID = WL.FINISHINGMETHOD_ID,\r\n" + 
					" DISTRIBUTIONPOINT CP, DEPARTMENT DEPT, CUSTOMER C, DELIVERYPOINT DV,\r\n" + 
					" PLANTDEPARTMENT PLANT\r\n" + 
					" where CP.DISTRIBUTIONPOINT_ID = A.DISTRIBUTIONPOINT_ID\r\n" + 
					"   and DEPT.DEPARTMENT_ID = CP.DEPARTMENT_ID\r\n" + 
					"   and DEPT.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
					"   and DV.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID\r\n" + 
					"   and PLANT.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID\r\n";
			
			String sqlStatement = " SELECT distinct(A.PACKINGNOTE_ID), A.ORIGIN, A.NOTENUMBER, A.TIMESTAMP, A.CREATIONTIMESTAMP, A.INVOICESTATUS, A.EMAILSTATUS, A.EMAILMAYBESENT, \n                  A.DELIVERYDATE, A.PRODUCTIONDATE, A.STATUS_ID,  \n                  PNL.INVOICEHEADER_ID, (SELECT IH.INVOICENUMBER FROM INVOICEHEADER IH WHERE IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID),\n                  CP.DISTRIBUTIONPOINT_ID, CP.DISTRIBUTIONPOINTNUMBER, CP.DESCRIPTION,\n                  DEPT.DEPARTMENT_ID, DEPT.DEPARTMENTNUMBER, DEPT.DESCRIPTION, \n                  C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME,       \n                  DV.DELIVERYPOINT_ID, DV.CODE, DV.DESCRIPTION, \n                  PLANT.PLANTDEPARTMENT_ID, PLANT.CODE, PLANT.DESCRIPTION, \n                  A.EMPLOYEE_ID,   (SELECT EMP.NAME FROM EMPLOYEE EMP WHERE EMP.EMPLOYEE_ID = A.EMPLOYEE_ID), A.INVOICEBUSINESSUNIT_ID, A.PARCELTRACECODE \n           FROM WORKORDERLINE WL ,GARMENTSALESHISTORY GH,  \n                PACKINGNOTE A ,\n                PACKINGNOTELINE PNL ,\n                DISTRIBUTIONPOINT CP, DEPARTMENT DEPT, CUSTOMER C, DELIVERYPOINT DV, PLANTDEPARTMENT PLANT \n           WHERE GH.WORKORDERLINE_ID = WL.WORKORDERLINE_ID \n                 AND PNL.PACKINGNOTELINE_ID = GH.PACKINGNOTELINE_ID \n                 AND A.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID \n                 AND CP.DISTRIBUTIONPOINT_ID = A.DISTRIBUTIONPOINT_ID \n                 AND DEPT.DEPARTMENT_ID = CP.DEPARTMENT_ID \n                 AND DEPT.CUSTOMER_ID = C.CUSTOMER_ID \n                 AND DV.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID \n                 AND PLANT.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID";
			SelectionCriteria.ConditionObject co = null;
			if (sc != null) {
				
				//InvoiceStatus.TESTINVOICE
				co = sc.getConditionForField("testinvoice");
				if (co != null) {
					sqlStatement = sqlStatement + " AND EXISTS (SELECT 1 \n " + 
							"            FROM PACKINGNOTELINE PNL, INVOICEHEADER M \n " + 
							"            WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n " + 
							"                  AND PNL.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n " + 
							"                  AND M.STATUS_ID = "+ testInvoiceStatus + " ) ";
					// Conditions turned into hand-written EXISTS clauses are removed from sc so
					// getSQLWhere does not add them a second time.
					sc.removeCondition(co);
				}

				//InvoiceStatus.INVOICE
				co =sc.getConditionForField("finalinvoice");
				if (co != null) {
					sqlStatement = sqlStatement + " AND EXISTS (SELECT 1 \n " + 
							"            FROM PACKINGNOTELINE L, INVOICEHEADER M \n " + 
							"            WHERE L.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n " + 
							"                  AND L.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n " + 
							"                  AND M.STATUS_ID = "+ finalInvoiceStatus + " ) ";
					sc.removeCondition(co);
				}
				
				co = sc.getConditionForField("invoiceNumberForPackingNote");
				long invoiceNumberForPackingNote = -1;
				if (co != null) {
					// A missing value or a negative number means no invoice number filter, but the
					// condition is still removed so getSQLWhere does not also apply it.
					invoiceNumberForPackingNote = co.value != null ? ((Long)co.value).longValue() : -1;
					if (invoiceNumberForPackingNote >= 0) {
						sqlStatement = sqlStatement + " AND EXISTS (SELECT 1 \n " + 
								"            FROM PACKINGNOTELINE PNL, INVOICEHEADER M \n " + 
								"            WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n " + 
								"                  AND PNL.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n " + 
								"                  AND M.INVOICENUMBER = "+ invoiceNumberForPackingNote + ") \n ";
					}
					sc.removeCondition(co);
				}
			}
			String sqlWhere = getSQLWhere(sc);
			sqlStatement1 = addSqlWhereToStatement(sqlStatement1, sqlWhere);
			sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
			// Two queries are joined: sqlStatement reaches packing notes through the sales history
			// link, sqlStatement1 through the sales order and a product, size and finishing match.
			// Both get the same where text, so their placeholders appear twice in the same order.
			sqlStatement = sqlStatement + " union all\r\n" + sqlStatement1; 

			stmt = con.prepareStatement(sqlStatement);
			int i = 0;
			// Placeholder indexes are one-based, so binding starts at 1.
			i++;
			// both halves of the union carry the same where clause, so the variables are bound twice
			if (sqlWhere != null) {
				doBindVariables(i, stmt, sc);
				// The second union half starts its placeholders right after the first half's, so
				// its first index is the count of conditions the first pass bound plus one.
				doBindVariables(sc.getNoOfConditionsUsedToBindVariables() + i, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<PackingNote>();
			long id;
			while (rs.next()) {
				i = 1;
				id = rs.getLong(i++);
				PackingNote packingNote =  new PackingNote(id);
				packingNote.setOrigin(rs.getInt(i++));
				packingNote.setNoteNumber(rs.getLong(i++));
				packingNote.setTimestamp(rs.getTimestamp(i++));
				packingNote.setCreationTimestamp(rs.getTimestamp(i++));
				packingNote.setInvoiceStatus(rs.getInt(i++));
				packingNote.setEmailStatus(rs.getInt(i++));
				packingNote.setEmailMayBeSent("Y".equals(rs.getString(i++)));
				packingNote.setDeliveryDate(rs.getDate(i++));
				packingNote.setProductionDate(rs.getDate(i++));
				packingNote.setStatus(new Status(rs.getLong(i++)));
				genericLoadInfo(packingNote.getStatus());
				
				id = rs.getLong(i++);
				// The invoice number column follows the header id column; when the id is null, the
				// number column is skipped by advancing the index so later columns stay aligned.
				if (rs.wasNull()) {
					packingNote.setInvoiceHeaderShortCut(null);
					i++;
				} else {
					packingNote.setInvoiceHeaderShortCut(new InvoiceHeader(id));
					packingNote.getInvoiceHeaderShortCut().setInvoiceNumber(rs.getLong(i++));
				}
				
				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
				packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(i++));
				packingNote.getDistributionPoint().setDescription(rs.getString(i++));
				packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(i++)));
				packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(i++));
				packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(i++));
				packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(i++)));
				packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(i++));
				packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(i++));
				
				packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
				packingNote.getDeliveryPoint().setCode(rs.getString(i++));
				packingNote.getDeliveryPoint().setDescription(rs.getString(i++));
				
				packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(i++)));
				packingNote.getPlantDepartment().setCode(rs.getString(i++));
				packingNote.getPlantDepartment().setDescription(rs.getString(i++));
				
				id = rs.getLong(i++);
				// Same rule as for the invoice header: a null employee id skips the employee name
				// column to keep the column index aligned.
				if (rs.wasNull()) {
					packingNote.setEmployee(null);
					i++;
				} else {
					packingNote.setEmployee(new Employee(id));
					packingNote.getEmployee().setName(rs.getString(i++));
				}
				
				packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(i++)));

				packingNote.setParcelTraceCode(rs.getString(i++));
				// Union all keeps duplicates across both halves and the distinct only works within
				// each half; this contains check drops repeats, relying on PackingNote equality.
				if (!al.contains(packingNote)) al.add(packingNote);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		// Returns null if the query failed and the handler did not throw; an empty list means no
		// matches.
		return al;
	}
	
	// returns true, if a transport cost is already calculated for an order
	@Override
	public boolean isTransportCostCalculated(long idSalesNote) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try{
			con = Transaction.getConnection();
			String sqlStatement = "SELECT 1 FROM PACKINGNOTE PN WHERE PN.ORIGIN = ? AND PN.CALCULATETRANSPORTCOSTS = ? AND PN.SALESNOTE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Only notes with origin 11 and CALCULATETRANSPORTCOSTS set to Y count; any one
			// matching row makes the result true.
			stmt.setLong(1, 11);
			stmt.setString(2, "Y");
			stmt.setLong(3, idSalesNote);
			rs = stmt.executeQuery();
			result = rs.next();
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		} 
		// Stays false when the handler does not rethrow a failure.
		return result;
	}
	
	// returns the not yet invoiced packing notes of the given sales orders that need transport costs, optionally within the given delivery period
	@Override
	public ArrayList getPackingNotesForTransportCost(ArrayList workOrders, Date startDate, Date endDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<PackingNote> al = null;
		ResultSet rs = null;
		try {
			// A sales order is dropped entirely once any of its work order lines has invoiced
			// sales history, so only orders with no invoice at all are returned. The date range
			// applies only when both dates are given.
			String sqlStatement = "select distinct \n" + 
					" pn.salesnote_id, pn.packingnote_id,\n" + 
					"       pn.notenumber,\n" + 
					"       pn.deliverydate,\n" + 
					"       pn.processbusinessunit_id\n" + 
					"  from packingnote pn, packingnoteline pnl, garmentsaleshistory gsh\n" + 
					" where pn.packingnote_id = pnl.packingnote_id\n" + 
					"   and pnl.packingnoteline_id = gsh.packingnoteline_id\n" + 
					"   and gsh.invoiceheader_id is null\n" + 
					"   and pn.salesnote_id in ( " + getParams(workOrders.size()) + " )\n" + 
					"   and pn.calculatetransportcosts = 'Y'\n" + 
					"   and not exists (select 1 from garmentsaleshistory gsh1, workorderline wol1 where gsh1.invoiceheader_id is not null \n" + 
					"           and gsh1.workorderline_id = wol1.workorderline_id and wol1.workorder_id = pn.salesnote_id )\n" + 
					"        \n" + (startDate != null && endDate != null ? " and pn.deliverydate >= ? and pn.deliverydate <= ? " : "") + 
					"     order by pn.salesnote_id, pn.packingnote_id";
			stmt = con.prepareStatement(sqlStatement);
			int j = 0;
			// Sales order ids take placeholders 1 to n, one per entry of workOrders, and each
			// entry must be a Long. The loop ends with j equal to n, and the increment makes it n
			// + 1 for the dates; for example, with 3 orders the start date goes to 4 and the end
			// date to 5.
			for (j = 0; j < workOrders.size(); j++) stmt.setLong(j + 1, (Long) workOrders.get(j));
			j++;
			if (startDate != null && endDate != null) {
				stmt.setDate(j++, startDate);
				stmt.setDate(j++, endDate);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<PackingNote>();
			long salesNoteid;
			int i;
			while(rs.next()) {
				i = 1;
				salesNoteid = rs.getLong(i++);
				PackingNote packingNote = new PackingNote(rs.getLong(i++));
				packingNote.setSalesNote(new WorkOrder(salesNoteid));
				packingNote.setNoteNumber(rs.getLong(i++));
				packingNote.setDeliveryDate(rs.getDate(i++));
				packingNote.setProcessBU(new BusinessUnit(rs.getLong(i++)));
				al.add(packingNote);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	// returns the bag tags of the route control's packing notes that are neither cancelled nor pre-packing notes,
	// optionally limited to a range of plant department codes; the priority holds the number of regular bags
	// of the route control for the same delivery point
	@Override
	public ArrayList getBagTagsForRouteControl(RouteControl rc, String minPlantDep, String maxPlantDep) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		long statusIDPrepackingnote = appServerCache.getStatusID("PN", "60", getSession().getLocale());
		// The count subquery's two status placeholders come first in the text, so they are bound
		// before the optional plant department bounds. The main query's status and route control
		// placeholders come last.
		String sqlStatement = 
				"SELECT PN.NOTENUMBER, PN.DELIVERYPOINT_ID, SUBSTR( BT.PRIMARYID, -2, 2), BT.EXTRABAG, " +
				"(SELECT COUNT(1) FROM PACKINGNOTE PNN, BAGTAG BTT WHERE PNN.ROUTECONTROL_ID=PN.ROUTECONTROL_ID AND PNN.DELIVERYPOINT_ID =PN.DELIVERYPOINT_ID AND BTT.PACKINGNOTE_ID=PNN.PACKINGNOTE_ID AND PNN.STATUS_ID NOT IN (?, ?) AND BTT.EXTRABAG='N') " +
				 "FROM PACKINGNOTE PN, PLANTDEPARTMENT PD, BAGTAG BT " +
				 "WHERE PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " + (minPlantDep != null ? " AND LEFTPAD(PD.CODE, " + getCodeLength()  + ", '0') >= ? " : " ") +
				 ( maxPlantDep != null ? " AND LEFTPAD(PD.CODE, " + getCodeLength()  + ", '0') <= ? " : " ") +
				 "AND BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STATUS_ID NOT IN (?, ?) AND PN.ROUTECONTROL_ID = ? ORDER BY PN.DELIVERYPOINT_ID, PN.NOTENUMBER "; 
		try {
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			stmt.setLong(i++, statusIDCANCELLED);
			stmt.setLong(i++, statusIDPrepackingnote);
			// Each bound is bound only when it is not null, matching the placeholders added to the
			// statement text above.
			if (minPlantDep != null) stmt.setString(i++, (String)lpadForCode("code", minPlantDep)); 
			if (maxPlantDep != null) stmt.setString(i++, (String)lpadForCode("code", maxPlantDep));
			stmt.setLong(i++, statusIDCANCELLED);
			stmt.setLong(i++, statusIDPrepackingnote);
			stmt.setLong(i++, rc.getID());
			ArrayList<BagTag> al = new ArrayList<BagTag>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				i = 1;
				BagTag bt = new BagTag();
				bt.setPackingNote(new PackingNote());
				bt.getPackingNote().setNoteNumber(rs.getLong(i++));
				bt.getPackingNote().setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
				// Only the last two characters of the primary id are selected.
				bt.setPrimaryID(rs.getString(i++));
				bt.setExtraBag("Y".equals(rs.getString(i++)));
				// The priority is the count of non-extra bags on all live notes of this route
				// control for the same delivery point, the same for every row of that point.
				bt.setPriority(rs.getInt(i++));
				al.add(bt);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when a failure is handled without being thrown.
		return null;
	}

	// returns bag tags for a list of route controls
	@Override
	public ArrayList getBagTagsForRouteControls(List<RouteControl> routes, String minPlantDep, String maxPlantDep)  throws ServerArchipelException {
		ArrayList<BagTag> all = new ArrayList<BagTag>();
		Iterator<RouteControl> it  = routes.iterator();
		while (it.hasNext()) {
			RouteControl rc = (RouteControl)it.next();
			// addAll fails on null, so if one route control's query fails and returns null this
			// loop stops with an exception.
			all.addAll(getBagTagsForRouteControl(rc, minPlantDep, maxPlantDep));
		}
		return all;
	}


    /**
     * @param packingNoteIDs ArrayList
     * @param fromGeneration boolean
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //Load from DB
        String sqlStatement = null;
        long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
        long statusIDPrepackingnote = appServerCache.getStatusID("PN", "60", getSession().getLocale());

        try {
            int i;
            Iterator itVar;
            sqlStatement =
                    "SELECT PN.NOTENUMBER, PN.DELIVERYPOINT_ID, " +
                            "SUBSTR( BT.PRIMARYID, -2, 2), " +
                            "BT.EXTRABAG " +
                            (fromGeneration ? ", (SELECT COUNT(1) FROM PACKINGNOTE PNN, BAGTAG BTT WHERE PNN.PACKINGNOTE_ID IN " + addMarksInSQLStatement(packingNoteIDs.size()) +
                                    " AND PNN.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID AND BTT.PACKINGNOTE_ID = PNN.PACKINGNOTE_ID AND PNN.STATUS_ID NOT IN (?, ?) AND BTT.EXTRABAG='N') "
                                    : "") +
                            "FROM PACKINGNOTE PN, BAGTAG BT " +
                            "WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STATUS_ID NOT IN (?, ?) AND PN.PACKINGNOTE_ID IN " + addMarksInSQLStatement(packingNoteIDs.size()) + " " +
                            "ORDER BY PN.DELIVERYPOINT_ID, PN.NOTENUMBER ";

            stmt = con.prepareStatement(sqlStatement);
            i = 1;
            itVar = packingNoteIDs.iterator();
            // Parameters must be bound in the order their placeholders appear in the SQL. With
            // fromGeneration the priority sub-select comes first in the select list, so its
            // packing note IDs and its two status IDs are bound before those of the outer WHERE
            // clause.
            if (fromGeneration) {
                // PNN.PACKINGNOTE_ID IN (?, ...)
                while (itVar.hasNext()) {
                    stmt.setLong(i++, (Long) itVar.next());
                }
                stmt.setLong(i++, statusIDCANCELLED); //PNN.STATUS_ID NOT IN (?, ?)
                stmt.setLong(i++, statusIDPrepackingnote); // PNN.STATUS_ID NOT IN (?, ?)
            }
            stmt.setLong(i++, statusIDCANCELLED); //PN.STATUS_ID NOT IN (?, ?)
            stmt.setLong(i++, statusIDPrepackingnote); // PN.STATUS_ID NOT IN (?, ?)
            // The iterator is created again because the first loop has already used up the
            // previous one when fromGeneration is set. In the other case it restarts an iterator
            // nobody has touched yet.
            itVar = packingNoteIDs.iterator(); // PN.PACKINGNOTE_ID IN (?, ...)
            while (itVar.hasNext()) {
                stmt.setLong(i++, (Long) itVar.next());
            }
            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();

            while (rs.next()) {
                i = 1;
                BagTag bt = new BagTag();
                bt.setPackingNote(new PackingNote());
                bt.getPackingNote().setNoteNumber(rs.getLong(i++)); //1
                bt.getPackingNote().setDeliveryPoint(new DeliveryPoint(rs.getLong(i++))); // 2
                bt.setPrimaryID(rs.getString(i++)); // 3
                bt.setExtraBag("Y".equals(rs.getString(i++))); // 4
                // Column 5 exists only when the priority sub-select was added to the query.
                // Reading it without fromGeneration would point past the end of the result row.
                if (fromGeneration) {
                    bt.setPriority(rs.getInt(i++)); // 5
                }
                al.add(bt);
            }

            return al;


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return null;
    }


    /**
     * @param pnEmptyIDs ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public void updateStatusEmptyPackingNotes(ArrayList<Long> pnEmptyIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int i;
        String sqlStatement = "";
        long rows;
        // The IN condition is built before the empty check, so it also runs for an empty list. The
        // number of its placeholders must equal pnEmptyIDs.size(), because the binding loop below
        // fills one placeholder per ID starting at index 5.
        String inClause = prepareConditionsForSqlInSplitted("pn.packingnote_id", pnEmptyIDs.size());
        try {
            // An empty list runs no statement and updates nothing.
            if (pnEmptyIDs.isEmpty() == false) {
                // Only notes that are still in status PN/30 and have neither lines nor containers
                // are moved to status PN/40. IDs that do not meet these conditions are left
                // unchanged without any error.
                sqlStatement =
                        "update PACKINGNOTE PN " +
                                "   set pn.status_id = ?, pn.systemuser_id = ?, pn.timestamp = ? " +
                                " where pn.status_id = ? " +
                                "   and not exists " +
                                "         (select 1 " +
                                "            from packingnoteline pl " +
                                "           where pl.packingnote_id = pn.packingnote_id) " +
                                "   and not exists " +
                                " (select 1 " +
                                "            from packingnotecontainer pc " +
                                "           where pc.packingnote_id = pn.packingnote_id) " +
                                "and   " + inClause;

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, deliveryService.getStatus("PN", "40").getID());
                stmt.setLong(2, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmt.setLong(4, deliveryService.getStatus("PN", "30").getID());
                i = 5;
                Iterator itVar = pnEmptyIDs.iterator();
                while (itVar.hasNext()) {
                    stmt.setLong(i++, (Long) itVar.next());
                }
                rows = stmt.executeUpdate();
                logger.debug("updateStatusEmptyPackingNotes, updated " + rows + " rows.");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(stmt);
        }
    }

    /**
     * This returns true when either of the two modules is present.
     */
    private boolean hasTextileControlling() {
        boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
        boolean hasBudgetMgmInvoicing = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
        return hasTextileControlling || hasBudgetMgmInvoicing;

    }

    /**
     * Loads the printed packing notes of the plant that are not yet archived as PDF
     */
    @Override
    public ArrayList<PackingNote> exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PackingNote> packingNotesToBeExported = new ArrayList<PackingNote>();
        String sqlStatement = "select pn.packingnote_id, pn.notenumber,\n" +
                "       pbu.code,\n" +
                "       ibu.code,\n" +
                "       c.customer_id,\n" +
                "       c.customernumber,\n" +
                "       dep.departmentnumber,\n" +
                "       distp.distributionpointnumber,\n" +
                "       pn.deliverydate\n" +
                "  from packingnote       pn,\n" +
                "       businessunit      pbu,\n" +
                "       businessunit      ibu,\n" +
                "       customer          c,\n" +
                "       deliverypoint     delp,\n" +
                "       department        dep,\n" +
                "       distributionpoint distp\n" +
                " where pn.processbusinessunit_id = pbu.businessunit_id\n" +
                "   and pn.invoicebusinessunit_id = ibu.businessunit_id\n" +
                "   and pn.deliverypoint_id = delp.deliverypoint_id\n" +
                "   and delp.customer_id = c.customer_id\n" +
                "   and pn.distributionpoint_id = distp.distributionpoint_id\n" +
                "   and distp.department_id = dep.department_id\n" +
                "   and pbu.plant_id = ?\n" +
                "   and pn.status_id = (select status_id\n" +
                "                         from status s\n" +
                "                        where s.statustype = ?\n" +
                "                          and s.code = ?)\n" +
                "   and pn.pdfarchived = ?\n";

        try {
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, plantID);
            stmt.setString(index++, "PN");
            stmt.setString(index++, "30");

            stmt.setString(index++, "N");

            rs = stmt.executeQuery();
            PackingNote note = null;
            while (rs.next()) {
                index = 1;
                note = new PackingNote(rs.getLong(index++));
                note.setNoteNumber(rs.getLong(index++));

                BusinessUnit processingBU = new BusinessUnit();
                processingBU.setCode(rs.getString(index++));
                note.setProcessBU(processingBU);

                BusinessUnit invoicingBU = new BusinessUnit();
                invoicingBU.setCode(rs.getString(index++));
                note.setInvoiceBU(invoicingBU);

                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));

                Department department = new Department();
                department.setNumber(rs.getLong(index++));
                department.setCustomer(customer);

                DistributionPoint distributionPoint = new DistributionPoint();
                distributionPoint.setDistributionPointNumber(rs.getLong(index++));
                distributionPoint.setDepartment(department);

                note.setDistributionPoint(distributionPoint);

                note.setDeliveryDate(rs.getDate(index++));

                packingNotesToBeExported.add(note);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return packingNotesToBeExported;
    } //exportToSaperionPDFArchiving


    /**
     * Finds the packing note from the original delivery date and the distribution point
     *
     * @param distributionPointID
     * @param deliveryDate
     * @param origin
     * @param plantDepartmentID
     * @param straightEvenReturn
     * @return PackingNote
     * @throws ServerArchipelException
     */
    @Override
    public PackingNote getPackingNoteFound(long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID, boolean straightEvenReturn) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        PackingNote pn = null;
        String sqlStatement = null;
        try {
            int idx;
            long cancellStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
            sqlStatement = "select PN.PACKINGNOTE_ID from PACKINGNOTE PN" +
                    " where PN.DISTRIBUTIONPOINT_ID = ? and PN.ORIGINALDELIVERYDATE = ? and PN.ORIGIN = ?" +
                    " and PN.CLEANROOMBATCH = 'N'" +
                    " and PN.PLANTDEPARTMENT_ID = ?" +
                    " and ((PN.STATUS_ID != ?)" +
                    " or  exists (select 1 from PACKINGNOTE A where A.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID and  A.STATUS_ID !=? )" +
                    " or (PN.SEQUENCENUMBER = ? and PN.standardDeliveryIncluded > 0) " +
                    " ) " +
                    " and PN.STRAIGHTEVENRETURN = ? ";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setInt(idx++, origin);
            stmt.setLong(idx++, plantDepartmentID);
            stmt.setLong(idx++, cancellStatusID);
            stmt.setLong(idx++, cancellStatusID);
            // This binds PN.SEQUENCENUMBER = ? from the condition above.
            stmt.setByte(idx++, (byte) 2);
            stmt.setString(idx++, straightEvenReturn ? "Y" : "N");

            rs = stmt.executeQuery();

            // Only the first matching row is used. The query has no ORDER BY, so if several rows
            // match, which one comes back depends on the database.
            if (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                loadInfo(pn);
                /* To Load PackingNoteLines */
                pn.setAllPackingNoteLines(genericLoadAll(pn.getID(), PackingNoteLine.class));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * Reloads the status of the packing note
     *
     * @param pn
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public PackingNote loadPackingNoteStatus(PackingNote pn) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "SELECT S.STATUS_ID, S.CODE, PN.TIMESTAMP, S.FACTORYDESCRIPTION FROM PACKINGNOTE PN, STATUS S " +
                    "WHERE PN.STATUS_ID = S.STATUS_ID AND PN.PACKINGNOTE_ID = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, pn.getID());
            rs = stmt.executeQuery();
            int index = 1;
            if (rs.next()) {
                pn.setStatus(new Status(rs.getLong(index++)));
                pn.getStatus().setCode(rs.getString(index++));
                pn.setTimestamp(rs.getTimestamp(index++));
                pn.getStatus().setFactoryDescription(rs.getString(index));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rs != null) rs.close();
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return pn;
    }

    /**
     * @param mobileDeviceID
     * @throws ServerArchipelException
     */
    @Override
    public void unlockPackingNote(long mobileDeviceID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = Transaction.getConnection();
            String sqlStatement = " delete from workstationpnlock wl " +
                    " where wl.workstation_id = " +
                    "       (select md.packingassistantworkstation_id " +
                    "          from mobiledevice md " +
                    "         where md.mobiledevice_id = ?) ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, mobileDeviceID);
            stmt.executeUpdate();

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @param mobileDeviceID
     * @param packingNoteID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public boolean isPackingNoteLockedByAnotherWorkstation(long mobileDeviceID, long packingNoteID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Transaction.getConnection();
            String sqlStatement = " select * " +
                    " from workstationpnlock wl, mobiledevice md " +
                    " where wl.workstation_id <> md.packingassistantworkstation_id " +
                    " and wl.packingnote_id = ? " +
                    " and md.mobiledevice_id = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.setLong(2, mobileDeviceID);

            rs = stmt.executeQuery();
            return rs.next();

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return false;
    }


    /**
     * @param distributionpointID
     * @param productID
     * @param sizeID
     * @param finishingmethodID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public Map<Long, Long> getVisitedDays(long distributionpointID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            //Load from DB
            String sqlStatement = null;
            int idx;
            long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
            sqlStatement = " select DISTINCT rc.drivingdate " +
                    "   from routecontrol rc, stop st, packingnote pn, packingnoteline pnl " +
                    " where st.routecontrol_id = rc.routecontrol_id " +
                    "   and pn.routecontrol_id = rc.routecontrol_id " +
                    "   and pn.stop_id = st.stop_id " +
                    "   and pnl.packingnote_id = pn.packingnote_id " +
                    "   and pn.status_id = ? " +
                    "       and pn.distributionpoint_id = ? " +
                    "   and pnl.product_id = ? " +
                    "   and pnl.sizedefinition_id = ? " +
                    "   and pnl.finishingmethod_id = ? " +
                    "       and st.status in (?, ?) " +
                    "   and st.reasoncode_id is null " +
                    "    order by 1 asc ";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, statusPrinted);
            stmt.setLong(idx++, distributionpointID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingmethodID);
            // These two values fill st.status in (?, ?).
            stmt.setLong(idx++, 0L);
            stmt.setLong(idx++, 3L);

            Map<Long, Long> hm = new HashMap<Long, Long>();
            rs = stmt.executeQuery();

            while (rs.next()) {
                Long lDate = ABSDateUtils.fromDateToLong(rs.getDate(1));
                hm.put(lDate, lDate);
            }

            return (hm);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return null;

    }

    /**
     * @param plantDepID
     * @param distributionPointID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public long existsPackingNoteForDistribPoint(long plantDepID, long distributionPointID) throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packingNoteID = -1;
        String sqlStatement = null;

        try {
            conn = Transaction.getConnection();
            sqlStatement = "SELECT PN.PACKINGNOTE_ID\n" +
                    "  FROM PACKINGNOTE PN\n" +
                    " WHERE PN.PLANTDEPARTMENT_ID = ?\n" +
                    "   AND PN.STATUS_ID = ?\n" +
                    "   AND PN.DISTRIBUTIONPOINT_ID = ?\n" +
                    "   AND PN.DELIVERYDATE >= TRUNC(SYSDATE)\n";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, plantDepID);
            stmt.setLong(2, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            stmt.setLong(3, distributionPointID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                packingNoteID = rs.getLong(1);
            }

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return packingNoteID;
    }

    /**
     * @param noteNumber
     * @param wsPlantDepID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public PackingNote getPNForCRBLWorkstationPlantDep(long noteNumber, long wsPlantDepID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        PackingNote pn = null;
        // Only notes in status PN/10 or PN/20 of the given plant department can match.
        try {

            sqlStatement = "" +
                    "  select pn.packingnote_id \n" +
                    "    from packingnote pn\n" +
                    "   where pn.notenumber = ?\n" +
                    "     and pn.plantdepartment_id = ?\n" +
                    "     and pn.status_id in (select s.status_id\n" +
                    "                            from status s\n" +
                    "                           where s.statustype = 'PN'\n" +
                    "                             and s.code in (10, 20))";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, noteNumber);
            stmt.setLong(2, wsPlantDepID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                load(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * @param noteNumber
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        PackingNote pn = null;
        try {

            // The note number alone is the filter, with no plant or status condition, so the first
            // row returned is used.
            sqlStatement = "select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.NOTENUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, noteNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                load(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * This returns the distinct product groups delivered to the delivery point on printed notes.
     * The delivery date range excludes fromDate and includes toDate.
     */
    @Override
    public List<ProductGroup> getVisitedDaysForDeliveryPoint(long deliveryPointID, Date fromDate, Date toDate, long languageId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            //Load from DB
            String sqlStatement = null;
            int idx;
            long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
            sqlStatement = " select DISTINCT PG.PRODUCTGROUP_ID, pg.code, " +  getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP")+" " +
                    " from routecontrol rc, stop st, packingnote pn, packingnoteline pnl, " +
                    "  product p, productgroup pg, distributionpoint dp, deliverypoint devp " +
                    " where st.routecontrol_id = rc.routecontrol_id " +
                    "   and pn.routecontrol_id = rc.routecontrol_id " +
                    "   and pn.stop_id = st.stop_id " +
                    "   and pnl.packingnote_id = pn.packingnote_id " +
                    "   and pn.status_id = ? " +
                    "   and pnl.product_id = p.product_id " +
                    "   and p.productgroup_id = pg.productgroup_id " +
                    "   and pn.distributionpoint_id = dp.distributionpoint_id " +
                    "   and dp.deliverypoint_id = ? " +
                    " and pn.deliverydate > ? " +
                    " and pn.deliverydate <= ? " +
                    "  and st.status in (?, ?) " +
                    "   and st.reasoncode_id is null " +
                    "    order by 1 asc ";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // The language placeholder sits in the description sub-select of the select list, so
            // it comes before the WHERE placeholders.
            stmt.setLong(idx++, languageId);
            stmt.setLong(idx++, statusPrinted);
            stmt.setLong(idx++, deliveryPointID);
            stmt.setDate(idx++, fromDate);
            stmt.setDate(idx++, toDate);
            stmt.setLong(idx++, 0L);
            stmt.setLong(idx++, 3L);

            List<ProductGroup> result = new ArrayList<ProductGroup>();
            rs = stmt.executeQuery();

            while (rs.next()) {
                ProductGroup pg = new ProductGroup(rs.getLong(1));
                pg.setCode(rs.getString(2));
                // A space is appended to the description. A null description becomes "null ".
                String desc = rs.getString(3)+' ';
                pg.addDescription(new DescriptionObject('X', new Language(languageId), desc));
                result.add(pg);
            }

            return (result);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return null;

    }

    /**
     * This is true only when a workstation is set and it is not allowed to use delivery notes of
     * all plant departments.
     */
    private boolean isCurrentWorkstationForCurrentPlantDepartmentOnly() {
        return getSession().getWorkstation() != null
                && getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0;
    }



	@Override
	public long getLatestPNForPackingTS(String workstationCode, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long latestPN = -1;
		try {
			String sqlStatement =
					 "select pn.packingnote_id  \n" +
					"			from DeliveryScan DS, PackingNote PN, Status  \n" +
					"      where DS.Packingnote_ID = PN.PackingNote_ID  \n" +
					"      and Status.Status_ID = PN.Status_ID  \n" +
					"      and ((Status.Code = ? )  \n" + // 10
					"      or (Status.Code = ? ))  \n" + // 20
					"      and ds.scanstation = ?  \n" +
					"      and ds.businessunit_id = ?  \n";

					// This check runs twice, once to add the clause and once to bind it; both
					// calls must agree or binding fails.
					if(isCurrentWorkstationForCurrentPlantDepartmentOnly())
						sqlStatement += "   and PN.plantdepartment_id = ? ";
					
						// Newest creation timestamp first, so the first row is the latest note
						// scanned at this station.
						sqlStatement += "      order by pn.creationtimestamp desc";
						stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, workstationCode);
			stmt.setLong(idx++, buID);
			if(isCurrentWorkstationForCurrentPlantDepartmentOnly())
			stmt.setLong(idx++, getSession().getWorkstation().getPlantDepartment().getID());

			rs = stmt.executeQuery();
			if (rs.next()) { 
				latestPN = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// -1 when no note in status 10 or 20 was scanned at this station for the business unit.
		return latestPN;
	}

	@Override
	public long getExistingPackingNoteforPackingTS(long plantID, long distributionPointID, long routeControlID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long existPN = -1;
		String sqlStatement;
		try {
			sqlStatement = "Select pn.packingnote_id\n" +
					"  from status                 s,\n" +
					"       packingnote            PN\n" +
					" where PN.Status_Id = s.status_id\n" +
					"   and s.statustype = 'PN'\n" +
					"   and s.code <> ?\n" +
					"   and s.code <> ?\n" +
					"   and PN.ProcessBusinessUnit_ID = ?\n" +
					"   and PN.Distributionpoint_Id = ?\n" +
					"   and coalesce(PN.routecontrol_ID, ?) = ?";
			if(deliveryDate != null) {
				sqlStatement += "and PN.DeliveryDate >= ?";
			}

			if(getSession().getWorkstation() != null && isCurrentWorkstationForCurrentPlantDepartmentOnly())
				sqlStatement += "and PN.plantdepartment_id = ?";

			// Ordering by delivery date, then ID, makes the first row the earliest matching note;
			// only that one is returned.
			sqlStatement += "order by PN.DeliveryDate, PN.PackingNote_ID";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// These two codes are excluded; the remaining placeholders follow the order the SQL
			// fragments are appended in.
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "40");
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, distributionPointID);
			stmt.setLong(idx++, routeControlID);
			stmt.setLong(idx++, routeControlID);
			if(deliveryDate != null) {
				stmt.setDate(idx++,deliveryDate);
			}
			// The same condition as the SQL fragment above must decide here, or the placeholder
			// count will not match the statement.
			if(getSession().getWorkstation() != null && isCurrentWorkstationForCurrentPlantDepartmentOnly())
				stmt.setLong(idx++,getSession().getWorkstation().getPlantDepartment().getID());

			rs = stmt.executeQuery();
			if (rs.next()) { 
				existPN = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existPN;
	}

	@Override
	public int getServiceDaysForPackingNoteProdDate(long pnID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int serviceDays = 0;
		String sqlStatement;
		try {
			sqlStatement = "select ordbu.servicedays\n" +
					"  from ordeliverbusinessunit ordbu, packingnote pn\n" +
					" where coalesce(ordbu.orplantdepartment_id, pn.plantdepartment_id) = pn.plantdepartment_id\n" +
					"   and ordbu.orbusinessunit_id = pn.internalprocessingbu_id \n" +
					"   and ordbu.delivertobusinessunit_id = pn.processbusinessunit_id\n" +
					"   and pn.packingnote_id = ?\n" +
					"   and exists (select 1 from packingnoteline pnl, product p where pnl.packingnote_id=pn.packingnote_id\n" +
					"   and pnl.product_id=p.product_id and p.packtype=2)";


			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, pnID);
			rs = stmt.executeQuery();
			if (rs.next()) { 
				serviceDays = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// 0 when no matching row is found.
		return serviceDays;
	}

	@Override
	public void updatePNProductionDate(long pnID, Date productionDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update packingnote set productiondate = ?, systemuser_id = ?, timestamp = ? where packingnote_id = ?");
			stmt.setDate(1, productionDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, pnID);
			stmt.executeUpdate();

		} catch (SQLException se) {
			// A parent-key integrity error is swallowed, so the update can fail without telling
			// the caller.
			if (se.getErrorCode() != ExceptionHandlerServer.INTEGRITY_CONSTRAINT_PARENT) {
				ExceptionHandlerServer.handle(se);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess) throws ServerArchipelException	{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select inprocessatworkstation_id from packingnote where packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long inProcessAtWorkstationID = rs.getLong(1);
				// Claim the note when it is free or already held by this workstation; a release
				// request always enters this branch, so a note held elsewhere is never claimed
				// over.
				if (rs.wasNull() || workstationID == inProcessAtWorkstationID || !inProcess) {
					// a note held by another workstation is not released from here
					if (!rs.wasNull() && workstationID != inProcessAtWorkstationID) {
						return null;
					}
					// The select statement is closed before the update reuses the variable,
					// because only the final statement is closed in finally.
					DbUtils.close(stmt);
					String query = "update packingnote set inprocessatworkstation_id = ?, inprocessstarttimestamp = ? where packingnote_id = ? ";
					stmt = con.prepareStatement(query);
					// Claiming stamps the workstation and start time; releasing clears both
					// columns to NULL, so a free note stays free when released again.
					if (inProcess) {
						stmt.setLong(1, workstationID);
						stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					} else {
						stmt.setNull(1, java.sql.Types.NUMERIC);
						stmt.setNull(2, java.sql.Types.TIMESTAMP);
					}
					stmt.setLong( 3, pnID);
					stmt.executeUpdate();
				}
				else
				{
					// Held by another workstation and a claim was asked for: nothing is written,
					// and the holder is returned so the caller can report it.
					Workstation workstation = new Workstation(inProcessAtWorkstationID);
					genericLoadInfo(workstation);
					return workstation;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs,stmt);
		}
		// Null means the claim or release went through, or no note has this ID.
		return null;

	}

	@Override
	public Workstation getInProcessAtWorkstation(long pnID, long workstationID) throws ServerArchipelException	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select inprocessatworkstation_id from packingnote where packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long inprocessatworkstationID = rs.getLong(1);
				// Null means nobody else holds the note: it is free, or held by the asking
				// workstation.
				if (rs.wasNull() || workstationID == inprocessatworkstationID) {
					return null;
				}
				else
				{

					Workstation workstation = new Workstation(inprocessatworkstationID);
					genericLoadInfo(workstation);
					return workstation;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return null;
	}

	@Override
	public long getDeliveryPointID(long packingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					"select PN.DELIVERYPOINT_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,packingnoteID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// 0 when the note does not exist; a NULL delivery point also reads as 0 through getLong.
		return 0;
	}

	@Override
	public ArrayList<PackingNote> getPackingNotesForStop(Stop stop) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNote> packingNoteList = null;
		// The module decides both the SQL shape and the parameter list, so it is read once and
		// used for both.
		boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		try {
			String sqlStatement = 
					((hasUniqueItemServiceModule) ? 
						"with COUNTSERVICEITEMPRODUCTS as\r\n" + 
						" (select PNL.PACKINGNOTE_ID, count(PNL.PRODUCT_ID) as NUMBERS\r\n" + 
						"    from PACKINGNOTELINE PNL, PRODUCTUNIQUEITEMSERVICE PUIS\r\n" + 
						"   where PNL.PRODUCT_ID = PUIS.PRODUCT_ID\r\n" + 
						"     and PUIS.TYPE = ?\r\n" + 
						"   group by PNL.PACKINGNOTE_ID)\r\n" + 
				"select P.PACKINGNOTE_ID,\r\n" + 
				"       P.NOTENUMBER,\r\n" + 
				"       P.DISTRIBUTIONPOINT_ID,\r\n" + 
				"       P.ORIGIN,\r\n" + 
				"       case\r\n" + 
				"         when exists (select 1\r\n" + 
				"                 from PACKINGNOTELINE PNL\r\n" + 
				"                where PNL.PACKINGNOTE_ID = P.PACKINGNOTE_ID\r\n" + 
				"                  and PNL.PUTUPTYPE = ?) then\r\n" + 
				"          0\r\n" + 
				"         else\r\n" + 
				"          P.NUMBEROFCOLLI\r\n" + 
				"       end NUMBEROFCOLLI," + 
				"       case\r\n" + 
				"         when nvl(CSIP.NUMBERS, 0) > 0 then\r\n" + 
				"          P.REFERENCENUMBER\r\n" + 
				"         else\r\n" + 
				"          null\r\n" + 
				"       end\r\n" + 
				"  from PACKINGNOTE P\r\n" + 
				"  left outer join COUNTSERVICEITEMPRODUCTS CSIP\r\n" + 
				"    on P.PACKINGNOTE_ID = CSIP.PACKINGNOTE_ID, STATUS S"
				: 
				"SELECT P.PACKINGNOTE_ID,\r\n" + 
				"P.NOTENUMBER,\r\n" + 
				"P.DISTRIBUTIONPOINT_ID,\r\n" + 
				"P.ORIGIN,\r\n" +
				"case\r\n" + 
				"         when exists (select 1\r\n" + 
				"                 from PACKINGNOTELINE PNL\r\n" + 
				"                where PNL.PACKINGNOTE_ID = P.PACKINGNOTE_ID\r\n" + 
				"                  and PNL.PUTUPTYPE = ?) then\r\n" + 
				"          0\r\n" + 
				"         else\r\n" + 
				"          P.NUMBEROFCOLLI\r\n" + 
				"       end NUMBEROFCOLLI\r\n" +
				"FROM PACKINGNOTE P, STATUS S\r\n"
				) +
				" WHERE P.STATUS_ID = S.STATUS_ID\r\n" + 
				"   AND S.STATUSTYPE = 'PN'\r\n" + 
				"   AND S.CODE NOT IN (?, ?, ?)\r\n" + 
				"   AND P.STOP_ID = ?";

			// Parameter order follows the text: the service-item type (CTE) only with the module,
			// then putuptype, three excluded status codes, and the stop.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if(hasUniqueItemServiceModule)
			{
				// Type 2 is counted in the CTE; a note with any such product exposes its reference
				// number, others get NULL.
				stmt.setInt(idx++,2);
			}
			//putuptype
			stmt.setInt(idx++,2);

			stmt.setString(idx++, "40");
			stmt.setString(idx++, "50");
			stmt.setString(idx++, "60");
			stmt.setLong(idx++, stop.getID());

			rs = stmt.executeQuery();
			// The list is created only after the query runs, so it stays null if an exception is
			// handled before that.
			packingNoteList = new ArrayList<PackingNote>();

			while (rs.next()) {
				idx = 1;
				PackingNote pn = new PackingNote(rs.getLong(idx++));
				pn.setNoteNumber(rs.getLong(idx++));
				pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				pn.setOrigin(rs.getInt(idx++));
				pn.setNumberOfColli(rs.getLong(idx++));
				// The reference number is column 6, present only in the module query; idx is not
				// advanced since it is the last column.
				pn.setReferenceNumber((hasUniqueItemServiceModule)? rs.getString(idx):null);
				packingNoteList.add(pn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// An empty list means the stop has no notes outside the excluded statuses.
		return packingNoteList;
	}

	@Override
	public ArrayList<PackingNote> getNotesInProgressAfterDate(long distributionPointId,Date deliveryDate, long productID, long sizeID, long finishingMethodID)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<PackingNote> pns = new ArrayList<PackingNote>();
		String sqlStatement;
		try {

			// Joining on lines returns one row per matching line, so a note can appear more than
			// once in the result.
			sqlStatement = "select pn.packingnote_id,\n"
					+ "       pn.notenumber,\n"
					+ "       pn.deliverydate\n"
					+ "  from packingnote pn, \n"
					+ "       packingnoteline pnl\n"
					+ " where pn.packingnote_id = pnl.packingnote_id\n"
					+ "   and pn.distributionpoint_id = ?\n"
					+ "   and pn.deliverydate >= ?\n"
					+ "   and pn.status_id in (?, ?)\n"
					+ "   and pnl.product_id = ?\n"
					+ "   and pnl.sizedefinition_id = ?\n"
					+ "   and pnl.finishingmethod_id = ?\n"
					+ "   and pnl.tobedeliveredamount > 0";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, distributionPointId);
			stmt.setDate(index++,deliveryDate);
			// Status codes 10 and 20 are turned into status IDs through the cache for the session
			// locale, since this query compares IDs, not codes.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "10", this.getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("PN", "20", this.getSession().getLocale()));
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);
			
			rs = stmt.executeQuery();

			while (rs.next()) { 
				index = 1;
				PackingNote pn = new PackingNote(rs.getLong(index++));
				pn.setNoteNumber(rs.getLong(index++));
				pn.setDeliveryDate(rs.getDate(index++));
				pns.add(pn);
			} 

		} catch (SQLException ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		} 
		// Never null; empty when nothing matches.
		return pns;
	}


	/***
	 * This method returns information about delivery and pick up needed for a RA
	 * Mobile driver
	 * 
	 * @param stopIDListForRoutesDownloaded
	 * @return list of DeliveryPickUpDTO
	 * @throws ServerArchipelException
	 */
	@Override
	public List<DeliveryPickUpDTO> getDelPickUpInfoForRAMobile(List<Long> stopIDListForRoutesDownloaded)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryPickUpDTO> delPickList = new ArrayList<DeliveryPickUpDTO>();
		String sqlDelNotesAndSer = null;
		String straigthEvenNoDeliv = null;
		String soilCountNoDeliv = null;
		try {
			// An empty list returns null instead of an empty list. Otherwise the IN condition
			// built below would be empty and the SQL would be invalid.
			if (stopIDListForRoutesDownloaded.isEmpty())
				return null;

			// Branch 1 covers packing note lines on the requested stops. It leaves out origin 13
			// and PN statuses 40, 50 and 60. The pick-up quantity is the sum of open straight-even
			// returns with SR status 10 for the same product, size and finishing method. When the
			// line has no delivery scheme, all schemes are counted.
			sqlDelNotesAndSer = "select distinct pn.stop_id,\r\n"
					+ "                pn.distributionpoint_id,\r\n"
					+ "                1, -- deliverpickuptype\r\n"
					+ "                pnl.packingnoteline_id source_id,\r\n"
					+ "                pnl.packingnote_id,\r\n"
					+ "                pnl.product_id,\r\n"
					+ "                pnl.sizedefinition_id,\r\n"
					+ "                pnl.finishingmethod_id,\r\n"
					+ "                ds.deliveryscheme_id,\r\n"
					+ "                ds.code,\r\n"
					+ "                pnl.location tube,\r\n"
					+ "                nvl(pnds.deliveredqty, pnl.deliveredamount) todeliverqty,\r\n"
					+ "                (select sum(s.qtyexpected)\r\n"
					+ "                   from straightevenreturn s, status t\r\n"
					+ "                  where s.distributionpoint_id = pn.distributionpoint_id\r\n"
					+ "                    and s.stop_id = pn.stop_id\r\n"
					+ "                    and s.product_id = pnl.product_id\r\n"
					+ "                    and s.finishingmethod_id = pnl.finishingmethod_id\r\n"
					+ "                    and s.sizedefinition_id = pnl.sizedefinition_id\r\n"
					+ "                    and (s.deliveryscheme_id = pnds.deliveryscheme_id \r\n"
					+ "                    or  nvl(pnds.deliveryscheme_id, -1) = -1)\r\n"
					+ "                    and s.status_id = t.status_id\r\n"
					+ "                    and t.statustype = 'SR'\r\n"
					+ "                    and t.code = '10') topickupqty\r\n"
					+ "  from packingnote pn, packingnoteline pnl\r\n" + "  left outer join(packingnotelineperdelscheme pnds\r\n"
					+ "  left outer join deliveryscheme ds\r\n"
					+ "    on ds.deliveryscheme_id = pnds.deliveryscheme_id) on pnl.packingnoteline_id = pnds.packingnoteline_id, status st, stop s\r\n"
					+ " where pn.stop_id = s.stop_id\r\n" + "   and pn.origin <> 13 -- no client delivery notes\r\n"
					+ "   and pnl.packingnote_id = pn.packingnote_id\r\n" + "   and st.status_id = pn.status_id\r\n"
					+ "   and st.statustype = 'PN'\r\n" + "   and st.code <> 40\r\n" + "   and st.code <> 50\r\n"
					+ "   and st.code <> 60\r\n" + " and "
					+ prepareConditionsForSqlInSplitted("s.stop_id", stopIDListForRoutesDownloaded,
							stopIDListForRoutesDownloaded.size());

			// Branch 2 covers open straight-even returns that no active packing note line covers
			// for the same stop, distribution point, article and delivery scheme. These rows have
			// nothing to deliver, so they exist only for pick-up.
			straigthEvenNoDeliv = "select distinct str.stop_id,\r\n"
					+ "                dp.distributionpoint_id,\r\n"
					+ "                2, -- deliverpickuptype straight even return\r\n"
					+ "                str.straightevenreturn_id source_id,\r\n"
					+ "                null                      packingnote_id,\r\n"
					+ "                str.product_id,\r\n"
					+ "                str.sizedefinition_id,\r\n"
					+ "                str.finishingmethod_id,\r\n"
					+ "                str.deliveryscheme_id,\r\n"
					+ "                ds.code                   deliveryschemecode,\r\n"
					+ "                null                      tube,\r\n" + "                0                         todeliverqty,\r\n"
					+ "                str.qtyexpected           topickupqty\r\n" + "  from distributionpoint  dp,\r\n"
					+ "       department         d,\r\n" + "       deliveryscheme     ds,\r\n"
					+ "       status             st,\r\n" + "       straightevenreturn str\r\n"
					+ " where dp.distributionpoint_id = str.distributionpoint_id\r\n"
					+ "   and dp.department_id = d.department_id\r\n"
					+ "   and ds.deliveryscheme_id = str.deliveryscheme_id\r\n" + "   and st.status_id = str.status_id\r\n"
					+ "   and st.statustype = 'SR'\r\n" + "   and st.code = '10'\r\n" + "   and not exists\r\n"
					+ " (select /*+index(pn XIF14PACKINGNOTE)*/\r\n" + "         pnl.packingnoteline_id\r\n"
					+ "          from packingnote                 pn,\r\n" + "               packingnoteline             pnl,\r\n"
					+ "               packingnotelineperdelscheme pnlds,\r\n"
					+ "               status                      s\r\n" + "         where pn.packingnote_id = pnl.packingnote_id\r\n"
					+ "           and pn.distributionpoint_id = str.distributionpoint_id\r\n"
					+ "           and pn.stop_id = str.stop_id\r\n" + "           and s.status_id = pn.status_id\r\n"
					+ "           and s.statustype = 'PN'\r\n" + "           and s.code <> 40\r\n"
					+ "           and s.code <> 50\r\n" + "           and s.code <> 60\r\n"
					+ "           and pnl.product_id = str.product_id\r\n"
					+ "           and pnl.finishingmethod_id = str.finishingmethod_id\r\n"
					+ "           and pnl.sizedefinition_id = str.sizedefinition_id\r\n"
					+ "           and pnl.packingnoteline_id = pnlds.packingnoteline_id\r\n"
					+ "           and pnlds.deliveryscheme_id = str.deliveryscheme_id)\r\n" + " and "
					+ prepareConditionsForSqlInSplitted("str.stop_id", stopIDListForRoutesDownloaded,
							stopIDListForRoutesDownloaded.size());

			// Branch 3 covers soil-count lines counted on the route's driving date, for
			// soil-count-method 1 articles without straight-even exchange. Articles already
			// present in an active packing note line or a straight-even return for the stop are
			// left out. The pick-up quantity is left null.
			soilCountNoDeliv = "select distinct st.stop_id,\r\n" + "                dp.distributionpoint_id,\r\n"
					+ "                3, -- deliverpickuptype Soil count\r\n"
					+ "                scl.soilcountline_id       source_id,\r\n"
					+ "                null                       packingnote_id,\r\n"
					+ "                scl.product_link_id,\r\n"
					+ "                scl.sizedefinition_link_id,\r\n"
					+ "                scl.finishingmethod_id,\r\n"
					+ "                null                       deliveryscheme_id,\r\n"
					+ "                null                       deliveryschemecode,\r\n" + "                null                       tube,\r\n"
					+ "                0                          todeliverqty,\r\n"
					+ "                null                       topickupqty\r\n" + "  from productlistpercustomer plpc,\r\n"
					+ "       distributionpoint      dp,\r\n" + "       department             d,\r\n"
					+ "       stop                   st,\r\n" + "       routecontrol           rc,\r\n"
					+ "       routestop              rs,\r\n" + "       soilcountline          scl,\r\n"
					+ "       soilcount              sc\r\n" + " where plpc.customer_id = rs.customer_id\r\n"
					+ "   and plpc.product_id = scl.product_link_id\r\n"
					+ "   and plpc.sizedefinition_id = scl.sizedefinition_link_id\r\n"
					+ "   and plpc.finishingmethod_id = scl.finishingmethod_id\r\n" + "   and plpc.soilcountmethod = 1\r\n"
					+ "   and plpc.straightevenexchange = 'N'\r\n" + "   and dp.department_id = d.department_id\r\n"
					+ "   and d.customer_id = st.customer_link_id\r\n" + "   and sc.soilcount_id = scl.soilcount_id\r\n"
					+ "   and rc.routecontrol_id = st.routecontrol_id\r\n" + "   and trunc(sc.countdate) = trunc(rc.drivingdate)\r\n"
					+ "   and sc.distributionpoint_link_id = dp.distributionpoint_id\r\n" + "   and not exists\r\n"
					+ " (select /*+index(pn XIF14PACKINGNOTE)*/\r\n" + "         pnl.packingnoteline_id\r\n"
					+ "          from packingnote pn, packingnoteline pnl, status s\r\n"
					+ "         where pn.packingnote_id = pnl.packingnote_id\r\n"
					+ "           and pn.distributionpoint_id = dp.distributionpoint_id\r\n"
					+ "           and pn.stop_id = st.stop_id\r\n" + "           and s.status_id = pn.status_id\r\n"
					+ "           and s.statustype = 'PN'\r\n" + "           and s.code <> 40\r\n"
					+ "           and s.code <> 50\r\n" + "           and s.code <> 60\r\n"
					+ "           and pnl.product_id = scl.product_link_id\r\n"
					+ "           and pnl.finishingmethod_id = scl.finishingmethod_id\r\n"
					+ "           and pnl.sizedefinition_id = scl.sizedefinition_link_id)\r\n" + "   and not exists\r\n"
					+ " (select str.straightevenreturn_id\r\n" + "          from straightevenreturn str\r\n"
					+ "         where str.product_id = scl.product_link_id\r\n"
					+ "           and str.sizedefinition_id = scl.sizedefinition_link_id\r\n"
					+ "           and str.finishingmethod_id = scl.finishingmethod_id\r\n"
					+ "           and str.distributionpoint_id = dp.deliverypoint_id\r\n"
					+ "           and str.distributionpoint_id = dp.distributionpoint_id\r\n"
					+ "           and str.stop_id = st.stop_id)\r\n" + "   and rs.routestop_id = st.routestop_id\r\n"
					+ "   and (st.deliverypoint_id = dp.deliverypoint_id or\r\n" + "       st.deliverypoint_id is null)\r\n"
					+ "   and sc.processbusinessunit_id in\r\n" + "       (select businessunit_id\r\n"
					+ "          from businessunit bu\r\n" + "         where bu.plant_id = rc.plant_id)\r\n" + " and "
					+ prepareConditionsForSqlInSplitted("st.stop_id", stopIDListForRoutesDownloaded,
							stopIDListForRoutesDownloaded.size());

			// All three branches must keep the same 13 columns in the same order. UNION ALL
			// matches by position, and the mapping loop below reads by index.
			String unionALL = " UNION ALL \r\n";

			String sqlStatement = sqlDelNotesAndSer + unionALL + straigthEvenNoDeliv + unionALL + soilCountNoDeliv;

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			int idx = 1;
			while (rs.next()) {
				idx = 1;
				DeliveryPickUpDTO delPickDTO = new DeliveryPickUpDTO();
				delPickDTO.setStopId(rs.getLong(idx++));
				delPickDTO.setConsPointId(rs.getLong(idx++));
				delPickDTO.setDeliverPickUpType(rs.getInt(idx++));
				delPickDTO.setSourceID(rs.getInt(idx++));
				// A null packingnote_id in branches 2 and 3, and a null scheme in branch 3, come
				// back from getLong as 0, not null.
				delPickDTO.setDeliveryNoteId(rs.getLong(idx++));
				delPickDTO.setProductId(rs.getLong(idx++));
				delPickDTO.setSizeId(rs.getLong(idx++));
				delPickDTO.setFinMethodId(rs.getLong(idx++));
				delPickDTO.setDeliverySchemeId(rs.getLong(idx++));
				delPickDTO.setDeliverySchemeCode(rs.getString(idx++));
				delPickDTO.setTube(rs.getString(idx++));
				delPickDTO.setToDeliverQty(rs.getString(idx++));
				delPickDTO.setToPickUpQty(rs.getString(idx++));
				delPickList.add(delPickDTO);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Errors are passed to the handler, and whatever rows were already mapped are still
			// returned.
			return delPickList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return delPickList;
	}

	/**
	 *  Returns
	 * [0] boolean to see if there are packing notes
	 * [1] boolean to see if there are clientdeliverynotes
	 * 
	 * @param stopId
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<Boolean> existNotesForCancelStop(long stopId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			ArrayList<Boolean> result = new ArrayList<Boolean>(2);
			String sqlStatement = "select 1 from PACKINGNOTE PN where PN.STOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopId);
			rs = stmt.executeQuery();
			// result[0] is true when any packing note exists for the stop, and result[1] when any
			// client delivery note exists. The first statement is closed here so the second can
			// reuse the same variables; the finally block closes only the second.
			result.add(rs.next());
			rs.close();
			stmt.close();

			sqlStatement = "select 1 from CLIENTDELIVERYNOTE CDN where CDN.STOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopId);
			rs = stmt.executeQuery();
			result.add(rs.next());

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/***
	 * Load data for those notes that makes referece to the given bulkPackingNote's
	 * id
	 * 
	 * @param packingNoteId
	 * @return list of packingnotes
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String languageID = String.valueOf(getSession().getCurrentLanguage().getID());
		try {
			String sqlStatement = "select PN.PACKINGNOTE_ID, " + "PN.NOTENUMBER, " + "PN.DELIVERYDATE, "
					+ "PN.ORIGIN, " + "PN.REFERENCENUMBER, " + "PN.SYSTEMUSER_ID, " + "PN.TIMESTAMP, "
					+ "PN.PROCESSBUSINESSUNIT_ID, " + "PN.STOP_ID, " + "DIP.DISTRIBUTIONPOINT_ID, "
					+ "DIP.DISTRIBUTIONPOINTNUMBER, " + "DIP.DESCRIPTION, " + "DIP.DEPARTMENT_ID, "
					+ "DEP.DEPARTMENTNUMBER, " + "DEP.DESCRIPTION, " + "DEP.CUSTOMER_ID, " + "DP.DELIVERYPOINT_ID, "
					+ "DP.CODE, " + "DP.DESCRIPTION, " + "PD.CODE, " + "PD.DESCRIPTION, " + "S.STATUS_ID, "
					+ "S.CODE, " + getCFsDescriptionSubSelect("PN.STATUS_ID", "STATUS", languageID) + ", "
					+ "s.factorydescription " + "from PACKINGNOTE PN " + ", DISTRIBUTIONPOINT DIP" + ", DEPARTMENT DEP"
					+ ", DELIVERYPOINT DP" + ", PLANTDEPARTMENT PD" + ", STATUS S"

					+ " where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID and PD.PLANTDEPARTMENT_ID=PN.PLANTDEPARTMENT_ID and S.STATUS_ID = PN.STATUS_ID and "
					+ "PN.BULKPACKINGNOTE_ID = ? and PN.ORIGIN <> ? "
					+ " order by DP.CODE,  DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, PN.NOTENUMBER "
					+ " for update of PN.PACKINGNOTE_ID";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, packingNoteId);
			stmt.setLong(idx++, 16); // excluded origin
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				PackingNote pn = new PackingNote(rs.getLong(idx++));
				pn.setNoteNumber(rs.getLong(idx++));
				pn.setDeliveryDate(rs.getDate(idx++));
				pn.setOrigin(rs.getInt(idx++));
				pn.setReferenceNumber(rs.getString(idx++));
				pn.setSystemUserID(rs.getLong(idx++));
				pn.setTimestamp(rs.getTimestamp(idx++));
				pn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));

				// The stop is optional, so a Stop is set only when STOP_ID is not null.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					pn.setStop(new Stop(id));
				}
				pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				// distributionPoint
				pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
				pn.getDistributionPoint().setDescription(rs.getString(idx++));

				pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));

				// department
				pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
				pn.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

				// customer
				pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));

				// deliverypoint
				pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				pn.getDeliveryPoint().setCode(rs.getString(idx++));
				pn.getDeliveryPoint().setDescription(rs.getString(idx++));

				// plantDepartment
				pn.setPlantDepartment(new PlantDepartment());
				pn.getPlantDepartment().setCode(rs.getString(idx++));
				pn.getPlantDepartment().setDescription(rs.getString(idx++));

				// status; falls back to the factory description when no translation exists
				Status status = new Status(rs.getLong(idx++));
				status.setCode(rs.getString(idx++));
				String statusDescr = rs.getString(idx++);
				// This reads the factory description column only when the translated one is empty.
				// The column is the last one in the select, so skipping it never shifts any later
				// index.
				if (statusDescr == null || "".equals(statusDescr.trim())) {
					statusDescr = rs.getString(idx++);
				}
				status.setDescription(statusDescr);

				pn.setStatus(status);

				al.add(pn);
			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/***
	 * Update actual delivery packing notes packingnote lines linked with the given
	 * bulk one
	 * 
	 * @param pn
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateLinkedNotes(PackingNote pn) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtSelect = null;
		PreparedStatement stmtUpdate = null;
		ResultSet rs = null;
		try {
			String sqlSelect = "select PNL.PACKINGNOTELINE_ID, " + "PNL.ACTUALDELIVERY, " + "PNL.BUNDLEQTY, "
					+ "DEP.STANDARDPACKAMOUNT " + "  from PACKINGNOTELINE PNL, " + "PACKINGNOTE PN, "
					+ "DISTRIBUTIONPOINT DIP, " + "DEPARTMENT DEP " + " where "
					+ "PN.DISTRIBUTIONPOINT_ID=DIP.DISTRIBUTIONPOINT_ID AND "
					+ "DIP.DEPARTMENT_ID=DEP.DEPARTMENT_ID and " + "PNL.PRODUCT_ID = ? and "
					+ "PNL.SIZEDEFINITION_ID = ? and " + "PNL.FINISHINGMETHOD_ID = ? and "
					+ "PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and " + "PN.BULKPACKINGNOTE_ID = ? and "
					+ "PN.ORIGIN <> ? and " + "PN.STATUS_ID <> ?";

			stmtSelect = con.prepareStatement(sqlSelect);

			String sqlUpdate = "update PACKINGNOTELINE" + "\t\tset ACTUALDELIVERY = ?,"
					+ "\t\t\t\t SYSTEMUSER_ID = ?, " + "\t\t\t\t TIMESTAMP = ? "
					+ "\t\twhere PACKINGNOTELINE_ID = ? ";

			stmtUpdate = con.prepareStatement(sqlUpdate);

			// The -1 values are placeholders; they are overwritten before use on every qualifying
			// line.
			List pnLines = pn.getAllPackingNoteLines();

			long productID = -1;
			long sizedefinitionID = -1;
			long finishingmethodID = -1;
			if (pnLines != null) {
				Iterator itForPNlines = pnLines.iterator();
				while (itForPNlines.hasNext()) {
					PackingNoteLine pnl = (PackingNoteLine) itForPNlines.next();

					// Only updated lines whose previous actual delivery was positive and has
					// changed are spread. The > 0 check keeps the percentage below from dividing
					// by zero, and unchanged lines are skipped so no linked rows are rewritten for
					// nothing.
					if (pnl.getDbFlag() == 'U' && pnl.getPrevActualDelivery() > 0
							&& (pnl.getActualDelivery() != pnl.getPrevActualDelivery())) {
						productID = pnl.getProduct().getID();
						sizedefinitionID = pnl.getSizeDefinition().getID();
						finishingmethodID = pnl.getFinishingMethod().getID();

						// percentage decrease or increase from the previous
						// actual delivery
						double perc = (double) (pnl.getActualDelivery() * 100) / pnl.getPrevActualDelivery();

						int idx = 1;
						stmtSelect.setLong(idx++, productID);
						stmtSelect.setLong(idx++, sizedefinitionID);
						stmtSelect.setLong(idx++, finishingmethodID);
						stmtSelect.setLong(idx++, pn.getID());
						stmtSelect.setInt(idx++, 16); // excluded origin
						// Linked notes whose status is PN/40 are not updated. This is looked up on
						// every qualifying line instead of once per call.
						stmtSelect.setLong(idx++, deliveryService.getStatus("PN", "40").getID()); // excluded status

						// This placeholder starts with the default actual delivery, and any row
						// with a larger value replaces it. If every linked value is 0 or less, no
						// row replaces it, the correction at the end touches only the placeholder,
						// and the rows are written unadjusted.
						PackingNoteLine pnlMaxDeliveredAmount = new PackingNoteLine();
						int sumDeliveredAmount = 0;
						ArrayList pnlLinkedList = new ArrayList();
						// The same select statement is reused for every qualifying bulk line. Only
						// the previous result set is held in rs, and the finally block closes only
						// the last one.
						rs = stmtSelect.executeQuery();
						boolean depIsUsingBundles = false;
						while (rs.next()) {
							PackingNoteLine pnlLinked = new PackingNoteLine(rs.getLong(1));
							pnlLinked.setBundleQty(rs.getInt(3));
							// Each linked line keeps the same ratio as the bulk line: with perc
							// 80.0 and a linked actual delivery of 25, the new value is round(80.0
							// * 25 / 100) = 20. Per-line rounding is why the sum can drift from
							// the bulk total.
							pnlLinked.setActualDelivery((int) Math.round(perc * rs.getInt(2) / 100));
							// Column 4 is the department's STANDARDPACKAMOUNT. It is read as a Y/N
							// flag, and anything other than exactly "Y", including null, means no
							// bundle rounding.
							depIsUsingBundles = "Y".equals(rs.getString(4));
							if (pnlLinked.getBundleQty() > 1 && depIsUsingBundles) {
								// actual delivery must be a multiplicity of
								// bundle qty, if the department uses bundles
								pnlLinked.setActualDelivery(
										(int) Math.ceil((double) pnlLinked.getActualDelivery()
												/ (double) pnlLinked.getBundleQty()) * pnlLinked.getBundleQty());
							}

							pnlLinkedList.add(pnlLinked);
							if (pnlLinked.getActualDelivery() > pnlMaxDeliveredAmount.getActualDelivery()) {
								pnlMaxDeliveredAmount = pnlLinked;
							}
							sumDeliveredAmount += pnlLinked.getActualDelivery();
						}
						// adjust the delivered amount in the pn line with the
						// highest value in case of approximation of the result
						if (sumDeliveredAmount != pnl.getActualDelivery()) {
							pnlMaxDeliveredAmount.setActualDelivery(pnlMaxDeliveredAmount.getActualDelivery()
									- (sumDeliveredAmount - pnl.getActualDelivery()));
							// The correction can go below zero when the difference is larger than
							// the biggest line. It is clamped to 0, so after clamping the written
							// lines may still not add up to the bulk value.
							if (pnlMaxDeliveredAmount.getActualDelivery() < 0)
								pnlMaxDeliveredAmount.setActualDelivery(0);
						}
						Iterator itPNlines = pnlLinkedList.iterator();
						while (itPNlines.hasNext()) {
							PackingNoteLine pnlForUpdate = (PackingNoteLine) itPNlines.next();
							stmtUpdate.setInt(1, pnlForUpdate.getActualDelivery());
							stmtUpdate.setLong(2, getSysUserID());
							stmtUpdate.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
							stmtUpdate.setLong(4, pnlForUpdate.getID());
							stmtUpdate.executeUpdate();
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtSelect != null)
					stmtSelect.close();
				if (stmtUpdate != null)
					stmtUpdate.close();
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}


  @Override
  public void updateCustomerPN(PackingNote pn) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtUpdate = null;

    try {
      // Recomputes one customer line as the sum of ACTUALDELIVERY over lines of linked notes that
      // match on product, size and finishing method. Linked customer notes (origin 16) and
      // cancelled notes are left out. NVL turns an empty sum into 0 instead of NULL.
      String sqlUpdate = "update PACKINGNOTELINE CUSTOMERPNL" + 
                         "\t\t set CUSTOMERPNL.ACTUALDELIVERY = (SELECT NVL(SUM(PNL.ACTUALDELIVERY), 0)"
                                 + "    FROM PACKINGNOTE PN, PACKINGNOTELINE PNL" + 
                               "  WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
                               "   AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID" +
                               "   AND PN.ORIGIN <> ?" +
                               "   AND PN.STATUS_ID <> ?" +
                               "   AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID" +
                               "   AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" +
                               "   AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID), " +
                               "\t\t\t\t CUSTOMERPNL.SYSTEMUSER_ID = ?, " +
                               "\t\t\t\t CUSTOMERPNL.TIMESTAMP = ? " +
                               " where CUSTOMERPNL.PRODUCT_ID = ? " + 
                               "and CUSTOMERPNL.SIZEDEFINITION_ID = ? " +
                               "and CUSTOMERPNL.FINISHINGMETHOD_ID = ? " +
                               "and CUSTOMERPNL.PACKINGNOTE_ID = ?";

      stmtUpdate = con.prepareStatement(sqlUpdate);
      List<PackingNoteLine> pnLines = pn.getAllPackingNoteLines();
      
      final long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      long productID = -1;
      long sizedefinitionID = -1;
      long finishingmethodID = -1;
      
      if (pnLines != null) {
        Iterator<PackingNoteLine> itForPNlines = pnLines.iterator();
        
        while (itForPNlines.hasNext()) {
          PackingNoteLine pnl = itForPNlines.next();
          
          // Only lines flagged 'U' are recomputed; other lines of the note are skipped.
          if (pnl.getDbFlag() == 'U') {
            productID = pnl.getProduct().getID();
            sizedefinitionID = pnl.getSizeDefinition().getID();
            finishingmethodID = pnl.getFinishingMethod().getID();
            
            int idx = 1;
            
            // 16 is the origin of customer packing notes
            stmtUpdate.setLong(idx++, 16L);
            stmtUpdate.setLong(idx++, statusCancelled);
            stmtUpdate.setLong(idx++, getSysUserID());
            // All parameters are bound again for each line because the same prepared statement
            // runs once per updated line.
            stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmtUpdate.setLong(idx++, productID);
            stmtUpdate.setLong(idx++, sizedefinitionID);
            stmtUpdate.setLong(idx++, finishingmethodID);
            // The row being updated belongs to the bulk (customer) note referenced by pn, not to
            // pn itself.
            stmtUpdate.setLong(idx++, pn.getBulkPackingNoteID());
            stmtUpdate.executeUpdate();
          }
        }
      }
    } catch (Exception e) {
      // Errors go to the central handler instead of propagating directly. The statement is still
      // closed in finally.
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        if (stmtUpdate != null) {
          stmtUpdate.close();
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public void updateStatusCustomerPackingNote(Long pnID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      // The ORIGIN filter limits the status change to customer packing notes; any other ID updates
      // no rows.
      sqlStatement = "update PACKINGNOTE PN " + 
                     "   set PN.STATUS_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ? " +
                     "\twhere PN.PACKINGNOTE_ID = ? AND PN.ORIGIN = ? ";
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setLong(i++, deliveryService.getStatus("PN", "40").getID());
      stmt.setLong(i++, getSysUserID());
      stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(i++, pnID);
      stmt.setLong(i++, 16L);

      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public boolean hasPnNewInProgressLinked(final long woID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
    long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

    try {
      // The status IDs are looked up on the server as numbers and concatenated into the SQL text;
      // only the sales note ID is a bind parameter.
      sqlStatement = "select 1\r\n" + "  from PACKINGNOTE PN\r\n"
          + "    where PN.SALESNOTE_ID = ?\r\n" + "  and PN.STATUS_ID in ("
          + statusNew + "," + statusInProgress + ")\r\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, woID);
      rs = stmt.executeQuery();

      // Returns true when at least one new or in-progress note exists for the sales note. When a
      // SQLException or other error is handled, it returns false.
      return rs.next();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public int getDeliveredAmtOnPnNewInProgressLinked(final long woID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
    long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

    try {
      // SUM over no rows yields NULL, and getInt reads NULL as 0, so a sales note without matching
      // lines returns 0, just as when no row comes back.
      sqlStatement = "select sum(PNL.DELIVEREDAMOUNT)\r\n" + "  from PACKINGNOTE PN\r\n"
          + "  join PACKINGNOTELINE PNL\r\n" + "    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
          + "   where PN.SALESNOTE_ID = ?\r\n" + "  and PN.STATUS_ID in ("
          + statusNew + "," + statusInProgress + ")\r\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, woID);
      rs = stmt.executeQuery();

      if (!rs.next()) {
        return 0;
      } else {
        return rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void cancelPnNewInProgressLinked(long woID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
    long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
    long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

    try {
      // Every new or in-progress note of the sales note is set to statusCancelled in one MERGE.
      // The statusCancelled value is written into the SQL text; the user and timestamp are bound.
      sqlStatement = "merge into PACKINGNOTE PN\r\n" + "using (select PN.PACKINGNOTE_ID\r\n"
          + "         from PACKINGNOTE PN\r\n" + "        where PN.SALESNOTE_ID = ?\r\n"
          + "          and PN.STATUS_ID in (" + statusNew
          + "," + statusInProgress + ")) PN_NEW\r\n" + "on (PN_NEW.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)\r\n"
          + "when matched then\r\n" + "  update set PN.STATUS_ID = "
          + statusCancelled + ", PN.SYSTEMUSER_ID = ? , PN.TIMESTAMP = ? ";

      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;

      stmt.setLong(idx++, woID);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
      rs = stmt.executeQuery();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * True when the customer packing note module is enabled in the system settings.
   */
  private boolean hasCustomerPackingNote() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE);
  }

  @Override
  public boolean isLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      // True only when the note's BULKPACKINGNOTE_ID refers to a different note whose ORIGIN is
      // 16. A note pointing to itself does not count.
      sqlStatement = "SELECT 1" +
                     "   FROM PACKINGNOTE PN" +
                     "  WHERE PN.PACKINGNOTE_ID = ?" +
                     "    AND PN.BULKPACKINGNOTE_ID IS NOT NULL" +
                     "    AND PN.BULKPACKINGNOTE_ID =" +
                     "        (SELECT PN1.PACKINGNOTE_ID" + 
                     "           FROM PACKINGNOTE PN1" + 
                     "          WHERE PN1.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID" +
                     "            AND PN1.ORIGIN = 16" +
                     "           AND PN1.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID )";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteID);
      rs = stmt.executeQuery();

      return rs.next();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public boolean isCustomerPNWithProcessedLinkedNotes(long customerPackingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      final long processedPNStatusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
      
      // Matches any note linked to the customer note that has processedPNStatusID. One such note
      // is enough to return true.
      sqlStatement = "SELECT 1" + 
      "   FROM PACKINGNOTE PN" + 
      "   WHERE PN.BULKPACKINGNOTE_ID = ?" + 
      "   AND PN.STATUS_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerPackingNoteID);
      stmt.setLong(2, processedPNStatusID);
      rs = stmt.executeQuery();

      return rs.next();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void updateStatusCustomerPackingNoteWhenAllLinkedCancelled(ArrayList customerPNs) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    try {
      // A customer packing note is set to cancelled only when none of its linked non-customer
      // notes has a status other than cancelled. A customer note with no linked notes at all also
      // matches NOT EXISTS and is cancelled.
      sqlStatement = "UPDATE PACKINGNOTE PN " + 
                     "  SET PN.STATUS_ID = ?, " + 
                     "\t\t\t\tPN.SYSTEMUSER_ID = ?, " + 
                     "\t\t\t\tPN.TIMESTAMP = ? " + 
                     " WHERE PN.ORIGIN = ? " + 
                     "  AND NOT EXISTS (SELECT 1 FROM PACKINGNOTE L " + 
                     "        WHERE L.ORIGIN <> ? AND L.BULKPACKINGNOTE_ID = " + 
                     "PN.PACKINGNOTE_ID AND L.STATUS_ID <> ?) AND " +
                     prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", customerPNs.size());
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setLong(i++, deliveryService.getStatus("PN", "40").getID());
      stmt.setLong(i++, getSysUserID());
      stmt.setTimestamp(i++, timestamp);
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, deliveryService.getStatus("PN", "40").getID());
      // The IN-list placeholders start right after the six fixed parameters, so j - i walks
      // customerPNs from index 0. The list must hold Long values in the order the generated
      // condition expects.
      for (int j = i; j < customerPNs.size() + i; j++) {
        stmt.setLong(j, (Long) customerPNs.get(j - i));
      }
      stmt.executeUpdate();
      stmt.close();
      
      // Runs after the status update so the customer lines are recomputed in the same transaction.
      // Each line gets the ACTUALDELIVERY sum of matching lines on linked, non-cancelled,
      // non-customer notes, or 0 when none match.
      sqlStatement = "UPDATE PACKINGNOTELINE CUSTOMERPNL" + 
                     " SET CUSTOMERPNL.ACTUALDELIVERY = (SELECT NVL(SUM(PNL.ACTUALDELIVERY), 0)" + 
                     "    FROM PACKINGNOTE PN, PACKINGNOTELINE PNL" + 
                     "  WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" + 
                     "   AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID" + 
                     "   AND PN.ORIGIN <> ?" + 
                     "   AND PN.STATUS_ID <> ?" + 
                     "   AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID" + 
                     "   AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + 
                     "   AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID) " + 
                      " WHERE " + prepareConditionsForSqlInSplitted("CUSTOMERPNL.PACKINGNOTE_ID", customerPNs.size());
      stmt = con.prepareStatement(sqlStatement);
      i = 1;
      final long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, statusCancelled);
      
      for (int j = i; j < customerPNs.size() + i; j++) {
        stmt.setLong(j, (Long) customerPNs.get(j - i));
      }
      
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateDeliveredQtyCustomerPackingNote(Long pnID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      // DELIVEREDAMOUNT and DELIVEREDCOGQTY are summed with the same filters. The two subqueries
      // each take their own origin and status pair, so parameters 1 to 4 repeat in that order and
      // pnID comes fifth.
      sqlStatement = "UPDATE PACKINGNOTELINE CUSTOMERPNL" + 
                    " SET CUSTOMERPNL.DELIVEREDAMOUNT = (SELECT NVL(SUM(PNL.DELIVEREDAMOUNT), 0)" + 
                    "    FROM PACKINGNOTE PN, PACKINGNOTELINE PNL" + 
                    "  WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" + 
                    "   AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID" + 
                    "   AND PN.ORIGIN <> ?" + 
                    "   AND PN.STATUS_ID <> ?" + 
                    "   AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID" + 
                    "   AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + 
                    "   AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID), " +
                    " CUSTOMERPNL.DELIVEREDCOGQTY =  (SELECT NVL(SUM(PNL.DELIVEREDCOGQTY), 0) " +
                    "    FROM PACKINGNOTE PN, PACKINGNOTELINE PNL" + 
                    "    WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" + 
                    "      AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID" + 
                    "      AND PN.ORIGIN <> ?" + 
                    "      AND PN.STATUS_ID <> ?" + 
                    "      AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID" + 
                    "      AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + 
                    "      AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID) " + 
                    " WHERE CUSTOMERPNL.PACKINGNOTE_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      final long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, statusCancelled);
      
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, statusCancelled);
      
      stmt.setLong(i++, pnID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public long getNumberOfExtraBags(long processBUId, int noRegularBags) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement;
    long noExtraBags = 0L;

    try {
      // Uses the exact row for noRegularBags when one exists. Otherwise it takes the largest
      // extra-bag count among rows with fewer bags, and 0 when there are none. Example: with rows
      // for 5 and 10 bags and noRegularBags 7, the row for 5 is used.
      sqlStatement = "select coalesce((select e.numberofextrabags from extrabags e " +
                     "             where e.businessunit_id = ? and e.numberofbags = ?), " + 
                     "           (select max(e.numberofextrabags) from extrabags e " + 
                     "             where e.businessunit_id = ? and e.numberofbags < ?), " + 
                     "           0) " + 
                     "  from dual ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, processBUId);
      stmt.setInt(2, noRegularBags);
      stmt.setLong(3, processBUId);
      stmt.setLong(4, noRegularBags);
      
      rs = stmt.executeQuery();
      
      if (rs.next()) {
        // COALESCE always returns one row from dual, so rs.next() holds; the += starts from 0.
        noExtraBags += rs.getInt(1);
      }
  
      return noExtraBags;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public ArrayList<RecallPNLCBean> getPackContentsForCreatePackingNote(PackingNoteLine pnl) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RecallPNLCBean bean = null;
    ArrayList<RecallPNLCBean> contentLines = new ArrayList<RecallPNLCBean>();
    
    StringBuilder sqlPackContents = new StringBuilder("select pc.product_id,\n")
        .append("       pc.sizedefinition_id,\n")
        .append("       pc.finishingmethod_id,\n")
        .append("       pc.amount\n")
        .append("  from packcontents pc\n")
        .append(" where pc.pack_id = ?");
    try {
      stmt = con.prepareStatement(sqlPackContents.toString());
      // The product of the packing note line is used as the pack ID to look up its contents.
      stmt.setLong(1, pnl.getProduct().getID());
      
      rs = stmt.executeQuery();
      
      while (rs.next()) {
        bean = new RecallPNLCBean();
        bean.setPnlID(pnl.getID());
        bean.setProductID(rs.getLong(1));
        bean.setSizeID(rs.getLong(2));
        bean.setFmID(rs.getLong(3));
        bean.setSystemUser(getSysUserID());
        bean.setTimestamp(new Timestamp(System.currentTimeMillis()));
        
        // The duplicate check relies on RecallPNLCBean.equals. The amount is set only for the
        // first occurrence of a content line.
        if (!contentLines.contains(bean)) {
          bean.setAmount(rs.getInt(4));
          contentLines.add(bean);
        } else {
          bean.setAmount(bean.getAmount() + rs.getInt(4));
        }
      }
    } finally {
      DbUtils.close(rs, stmt);
    }
    
    return contentLines;
  }

  @Override
  public int updatePackContentsForCreatePackingNote(RecallPNLCBean line) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    StringBuilder sqlPNLCUpdate = new StringBuilder("update PACKINGNOTELINECONTENT ")
        .append(" set QUANTITY = ?, systemuser_id = ?, timestamp = ?")
        .append(" where PACKINGNOTELINE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and")
        .append(" FINISHINGMETHOD_ID = ?");
    
    try {
      stmt = con.prepareStatement(sqlPNLCUpdate.toString());
      
      int index = 1;
      stmt.setDouble(index++, line.getAmount());
      stmt.setLong(index++, line.getSystemUser());
      stmt.setTimestamp(index++, line.getTimestamp());
      stmt.setLong(index++, line.getPnlID());
      stmt.setLong(index++, line.getProductID());
      stmt.setLong(index++, line.getSizeID());
      stmt.setLong(index++, line.getFmID());
      
      // Returns the number of rows changed, so a caller can tell 0 (no existing content row) from
      // 1.
      return stmt.executeUpdate();
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void insertPackContentsForCreatePackingNote(RecallPNLCBean line) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    StringBuilder sqlPNLCInsert = new StringBuilder("insert into PACKINGNOTELINECONTENT(")
        .append("PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, ")
        .append("SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ");
    
    try {
      int index = 1;
      stmt = con.prepareStatement(sqlPNLCInsert.toString());
      stmt.setLong(index++, line.getPnlID());
      stmt.setLong(index++, line.getProductID());
      stmt.setLong(index++, line.getSizeID());
      stmt.setLong(index++, line.getFmID());
      stmt.setDouble(index++, line.getAmount());
      stmt.setLong(index++, line.getSystemUser());
      stmt.setTimestamp(index++, line.getTimestamp());
      
      stmt.execute();
    } finally {
      DbUtils.close(stmt);
    }
  }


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


    /**
     * Detaches a packing note from its bulk packing note and records the current user and time.
     */
    @Override
    public void updatePackingNoteWithBulkPackingNoteNull(final PackingNote pn) throws ServerArchipelException {

        String sql =
            "update PACKINGNOTE PN\n"
            + "   set PN.BULKPACKINGNOTE_ID = ?,\n"
            + "       PN.SYSTEMUSER_ID      = ?,\n"
            + "       PN.TIMESTAMP          = ?\n"
            + " where PN.PACKINGNOTE_ID = ?";

        Connection con = Transaction.getConnection();

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            // NUMERIC null clears the link to the bulk packing note.
            stmt.setNull(1, Types.NUMERIC);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, pn.getID());

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public PackingNote getBulkPackingNoteForChild(final long childPackingNoteNumber) throws ServerArchipelException {
        String sql = ""
            + "SELECT BPN.PACKINGNOTE_ID \r\n"
            + "  FROM PACKINGNOTE BPN, STATUS S\r\n"
            + " WHERE BPN.PACKINGNOTE_ID =\r\n"
            + "       (SELECT PN.BULKPACKINGNOTE_ID\r\n"
            + "          FROM PACKINGNOTE PN\r\n"
            + "         WHERE PN.NOTENUMBER = ?)\r\n"
            + "         AND S.STATUS_ID = BPN.STATUS_ID\r\n"
            + "         AND S.CODE <> 40\r\n"
            + "         AND S.STATUSTYPE = 'PN'";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The object is filled only when a row is found. Otherwise null is returned.
        PackingNote bulkPackingNote = new PackingNote();

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, childPackingNoteNumber);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            bulkPackingNote.setID(rs.getLong(1));
            load(bulkPackingNote);

            return bulkPackingNote;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // This is reached only when the exception handler returns instead of throwing.
        return null;
    }

    @Override
    public void updatePackingNoteSignatureForDelNotes(long stopID, String dnNumbers) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update packingnote pn set pn.signed = ?, pn.systemuser_id = ?, pn.timestamp = ?, pn.deliverysignature_id = ? where pn.stop_id = ?";
            // each delivery note number of the comma separated list gets its own bind parameter
            List<String> noteNumbers = new ArrayList<>();
            if (dnNumbers != null) {
                for (String noteNumber : dnNumbers.split(",")) {
                    // Quotes are stripped because each number is bound as a parameter value rather
                    // than as a SQL literal. Blank entries, as in "1,,2", are dropped so they add
                    // no placeholder.
                    String trimmed = noteNumber.replace("'", "").trim();
                    if (!trimmed.isEmpty()) {
                        noteNumbers.add(trimmed);
                    }
                }
            }
            // An empty or null list yields "in (null)", which no row matches, so nothing is
            // updated while the SQL stays valid.
            sqlStatement += " and pn.notenumber in ("
                + (noteNumbers.isEmpty() ? "null" : String.join(",", Collections.nCopies(noteNumbers.size(), "?"))) + ")";

            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, "Y"); // packing note signed 'Y'
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            // The stop ID fills both the signature column and the stop filter.
            stmt.setLong(4, stopID); // use stopID as delivery note
                    // signature
            stmt.setLong(5, stopID);
            // The note numbers start at parameter 6 because the five fixed parameters come first.
            // For three numbers they use 6, 7 and 8.
            for (int i = 0; i < noteNumbers.size(); i++) {
                stmt.setString(6 + i, noteNumbers.get(i));
            }

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public boolean hasDeliveryScansForPackingNote(long packingNoteNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sql = "SELECT 1 FROM SCAN S WHERE S.DELIVERYNOTENUMBER = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, packingNoteNumber);
            rs = stmt.executeQuery();

            // Any single scan row for the note number is enough to return true.
            if (rs.next()) {
                return true;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // With no scan, false is returned, and also after a handled exception.
        return false;
    }

    @Override
    public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select count(1)\n"
                + "  from PACKINGNOTE PN\n"
                + "  join PACKINGNOTELINE PNL\n"
                + "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"
                + "  join DISTRIBUTIONPOINT DP\n"
                + "    on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                + "  join DEPARTMENT D\n"
                + "    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n"
                + "  join CUSTOMER C\n"
                + "   on D.CUSTOMER_ID = C.CUSTOMER_ID\n"
                + "where PN.PACKINGNOTE_ID = ?\n"
                + "  and ((C.DELNOTEFORBULKPUTUPITEMS > 0 and PNL.PUTUPTYPE <= ?) or\n"
                + "      (C.DELNOTEFORBULKPUTUPITEMS = 0 and PNL.PUTUPTYPE <= ?))";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, packingNoteID);
            // Customers with DELNOTEFORBULKPUTUPITEMS above 0 count lines with put-up type up to
            // 2. All other customers count only lines up to 1.
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 1);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }

            // if can print
            if (rs.getLong(1) > 0) {
                return true;
            }

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public PackingNote existsPackingNoteForDistributionPoint(long distributionPointId, long deliveryPointId, Date deliveryDate) throws ServerArchipelException {
        // This overload always applies the cleanroom batch filter.
        return existsPackingNoteForDistributionPoint(distributionPointId, deliveryPointId, deliveryDate, true);
    }

    @Override
    public PackingNote existsPackingNoteForDistributionPoint(long distributionPointId, long deliveryPointId, Date deliveryDate, boolean forCleanroomBatch)
            throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packingNoteID = -1;
        PackingNote pn = null;

        try {
            conn = Transaction.getConnection();

            String sqlStatement = "   SELECT PN.PACKINGNOTE_ID\n   FROM PACKINGNOTE PN\n   WHERE    PN.STATUS_ID = ?\n   "
                + "AND PN.DISTRIBUTIONPOINT_ID = ?\n   "
                + "AND PN.DELIVERYPOINT_ID = ? \n   "
                + "AND PN.ORIGINALDELIVERYDATE >= ?\n"
                + (forCleanroomBatch ? "   AND PN.CLEANROOMBATCH = 'Y'\n" : "")
                + "   AND PN.DELIVERYDATE = ?\n";

            stmt = conn.prepareStatement(sqlStatement);
            // Only notes with status code 20 of type PN qualify.
            stmt.setLong(1, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            stmt.setLong(2, distributionPointId);
            stmt.setLong(3, deliveryPointId);
            // The same date is bound twice: original delivery date at or after it, and delivery
            // date equal to it.
            stmt.setDate(4, deliveryDate);
            stmt.setDate(5, deliveryDate);

            rs = stmt.executeQuery();
            if (rs.next()) {
                packingNoteID = rs.getLong(1);
                pn = new PackingNote(packingNoteID);
                loadInfo(pn);      // basic info
                // The distribution point, department and customer are each loaded in order,
                // because each lookup reads the object loaded in the step before.
                genericLoadInfo(pn.getDistributionPoint());
                genericLoadInfo(pn.getDistributionPoint().getDepartment());
                genericLoadInfo(pn.getDistributionPoint().getDepartment().getCustomer());
                pn.setAllPackingNoteLines(genericLoadAll(pn.getID(), PackingNoteLine.class));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * Uses the connection passed in and closes only its own statement and result set.
     */
    private void loadPackingNoteBatchNumbers(Connection con, PackingNote packingNote) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> allBatchesConnectedToPN = new ArrayList<>();

        String sqlStatement =
            " select distinct CB.CLEANROOMBATCHNUMBER"
            + "  from CLEANROOMBATCHCUSTOMER CBC, CLEANROOMBATCH CB"
            + "  where CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID"
            + "   and CBC.PACKINGNOTE_ID = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNote.getID());

            rs = stmt.executeQuery();

            while (rs.next()) {
                // Batch numbers are read as numbers and stored as their decimal strings.
                allBatchesConnectedToPN.add(String.valueOf(rs.getLong(1)));

            }
            // The list is set even when empty, so a note with no batches gets an empty list.
            packingNote.setCleanroomBatchNumbersList(allBatchesConnectedToPN);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public void batchUpdatePackingNotesForCustomerRouteDate(ArrayList<Stop> stops) throws ServerArchipelException {
        // A null or empty list returns before any connection or statement is used.
        if ( (stops == null) || stops.isEmpty()) {
            return;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        int count = 0;
        final int batchSize = 100;

        String sql = "update packingnote ";
        sql += "set stop_id = ?,";
        sql += "systemuser_id = ?,";
        sql += "timestamp = ?,";
        sql += "routecontrol_id = ?,";
        sql += "stopnumber = ? ";

        sql += "where packingnote_id in (select a.packingnote_id from packingnote a, distributionpoint b,";
        sql += "department c, status s where a.deliverydate = ? and a.distributionpoint_id = ";
        sql += "b.distributionpoint_id and b.department_id = c.department_id and c.customer_id = ? ";
        sql += "and a.status_id = s.status_id and a.route_id = ? ";
        sql += "and (s.code = ? or s.code = ? or s.code = ? or s.code = ?) ";
        // The second parameter switches the delivery point filter. With 2, "1 = ?" is false, so
        // deliverypoint_id must match. With 1 it is true, so any delivery point passes. Only notes
        // without a stop (null or 0) and in one of the four status codes are assigned.
        sql += "and nvl(a.stop_id, 0) = 0 and (a.deliverypoint_id = ? OR 1 = ?) )";

        try {
            stmt = con.prepareStatement(sql);

            for (Stop stop : stops) {
                long deliveryPointID = -1;
                // -1 stays in place when the route stop or its delivery point is missing. In that
                // case the flag below disables the delivery point filter.
                if ( (stop.getRouteStop() != null) && (stop.getRouteStop().getDeliveryPoint() != null)) {
                    deliveryPointID = stop.getRouteStop().getDeliveryPoint().getID();
                }

                int idx = 1;
                stmt.setLong(idx++, stop.getID());
                stmt.setLong(idx++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(idx++, stop.getRouteControl().getID());
                stmt.setInt(idx++, stop.getStopNumber());

                stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
                stmt.setLong(idx++, stop.getCustomer().getID());
                stmt.setLong(idx++, stop.getRouteStop().getRoute().getID());
                stmt.setString(idx++, "10");
                stmt.setString(idx++, "20");
                stmt.setString(idx++, "30");
                stmt.setString(idx++, "60");
                stmt.setLong(idx++, deliveryPointID);

                // This value has to agree with the "1 = ?" term in the SQL. 2 turns the delivery
                // point filter on and 1 turns it off.
                if (deliveryPointID > 0) {
                    stmt.setLong(idx++, 2);
                } else {
                    stmt.setLong(idx++, 1);
                }

                stmt.addBatch();

                count++;
                // The batch is sent every 100 stops. The final executeBatch sends the remainder,
                // so 250 stops go out as 100, 100 and 50.
                if (count % batchSize == 0) { // flush
                    stmt.executeBatch();
                }
            }

            stmt.executeBatch(); // flush rest of statements
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public PackingNote getPackingNoteForExchangeCart(ExchangeCart exchangeCart, Date deliveryDate) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNote packingNote = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement =
                " select PN.PACKINGNOTE_ID"
                + "   from PACKINGNOTE PN where PN.DISTRIBUTIONPOINT_ID = ? AND PN.ORIGIN = ?"
                + "  and PN.STATUS_ID in (?,?, ?) and PN.DELIVERYDATE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            // Notes with status 10, 20 or 30 qualify for the exchange cart.
            long statusPackingNote = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
            long statusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

            stmt.setLong(1, exchangeCart.getDistributionPoint().getID());
            // Only notes whose origin is 0 are matched.
            stmt.setLong(2, 0L);
            stmt.setLong(3, statusPackingNote);
            stmt.setLong(4, statusInProgress);
            stmt.setLong(5, statusCompleted);
            stmt.setDate(6, deliveryDate);

            rs = stmt.executeQuery();
            // Only the first matching row is loaded, and no order is specified.
            if (rs.next()) {
                packingNote = new PackingNote(rs.getLong(1));
                load(packingNote);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNote;
    }

    @Override
    public void updatePackingNoteForExchangeCart(long packingNoteID, String referenceNumber) throws ServerArchipelException {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update packingnote pn set pn.referencenumber = ?, pn.status_id = ?, pn.systemuser_id = ?, pn.timestamp = ? where pn.packingnote_id = ?";
            // Setting the reference number also moves the note to status 20.
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, referenceNumber);
            stmt.setLong(2, statusInProgress);
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, packingNoteID);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public void loadDetailsForContainerScan(PackingNote packingNote) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();

            String sqlStatement =
                "select R.ROUTE_ID,"
                + "        R.ROUTENUMBER,"
                + "        R.DESCRIPTION,"
                + "        DP.DISTRIBUTIONPOINT_ID,"
                + "        DP.DISTRIBUTIONPOINTNUMBER,"
                + "        DP.DESCRIPTION,"
                + "        DEP.DEPARTMENT_ID,"
                + "        DEP.DEPARTMENTNUMBER,"
                + "        DEP.DESCRIPTION,"
                + "        C.CUSTOMER_ID,"
                + "        C.CUSTOMERNUMBER,"
                + "        C.NAME,"
                + "        C.OWNEDCONTAINER,"
                + "        C.DEBTOR_ID,"
                + "        C.MASTERACCOUNT_ID"
                + "   from PACKINGNOTE PN"
                + "   join DISTRIBUTIONPOINT DP"
                + "     on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID"
                + "   join DEPARTMENT DEP"
                + "     on DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID"
                + "   join CUSTOMER C"
                + "     on C.CUSTOMER_ID = DEP.CUSTOMER_ID"
                + "   left outer join ROUTE R"
                + "     on R.ROUTE_ID = PN.ROUTE_ID"
                + "  where PN.PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNote.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;

                long id = rs.getLong(idx++);
                // wasNull is checked because getLong returns 0 for a null route ID.
                if (!rs.wasNull()) {
                    packingNote.setRoute(new Route(id));
                    packingNote.getRoute().setRouteNumber(rs.getInt(idx++));
                    packingNote.getRoute().setDescription(rs.getString(idx++));
                } else {
                    // The route is a left outer join, so its ID can be null. Skipping its number
                    // and description keeps idx aligned with the select order.
                    idx += 2;
                }

                // The distribution point, department and customer columns come from inner joins,
                // so they are read unconditionally.
                packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                packingNote.getDistributionPoint().setDescription(rs.getString(idx++));

                packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

                Customer customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setName(rs.getString(idx++));
                customer.setOwnedContainer(rs.getInt(idx++));
                // Debtor and master account are created with their IDs only.
                customer.setDebtor(new Debtor(rs.getLong(idx++)));
                customer.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
                packingNote.getDistributionPoint().getDepartment().setCustomer(customer);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public PackingNote existsPackingnoteForPLPC(long customerID, Date deliveryDate, long productID, long sizeID, long fmID) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNote packingNote = null;

        try {
            long sizeStartID = pdSizeDefinition.getSizeStarID();

            con = Transaction.getConnection();
            String sqlStatement = "select pn.packingnote_id\r\n"
                + "  from packingnote       pn,\r\n"
                + "       packingnoteline   pl,\r\n"
                + "       department        d,\r\n"
                + "       distributionpoint dp\r\n"
                + " where d.customer_id = ?\r\n"
                + "   and dp.department_id = d.department_id\r\n"
                + "   and pn.distributionpoint_id = dp.distributionpoint_id\r\n"
                + "   and pn.deliverydate >= ?\r\n"
                + "   and pn.status_id in\r\n"
                + "       (select s.status_id\r\n"
                + "          from STATUS s\r\n"
                + "         where s.statustype = 'PN'\r\n"
                + "           and s.code in ('10', '20', '50'))\r\n"
                + "   and pl.packingnote_id = pn.packingnote_id\r\n"
                + "   and pl.product_id = ?\r\n"
                + ( (sizeID != sizeStartID) ? "   and pl.sizedefinition_id = ? " : "")
                + "   and pl.finishingmethod_id = ? order by pn.packingnote_id desc";

            stmt = con.prepareStatement(sqlStatement);
            int indx = 1;

            stmt.setLong(indx++, customerID);
            stmt.setDate(indx++, deliveryDate);
            stmt.setLong(indx++, productID);

            if (sizeID != sizeStartID) {
                stmt.setLong(indx++, sizeID);
            }

            stmt.setLong(indx++, fmID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                packingNote = new PackingNote(rs.getLong(1));
                load(packingNote);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return packingNote;
    }

    @Override
    public List<LAPackingNoteHeaderDTO> getLastPackingNotesForCustomer(long customerID) throws ServerArchipelException {
        long statusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
        // Headers are limited to status 30 notes on the customer's last two delivery dates.
        List<Date> lastTwoDeliveryDates = getLastTwoDeliveryDaysForCustomer(customerID, statusID);
        List<LAPackingNoteHeaderDTO> packingNoteHeaderDTOs = getPackingNoteHeadersForCustomerAndStatusAndDeliveryDates(customerID, statusID, lastTwoDeliveryDates);
        // Items are attached after the headers are built and matched by note number.
        fillPackingNoteItemsForPackingNotes(customerID, packingNoteHeaderDTOs);
        return packingNoteHeaderDTOs;
    }

    private void fillPackingNoteItemsForPackingNotes(long customerID, List<LAPackingNoteHeaderDTO> packingNoteHeaderDTOs) throws ServerArchipelException {
        // A null or empty header list skips the item query.
        if ( (packingNoteHeaderDTOs == null) || packingNoteHeaderDTOs.isEmpty()) {
            return;
        }
        List<Long> noteNumbers = packingNoteHeaderDTOs.stream().map(LAPackingNoteHeaderDTO::getNoteNumber).collect(Collectors.toList());
        List<LAPackingNoteItemDTO> packingNoteItemDTOs = getPackingNotesItemsForCustomerAndDeliveryNotes(customerID, (ArrayList) noteNumbers);
        Map<Long, List<LAPackingNoteItemDTO>> packingNoteItemsGroupedByNoteNumber = packingNoteItemDTOs.stream()
                                                                                                      .collect(Collectors.groupingBy(
                                                                                                                  LAPackingNoteItemDTO::getNoteNumber));
        packingNoteHeaderDTOs.stream()
                             .forEach(packingNote -> packingNote.setPackingNoteItems(packingNoteItemsGroupedByNoteNumber.get(packingNote.getNoteNumber())));
    }


	/**
	 * Gathers the packing note DTOs of the customer for the given delivery dates (one or two of them).
	 * 
	 * @param 	statusID	packing note status.
	 * @return	The list of packing note DTOs for the given delivery dates of the customer, null if lastTwoDeliveryDates
	 * 			is null or doesn't hold one or two dates.
	 * @throws ServerArchipelException
	 */
	private List<LAPackingNoteHeaderDTO> getPackingNoteHeadersForCustomerAndStatusAndDeliveryDates(
	        long customerID
	      , long statusID
	      , List<Date> lastTwoDeliveryDates
	) throws ServerArchipelException {
	    // Stays null when the date list is null, empty or holds more than two dates; callers must
	    // check for null, unlike the public query methods, which return an empty list.
	    List<LAPackingNoteHeaderDTO> packingNoteHeaderDTOs = null;
        if (lastTwoDeliveryDates != null) {
            if (lastTwoDeliveryDates.size() == 2) {
                // The list from getLastTwoDeliveryDaysForCustomer is newest first, so index 0 is
                // the last delivery date and index 1 the one before it.
                packingNoteHeaderDTOs = getPackingNotesForLastTwoDeliveryDaysForCustomer(
                                                                   lastTwoDeliveryDates.get(0)
                                                                 , lastTwoDeliveryDates.get(1)
                                                                 , customerID 
                                                                 , statusID
                                                                 );
            } else if (lastTwoDeliveryDates.size() == 1) {
                // With a single date the second date is passed as null, which makes the query use
                // the single-date condition and bind one date parameter instead of two.
                packingNoteHeaderDTOs = getPackingNotesForLastTwoDeliveryDaysForCustomer( 
                                                                               lastTwoDeliveryDates.get(0)
                                                                             , null 
                                                                             , customerID
                                                                             , statusID);
            }
        }
        return packingNoteHeaderDTOs;
    }
	

	/**
	 * Gathers the last two delivery days for the customer given a status.
	 *
	 * @param 	customerID	customer id.
	 * @param	statusID	packing note status ID
	 * @return	The last two delivery days for the customer never null but empty if no results.
	 * @throws ServerArchipelException
	 */
	@Override
	public List<Date> getLastTwoDeliveryDaysForCustomer(long customerID,  long statusID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Date> days = new ArrayList<Date>();
		try {
			con = Transaction.getConnection();
			// Only packing notes dated from four days before today up to today count, so the
			// result holds at most the two latest distinct dates in that window, newest first. The
			// inner query sorts before ROWNUM is applied; with ROWNUM on the same level the two
			// rows would be taken before sorting.
			String  sqlStatement = "select X.DELIVERYDATE\r\n" +
                                   "  from (select DISTINCT P.DELIVERYDATE " +
                                   "          from PACKINGNOTE P, DISTRIBUTIONPOINT DP, DEPARTMENT D " +
                                   "         where DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID " +
                                   "           and D.DEPARTMENT_ID = DP.DEPARTMENT_ID " +
                                   "           and D.CUSTOMER_ID = ? " +
                                   "           and P.DELIVERYDATE BETWEEN TRUNC(SYSDATE) - 4 AND TRUNC(SYSDATE) " +
                                   "           and P.STATUS_ID = ? " +
                                   "         group by P.DELIVERYDATE " +
                                   "         order by P.DELIVERYDATE desc) x " +
                                   " where ROWNUM <= 2 ";
			stmt = con.prepareStatement(sqlStatement);
			int indx = 1;
			stmt.setLong(indx++, customerID);
			stmt.setLong(indx++, statusID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				days.add(rs.getDate(1));
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return days;
	}

	/**
	 * Gathers from the DB the LAPackingNoteHeaderDTO (and the LAPackingNoteLineDTO) for the last delivery days combination for the customer and given a status.
	 *
	 * @param 	deliveryDate1	last delivery date
	 * @param 	deliveryDate2	2nd last delivery date, may be null
	 * @param 	customerID		customer id
	 * @param	statusID		packing note status ID
	 * @return	The collection of LAPackingNoteHeaderDTO for the delivery days combination issued to the customer, never null but empty if no results.
	 * @throws ServerArchipelException
	 */
	@Override
	public List<LAPackingNoteHeaderDTO> getPackingNotesForLastTwoDeliveryDaysForCustomer(
	          Date deliveryDate1
	        , Date deliveryDate2
	        , long customerID
	        , long statusID) throws ServerArchipelException{
	    Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<LAPackingNoteHeaderDTO> packingNoteHeaders = new ArrayList<LAPackingNoteHeaderDTO>();
		// -1 marks that no note has been read yet; it assumes no real note number is -1.
		long lastDeliveryNoteNumber = -1L;
		try{
		    String  sqlStatement = "select DN.NOTENUMBER, " +
		                           "       DN.DISTRIBUTIONPOINT_ID   CONSPOINT_ID, " +
		                           "       DN.DELIVERYDATE, " +
		                           "       LACP.LACUSTOMERPRODUCT_ID CUSTOMERPRODUCT_ID, " +
		                           "       DNL.PACKINGSEQUENCE, " +
		                           "       DNL.SCANNEDQTY            EXPECTEDQTY " +
		                           "  from DEPARTMENT        DP, " +
		                           "       DISTRIBUTIONPOINT CP, " +
		                           "       PACKINGNOTE       DN, " +
		                           "       PACKINGNOTELINE   DNL, " +
		                           "       LACUSTOMERPRODUCT LACP " +
		                           " where CP.DEPARTMENT_ID = DP.DEPARTMENT_ID " +
		                           "   and DN.DISTRIBUTIONPOINT_ID = CP.DISTRIBUTIONPOINT_ID " +
		                           "   and DNL.PACKINGNOTE_ID = DN.PACKINGNOTE_ID " +
		                           "   and LACP.CUSTOMER_ID = DP.CUSTOMER_ID " +
		                           "   and LACP.PRODUCT_ID = DNL.PRODUCT_ID " +
		                           "   and LACP.SIZEDEFINITION_ID = DNL.SIZEDEFINITION_ID " +
		                           "   and LACP.FINISHINGMETHOD_ID = DNL.FINISHINGMETHOD_ID " +
		                           "   and DP.CUSTOMER_ID = ? " +
		                           "   and DN.STATUS_ID = ? " +
		                           "   and DNL.SCANNEDQTY > 0 " + 
		                           ((deliveryDate2 != null) ? "   and ((DN.DELIVERYDATE = ?) or (DN.DELIVERYDATE = ?)) " :
		                                                      "   and DN.DELIVERYDATE = ? ") +
		                           " order by DN.DELIVERYDATE, DN.NOTENUMBER, DNL.PACKINGSEQUENCE ";
		    stmt = con.prepareStatement(sqlStatement);
		    int index = 1;
		    stmt.setLong(index++, customerID);
		    stmt.setLong(index++, statusID);
		    stmt.setDate(index++, deliveryDate1);
		    if (deliveryDate2 != null) 
		        stmt.setDate(index++, deliveryDate2);
		    
		    rs = stmt.executeQuery();
		    // This placeholder header is replaced on the first row because lastDeliveryNoteNumber
		    // starts at -1, so it never reaches the result list.
		    LAPackingNoteHeaderDTO packingNote = new LAPackingNoteHeaderDTO();
			while (rs.next()) {
			    long noteNumber = rs.getLong(1);
				// Rows come sorted by delivery date, then note number, then packing sequence, so
				// all lines of one note are adjacent and a new header is started only when the
				// note number changes. If the same note number shows up on both delivery dates
				// with other notes between them, it gets two headers.
				if (lastDeliveryNoteNumber == -1L || lastDeliveryNoteNumber != noteNumber){
				    packingNote = new LAPackingNoteHeaderDTO();
				    packingNote.setNoteNumber(noteNumber);
				    packingNote.setCustomerID(customerID);
				    packingNote.setConsumptionPointID(rs.getLong(2));
				    packingNote.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(3)));  
					packingNote.setPackingNoteLines(new ArrayList<LAPackingNoteLineDTO>());
					packingNoteHeaders.add(packingNote);
					lastDeliveryNoteNumber = noteNumber;
				}
				
				LAPackingNoteLineDTO packingNoteLine= new LAPackingNoteLineDTO();
				packingNoteLine.setNoteNumber(noteNumber);
				packingNoteLine.setCustomerProductID(rs.getLong(4));
				packingNoteLine.setPackingSequence(rs.getInt(5));
				packingNoteLine.setExpectedQty(rs.getInt(6));
				
				packingNote.getPackingNoteLines().add(packingNoteLine);
			}
		}
		catch (Exception ex) {
		    ExceptionHandlerServer.handle(ex);
		}
		finally {
            DbUtils.close(rs, stmt);
		}
	    return packingNoteHeaders;
	}
	

	
	/**
     * for the specified deliver notes and customerID fetch the data for the packing note items:
     * 1. note number
     * 2. customer product id
     * 3. id codes of all items belonging to this packing note item.
     * 
     * @throws ServerArchipelException
     */
	@Override
	public List<LAPackingNoteItemDTO> getPackingNotesItemsForCustomerAndDeliveryNotes(long customerID
	                                                         ,ArrayList noteNumbers) throws ServerArchipelException {

	    Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LAPackingNoteItemDTO packingNoteItem = null;
        List<LAPackingNoteItemDTO> packingNoteItems = new ArrayList<LAPackingNoteItemDTO>();
        try {
            con = Transaction.getConnection();
            
            // fetch the system setting for the idcode
            int ssPrimaryOrSecondaryID;
            try
            {
                ssPrimaryOrSecondaryID = systemSettingsAndModulesMgr.getIntSettingValue("PRIMARYORSECONDARYIDLA");
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e,  getResourceBundle().getString("Error_setting") + "PRIMARYORSECONDARYIDLA");
                // If the setting cannot be read the error is only logged and the primary ID is
                // used, so the query still runs.
                ssPrimaryOrSecondaryID = 1;
            }

            String  sqlStatement = "select /*+index (sc XIE25SCAN) */ " +
                                   " DN.NOTENUMBER, " +
                                   " LACP.LACUSTOMERPRODUCT_ID CUSTOMERPRODUCT_ID, " +
                                   // all idcodes of every customerproduct_id aggregated into one ';' separated string
                                   " rtrim(xmlagg(XMLELEMENT(e," + (ssPrimaryOrSecondaryID == 1 ? " UI.PRIMARYID "
                                                                                                                         : " SUI.SECONDARYID ") + ", ';').EXTRACT('//text()')).GetClobVal(), ',') IDCODES " +
                                   "  from DEPARTMENT        DP, " +
                                   "       DISTRIBUTIONPOINT CP, " +
                                   "       PACKINGNOTE       DN, " +
                                   "       SCAN              SC, " +
                                   "       UNIQUEITEM        UI, " +
                                   // we need the extra join between uniqueitem and secondaryuniqueitem only if we
                                   // work with secondaryid
                                   ( ssPrimaryOrSecondaryID == 1 ? "" : "       SECONDARYUNIQUEITEM SUI, ") +
                                   "       LACUSTOMERPRODUCT LACP " +
                                   " where CP.DEPARTMENT_ID = DP.DEPARTMENT_ID " +
                                   "   and DN.DISTRIBUTIONPOINT_ID = CP.DISTRIBUTIONPOINT_ID " +
                                   "   and SC.CUSTOMER_LINK_ID = DP.CUSTOMER_ID " +
                                   "   and SC.DELIVERYNOTENUMBER = DN.NOTENUMBER " +
                                   "   and SC.TRANSACTIONTYPE_ID = 2 " +
                                   "   and UI.UNIQUEITEM_ID = SC.UNIQUEITEM_LINK_ID " +
                                   ( ssPrimaryOrSecondaryID == 1 ? "" : "   and SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID") +
                                   "   and LACP.CUSTOMER_ID = DP.CUSTOMER_ID " +
                                   "   and LACP.PRODUCT_ID = SC.PRODUCT_LINK_ID " +
                                   "   and LACP.SIZEDEFINITION_ID = SC.SIZEDEFINITION_LINK_ID " +
                                   "   and LACP.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID " +
                                   "   and DP.CUSTOMER_ID = ? " +
                                   "   and "+ prepareConditionsForSqlInSplitted("DN.NOTENUMBER", noteNumbers, noteNumbers.size()) +
        	                       " group by DN.NOTENUMBER, LACP.LACUSTOMERPRODUCT_ID " +
                                   " order by DN.NOTENUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                packingNoteItem = new LAPackingNoteItemDTO();
                packingNoteItem.setNoteNumber(rs.getLong(1));
                packingNoteItem.setCustomerProductID(rs.getLong(2));
                Clob clob = rs.getClob(3);
                if (clob != null)
               {
            	// drop the trailing separator
            	String text = clob.getSubString(1, (int) clob.length()-1);
                packingNoteItem.setIdCode(text);
               }
               // A row whose CLOB is null is still added, with no ID code set.
               packingNoteItems.add(packingNoteItem);
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteItems;
    }
	

	
	/**
     * Sets the employee on the given packing notes.
     * 
     * @throws ServerArchipelException
     * @see IPDPackingNote#updateEmployeeID(List, long)
     */
	@Override
	public void updateEmployeeID(List<Long> packingNoteIDs, long employeeID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String  sqlStatement = null;
        
        try
        {
            // The ID list is built into the SQL text, while employee, user and timestamp are bound
            // as the first three parameters.
            sqlStatement = "update PACKINGNOTE set EMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " +
                           PersistenceDelegate.prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", packingNoteIDs, packingNoteIDs.size());
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, employeeID);
            stmt.setLong(index++, getSysUserID());
            // The index is not increased after the last parameter, since nothing follows it.
            stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
            
            stmt.executeUpdate();
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
	}
	
	/**
	 * @throws ServerArchipelException 
     * @see IPDPackingNote#blockOutscanForAllLinkedToCustomerPackingNote(long)
     */
    @Override
    public void blockOutscanForAllLinkedToCustomerPackingNote(long parentPackingNoteID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String  sqlStatement = null;
        
        try
        {
            // Sets the flag on every child note of the given bulk note, but not on the bulk note
            // itself, whose own ID equals its BULKPACKINGNOTE_ID.
            sqlStatement = "update PACKINGNOTE PN set PN.AVAILABLEFOROUTSCAN = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ? where PN.PACKINGNOTE_ID <> PN.BULKPACKINGNOTE_ID and PN.BULKPACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            // booleans are stored as 1 or 0 in the DB
            stmt.setInt(index++, 1);
            stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, parentPackingNoteID);

            stmt.executeUpdate();
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }
    
    /**
	 * @throws ServerArchipelException 
     * @see IPDPackingNote#blockOutscanForCustomerPackingNote(long)
     */
    @Override
    public void blockOutscanForCustomerPackingNote(long childPackingNoteID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String  sqlStatement = null;
        
        try
        {
            // Updates the bulk note of the given child note, and only while its flag is still 0
            // and its origin is 16. If it is already set, or the child has no bulk note, no rows
            // change and no error is raised.
            sqlStatement = "update PACKINGNOTE PN\n" + 
                           "   set PN.AVAILABLEFOROUTSCAN = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n" + 
                           " where PN.PACKINGNOTE_ID = \n" + 
                           "       (select PN1.BULKPACKINGNOTE_ID\n" + 
                           "          from PACKINGNOTE PN1\n" + 
                           "         where PN1.PACKINGNOTE_ID = ?)\n"+ 
                           " \t\t\tand PN.AVAILABLEFOROUTSCAN = ?\n" + 
                           "\t\t\t\tand PN.ORIGIN = ?";

            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            // booleans are stored as 1 or 0 in the DB
            stmt.setInt(index++, 1);
            stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, childPackingNoteID);
            // The 0 and 16 fill the AVAILABLEFOROUTSCAN and ORIGIN conditions in that order.
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 16);
            stmt.executeUpdate();
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Function returns the bulk packing ID if a customer parent packingnote exists
     * @param packingNoteID the id of the packingnote for which we try to find the parent
     * @return the bulk packing note ID, -1 if there is none
     */
    @Override
    public long getPNLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String  sqlStatement = null;
        
        try
        {
            // A parent is returned only when it is another note of origin 16; a note that points
            // to itself as its bulk note gives -1.
            sqlStatement = "SELECT PN.BULKPACKINGNOTE_ID " +
                           "  FROM PACKINGNOTE PN " +
                           " WHERE PN.PACKINGNOTE_ID = ? " +
                           "   AND PN.BULKPACKINGNOTE_ID IS NOT NULL " +
                           "   AND PN.BULKPACKINGNOTE_ID = " +
                           "       (SELECT PN1.PACKINGNOTE_ID " +
                           "          FROM PACKINGNOTE PN1 " +
                           "         WHERE PN1.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID " +
                           "           AND PN1.ORIGIN = ? " +
                           "           AND PN1.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID )";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.setInt(2, 16);
            rs = stmt.executeQuery();

            if(rs.next())
            {
                return rs.getLong(1);
            }
            
            return -1L;
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
            // A SQL error is treated like a missing parent, as long as the handler returns instead
            // of throwing.
            return -1L;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Check if exist at least one not invoiced weighing ticket line given customer and end date.
     * Condition: * end date may be null if empty, to just check if exist at least one line.
     * 			  * status cancelled excluded
     * 			  * invoice header id null included
     * 
     * @param customerId the customer id to be set at search condition 
     * @param wcId the weighing category id
     * @param endDate end date to be set at search condition
     * @param invoiceMethod for which there might exist unnvoiced bills
     * @return true if exist at least one valid weighing ticket line
     * @throws ServerArchipelException
     */
    @Override
    public boolean existsNotInvoicedDeliveryNote(long customerId, long wcId, Date endDate, int invoiceMethod) throws ServerArchipelException {
    	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {			
			String sqlStatement = "select wl.weighingticketline_id\r\n" + 
					"  from weighingticket wt, weighingticketline wl, status s\r\n" + 
					" where wt.customer_id = ?\r\n" + 
					"   and wt.status_id = s.status_id and s.code <> '40' " + (invoiceMethod != 2 &&
					                                                           invoiceMethod != 4 ? "" :
																			   " and wt.soilticket = 'Y'") + 
																			   (invoiceMethod == 3 ?
					                                                            " and wt.soilticket <> 'Y'" : "")+
																								(endDate != null ? "   and wt.weighingdate > ? " : "") + 
					"   and wl.weighingticket_id = wt.weighingticket_id\r\n" + 
					"   and wl.weighingcategory_id = ?\r\n" + 
					"   and wl.invoiceheader_id is null";
			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			if (endDate != null) {
				stmt.setDate(2, endDate);
			}
			// without an end date the weighing category is the second parameter
			stmt.setLong(endDate != null ? 3 : 2, wcId);
						
			rs = stmt.executeQuery();
			
			// One row is enough to answer, so further rows are not read.
			return rs.next();
			
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Checks whether a packing note of this distribution point, original delivery date, origin and
	 * plant department, not a clean room batch, already covers the standard delivery. It returns
	 * true on the first matching row and false on none or on a SQL error that does not throw.
	 */
	@Override
	public boolean isStandardDeliveryProcessedOnPackingNote(
	        long distributionPointID
	      , Date deliveryDate
	      , int origin
	      , long plantDepartmentID
	      , long bulkPackingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String  sqlStatement = null;
        
        try
        {
        	// The cancelled status ID is bound three times below, once for each place the query
        	// uses it.
        	long cancellStatusID = appServerCache.getStatusID("PN", "40", this.getSession().getLocale());
            sqlStatement = "select 1\r\n" + 
            		"  from PACKINGNOTE PN\r\n" + 
            		" where PN.DISTRIBUTIONPOINT_ID = ?\r\n" + 
            		"   and PN.ORIGINALDELIVERYDATE = ?\r\n" + 
            		"   and PN.ORIGIN = ?\r\n" + 
            		"   and PN.CLEANROOMBATCH = 'N'\r\n" + 
            		"   and PN.PLANTDEPARTMENT_ID = ?\r\n" + 
            		"   and (case\r\n" + 
            		"         when PN.STATUS_ID <> ? and exists\r\n" + 
            		"          (select 1\r\n" + 
            		"                 from PACKINGNOTELINE PNL\r\n" + 
            		"                where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
            		"                  and (PNL.STANDARDAMOUNT > 0 or\r\n" + 
            		"                      PN.STANDARDDELIVERYINCLUDED = 1)) then\r\n" + 
            		"          1\r\n" + 
            		"         when PN.STATUS_ID = ? and PN.SEQUENCENUMBER = ? and\r\n" + 
            		"              PN.STANDARDDELIVERYINCLUDED > 0 then\r\n" + 
            		"          1\r\n" + 
            		"         when (exists (select 1\r\n" + 
            		"                         from PACKINGNOTE PKNT\r\n" + 
            		"                        where PKNT.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID\r\n" + 
            		"                          and PKNT.STATUS_ID <> ?) and exists\r\n" + 
            		"               (select 1\r\n" + 
            		"                  from PACKINGNOTELINE PNL\r\n" + 
            		"                 where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
            		"                   and (PNL.STANDARDAMOUNT > 0 or\r\n" + 
            		"                       PN.STANDARDDELIVERYINCLUDED = 1))) then\r\n" + 
            		"          1\r\n" + 
            		"         else\r\n" + 
            		"          0\r\n" + 
            		"       end) = 1";
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setDate(index++, deliveryDate);
            stmt.setInt(index++, origin);
            stmt.setLong(index++, plantDepartmentID);
            stmt.setLong(index++, cancellStatusID);
            stmt.setLong(index++, cancellStatusID);
            // Sequence number 2 takes part only in the second CASE branch, for cancelled notes
            // that still include a standard delivery.
            stmt.setByte(index++, (byte) 2);
            stmt.setLong(index++, cancellStatusID);
            rs = stmt.executeQuery();
            // Resetting the index here has no effect on the result.
            index = 1;
            return rs.next();
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
		return false;	
	}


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

	
	
	/**
	 * Links packing note lines to an invoice header. An empty or null list returns before any SQL
	 * runs. All rows inserted in one call share the same timestamp.
	 */
	@Override
	public void insertPNLForInvoiceHeader( ArrayList<PackingNote> deliveryNotes, 
											InvoiceHeader invoiceHeader, 
											boolean isBM4DeliveryNotes 
											) throws ServerArchipelException {

			Connection con = Transaction.getConnection();
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			PreparedStatement stmt = null;

			// Returning here, after the connection and timestamp are fetched, means an empty list
			// writes nothing.
			if (CollectionUtils.isEmpty(deliveryNotes)) {
				return;
			}

			try {
				String sqlStatement = "INSERT INTO packingnotelinedelivinv " +
						"(packingnoteline_id, invoiceheader_id, systemuser_id, timestamp)" +
						"VALUES (?, ?, ?, ?)";				
				stmt = con.prepareStatement(sqlStatement);	
				for (PackingNote pn : deliveryNotes) {					
					// The origin check below needs a note with its status loaded, so notes without
					// one are reloaded first. The loop then works on the reloaded instance.
					if (pn.getStatus() == null) {
						pn = loadPackingNoteStatus(pn);
					}
					// When isBM4DeliveryNotes is set, notes of origin 19 are skipped entirely.
					// Otherwise origin 19 is one of the two ways a line qualifies below.
					if (isBM4DeliveryNotes && pn.getOrigin() == 19) {
						continue;
					}
					ArrayList pnLines = pn.getPackingNoteLinesIds();
					if (pnLines != null) {
						Iterator itForPNlines = pnLines.iterator();
						while (itForPNlines.hasNext()) {
							long pnlID = (Long) itForPNlines.next();
							// -1 in the id list is skipped and never loaded.
							if (pnlID != -1) {
								PackingNoteLine pnl = pdPackingNoteLine.loadMinimalInfoForPNLDelivInv(pnlID, invoiceHeader.getInvoiceDate());
								// A line is linked only when it has no invoice header yet and has
								// a product list per customer. On top of that, either its billing
								// method is 4 or its note has origin 19. A line already invoiced
								// is never inserted a second time.
								if ((pnl.getInvoiceHeader() == null)
										 && (pnl.getProductListPerCustomer() != null)
										 && ((pnl.getProductListPerCustomer().getBillingMethod() == 4) 
												 || (pn.getOrigin() == 19))) {
							
									int i = 1;
									stmt.setLong(i++, pnlID);
									stmt.setLong(i++, invoiceHeader.getID());
									stmt.setLong(i++, getSysUserID());
									stmt.setTimestamp(i++, timestamp);
									// A failing insert for one line is only logged, and the loop
									// carries on with the next line. One bad row does not stop the
									// rest from being linked.
									try {
										stmt.executeUpdate();
									} catch (SQLException se) {
										ExceptionHandlerServer.handleWithLogOnly(se, se.getMessage());
									}
								}
							}
						}
					}
				}			
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(stmt);
			}
		}

	/**
	 * Loads the overview of packing notes. The customerID, routeControlId, includeProcessed,
	 * productionDate and deliveryDate conditions are consumed and removed from sc, so the caller's
	 * criteria object is changed.
	 */
	@Override
	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException {
		
		List<PackingNote> notes = new ArrayList<PackingNote>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
				
		boolean includeProcessed = false;
		long customerID = -1;
		long routeControlID = -1;
		Date productionDate = null;
		Date deliveryDate = null;
		
		long languageID = getSession().getCurrentLanguage().getID();
		// The status codes 10, 20 and 30 are looked up as ids for the session locale. By default
		// only 10 and 20 are listed; 30 is added when includeProcessed is true.
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());		
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());

		// For a note in status 30 the stored NUMBEROFCOLLI is shown. For any other status the
		// containers are counted live. PERCENTAGESCANNED is the ratio of delivered to
		// to-be-delivered amounts, taken only over lines with a positive target. For example, 30
		// delivered of 40 gives 0.75.
		String sqlStatement = "select PN.PACKINGNOTE_ID,\n" +
				"\t\t\t\tPN.NOTENUMBER,\n" +
				"       PN.DELIVERYDATE,\n" +
				"       PN.CREATIONTIMESTAMP,\n" +
				"       PN.PRODUCTIONDATE,\n" +
				"       case \n" +
				"         when PN.STATUS_ID = ? then \n" +
				"          PN.NUMBEROFCOLLI \n" +
				"         else \n" +
				"          (select count(*) \n" +
				"             from PACKINGNOTECONTAINER PNC \n" +
				"            where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) \n" +
				"       end case,\n" +
				"       PN.STATUS_ID,\n" +
				"       (select SD.DESCRIPTION\n" +
				"          from STATUS_DESC SD\n" +
				"         where SD.STATUS_ID = PN.STATUS_ID\n" +
				"           and SD.LANGUAGE_ID = ?),\n" +
				"       (select S.CODE from STATUS S where S.STATUS_ID = PN.STATUS_ID),\n" +
				"       PN.DEADLINE,\n" +
				"       PN.REFERENCENUMBER,\n" +
				"       PN.ROUTE_ID,\n" +
				"       (select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = PN.ROUTE_ID) ROUTENUMBER,\n" +
				"       (select R.DESCRIPTION from ROUTE R where R.ROUTE_ID = PN.ROUTE_ID) ROUTEDESCRIPTION,\n" +
				"       PN.DISTRIBUTIONPOINT_ID,\n" +
				"       DP.DISTRIBUTIONPOINTNUMBER,\n" +
				"       DP.DESCRIPTION,\n" +
				"\t\t\t\tDT.DEPARTMENT_ID,\n" +
				"       DT.DEPARTMENTNUMBER,\n" +
				"       DT.DESCRIPTION,\n" +
				"       C.CUSTOMER_ID,\n" +
				"       C.CUSTOMERNUMBER,\n" +
				"       C.NAME,\n" +
				"       (select sum(PNL.DELIVEREDAMOUNT) / sum(PNL.TOBEDELIVEREDAMOUNT)\n" +
				"          from PACKINGNOTELINE PNL\n" +
				"         where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.TOBEDELIVEREDAMOUNT > 0) PERCENTAGESCANNED,\n" +
				"\t\t\t\tPN.PNREMARK\n" +
				"  from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C\n" +
				" where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
				"   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" +
				"   and DT.CUSTOMER_ID = C.CUSTOMER_ID\n" +
				"   and PN.PROCESSBUSINESSUNIT_ID = ?\n" +
				"   and PN.ORIGIN IN(?, ?)\n";

		SelectionCriteria.ConditionObject co = sc.getConditionForField("customerID");
		if (co != null) {
			customerID = (Long)co.value;
			sc.removeCondition(co);
			sqlStatement += " and C.CUSTOMER_ID = ?\n";
		}

		co = sc.getConditionForField("routeControlId");
		if (co != null) {
			routeControlID = (Long)co.value;
			sc.removeCondition(co);
			sqlStatement += " and PN.ROUTECONTROL_ID  = ?\n";
		}
		
		co = sc.getConditionForField("includeProcessed");
		if (co != null) {
			includeProcessed = (Boolean)co.value;
			sc.removeCondition(co);
		}
		// Status placeholders are always appended, after the customer and route control clauses.
		// The bind order further down has to follow this same order.
		sqlStatement += (includeProcessed ? " and PN.STATUS_ID in (?, ?, ?)\n" : " and PN.STATUS_ID in (?, ?)\n");
		
		co = sc.getConditionForField("productionDate");
		if (co != null) {
			productionDate = (Date)co.value;
			sc.removeCondition(co);
			sqlStatement += "   and PN.PRODUCTIONDATE = ?\n";
		}
		co = sc.getConditionForField("deliveryDate");
		if (co != null) {
			deliveryDate = (Date)co.value;
			sc.removeCondition(co);
			sqlStatement += "   and PN.DELIVERYDATE = ?\n";
		}
		
		// Sorts by column position: 3 is DELIVERYDATE, 13 is ROUTENUMBER and 22 is CUSTOMERNUMBER.
		// Adding or removing a select column shifts these positions.
		sqlStatement += "\torder by 3, 13, 22";
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Binds follow the placeholder order in the SQL text. First the status in the CASE,
			// then the language, business unit and the origins 0 and 1. After those come the
			// optional customer and route control, the statuses, and finally the optional dates.
			int index = 1;
			stmt.setLong(index++, statusProcessed);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 1);
			if (customerID > 0) {
				stmt.setLong(index++, customerID);
			}
			if (routeControlID > 0) {
				stmt.setLong(index++, routeControlID);
			}
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, statusInProgress);
			if (includeProcessed) {
				stmt.setLong(index++, statusProcessed);
			}
			if (productionDate != null) {
				stmt.setDate(index++, productionDate);
			}
			if (deliveryDate != null) {
				stmt.setDate(index++, deliveryDate);
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				PackingNote packingNote = new PackingNote(rs.getLong(index++));
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setDeliveryDate(rs.getDate(index++));
				packingNote.setCreationTimestamp(rs.getTimestamp(index++));
				packingNote.setProductionDate(rs.getDate(index++));
				packingNote.setNumberOfColli(rs.getLong(index++));
				packingNote.setStatus(new Status(rs.getLong(index++)));
				packingNote.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				packingNote.getStatus().setCode( rs.getString(index++));
				packingNote.setDeadline(rs.getTime(index++));
				packingNote.setReferenceNumber(rs.getString(index++));
				long routeId = rs.getLong(index++);
				// When ROUTE_ID is null, no Route is set, and the index still skips the route
				// number and description columns.
				if(!rs.wasNull()) {
					packingNote.setRoute(new Route(routeId));					
					packingNote.getRoute().setRouteNumber(rs.getInt(index++));
					packingNote.getRoute().setDescription(rs.getString(index++));
				} else {
					index += 2;
				}
				DistributionPoint dp = new DistributionPoint(rs.getLong(index++));
				dp.setDistributionPointNumber(rs.getInt(index++));
				dp.setDescription(rs.getString(index++));
				Department d = new Department(rs.getLong(index++));
				d.setNumber(rs.getLong(index++));
				d.setDescription(rs.getString(index++));
				Customer c = new Customer(rs.getLong(index++));
				c.setNumber(rs.getLong(index++));
				c.setName(rs.getString(index++));
				d.setCustomer(c);
				dp.setDepartment(d);
				packingNote.setDistributionPoint(dp);
				double a = rs.getDouble(index++);
				// A null ratio, meaning no line with a positive amount to deliver, is stored as
				// -1.0.
				if (!rs.wasNull()) {
					packingNote.setTotalAmount(a);
				} else {
					packingNote.setTotalAmount(-1.0);
				}
				packingNote.setPnRemark(rs.getString(index++));
				notes.add(packingNote);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return notes;
	}

	
	
	/**
	 * Returns the reference number of one note. When no row is found, or an exception is handled,
	 * it returns an empty string.
	 */
	@Override
	public String getPNReferenceNumber(long id) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {

			sqlStatement = "SELECT PN.REFERENCENUMBER "
					+ " FROM PACKINGNOTE PN "
					+ " WHERE PN.PACKINGNOTE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;			
			stmt.setLong(i++, id);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return "";
			}

			return rs.getString(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
	}


	/**
	 * Builds the export list per note, product and size definition. X sums DELIVEREDAMOUNT over
	 * those three keys, so each result row carries one total.
	 */
	@Override
	public List<DTOPnl> getCollectionForExportToGalaxie(SelectionCriteria sc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		
		List<DTOPnl> pnList = new ArrayList<DTOPnl>();
		
		try {

			String sqlStatement = "select A.PACKINGNOTE_ID, \n" +
						"\t\t\t\tA.NOTENUMBER, \n" +
						"       BU.CODE, \n" +
						"       A.DELIVERYDATE, \n" +
						"\t\t\t\tB.NAME, \n" +
						"       C.DEPARTMENTNUMBER, \n" +
						"\t\t\t\tC.DESCRIPTION, \n" +
						"       D.DISTRIBUTIONPOINTNUMBER, \n" +
						"\t\t\t\tD.DESCRIPTION, \n" +
						"\t\t\t\tP.CODE, \n" +
						"       SD.CODE, \n" +
						"       X.DELAMOUNT \n" +
						"  from PACKINGNOTE A, \n" +
						"       CUSTOMER B, \n" +
						"       DEPARTMENT C, \n" +
						"       DISTRIBUTIONPOINT D, \n" +
						"       STATUS S , \n" +
						"       PRODUCT P, \n" +
						"       SIZEDEFINITION SD \n";
	
				
			long plantID = -1;
			// A plant condition adds the derived BU table of that plant's business units and is
			// removed from sc. The BU join below is applied only when the plant id is positive.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("plant");
			if (co != null) {
				plantID = co.value != null  ? (Long)co.value : -1 ;
				sqlStatement += " , \n       (select BU1.BUSINESSUNIT_ID, BU1.CODE \n" +
						"          from BUSINESSUNIT BU1 \n" +
						"         where BU1.PLANT_ID = " + plantID+" ) BU \n";
				sc.removeCondition(co);
			}		
			sqlStatement = sqlStatement.concat(
					", \n       (select PACKINGNOTE_ID, \n" +
					"               PRODUCT_ID, \n" +
					"               SIZEDEFINITION_ID, \n" +
					"               sum(DELIVEREDAMOUNT) DELAMOUNT \n" +
					"          from PACKINGNOTELINE \n" +
					"         group by PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID) X \n");
			
			sqlStatement = sqlStatement.concat(" where A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID \n" +
				"   and D.DEPARTMENT_ID = C.DEPARTMENT_ID \n" +
				"   and C.CUSTOMER_ID = B.CUSTOMER_ID \n" +
				"   and A.STATUS_ID = S.STATUS_ID \n");
			if(plantID>0){
				sqlStatement = sqlStatement.concat(
						" and A.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n");
			}
				sqlStatement = sqlStatement.concat(
				" and X.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n" +
				" and X.PRODUCT_ID = P.PRODUCT_ID \n" +
				"   and SD.SIZEDEFINITION_ID = X.SIZEDEFINITION_ID ");			

			// The remaining conditions in sc become the WHERE extension. Their values are bound
			// only when that clause exists.
			String sqlWhere = getSQLWhere(sc);
			String sqlOrderBy = "\n order by BU.CODE, A.NOTENUMBER, P.CODE, SD.CODE ";
			sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
			sqlStatement = sqlStatement.concat(sqlOrderBy);

			stmtLoadAll = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmtLoadAll, sc);
			}

			rs = stmtLoadAll.executeQuery();

			while (rs.next()) {
				int index = 1;
				DTOPnl pnl = new DTOPnl();
				
				pnl.setNoteID(rs.getLong(index++));				
				pnl.setNoteNumber(rs.getLong(index++));
				pnl.setProcessBUCode(rs.getString(index++) );
				pnl.setDeliveryDate(rs.getDate(index++));
				pnl.setCustomerName(rs.getString(index++));
				pnl.setDepartmentNumber(rs.getLong(index++));
				pnl.setDepartmentDesc(rs.getString(index++));				
				pnl.setDistributionPointNumber(rs.getLong(index++));
				pnl.setDistributionPointDesc(rs.getString(index++));				
				pnl.setProductCode(rs.getString(index++));
				pnl.setSizeDefinitionCode(rs.getString(index++));				
				pnl.setDeliveredAmount(rs.getInt(index++));
				
				pnList.add(pnl);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return pnList;
	}
	
	/**
	 * Returns the route control, status and truck load data for the note most recently linked to
	 * the container. The inner query sorts links by PACKINGNOTECONTAINER_ID descending and ROWNUM
	 * = 1 keeps the first. The inner join on ROUTECONTROL drops notes without one. With no match
	 * the result is null.
	 */
	@Override
	public TLAPackingNoteDTO getPackingNoteByContainerIDForTLA( long containerID ) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TLAPackingNoteDTO tlaPackingNoteDTO = null;

		try {

			String sqlStatement = 
					" select * " +
					"  from (select PN.ROUTECONTROL_ID, S.CODE, RC.DRIVINGDATE, PN.TRUCKLOADTIMESTAMP" +
					"           from PACKINGNOTECONTAINER PNC," +
					"                PACKINGNOTE          PN," +
					"                ROUTECONTROL         RC," +
					"                STATUS               S" +
					"          where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID" +
					"            and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
					"            and PNC.CONTAINER_ID = ?" +
					"            and PN.STATUS_ID = S.STATUS_ID" +
					"          order by PNC.PACKINGNOTECONTAINER_ID desc)" +
					"  where ROWNUM = 1";	

			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, containerID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				tlaPackingNoteDTO = new TLAPackingNoteDTO();
				tlaPackingNoteDTO.setRouteControlID(rs.getLong(index++));
				tlaPackingNoteDTO.setStatusCode(rs.getString(index++));
				tlaPackingNoteDTO.setDrivingDate(rs.getDate(index++));
				tlaPackingNoteDTO.setTruckLoadTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return tlaPackingNoteDTO;
	}

	/**
	 * Looks a note up by number. The left join keeps notes without a route control, and for those
	 * the route control id read by getLong comes back as 0. With no match the result is null.
	 */
	@Override
	public TLAPackingNoteDTO getPackingNoteByNumberForTLA( long noteNumber ) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		TLAPackingNoteDTO packingNote = null;

		try {

			sqlStatement = "select PN.ROUTECONTROL_ID, S.CODE, RC.DRIVINGDATE, PN.TRUCKLOADTIMESTAMP " +
					"  from PACKINGNOTE PN " +
					"  left outer join ROUTECONTROL RC " +
					"    on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID, STATUS S " +
					" where PN.NOTENUMBER = ? " +
					"   and PN.STATUS_ID = S.STATUS_ID";	

			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, noteNumber);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				packingNote = new TLAPackingNoteDTO();
				packingNote.setRouteControlID(rs.getLong(index++));
				packingNote.setStatusCode(rs.getString(index++));
				packingNote.setDrivingDate(rs.getDate(index++));
				packingNote.setTruckLoadTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNote;
	}
	
	/**
	 * Lists the notes that are linked to the container and also belong to the given route control,
	 * with only id, route control, number and status filled.
	 */
	@Override
	public List<PackingNote> getPackingNotesLinkedToContainer( long containerID, long routeControlID ) throws ServerArchipelException {
			
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<PackingNote> packingNoteList = new ArrayList<PackingNote>();
		int index = 1;
		
		try {
			
			sqlStatement = "select PN.PACKINGNOTE_ID,\r\n" + 
					"       PN.ROUTECONTROL_ID,\r\n" + 
					"       PN.NOTENUMBER,\r\n" + 
					"       S.STATUS_ID,\r\n" + 
					"       S.CODE\r\n" + 
					"  from PACKINGNOTE PN, STATUS S, PACKINGNOTECONTAINER PNC\r\n" + 
					" where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
					"   and PNC.CONTAINER_ID = ?\r\n" + 
					"   and PN.ROUTECONTROL_ID = ?\r\n" + 
					"   and PN.STATUS_ID = S.STATUS_ID";	

			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(index++, containerID);
			stmt.setLong(index++, routeControlID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				PackingNote packingNote = new PackingNote();
				// The index was used for binding and is reset for each row.
				index = 1;
				packingNote = new PackingNote(rs.getLong(index++));
				packingNote.setRouteControl(new RouteControl(rs.getLong(index++)));
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setStatus(new Status(rs.getLong(index++)));
				packingNote.getStatus().setCode(rs.getString(index++));
				packingNoteList.add(packingNote);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteList;
	}
	
	/**
	 * True when at least one note on the route control, at the stop with this number for this
	 * customer link, is in status 10 or 20. A handled exception yields false.
	 */
	@Override
	public boolean arePackingNotesNewOrInProgressForCustomerOnRouteControl(long stopNumber, long customerID, long routeControlID) throws ServerArchipelException  {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusPN = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		String sqlStatement = null;
		try {
			
			sqlStatement = "select count(1) " +
					"  from PACKINGNOTE PN, STOP ST " +
					" where PN.ROUTECONTROL_ID = ? " +
					"   and PN.STOP_ID = ST.STOP_ID " +
					"   and ST.STOPNUMBER = ? " +
					"   and ST.CUSTOMER_LINK_ID = ? " +
					"   and PN.STATUS_ID in (?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, stopNumber);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, statusPN);
			stmt.setLong(index++, statusInProgress);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return rs.getLong(1) > 0;
		}
		catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}


	@Override
	public void updatePackingNotesLinkedToContainerAndTruckLoadNotStarted(long containerID, long routeControlID) throws ServerArchipelException {

		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		String sqlStatement		= null;
		ResultSet rs			= null;
		int index				= 1;
    	
        try {
	    
        	// Sets the truck load stamp on status-30 notes of this route that contain the
        	// container and have not been loaded yet. It does this only when all of the note's
        	// containers are in stay (2, 61).
        	sqlStatement = 
        			" update PACKINGNOTE PN"   
        		+	"    set PN.TRUCKLOADTIMESTAMP = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?, PN.TRUCKLOADEDBY = ?"
        		
        		+	"  where PN.PACKINGNOTE_ID in"
	       		+	"        (select PN.PACKINGNOTE_ID"
	       		+	"           from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC, STATUS S"
	       		+	"          where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID"
	       		+	"            and PNC.CONTAINER_ID = ?"
	       		+	"            and PN.TRUCKLOADTIMESTAMP is null"
				+	"            and PN.STATUS_ID = S.STATUS_ID"
				+	"            and S.CODE = ?"
				+	"            and PN.ROUTECONTROL_ID = ?)"				
	       		
	       		+	"    and not exists (select C.CONTAINER_ID"
	       		+	"           from PACKINGNOTECONTAINER PNC, CONTAINER C"
	       		+	"          where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
	       		+	"            and PNC.CONTAINER_ID = C.CONTAINER_ID"
				+	"            and C.STAY_ID <> ?) "
	       		;
        	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSysUserID());
	        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSysUserID());
	        stmt.setLong(index++, containerID);
	        stmt.setString(index++, "30");
			stmt.setLong(index++, routeControlID);
	       	// A status code of "30" and a stay of (2, 61) select which notes count as ready to
	       	// stamp.
	       	stmt.setLong(index++, appServerCache.getStayID(2, 61, getSession().getLocale()));
			
			stmt.execute();
        }
        
        catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
        finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updatePackingNotesTruckLoad(long packingNoteID) throws ServerArchipelException {

		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		String sqlStatement		= null;
		ResultSet rs			= null;
		int index				= 1;
    	
        try {
	    
        	// The "is null" guard keeps the first load time. Calling this again on a note that is
        	// already loaded changes nothing.
        	sqlStatement = 
        			" update PACKINGNOTE PN " 
        		+	"    set PN.TRUCKLOADTIMESTAMP = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?, PN.TRUCKLOADEDBY = ? "
				+	"  where PN.PACKINGNOTE_ID = ? "
	       		+	"\t\t and PN.TRUCKLOADTIMESTAMP is null "
        		
	       		;
        	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSession().getSysUserProfile().getID());
	        
	        stmt.setLong(index++, packingNoteID);
			
			stmt.execute();
        }
        
        catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
        finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public int getNumberOfTotalContainersForTLA(long noteNumber) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		String sqlStatement		= null;
		ResultSet rs			= null;

		try {
			
			sqlStatement = 
			  "select count(PNC.CONTAINER_ID)\r\n"
			+ "  from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n"
			+ " where PN.NOTENUMBER = ?\r\n"
			+ "\t\tand PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n"
			+ "    and PNC.CONTAINER_ID is not null\r\n"
			;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, noteNumber);
		
			rs = stmt.executeQuery();
			
			// A count query always returns one row, so this branch is not reached in practice. A
			// note number with no containers gives 0, not 1.
			if (rs.next() == false) {
				return 1;
			}
			else {
				return rs.getInt(1);
			}
		}
		
	    catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	    finally {
			DbUtils.close(rs, stmt);
		}
	    
	    // Reached only after ExceptionHandlerServer.handle returns instead of throwing.
	    return 0;
	}
	
	@Override
	public int updatePackingNotesThatHaveOnlyThisContainerLeftToOutscan(long containerID, long routeControlID) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		String sqlStatement		= null;
		int index				= 1;
		
		try {
	        
	        // Stamps the notes on this route that contain the container and have exactly one
	        // container at stay (2, 20). That remaining container is the one being outscanned.
	        sqlStatement = 
	        		  " update PACKINGNOTE PN\r\n"
					
					+ "   set PN.TRUCKLOADTIMESTAMP = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?, PN.TRUCKLOADEDBY = ?\r\n"
					
					+ " where PN.PACKINGNOTE_ID in\r\n"
		
					+ "       (select PN1.PACKINGNOTE_ID\r\n"
					+ "          from PACKINGNOTE PN1\r\n"
					
					+ "          join (select PNC.PACKINGNOTE_ID as PNID,\r\n"
					+ "                      count(PNC.PACKINGNOTE_ID) as NUMBER_CONTAINERS\r\n"
		
					+ "                 from PACKINGNOTECONTAINER PNC\r\n"
					+ "                 join CONTAINER C\r\n"
					+ "                   on C.CONTAINER_ID = PNC.CONTAINER_ID\r\n"
					+ "                  and C.STAY_ID = ?\r\n"
					+ "                where PNC.PACKINGNOTE_ID in\r\n"
					
					+ "                      (select PNC1.PACKINGNOTE_ID\r\n"
					+ "                         from PACKINGNOTECONTAINER PNC1\r\n"
					+ "                         join PACKINGNOTE PN2\r\n"
					+ "                           on PN2.PACKINGNOTE_ID = PNC1.PACKINGNOTE_ID\r\n"
					+ "                          and PN2.ROUTECONTROL_ID = ?\r\n"
					+ "                        where PNC1.CONTAINER_ID = ?)\r\n"
					+ "                group by PNC.PACKINGNOTE_ID) SEL\r\n"
		
					+ "            on SEL.PNID = PN1.PACKINGNOTE_ID\r\n"
					+ "         where SEL.NUMBER_CONTAINERS = 1)"
		     ;
	                 	    
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSysUserID());
	        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSysUserID());
	        
	       	// Bind order must follow the placeholders: the stay first, then the route, then the
	       	// container.
	       	stmt.setLong(index++, appServerCache.getStayID(2, 20, getSession().getLocale()));
	        stmt.setLong(index++, routeControlID);
	        stmt.setLong(index++, containerID);
			
	        // Returns the number of notes stamped. After a handled exception it returns 0.
	        return stmt.executeUpdate();
	    }
		
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	    	DbUtils.close(stmt);	
	    }
	    
		return 0;
	}
	
	@Override
	public List<TLAContainerDetailsDTO> getContainerDetailsForTLA(long routeControlID, long customerID, boolean hasKNT) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		ResultSet rs			= null;
		List<TLAContainerDetailsDTO> containerDetailList = new ArrayList<TLAContainerDetailsDTO>();
		String sqlStatement;
		int index				= 1;
		
		try {
			
			// The SQL depends on hasKNT. When hasKNT is true, the statement has five extra
			// placeholders, bound below in the order the SQL expects them.
			sqlStatement = getContainerDetailsSQL(hasKNT);
				 	    
			stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, pdPlant.getLanguageFromPlantID(getSession().getCurrentBusinessUnit().getPlant().getID()).getID());
	        stmt.setLong(index++, routeControlID);
	        stmt.setLong(index++, customerID);
	       	// Only notes with status "40" are included in the first part of the container query.
	       	stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
	       	if (hasKNT) {
	       		stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	       		stmt.setLong(index++, pdPlant.getLanguageFromPlantID(getSession().getCurrentBusinessUnit().getPlant().getID()).getID());
	       		// Locale.getDefault() is used here, while the other cache lookups in this class
	       		// use the session locale.
	       		stmt.setLong(index++, appServerCache.getStayID(2, 61, Locale.getDefault()));
	       		stmt.setLong(index++, routeControlID);
		        stmt.setLong(index++, customerID);
	       	}
	        
	        rs = stmt.executeQuery();
			
			while (rs.next()) {
				index 											= 1;
				TLAContainerDetailsDTO containerDetails	= new TLAContainerDetailsDTO();
				containerDetails.setDeliveryNoteNr		(rs.getString(index++));
				containerDetails.setContainerID			(rs.getString(index++));
				containerDetails.setContainerType		(rs.getString(index++));
				containerDetails.setPackingDepartment	(rs.getString(index++));
				// A loaded flag is true only for the exact value "Y". Null or any other value
				// gives false.
				containerDetails.setLoaded				("Y".equals(rs.getString(index++)));
				containerDetailList.add(containerDetails);
			}
	    }
		
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);	
	    }
	    
		return containerDetailList;
	}

	@Override
	public PackingNote getPackingNoteForUniqueCurtain(UniqueCurtain uniqueCurtain) throws ServerArchipelException { 
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		ResultSet rs			= null;
		String sqlStatement;
		
		try {
			
			sqlStatement = 
					  "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.SYSTEMUSER_ID, PN.TIMESTAMP\r\n"
					+ "  from PACKINGNOTE PN\r\n"
					+ " where PN.ORIGIN = ?\r\n"
					+ "   and PN.DISTRIBUTIONPOINT_ID = ?\r\n"
					+ "   and PN.PROCESSBUSINESSUNIT_ID = ?\r\n"
					+ "   and PN.STATUS_ID = ?\r\n"
					+ "   and TRUNC(PN.PRODUCTIONDATE) = TRUNC(sysdate)\r\n"
					+ " order by PN.PACKINGNOTE_ID desc";
				 	    
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				
				// Origin 17 is fixed for both unique-curtain lookups.
				stmt.setInt(index++, 	17);
		        stmt.setLong(index++, 	uniqueCurtain.getDistributionPoint().getID());
				stmt.setLong(index++, 	uniqueCurtain.getBusinessUnit().getID());
				stmt.setLong(index++, 	appServerCache.getStatusID("PN", "20", getSession().getLocale()));
		        
		        rs = stmt.executeQuery();
				
				if (rs.next()) {
					index = 1;
					PackingNote pn = new PackingNote(rs.getLong(index++));
					pn.setNoteNumber(rs.getLong	(index++));
					pn.setSystemUserID(rs.getLong(index++));
					pn.setTimestamp(rs.getTimestamp(index));
					return pn;
				}
				else return null;
	    }
		
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);	
	    }
	    
		return null;		
	}
	

	@Override
	public PackingNoteMinInfoDTO getPackingNoteForRegisterUniqueCurtainScan(UniqueCurtain uniqueCurtain) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		ResultSet rs			= null;
		String sqlStatement;
		
		try {
			
			sqlStatement = 
				  "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE "
				+ "  from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC"
				+ " where PN.ORIGIN = ? "
				+ "   and PN.DISTRIBUTIONPOINT_ID = ? "
				+ "   and PN.PROCESSBUSINESSUNIT_ID = ? "
				+ "   and PN.STATUS_ID = ? "
				+ "   and TRUNC(PN.PRODUCTIONDATE) >= TRUNC(sysdate) "
				+ "   and PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID "
				+ "   and PNC.UNIQUECURTAIN_ID = ? "
				+ " order by PN.PACKINGNOTE_ID desc "
			;
				 	    
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				
				stmt.setInt(index++, 	17);
		        stmt.setLong(index++, 	uniqueCurtain.getDistributionPoint().getID());
				stmt.setLong(index++, 	uniqueCurtain.getBusinessUnit().getID());
				stmt.setLong(index++, 	appServerCache.getStatusID("PN", "20", getSession().getLocale()));
				stmt.setLong(index++, 	uniqueCurtain.getID());
		        
		        rs = stmt.executeQuery();
				
				// Only the first row is used, which is the note with the highest ID. A curtain
				// linked to several notes yields that one.
				if (rs.next()) {
					index = 1;
					PackingNoteMinInfoDTO pn = new PackingNoteMinInfoDTO();
					pn.setPackingNoteID(rs.getLong	(index++));
					pn.setNoteNumber(rs.getLong	(index++));
					pn.setDeliveryDate(rs.getDate	(index));
					return pn;
				}
				else return null;
	    }
		
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);	
	    }
	    
		return null;		
	}
	
	
	
	@Override
	public DTOPriorityListResponse getPackingPriorityList(long plantDepartmentID, long languageID) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		ResultSet rs			= null;
		String sqlStatement;
		DTOPriorityListResponse response = new DTOPriorityListResponse();
		
		try {
			
			sqlStatement = 
				     "with ROUTEINFO as\r\n" + 
				     " (select RT.ROUTE_ID, RT.ROUTENUMBER, RT.DESCRIPTION from ROUTE RT),\r\n" + 
				     "SIZEINFO as\r\n" + 
				     " (select SZ.SIZEDEFINITION_ID, SZ.CODE, SZD.DESCRIPTION\r\n" + 
				     "    from SIZEDEFINITION SZ\r\n" + 
				     "    left outer join SIZEDEFINITION_DESC SZD\r\n" + 
				     "      on SZ.SIZEDEFINITION_ID = SZD.SIZEDEFINITION_ID\r\n" + 
				     "     and SZD.LANGUAGE_ID = ?),\r\n" + 
				     "FMINFO as\r\n" + 
				     " (select FMD.FINISHINGMETHOD_ID, FMD.DESCRIPTION\r\n" + 
				     "    from FINISHINGMETHOD_DESC FMD\r\n" + 
				     "   where FMD.LANGUAGE_ID = ?),\r\n" + 
				     "TRANSPORTARTICLEINFO as\r\n" + 
				     " (select TAD.TRANSPORTARTICLE_ID, TAD.DESCRIPTION\r\n" + 
				     "    from TRANSPORTARTICLE_DESC TAD\r\n" + 
				     "   where TAD.LANGUAGE_ID = ?)\r\n" + 
				     "select PN.NOTENUMBER,\r\n" + 
				     "       TO_CHAR(PN.PRODUCTIONDATE, 'YYYY-MM-DD'),\r\n" + 
				     "       COALESCE(TO_CHAR(PN.DEADLINE, 'HH24:MI:SS'), ' '),\r\n" + 
				     "       TO_CHAR(PN.CREATIONTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS'),\r\n" + 
				     "       C.CUSTOMERNUMBER,\r\n" + 
				     "       C.NAME,\r\n" + 
				     "       C.LINENREDUCEFACTOR,\r\n" + 
				     "       DT.DEPARTMENTNUMBER,\r\n" + 
				     "       DT.DESCRIPTION,\r\n" + 
				     "       DP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
				     "       DP.DESCRIPTION,\r\n" + 
				     "       ROUTEINFO.ROUTENUMBER,\r\n" + 
				     "       ROUTEINFO.DESCRIPTION,\r\n" + 
				     "       PN.DAYNUMBER,\r\n" + 
				     "       COALESCE(PN.STOPNUMBER, 0),\r\n" + 
				     "       TCI.DESCRIPTION,\r\n" + 
				     "       COALESCE(TO_CHAR(PN.REFERENCENUMBER), ' '),\r\n" + 
				     "\t\t\t\tSD.COMBINEDTRANSPORTATIONNR,\r\n" + 
				     "       P.CODE,\r\n" + 
				     "       COALESCE((select PD.DESCRIPTION\r\n" + 
				     "                  from PRODUCT_DESC PD\r\n" + 
				     "                 where PD.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				     "                   and PD.LANGUAGE_ID = ?),\r\n" + 
				     "                ' '),\r\n" + 
				     "       COALESCE(SIZEINFO.CODE, ' '),\r\n" + 
				     "       COALESCE(SIZEINFO.DESCRIPTION, ' '),\r\n" + 
				     "       COALESCE(FMINFO.DESCRIPTION, ' '),\r\n" + 
				     "       PNL.TOBEDELIVEREDAMOUNT,\r\n" + 
				     "       PNL.DELIVEREDAMOUNT / (case\r\n" + 
				     "         when P.PACKINGAMOUNT > 0 then\r\n" + 
				     "          P.PACKINGAMOUNT\r\n" + 
				     "         else\r\n" + 
				     "          1\r\n" + 
				     "       end) as STACKQTY,\r\n" + 
				     "       P.THEORETICALWEIGHT,\r\n" + 
				     "       P.PACKINGAMOUNT * (case\r\n" + 
				     "         when P.THEORETICALWEIGHT > 0 then\r\n" + 
				     "          P.THEORETICALWEIGHT\r\n" + 
				     "         else\r\n" + 
				     "          1\r\n" + 
				     "       end) as STACKWEIGHT\r\n" + 
				     "  from PACKINGNOTE PN\r\n" + 
				     "  join DISTRIBUTIONPOINT DP\r\n" + 
				     "    on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
				     "  join DEPARTMENT DT\r\n" + 
				     "    on DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\r\n" + 
				     "  join CUSTOMER C\r\n" + 
				     "    on DT.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
				     "  join TRANSPORTARTICLEINFO TCI\r\n" + 
				     "    on PN.TRANSPORTARTICLE_ID = TCI.TRANSPORTARTICLE_ID\r\n" + 
				     "  left outer join ROUTEINFO\r\n" + 
				     "    on PN.ROUTE_ID = ROUTEINFO.ROUTE_ID\r\n" + 
				     "  left outer join PACKINGNOTELINE PNL\r\n" + 
				     "    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				     "  left outer join FMINFO\r\n" + 
				     "    on PNL.FINISHINGMETHOD_ID = FMINFO.FINISHINGMETHOD_ID\r\n" + 
				     "  left outer join PRODUCT P\r\n" + 
				     "    on PNL.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				     "  left outer join SIZEINFO\r\n" + 
				     "    on PNL.SIZEDEFINITION_ID = SIZEINFO.SIZEDEFINITION_ID\r\n" + 
				     "  left outer join STANDARDDELIVERY SD\r\n" + 
				     "    on SD.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" + 
				     " where PN.EXPORTED = ?\r\n" + 
				     "   and PN.STATUS_ID in (?, ?)\r\n" + 
				     "   and PN.PLANTDEPARTMENT_ID = ?\r\n" + 
				     " order by PN.PRODUCTIONDATE  asc,\r\n" + 
				     "          PN.DEADLINE        asc,\r\n" + 
				     "          PN.NOTENUMBER      asc,\r\n" + 
				     "          P.PACKINGSEQUENCE  asc,\r\n" + 
				     "          STACKWEIGHT        desc,\r\n" + 
				     "          P.CODE             asc,\r\n" + 
				     "          SIZEINFO.CODE      asc,\r\n" + 
				     "          FMINFO.DESCRIPTION asc"
			;
				 	    
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				
				// The first four placeholders are the language for SIZEINFO, FMINFO,
				// TRANSPORTARTICLEINFO and the product description subquery, in that order. All
				// four get the same languageID.
				for (int i = 0; i < 4; i++) stmt.setLong(index++, languageID);
				// Only notes not yet exported are listed, limited to status "10" or "60".
				stmt.setString(index++, "N");
		        stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
		        stmt.setLong(index++, appServerCache.getStatusID("PN", "60", getSession().getLocale()));
				stmt.setLong(index++, 	plantDepartmentID);
		        
				long 					previousNoteNumber = 0L;
				long 					currentNoteNumber  = 0L;
				obvatia.dto.inwatec.DTOPackingNote pn = new obvatia.dto.inwatec.DTOPackingNote();
				
				rs = stmt.executeQuery();
				
				// Rows come sorted by note number first, so all lines of one note arrive together.
				// A new DTO is started only when the number changes. Because previousNoteNumber
				// starts at 0, a note numbered 0 would be attached to the first DTO created before
				// the loop and would never be added to the response.
				while (rs.next()) {
					index 		= 1;
					currentNoteNumber = rs.getLong(index++);
					// Header fields are read only once per note. They are taken from the first row
					// of that note.
					if (currentNoteNumber != previousNoteNumber) {
						pn = new obvatia.dto.inwatec.DTOPackingNote();
						pn.setPackingNoteNumber(currentNoteNumber);
						pn.setProductionDate(rs.getString(index++));
						pn.setPackingDeadline(rs.getString(index++));
						pn.setPnCreationTimestamp(rs.getString(index++));
						pn.setCustomerNumber(rs.getLong(index++));
						pn.setCustomerName(rs.getString(index++));
						pn.setCustomerSmoothPrio(rs.getInt(index++));
						pn.setDepartmentNumber(rs.getLong(index++));
						pn.setDepartmentDesc(rs.getString(index++));
						pn.setConsumptionPointNumber(rs.getLong(index++));
						pn.setConsumptionPointDesc(rs.getString(index++));
						pn.setRouteNumber(rs.getLong(index++));
						pn.setRouteDesc(rs.getString(index++));
						pn.setRouteDrivingDay(rs.getInt(index++));
						pn.setRouteStopNumber(rs.getLong(index++));
						pn.setCarttype(rs.getString(index++));
						pn.setOrderReferece(rs.getString(index++));
						pn.setCombinedTransportNr(rs.getInt(index++));
						response.getNotes().add(pn);
						previousNoteNumber = currentNoteNumber;
					}
					// same note as the previous row: skip its header columns
					else index = index + 17;
					// The product columns come from a left outer join, so a note with no lines
					// still produces one row, with a null product code. That note is returned with
					// an empty article list.
					String productCode = rs.getString(index++);
					if (productCode != null && !productCode.isEmpty()) {
						DTOArticle article = new DTOArticle();
						article.setProductCode(productCode);
						article.setProductDesc(rs.getString(index++));
						article.setSizeCode(rs.getString(index++));
						article.setSizeDesc(rs.getString(index++));
						article.setFinishingMethodDesc(rs.getString(index++));
						// STACKQTY is the delivered amount divided by the packing amount, and a
						// packing amount of 0 or less counts as 1. For example, 25 delivered with
						// a packing amount of 10 gives 2.5, which getInt returns as 2.
						article.setToBePackedQty(rs.getInt(index++));
						article.setStackQty(rs.getInt(index++));
						// STACKWEIGHT is the packing amount times the theoretical weight, and a
						// weight of 0 or less counts as 1. So a packing amount of 10 with no
						// weight gives 10. This value also sorts lines within a note, heaviest
						// first.
						article.setProductWeight(rs.getDouble(index++));
						article.setStackWeight(rs.getDouble(index));
						pn.getArticles().add(article);
					}
				}
	    }
		
	    catch (SQLException ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);	
	    }
	    
		return response;		
	}



    @Override
    public List<Long> getListForCustomerAutoLoadPacking(List<Long> packingNoteIdList) throws ServerArchipelException {
        // Returns only the IDs from the given list whose customer has AUTOLOADPACKING set to 'Y',
        // whose REDUCEFACTOR is above zero and that belong to no bulk packing note.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        final ArrayList<Long> packingNoteList = new ArrayList<Long>();

        final String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE\n"
                + "  from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C\n" + " where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                + "   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + "   and DT.CUSTOMER_ID = C.CUSTOMER_ID\n" + "\t\tand PN.BULKPACKINGNOTE_ID is null\n"
                + "   and C.AUTOLOADPACKING = ?\n" + "   and PN.REDUCEFACTOR > ?\n" + "   and PN.PACKINGNOTE_ID in " + this.addMarksInSQLStatement(packingNoteIdList.size());
        try {
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The bind order must match the placeholder order in the SQL: the AUTOLOADPACKING
            // flag, then the REDUCEFACTOR bound, then every ID.
            stmt.setString(idx++, "Y");
            stmt.setInt(idx++, 0);
            for (int i = 0; i < packingNoteIdList.size(); i++) {
                stmt.setLong(idx++, packingNoteIdList.get(i));
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                packingNoteList.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return packingNoteList;
    }

    @Override
    public void updatePackingNoteStatusForList(List<Long> packingNoteIdList, long statusID) throws ServerArchipelException {
        // An empty list returns here, before the statement is built, so no IN clause is ever built
        // with zero placeholders.
        if (packingNoteIdList.isEmpty()) {
            return;
        }

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        final String sqlStatement = "update PACKINGNOTE PN set PN.STATUS_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n"
                + " where PN.PACKINGNOTE_ID in " + this.addMarksInSQLStatement(packingNoteIdList.size());
        try {
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Status, user and timestamp come first because their placeholders precede the IN list
            // in the statement.
            stmt.setLong(idx++, statusID);
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            for (int i = 0; i < packingNoteIdList.size(); i++) {
                stmt.setLong(idx++, packingNoteIdList.get(i));
            }
            stmt.executeUpdate();
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public List<DeliveryVariations> buildDelVarForCancelledPrePackingNoteList(List<Long> packingNoteIdList) throws ServerArchipelException {
        // Builds up to two variations per packing note line: a negative one from REDUCEQUANTITY
        // and a positive one from STANDARDAMOUNT.
        final ArrayList<DeliveryVariations> delVarList = new ArrayList<DeliveryVariations>();
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        final String sqlStatement = "select PN.PACKINGNOTE_ID, PN.REFERENCENUMBER, PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE,\n"
                + "PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PNL.REDUCEQUANTITY, PNL.STANDARDAMOUNT\n"
                + " from PACKINGNOTELINE PNL, PACKINGNOTE PN\n" + " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" + "   and PN.PACKINGNOTE_ID in "
                + this.addMarksInSQLStatement(packingNoteIdList.size());
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < packingNoteIdList.size(); i++) {
                stmt.setLong(i + 1, packingNoteIdList.get(i));
            }
            rs = stmt.executeQuery();

            // The index is reset for each row, so column positions always follow the select list
            // order.
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                final DeliveryVariations dv = new DeliveryVariations();
                dv.setOrigin(11);
                dv.setCauseNote(new PackingNote(rs.getLong(idx++)));
                String reference = rs.getString(idx++);
                // The reference is cut to its first 15 characters; a null reference is passed on
                // unchanged.
                if (reference != null && reference.length() > 15) {
                    reference = reference.substring(0, 15);
                }
                dv.setReference(reference);
                dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                dv.setDeliveryDate(rs.getDate(idx++));
                dv.setProduct(new Product(rs.getLong(idx++)));
                dv.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                dv.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                // REDUCEQUANTITY is negated, so a reduce quantity of 5 gives an amount of -5. The
                // variation is kept only when the amount is below zero, which means a zero reduce
                // quantity adds nothing.
                dv.setAmount(-rs.getInt(idx++));
                if (dv.getAmount() < 0) {
                    delVarList.add(dv);
                }
                // The copy is taken from the variation with the negated amount, then gets origin 4
                // and the standard amount. For example, a reduce quantity of 5 and a standard
                // amount of 3 yield -5 with origin 11 and +3 with origin 4.
                final int standardAmount = rs.getInt(idx);
                if (standardAmount > 0) {
                    final DeliveryVariations dvStandard = (DeliveryVariations) dv.makeCopy();
                    dvStandard.setOrigin(4);
                    dvStandard.setAmount(standardAmount);
                    delVarList.add(dvStandard);
                }
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return delVarList;
    }

    @Override
    public List<PackingNote> getPackingNoteInfoForRegenerate(List<Long> packingNoteIdList) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        final ArrayList<PackingNote> packingNoteList = new ArrayList<PackingNote>();

        // The GROUP BY returns one row per distinct combination of distribution point, delivery
        // date, production date and deadline. Several packing notes sharing these values give a
        // single PackingNote, which has no ID set.
        final String sqlStatement = "select PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE, PN.PRODUCTIONDATE, PN.DEADLINE\n"
                + "  from PACKINGNOTE PN\n" + " where PN.PACKINGNOTE_ID in " + this.addMarksInSQLStatement(packingNoteIdList.size())
                + " group by PN.DISTRIBUTIONPOINT_ID,\n          PN.DELIVERYDATE,\n          PN.PRODUCTIONDATE,\n          PN.DEADLINE";
        try {
            stmt = con.prepareStatement(sqlStatement);

            for (int i = 0; i < packingNoteIdList.size(); i++) {
                stmt.setLong(i + 1, packingNoteIdList.get(i));
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                final PackingNote pn = new PackingNote();
                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setProductionDate(rs.getDate(idx++));
                // The deadline is read as a time of day only.
                pn.setDeadline(rs.getTime(idx));

                packingNoteList.add(pn);
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return packingNoteList;
    }

    @Override
    public DTOInwatecValidationInfo getPackingNoteInfoForInwatec(long noteNumber, DTOInwatecValidationInfo validationInfo) throws ServerArchipelException {
        // Fills the given validation info in place and also returns it.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        try {
            // Each union branch tags its rows with 1, 2 or 3 in the first column, and the switch
            // below dispatches on that tag. Because of ORDER BY 1, any type 3 row is handled after
            // the type 1 row. This lets the packing note ID from branch 3 overwrite the one from
            // branch 1. Branch 1 is limited to one row by rownum, while branch 2 can return
            // several rows, which simply set the same flag again.
            sqlStatement = "select 1, PN.PACKINGNOTE_ID, '', 0\n" + "  from PACKINGNOTE PN\n" + " where PN.NOTENUMBER = ? and rownum < 2\n" + "union all\n"
                    + "select 2, 0, '', 0\n" + "  from PACKINGNOTE PNT\n" + " where PNT.NOTENUMBER = ?\n" + "   and PNT.PLANTDEPARTMENT_ID = ?\n"
                    + "union all\n" + "select 3, PT.PACKINGNOTE_ID, S.CODE, PT.EXTERNALPACKINGSTATUS\n" + "  from PACKINGNOTE PT, STATUS S\n"
                    + " where S.STATUS_ID = PT.STATUS_ID \n" + " and PT.NOTENUMBER = ?\n" + "   and PT.PROCESSBUSINESSUNIT_ID in (select BUG.BUSINESSUNIT_ID\n"
                    + "  from SYSTEMUSER SU, BUSINESSUNITSPERUSERGROUP BUG\n" + " where BUG.USERGROUP_ID = SU.USERGROUP_ID\n" + "   and SU.SYSTEMUSER_ID = ?)\n"
                    + "	order by 1";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The five binds follow the placeholder order: note number for branch 1, note number
            // and plant department for branch 2, then note number and system user for branch 3.
            stmt.setLong(idx++, noteNumber);
            stmt.setLong(idx++, noteNumber);
            stmt.setLong(idx++, validationInfo.getPlantDepartmentID());
            stmt.setLong(idx++, noteNumber);
            stmt.setLong(idx, this.getSysUserID());

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                switch (rs.getInt(idx++)) {
                    case 1: // packing note exists
                        validationInfo.setPackingNoteID(rs.getLong(idx));
                        break;
                    case 2: // packingnote defined on plantdepartment
                        validationInfo.setPackingNoteDefinedOnPlantDep(true);
                        break;
                    case 3: // packingnote processed by businessunit
                        validationInfo.setPackingNoteProcessedByBU(true);
                        validationInfo.setPackingNoteID(rs.getLong(idx++));
                        validationInfo.setPackingNoteStatus(rs.getString(idx++));
                        validationInfo.setPreviousExternalPackingStatus(rs.getInt(idx));
                        break;
                    default:
                        break;
                }
            }

        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return validationInfo;
    }

    @Override
    public void updateExternalStatus(long packingNoteID, int packingStatus) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Only statuses 1 and 3 also move STATUS_ID, and only status 3 records the parking
            // employee. The SQL gains a placeholder for each of these, so the conditional binds
            // below must follow the same order and conditions.
            boolean shouldUpdateStatus = packingStatus == 1 || packingStatus == 3;
            boolean shouldAddParkedByEmployee = packingStatus == 3;
            String sqlStatement = "update PACKINGNOTE PN\n"
                    + " set PN.EXPORTED = ?, PN.EXTERNALPACKINGSTATUS = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n"
                    + (shouldUpdateStatus ? ", PN.STATUS_ID = ?\n" : "") 
            		+ (shouldAddParkedByEmployee ? ", PN.PARKEDBYEMPLOYEE_ID = ?\n" : "")
                    + " where PN.PACKINGNOTE_ID = ?\n";
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "Y");
            stmt.setInt(index++, packingStatus);
            stmt.setLong(index++, this.getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            if (shouldUpdateStatus) {
                // For statuses 1 and 3, STATUS_ID is set to the status with code "20" of the "PN"
                // kind, resolved through the cache for the session locale.
                stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            }
            if (shouldAddParkedByEmployee) {
                // A session user without an employee stores -1 as the parking employee.
                long employeeId = getSession().getSysUserProfile().getEmployee() != null
                        ? getSession().getSysUserProfile().getEmployee().getID() : -1L;
                stmt.setLong(index++, employeeId);
            }
            stmt.setLong(index, packingNoteID);

            stmt.executeUpdate();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public DTOPackingNoteInfoForContainterStickerInAdvance getPackingNoteInfoForContainerInAdvanceReport(long packingNoteNumber, String plantCode)
            throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        try {
            // Only the first matching row is read. If the note number and plant code match several
            // rows, the others are ignored.
            sqlStatement = "select PN.DISTRIBUTIONPOINT_ID, \n" + "       PN.DELIVERYPOINT_ID, \n" + "       PN.ROUTE_ID, \n" + "       PN.STOPNUMBER, \n"
                    + "       P.NAME, \n" + "       P.PHONENO, \n" + "       BU.DESCRIPTION \n" + "  from PACKINGNOTE PN, PLANT P, BUSINESSUNIT BU \n"
                    + " where P.PLANT_ID = BU.PLANT_ID \n" + "   and PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n" + "   and PN.NOTENUMBER = ? \r\n" + // packingNoteNumber
                    "   and P.CODE = ? "; // plantCode

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, packingNoteNumber);
            stmt.setString(index, plantCode);

            rs = stmt.executeQuery();
            if (rs.next() == false) {
                // Null means no packing note matched the given note number and plant code.
                return null; // no packingNote info
            }

            index = 1;
            final DTOPackingNoteInfoForContainterStickerInAdvance dtoPackingNoteInfo = new DTOPackingNoteInfoForContainterStickerInAdvance();
            dtoPackingNoteInfo.setDistributionPointID(rs.getLong(index++));
            dtoPackingNoteInfo.setDeliveryPointID(rs.getLong(index++));
            dtoPackingNoteInfo.setRouteID(rs.getLong(index++));
            dtoPackingNoteInfo.setRouteStopNumber(rs.getInt(index++));
            dtoPackingNoteInfo.setPlantName(rs.getString(index++));
            dtoPackingNoteInfo.setPlantPhoneNo(rs.getString(index++));
            dtoPackingNoteInfo.setBusinessUnitDesc(rs.getString(index));

            return dtoPackingNoteInfo;

        } catch (final Exception e) {
            // Returns null when the handler does not rethrow, the same result as "not found".
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds the SQL for container details; nothing in this class calls it. The description is
     * taken from the requested language, then the fallback language, then the article or type
     * code. The first branch covers packing notes without any container and has five placeholders:
     * language, fallback language, route control, customer link and excluded status. With hasKNT,
     * a second branch for notes with containers adds five more: language, fallback language, stay,
     * route control and customer link. The ORDER BY LOADED is only appended with that branch, so
     * without it the rows are unordered.
     */
    private String getContainerDetailsSQL(boolean hasKNT) {
        return "select PN.NOTENUMBER,\r\n" + "       null,\r\n"
                + "       COALESCE((select TAD.DESCRIPTION\r\n" +
                "                  from TRANSPORTARTICLE_DESC TAD\r\n" + "                 where TAD.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID\r\n"
                + "                   and TAD.LANGUAGE_ID = ?),\r\n" + // language id
                "                (select TAD.DESCRIPTION\r\n" +
                "                   from TRANSPORTARTICLE_DESC TAD\r\n" + "                  where TAD.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID\r\n"
                + "                    and TAD.LANGUAGE_ID = ?),\r\n" + // fallback language id
                "                (select TAR.CODE\r\n" + "                   from TRANSPORTARTICLE TAR\r\n"
                + "                  where TAR.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID)) DESCR,\r\n" + "       PD.CODE,\r\n" + "       (case\r\n"
                + "         when PN.TRUCKLOADTIMESTAMP is not null then\r\n" + "          'Y'\r\n" + "         else\r\n" + "          'N'\r\n"
                + "       end) as LOADED\r\n" + "  from PACKINGNOTE PN, STOP S, PLANTDEPARTMENT PD\r\n" + " where PN.STOP_ID = S.STOP_ID\r\n"
                + "   and PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\r\n" + "   and PN.ROUTECONTROL_ID = ?\r\n" + // routeControl id
                "   and S.CUSTOMER_LINK_ID = ?\r\n" + // customerLink id
                "   and PN.STATUS_ID <> ?\r\n" + // excluded status id
                "   and not exists\r\n" + " (select 1\r\n" + "          from PACKINGNOTECONTAINER PNC\r\n"
                + "         where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)\r\n" + (hasKNT ? "union all\r\n"
                + "select PN.NOTENUMBER,\r\n" + "       C.PRIMARYID,\r\n"
                + "       COALESCE((select CTD.DESCRIPTION\r\n" + "                  from CONTAINERTYPE_DESC CTD\r\n"
                + "                 where CTD.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\r\n" + "                   and CTD.LANGUAGE_ID = ?),\r\n" + // language id
                "                (select CTD.DESCRIPTION\r\n" + "                   from CONTAINERTYPE_DESC CTD\r\n"
                + "                  where CTD.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID\r\n" + "                    and CTD.LANGUAGE_ID = ?),\r\n" + // fallback language id
                "                (select CT.CODE\r\n" + "                   from CONTAINERTYPE CT\r\n"
                + "                  where CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID)) DESCR,\r\n" + "       PD.CODE,\r\n" + "       (case\r\n"
                + "         when ST.STAY_ID = ? then\r\n" + "          'Y'\r\n" + "         else\r\n" + "          'N'\r\n" + "       end) as LOADED\r\n"
                + "  from PACKINGNOTE          PN,\r\n" + "       PACKINGNOTECONTAINER PNC,\r\n" + "       CONTAINER            C,\r\n"
                + "       STOP                 S,\r\n" + "       PLANTDEPARTMENT      PD,\r\n" + "       STAY                 ST\r\n"
                + " where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + "   and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n"
                + "   and PN.STOP_ID = S.STOP_ID\r\n" + "   and PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\r\n"
                + "   and C.STAY_ID = ST.STAY_ID\r\n" + "   and PN.ROUTECONTROL_ID = ?\r\n" + // routeControl id
                "   and S.CUSTOMER_LINK_ID = ?\r\n" + // customerLink id
                " order by LOADED asc\r\n" : "");
    }

    @Override
    public long getPackingNoteIDForSpecialOrders(long distributionPointID, Date deliveryDate, String referenceNumber, int origin)
            throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // When several notes match, the first row returned wins.
            String statement = "select PN.PACKINGNOTE_ID\n" + "  from PACKINGNOTE PN\n" + " where PN.DISTRIBUTIONPOINT_ID = ?\n" + "   and DELIVERYDATE = ?\n"
                    + "   and REFERENCENUMBER = ?\n" + "   and ORIGIN = ?";
            stmt = con.prepareStatement(statement);

            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setDate(index++, deliveryDate);
            stmt.setString(index++, referenceNumber);
            stmt.setInt(index, origin);

            rs = stmt.executeQuery();
            if (rs.next() == false) {
                // -1 means no packing note matched; it is also returned after a handled exception.
                return -1;
            }

            // The ID is read with getInt and widened, so it is only correct for IDs that fit in an
            // int.
            return rs.getInt(1);
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Drops only the millisecond part, so 12:00:05.789 becomes 12:00:05.000. A null timestamp
     * gives null.
     */
    private static Timestamp getTimestampNoMilliSeconds(Timestamp t) {
        if (t == null) {
            return null;
        }
        final Calendar c = ABSCalendar.getInstance();
        c.setTimeInMillis(t.getTime());
        c.set(Calendar.MILLISECOND, 0);
        return new Timestamp(c.getTimeInMillis());
    }

    @Override
    public HashMap<Long, Status> getActualStatusForPN(List<Long> pnIds) {
        final HashMap<Long, Status> hm = new HashMap<Long, Status>();
        // A null or empty list returns an empty map without a database call.
        if (ABSSystemUtils.isEmpty(pnIds)) {
            return hm;
        }
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = "SELECT  PN.PACKINGNOTE_ID, S.STATUS_ID, S.CODE \r\n" + "  from PACKINGNOTE PN \r\n" + "  join STATUS S \r\n"
                    + "    on PN.STATUS_ID = S.STATUS_ID \r\n" + " where 1 = 1 \r\n" + "   AND " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", pnIds.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            for (Long id : pnIds) {
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                hm.put(rs.getLong(1), new Status(rs.getLong(2), null, rs.getString(3)));
            }
        } catch (final SQLException e) {
            // A SQL failure is swallowed and yields an empty map, which callers cannot tell apart
            // from "no notes found".
            return new HashMap<Long, Status>();
        } finally {
            DbUtils.close(rs, stmt);
        }
        return hm;
    }

    /**
     *
     * @param pnList not null
     * @return the packing notes of origin 0 or 2 for which no other packing note of the consignment is still not completed
     */
    @Override
    public ArrayList<PackingNote> checkConsignmentNotesForPrinting(ArrayList<PackingNote> pnList) throws ServerArchipelException {

        final ArrayList<PackingNote> pnForPrint = new ArrayList<PackingNote>();

        List<String> packNoteforConsignmentFound = new ArrayList<String>();

        // Notes with an origin other than 0 or 2 are never returned.
        for (PackingNote pn : pnList) {
            if ((pn.getOrigin() == 0) || (pn.getOrigin() == 2)) {

                int custConsignmentNoteLevel = pn.getCustomer().getConsignmentNoteLevel();

                // The IDs of notes already found incomplete are passed into each later check. The
                // result for a note can therefore depend on the notes before it in pnList. At
                // consignment note level 4 the check is also limited by the note's reference
                // number.
                boolean isAllPNCompleted = !this.existOtherPNNotCompleted(pn.getID(), packNoteforConsignmentFound, 
                		custConsignmentNoteLevel == 4 ? pn.getReferenceNumber() : null);

                if (isAllPNCompleted) {
                    pnForPrint.add(pn);
                } else {
                    // IDs are kept as strings because that is the list type the check expects.
                    packNoteforConsignmentFound.add(Long.valueOf(pn.getID()).toString());
                }
            }
        }

        return pnForPrint;
    }

	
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



	@Override
	public PackingNote getPackingNoteForGarmentSalesHistory(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote packingNote = null;
		try {
			String sqlStatement =
				"select PN.DISTRIBUTIONPOINT_ID,\r\n" + //
					"       PN.PROCESSBUSINESSUNIT_ID,\r\n" + //
					"       PN.INVOICEBUSINESSUNIT_ID,\r\n" + //
					"       PN.CREATIONTIMESTAMP,\r\n" + //
					"       DP.DEPARTMENT_ID,\r\n" + //
					"       D.CUSTOMER_ID,\r\n" + //
					"       CU.CURRENCY_ID,\r\n" + //
					"       CU.INVOICEAMOUNTDECIMALS\r\n" + //
					"  from PACKINGNOTE       PN,\r\n" + //
					"       DISTRIBUTIONPOINT DP,\r\n" + //
					"       DELIVERYPOINT     D,\r\n" + //
					"       CUSTOMER          C,\r\n" + //
					"       CURRENCY          CU\r\n" + //
					" where PN.PACKINGNOTE_ID = ?\r\n" + //
					"   and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" + //
					"   and D.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID\r\n" + //
					"   and C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + //
					"   and C.CURRENCY_ID = CU.CURRENCY_ID";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			rs = stmt.executeQuery();
			// Returns null when no row matches. The inner joins also drop the note if its
			// distribution point, delivery point, customer or currency row is missing.
			if (rs.next()) {
				int index = 1;
				packingNote = new PackingNote(packingNoteID);
				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
				packingNote.setCreationTimestamp(rs.getTimestamp(index++));
				// The department is attached to the distribution point that was just set, so the
				// distribution point has to be assigned first.
				packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				packingNote.setDeliveryPoint(new DeliveryPoint());
				packingNote.getDeliveryPoint().setCustomer(new Customer(rs.getLong(index++)));
				packingNote.getDeliveryPoint().getCustomer().setCurrency(new Currency(rs.getLong(index++)));
				// This is the last column, so index is not advanced.
				packingNote.getDeliveryPoint().getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(index));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return packingNote;
	}

	@Override
	public void updateParentPNStatus(long childPackingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Both status ids are resolved before the update. statusPackingNote guards the parent's
		// current status, and statusInProgress is the value written.
		long statusPackingNote = appServerCache.getStatusID("PN", "10", this.getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", this.getSession().getLocale());
		String sqlStatement = null;
		try {
			// Updates the bulk parent of the given child only when the child links to a different
			// note whose ORIGIN matches the bound value, and only while the parent still has
			// statusPackingNote. In every other case no row changes and no error is raised.
			sqlStatement =
				"update PACKINGNOTE PPN\r\n" + //
					"   set PPN.STATUS_ID = ?,\r\n" + //
					"       PPN.SYSTEMUSER_ID = ?,\r\n" + //
					"       PPN.TIMESTAMP = ?\r\n" + //
					" where PPN.PACKINGNOTE_ID =\r\n" + //
					"       (select PN.BULKPACKINGNOTE_ID\r\n" + //
					"          from PACKINGNOTE PN\r\n" + //
					"         where PN.PACKINGNOTE_ID = ?\r\n" + //
					"           and PN.BULKPACKINGNOTE_ID is not null\r\n" + //
					"           and PN.BULKPACKINGNOTE_ID =\r\n" + //
					"               (select PN1.PACKINGNOTE_ID\r\n" + //
					"                  from PACKINGNOTE PN1\r\n" + //
					"                 where PN1.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID\r\n" + //
					"                   and PN1.ORIGIN = ?\r\n" + //
					"                   and PN1.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID))\r\n" + //
					"   and PPN.STATUS_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The bind order must match the placeholders: new status, user, timestamp, child id,
			// origin, then the required current status.
			stmt.setLong(index++, statusInProgress);
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, childPackingNoteID);
			stmt.setInt(index++, 16);
			stmt.setLong(index, statusPackingNote);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateLinkForAllPackingNotesFromBulkToNull(long bulkPackingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update PACKINGNOTE PN\n" + //
				"   set PN.BULKPACKINGNOTE_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n" + //
				" where PN.BULKPACKINGNOTE_ID = ?");
			int index = 1;
			// Clears the bulk link on every note that points at bulkPackingNoteID. Zero matching
			// rows is not an error.
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, bulkPackingNoteID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public int getNoOfDeliveriesBetween2Dates(long customerID, Date previousDate, Date nextDate)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusCancelled = appServerCache.getStatusID("PN", "40", this.getSession().getLocale());
		// The cancelled status id is concatenated into the SQL, while the customer and dates are
		// bound. Both dates are inclusive, and distinct delivery dates are counted, so several
		// notes on one day count once.
		String sqlStatement =
			"select count(distinct PN.DELIVERYDATE)\n" + //
				"  from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + //
				"  join DEPARTMENT DT on DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + //
				" where DT.CUSTOMER_ID = ?\n" + //
				"   and PN.DELIVERYDATE >= ?\n" + //
				"   and PN.DELIVERYDATE <= ?\n" + //
				"   and PN.STATUS_ID <> " + statusCancelled;
		try {
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setLong(i++, customerID);
			stmt.setDate(i++, previousDate);
			stmt.setDate(i, nextDate);
			rs = stmt.executeQuery();
			// count always returns exactly one row, so next() is not checked. With no matching
			// notes the result is 0.
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns instead of throwing.
		return 0;
	}

	@Override
	public void updateInProcessAtCurrentWorkstation(long packingNoteID, boolean lock)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement =
				"update packingnote set inprocessatworkstation_id = ?, inprocessstarttimestamp = ?, systemuser_id = ?, timestamp = ? where packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Locking stores this session's workstation and start time. Unlocking nulls both. The
			// user and timestamp are written in either case.
			if (lock) {
				stmt.setLong(index++, this.getSession().getWorkstationID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index++, this.getSysUserID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index, packingNoteID);
			} else {
				stmt.setNull(index++, Types.NUMERIC);
				stmt.setNull(index++, Types.TIMESTAMP);
				stmt.setLong(index++, this.getSysUserID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index, packingNoteID);

			}

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public PackingNote loadPNInProcessAtWorkstationInfo(PackingNote packingNote)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement =
				"select pn.inprocessstarttimestamp, ws.description " +
					"   from packingnote pn, workstation ws " +
					"   where pn.inprocessatworkstation_id = ws.workstation_id " +
					" \tand pn.packingnote_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNote.getID());

			rs = stmt.executeQuery();
			// The inner join to WORKSTATION yields no row when the note is not held at a
			// workstation, so the note comes back unchanged. When a row is found,
			// getInProcessAtWorkStation() must already be non-null.
			if (rs.next()) {
				packingNote.setInProcessStartTimestamp(rs.getTimestamp(1));
				packingNote.getInProcessAtWorkStation().setDescription(rs.getString(2));
			}

			return packingNote;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return packingNote;
	}

	@Override
	public PackingNote getPackingNoteForResource(long noteNumber, boolean loadContainers)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote packingNote = null;
		try {
			String sqlStatement = getSqlStatementForPackingNoteResource();
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// Bind order follows the SQL text: the status description subselect, then the
			// transport article subselect, each taking the language id, then the note number.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index, noteNumber);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				packingNote = new PackingNote(rs.getLong(index++));
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setProductionDate(rs.getDate(index++));
				packingNote.setDeliveryDate(rs.getDate(index++));

				PlantDepartment plantDepartment = new PlantDepartment(rs.getLong(index++));
				plantDepartment.setDescription(rs.getString(index++));
				packingNote.setPlantDepartment(plantDepartment);

				packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				packingNote.setOrigin(rs.getInt(index++));
				packingNote.setPnRemark(rs.getString(index++));

				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));

				DeliveryPoint deliveryPoint = new DeliveryPoint();
				Customer customer = new Customer(rs.getLong(index++));
				customer.setName(rs.getString(index++));
				customer.setOwnedContainer(rs.getInt(index++));

				long id = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing debtor apart
				// from id 0. The debtor stays unset when the column is null.
				if (!rs.wasNull()) {
					customer.setDebtor(new Debtor(id));
				}

				id = rs.getLong(index++);
				// Same NULL check as for the debtor. The master account is set only when the
				// column holds a value.
				if (!rs.wasNull()) {
					customer.setMasterAccount(new MasterAccount(id));
				}

				deliveryPoint.setCustomer(customer);
				packingNote.setDeliveryPoint(deliveryPoint);

				Status status = new Status();
				status.setCode(rs.getString(index++));
				status.setDescription(rs.getString(index++));
				packingNote.setStatus(status);

				long inProcessAtWorkstationID = rs.getLong(index++);
				// A SQL NULL workstation id reads as 0 from getLong, so a note that no workstation
				// holds takes this branch's else path.
				if (inProcessAtWorkstationID > 0) {
					Workstation workstation = new Workstation(inProcessAtWorkstationID);
					workstation.setCode(rs.getString(index++));
					workstation.setDescription(rs.getString(index++));
					packingNote.setInProcessAtWorkStation(workstation);
				} else {
					// Skips the workstation code and description columns so the columns read after
					// them keep their positions. Without this, the employee and later reads would
					// be shifted by two.
					index += 2;
				}

				packingNote.setParkedByEmployee(new Employee(rs.getLong(index++)));

				final TransportArticle transportArticle = new TransportArticle();
				DescriptionObject descriptionObject = new DescriptionObject();
				descriptionObject.setDescription(rs.getString(index++));
				// The description was selected for the current language, so it is tagged with that
				// language.
				descriptionObject.setLanguage(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
				transportArticle.addDescription(descriptionObject);
				packingNote.setTransportArticle(transportArticle);

				packingNote.setSystemUserID(rs.getLong(index++));
				packingNote.setTimestamp(rs.getTimestamp(index));

				if (loadContainers) {
					// Containers are loaded only on request, after the note id is known.
					packingNote.setAllPNContainers(genericLoadAll(packingNote.getID(), PackingNoteContainer.class));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return packingNote;
	}

	/**
	 * Column order here is fixed by the reads in getPackingNoteForResource. Adding or moving a
	 * column means changing those reads as well. The workstation is outer-joined so notes not in
	 * process are still returned.
	 */
	private String getSqlStatementForPackingNoteResource() {
		return "select PN.PACKINGNOTE_ID,\n" + //
			"       PN.NOTENUMBER,\n" + //
			"       PN.PRODUCTIONDATE,\n" + //
			"       PN.DELIVERYDATE,\n" + //
			"       PN.PLANTDEPARTMENT_ID,\n" + //
			"       PD.DESCRIPTION,\n" + //
			"       PN.PROCESSBUSINESSUNIT_ID,\n" + //
			"       PN.ORIGIN,\n" + //
			"       PN.PNREMARK,\n" + //
			"       PN.DISTRIBUTIONPOINT_ID,\n" + //
			"       C.CUSTOMER_ID,\n" + //
			"       C.NAME,\n" + //
			"       C.OWNEDCONTAINER,\n" + //
			"       C.DEBTOR_ID,\n" + //
			"       C.MASTERACCOUNT_ID,\n" + //
			"       S.CODE,\n" + //
			getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS", "?") + ",\n" + //
			"       PN.INPROCESSATWORKSTATION_ID,\n" + //
			"       W.CODE,\n" + //
			"       W.DESCRIPTION,\n" + //
			"       PN.PARKEDBYEMPLOYEE_ID,\n" + //
			getCFsDescriptionSubSelect("TA.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE", "?") + ",\n" + //
			"       PN.SYSTEMUSER_ID,\n" + //
			"       PN.TIMESTAMP\n" + //
			"  from PACKINGNOTE PN\n" + //
			"  join STATUS S\n" + //
			"    on S.STATUS_ID = PN.STATUS_ID\n" + //
			"  join DISTRIBUTIONPOINT DP\n" + //
			"    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" + //
			"  join DEPARTMENT DEP\n" + //
			"    on DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" + //
			"  join CUSTOMER C\n" + //
			"    on C.CUSTOMER_ID = DEP.CUSTOMER_ID\n" + //
			"  join PLANTDEPARTMENT PD\n" + //
			"    on PD.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID" +
			"  join TRANSPORTARTICLE TA\n" +
			"    on PN.TRANSPORTARTICLE_ID = TA.TRANSPORTARTICLE_ID\n" +
			"  left outer join WORKSTATION W\n" + //
			"    on W.WORKSTATION_ID = PN.INPROCESSATWORKSTATION_ID\n" + //
			"   where PN.NOTENUMBER = ?";
	}

	@Override
	public void parkPackingNote(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update PACKINGNOTE PN\n" + //
				"   set PN.STATUS_ID           = ?,\n" + //
				"       PN.PARKEDBYEMPLOYEE_ID = ?,\n" + //
				"       PN.SYSTEMUSER_ID       = ?,\n" + //
				"       PN.TIMESTAMP           = ?\n" + //
				" where PN.PACKINGNOTE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Parking sets the status resolved from code "20" and records who parked the note.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale()));
			// Without an employee on the profile, -1 is stored as the parking employee.
			stmt.setLong(index++, (getSession().getSysUserProfile().getEmployee() != null ? getSession().getSysUserProfile().getEmployee().getID() : -1));
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, packingNoteID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ProcessPackingNoteResponse getPackingNoteDeliveryDetails(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The response is created up front, so a note without a route returns an empty response
		// rather than null.
		ProcessPackingNoteResponse processPackingNoteResponse = new ProcessPackingNoteResponse();
		try {
			String sqlStatement = "select\n" +
				getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", "?") + ",\n" +
				"       R.ROUTENUMBER || ' - ' || R.DESCRIPTION\n" +
				"  from PACKINGNOTE PN\n" +
				"  join ROUTE R\n" +
				"    on PN.ROUTE_ID = R.ROUTE_ID\n" +
				" where PN.PACKINGNOTE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first placeholder belongs to the day description subselect, and the note id
			// comes second.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, packingNoteID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				processPackingNoteResponse.setDeliveryDay(rs.getString(index++));
				processPackingNoteResponse.setRoute(rs.getString(index));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return processPackingNoteResponse;
	}

	@Override
	public void unlinkPackingNoteFromRouteAndStop(List<Long> packingNoteIds) throws ServerArchipelException {
		// A null or empty list returns early, so no statement is built with an empty id condition.
		if (ABSCollectionsUtils.isEmpty(packingNoteIds)) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement =
				"update PACKINGNOTE PN " +
					"   set PN.ROUTECONTROL_ID = null, " +
					"       PN.STOP_ID         = null, " +
					"       PN.ROUTE_ID        = null, " +
					"       PN.STOPNUMBER      = null, " +
					"       PN.SYSTEMUSER_ID   = ?, " +
					"       PN.TIMESTAMP       = ? " +
					" where " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNoteIds, packingNoteIds.size());
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
