package obvatia.bl.delivery;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.ors.CRBCustomerStatus;
import obvatia.bl.ors.DTOCleanroomInfo;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.ors.CleanroomBatchPDHelper;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {
	private IPDPackingNote pdPackingNote;
	private IPDProduct pdProduct;
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDRouteControl pdRouteControl;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDTransportArticle pdTransportArticle;
	private IPDCleanroomBatch pdCleanroomBatch;
	private IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	private IPDCleanCountDelivery pdCleanCountDelivery;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	public List<PackingNote> generateDeliveryNoteForCleanroomBatch(ProxyCallbackProgressListener proxyPL, DTOCleanroomInfo dto) throws ServerArchipelException {
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		// The scan procedures are initialized once and shared by every packing note generated in
		// this call.
		scanProcedures.initialize(null);
		Status status = new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale()));
		TransportArticle ta = (TransportArticle) pdTransportArticle.getDefaultTransportArticle();
		// Uses -1 as the employee ID when the session profile has no employee.
		long employeeID = getSession().getSysUserProfile().getEmployee() != null ? getSession().getSysUserProfile().getEmployee().getID() : -1L;
		// The -1 batch job content is passed to every packing note line created here.
		BatchJobContent dummyBatchJobContent = new BatchJobContent(-1L);

		ArrayList<PackingNote> deliveryNotes = new ArrayList<>();
		int crbDeliveryNotePerBatchSS = 0;
		try {
			crbDeliveryNotePerBatchSS = systemSettingsAndModulesMgr.getIntSettingValue("CRBDELIVERYNOTEPERBATCH");
		} catch (Exception e) {
			// If the setting cannot be read, 0 is used. With 0, clean counts reuse an existing
			// packing note for the same distribution point, delivery point and date instead of
			// getting a new one.
			ExceptionHandlerServer.handleWithLogOnly(e, "");// default = 0
			crbDeliveryNotePerBatchSS = 0;
		}
		List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList = null;
		if(dto.isScanPerBatch()) {
			deliveryAndRoutesforCleanroomBatchList = pdCleanroomBatchCustomer.getDeliveryDateAndRouteForCleanroomBatch(dto.getBatchID());
		} else {
			deliveryAndRoutesforCleanroomBatchList = pdCleanroomBatchCustomer.getDeliveryDateAndRouteForCleanroomBatchList(dto.getDistribPointID(), dto.getDeliveryDate());		
		}				
		ArrayList<Object> errors = new ArrayList<Object>();

		boolean canCloseBatch = true;
		for (DTOPackingNoteForCleanroomBatch deliveryAndRouteForCleanroomBatch : deliveryAndRoutesforCleanroomBatchList) {
			long cleanroomBatchCustomerID = deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getID();
			if (dto.isScanPerBatch()) {
				createPackingNoteForDeliveryDateAndRouteControl(proxyPL, dto.getBatchID(), dto.getBatchNumber(), status, ta, employeeID, dummyBatchJobContent, deliveryNotes, errors,
						deliveryAndRouteForCleanroomBatch, crbDeliveryNotePerBatchSS, scanProcedures, cleanroomBatchCustomerID);
			} else {
				createPackingNoteForDeliveryDateAndRouteControl(proxyPL, deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getCleanroomBatch().getID(), deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getCleanroomBatch().getCleanRoomBatchNumber(), status, ta, employeeID, dummyBatchJobContent, deliveryNotes, errors,
						deliveryAndRouteForCleanroomBatch, crbDeliveryNotePerBatchSS, scanProcedures, cleanroomBatchCustomerID);
			}

			// an error of type String keeps the batch from being closed
			boolean generatedWithErrors = errors.stream().anyMatch(err -> err instanceof String);
			// The errors list is shared by every entry of the loop. A String error from any
			// earlier entry keeps canCloseBatch false for the rest of the run.
			if(generatedWithErrors) {
				canCloseBatch = false;
			}
			
		}
		// Closing happens only when no entry produced a String error. Then every entry in the list
		// is marked closed, including entries that produced no packing note.
		if (canCloseBatch) {
			updateCRBStatusToClosed(deliveryAndRoutesforCleanroomBatchList);
			List<Long> cleanroomBatchIDList = new ArrayList<Long>();
			if(dto.isScanPerBatch()) {
				cleanroomBatchIDList.add(dto.getBatchID());
			} else {
				// When not scanning per batch, a batch is completed only if all of its customer
				// entries are already closed. This check runs after updateCRBStatusToClosed for
				// that reason.
				cleanroomBatchIDList = getListForBatchPerCustomer(deliveryAndRoutesforCleanroomBatchList);
			}
			
			pdCleanroomBatch.updateCleanroomBatchStatusToCompleted(cleanroomBatchIDList);		
		}

		return deliveryNotes;
	}

	private List<Long>getListForBatchPerCustomer(List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList){
		CleanroomBatchPDHelper helper = Main.getBean(CleanroomBatchPDHelper.class);
		List<Long> cleanroomBatchIDList = new ArrayList<Long>();
		deliveryAndRoutesforCleanroomBatchList.forEach(p -> {
			boolean hasAllCBCClosed = false;
			try {
				hasAllCBCClosed = helper.hasAllCRBCClosed(p.getCleanroomBatchCustomer().getCleanroomBatch().getID());
			} catch (ServerArchipelException e) {
				// If the check throws, the batch counts as not fully closed and its ID is left out
				// of the completion update.
				ExceptionHandler.handle(e);				
			}
			if(hasAllCBCClosed) {
				cleanroomBatchIDList.add(p.getCleanroomBatchCustomer().getCleanroomBatch().getID());
			}
		});
		return cleanroomBatchIDList;
	}


	private void updateCRBStatusToClosed(
			List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList)
					throws ServerArchipelException {
		for(DTOPackingNoteForCleanroomBatch dto: deliveryAndRoutesforCleanroomBatchList) {
			try {
				pdCleanroomBatchCustomer.updateColumn("CLEANROOMBATCHCUSTOMER", "CRBCUSTOMERSTATUS",dto.getCleanroomBatchCustomer().getID(), CRBCustomerStatus.CLOSED.get());
			} catch (ServerArchipelException e) {
				// A failing update is handled and the loop goes on, so the remaining entries are
				// still marked closed.
				ExceptionHandlerServer.handle(e);
			}
		}		
	}


	private void createPackingNoteForDeliveryDateAndRouteControl(ProxyCallbackProgressListener proxyPL, long cleanroomBatchID, long cleanroomBatchNumber, Status status,	TransportArticle ta, long employeeID, BatchJobContent dummyBatchJobContent, ArrayList<PackingNote> deliveryNotes,
			ArrayList errors, DTOPackingNoteForCleanroomBatch deliveryAndRouteForCleanroomBatch, int crbDeliveryNotePerBatchSS,  ScanProcedures scanProcedures, long cleanroomBatchCustomerID) throws ServerArchipelException {
		
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(getSession().getCurrentLanguage().getCode()));
		
		proxyPL.setMessage("\n" + res.getString("msgBusinessUnit") + ": " + getSession().getCurrentBusinessUnit().getDescription() + ", " + res.getString("msgCleanRoomBatchNo") + ": " + cleanroomBatchNumber + ", "
				+ res.getString("msgCleanRoomBatchCustomerID") + ": " + cleanroomBatchCustomerID);
		
		// Stays -1 when the entry has no route for the delivery date, and is passed that way to
		// the route control lookup.
		long routeID = -1L;
		if (deliveryAndRouteForCleanroomBatch.getRouteForDeliveryDate() != null) {
			routeID = deliveryAndRouteForCleanroomBatch.getRouteForDeliveryDate().getID();
		}

		Date deliveryDate = deliveryAndRouteForCleanroomBatch.getDeliveryDate();

		/*
		 * 1. Generate delivery note
		 */
		ArrayList<DeliveryScan> deliveryScans = pdDeliveryScan.getAllDeliveryScansForBatchAndDistributionPoint(cleanroomBatchNumber, deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchCustomerID);
		if (deliveryScans != null && !deliveryScans.isEmpty()) {
			// remove already processed delivery scans
			Iterator it = deliveryScans.iterator();
			// This count is taken before scans that already belong to a packing note are removed.
			proxyPL.setMessage(res.getString("msgNoDeliveryScansToProcess") + ": " + deliveryScans.size());
			while (it.hasNext()) {
				DeliveryScan ds = (DeliveryScan) it.next();
				// Scans already assigned to a packing note are dropped, so doProcess only receives
				// scans that still need one.
				if (ds.getPackingNote() != null) {
					it.remove();
					continue;
				}
				// set the extended delivery (scan) transport object
				DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
				pdDistributionPoint.load(dp);
				DistributionPointLink dpl = new DistributionPointLink(ds.getDistributionPointLink().getID());
				dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
				DepartmentLink depLink = new DepartmentLink(dp.getDepartment().getID());
				Department dept = new Department(depLink.getID());
				pdDepartment.loadInfo(dept);
				depLink.setDepartmentNumber(dept.getNumber());
				CustomerLink custLink = ds.getCustomerLink();
				Customer cust = new Customer(custLink.getID());
				pdCustomer.loadInfo(cust);
				custLink.setCustomerNumber(cust.getNumber());
				depLink.setCustomerLink(custLink);
				dpl.setDepartmentLink(depLink);
				ds.setDistributionPointLink(dpl);
			}
		} else {
			proxyPL.setMessage(res.getString("msgNoDeliveryScans") + ", " + res.getString("msgDistributionPoint") + ": " + deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID());
		}
		
		// route control for the route and delivery date
		RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate);
		
		// create PN																				
		PlantDepartment plantDepartment = getSession().getWorkstation().getPlantDepartment();
		long plantDepartmentID = plantDepartment.getID();
		long processBU = getSession().getCurrentBusinessUnit().getID();

		DeliveryScansToPNProcessor delScansToPnProcessor = Main.getBean(DeliveryScansToPNProcessor.class);
		DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
		buDto.setProcessingBusinessUnitID(processBU);
	
		PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
		pnlpo.setBjc(dummyBatchJobContent).setProcessingPlantDepartmentID(plantDepartmentID).setCleanroomBatchID(cleanroomBatchID).setCleanroomBatchCustomerID(cleanroomBatchCustomerID).setBuDto(buDto);
		
		DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
		po.setEmployeeID(employeeID)
		.setDeliveryDate(deliveryDate)
		.setPlantDepartment(plantDepartment)
		.setBuDto(buDto);

		List<PackingNote> notes = delScansToPnProcessor.doProcess(deliveryScans, proxyPL, rc, errors, false, scanProcedures, po,  pnlpo);
		if (notes != null && !notes.isEmpty()) {
			for (PackingNote pn : notes) {
				List<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
				if (packingNoteLines == null)
					packingNoteLines = new ArrayList<>();
				// Every line the processor returned is flagged 'X' before the clean count lines
				// are merged in. The 'I'/'U' handling below only looks at the lines returned for
				// clean counts.
				packingNoteLines.forEach(pnl -> pnl.setDbFlag('X'));
				deliveryNotes.add(pn);
				// 2. Add the clean count lines to the packing note
				createPackingNoteForLinesForCleanCounts(proxyPL, res, cleanroomBatchID, deliveryDate, pn, dummyBatchJobContent, cleanroomBatchCustomerID);
			}
		}

		List<DTOCleanCountsForPackingNote> cleanCountsForPackingNote = pdCleanCountDelivery.getCleanCountsForPackingNotes(deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchID, deliveryDate);
		for (DTOCleanCountsForPackingNote cleanCountToPack : cleanCountsForPackingNote) {
			PackingNote pn = null;
			PackingNote existingPN = null;
			// The lookup for an existing packing note runs only when the setting is 0. For any
			// other value a new note is always built.
			if (crbDeliveryNotePerBatchSS == 0) {
				existingPN = pdPackingNote.existsPackingNoteForDistributionPoint(cleanCountToPack.getDistributionPoint().getID(),  cleanCountToPack.getDeliveryPoint().getID() ,deliveryDate);
			}
			// reuse the existing packing note unless one packing note per batch is configured
			if (crbDeliveryNotePerBatchSS == 0&& existingPN != null) {
				// setting the existing PN as the current one to be used in the process
				pn = existingPN;
			} else {
				DeliveryNoteForDeliveryNoteGeneration delNote = new DeliveryNoteForDeliveryNoteGeneration();
				
				boolean settlementActive = ABSServerUtils.getBooleanSetting(getSession().getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
				
				delNote.setEmployeeID(employeeID)
				.setDeliveryDate(deliveryDate)
				.setDipDescr(cleanCountToPack.getDistributionPoint().getRemarkOnDeliveryNote())
				.setPnRemark(cleanCountToPack.getDistributionPoint().getRemarkOnPackingNote())
				.setDipID(cleanCountToPack.getDistributionPoint().getID())
				.setCustNo(cleanCountToPack.getCustomer().getNumber())
				.setDelPointID(cleanCountToPack.getDeliveryPoint().getID())
				.setPlantDepartment(plantDepartment)
				.setTa(ta)
				.setCustomerID(cleanCountToPack.getCustomer().getID())
				.setStatus(status)
				.setExcludeInvoicedRouteControls(settlementActive);
				
				// The settlement setting decides whether invoiced route controls are excluded when
				// the new note is built.
				pn = Main.getBean(PackingNoteCreator.class).create(proxyPL, delNote);				
			}
			proxyPL.setMessage(res.getString("msgCreate_delivery_notes"));
			String createUpdatePN = "";
			// A positive ID means the note is already stored, for example a reused existing note.
			// Otherwise it is created first, so it has an ID before its lines are stored and
			// before it is linked to the cleanroom batch customer.
			if (pn.getID() > 0) {
				 createUpdatePN = res.getString("msgUpdated_delivery_note");
			} else {
				pn.setID(pdPackingNote.create(pn));
				createUpdatePN = res.getString("msgCreated_delivery_note");
			}
			
			proxyPL.setMessage(createUpdatePN + " " + pn.getNoteNumber() + " " + res.getString("Customer") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " + res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " +  res.getString("distribution_point") + " " + pn.getDistributionPoint().getDistributionPointNumber() + " " + res.getString("Delivery_date") + " "+ new SimpleDateFormat("dd-MM-yyyy").format(pn.getDeliveryDate()) + ".");
			deliveryNotes.add(pn);
			
			// 2. Add the clean count lines to the packing note
			createPackingNoteForLinesForCleanCounts(proxyPL, res, cleanroomBatchID, deliveryDate, pn, dummyBatchJobContent, cleanroomBatchCustomerID);
			
		}
		
		// debug level 6: report the number of processed delivery scans
		int debugLevel = 0;
		try {
			debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError_getting_system") + " DEBUG_LEVEL");
			debugLevel = 0;
		}

		// This is reported only at debug level 6, and only when scans were found. It re-reads the
		// scans with the extra false argument and reports how many there are.
		if (debugLevel == 6 && deliveryScans != null && !deliveryScans.isEmpty()) {
			ArrayList<DeliveryScan> deliveryScansProcessed = pdDeliveryScan.getAllDeliveryScansForBatchAndDistributionPoint(cleanroomBatchNumber, deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchCustomerID, false);
			proxyPL.setMessage(res.getString("msgNoDeliveryScansProcessed") + ": " + deliveryScansProcessed.size());
		}						
	}

	/** Creates or updates the clean count delivery lines of the packing note and stores it. */
	private void createPackingNoteForLinesForCleanCounts(ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, long cleanroomBatchID, Date deliveryDate, PackingNote pn, BatchJobContent bjc, long cleanroomBatchCustomerID)
			throws ServerArchipelException {
		PackingNoteLineCreator pnlCreator = Main.getBean(PackingNoteLineCreator.class);
		// Uses -1 as the distribution point ID when the note has none.
		List<CleanCountDelivery> cleanCountDeliveryList = pdCleanCountDelivery.getCleanCountDeliveriesForCleanroomBatch(pn.getDistributionPoint() != null ? pn.getDistributionPoint().getID() : -1L, cleanroomBatchID, deliveryDate);
		List<PackingNoteLine> newPackingNoteLines = pnlCreator.createOrUpdateLinesForCCD(pn, cleanCountDeliveryList, bjc);
		if (newPackingNoteLines != null) {
			// The invoice business unit is set only when the note had no lines before this call.
			// It is taken from the product of the first new line. For example, a reused note that
			// already has lines keeps its invoice business unit.
			boolean firstPNL = true;
			if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty())
				firstPNL = false;
			for (PackingNoteLine pnl : newPackingNoteLines) {
				if (firstPNL) {// the invoice business unit is taken from the first line only
					pn.setInvoiceBU(
							pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(), pnl.getProduct().getID(), false, true, true));
				}
				// Only lines flagged 'I' are added to the note and only lines flagged 'U' are
				// updated. Lines with any other flag are ignored here.
				if (pnl.getDbFlag() == 'I') {
					pn.addPackingNoteLine(pnl);
				} else if (pnl.getDbFlag() == 'U')
					pnlCreator.updateLine(pn, pnl);
				firstPNL = false;
			}
		}

		// These flags are set before store so that they are saved together with the lines.
		pn.setCleanroomBatch(true);
		pn.setOrigin(0);

		// The note is stored before it is linked and before its route control status is updated,
		// so those steps see the saved note.
		pdPackingNote.store(pn);

		// link the packing note to the cleanroom batch customer
		pdCleanroomBatchCustomer.updateColumn("CLEANROOMBATCHCUSTOMER", "CLEANROOMBATCHCUSTOMER_ID", cleanroomBatchCustomerID, "PACKINGNOTE_ID", pn.getID(), 1);
		
		// update route control
		updatePackingNoteStatusForRouteControl(pn);

		// debug level 6: print the packing note lines
		int debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
		if (debugLevel == 6)
			printPackingNoteLines(proxyPL, res, pn);
	}

}
