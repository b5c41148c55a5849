package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSSystemUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

	private IPDConsignmentNote pdConsignmentNote;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDPlant pdPlant;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCommunicationMethod pdCommunicationMethod;
	private ServerSessionMgr serverSessionMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Creates and persists one consignment note for a group of packing notes and links each of
	 * those notes to it. The business unit and, at level 4, the external order are taken from the
	 * first note only, so notes must be non-empty or get(0) throws.
	 */
	private ConsignmentNote createConsNoteWhenGenerate(ProxyCallbackProgressListener proxyPL, Date deliveryDate, Customer customer, Route detRoute, RouteStop detRouteStop, Department dep, DeliveryPoint dp, String externalOrder, List<PackingNote> notes) throws ServerArchipelException{
		ConsignmentNote consNote = new ConsignmentNote();
		consNote.setDeliveryDate(deliveryDate);
		//TODO: at this moment assume all packing notes have the same processing business unit
		consNote.setBusinessUnit(notes.get(0).getProcessBU());
		consNote.setCustomer(customer);
		if (customer != null && customer.getCommunicationMethod() != null && customer.getCommunicationMethod().getCode() == null){
			//when customer comes from customerlink = its from the list. communicationmethod is setID only and PropertiesChecked requires the obj.
			//load info for communicationmethod
			pdCommunicationMethod.loadInfo(customer.getCommunicationMethod());
		}
		consNote.setDepartment(dep);
		consNote.setDeliveryPoint(dp);
		consNote.setRoute(detRoute);
		// A missing route stop gives stop number 0 rather than failing.
		consNote.setStopNumber((detRouteStop == null)?0:detRouteStop.getStopNumber());
		// This dereferences customer without the null check used just above, so a null customer
		// throws here even though the communication method check tolerated it.
		if (customer.getConsignmentNoteLevel()==4) {
			consNote.setExternalOrder(notes.get(0).getReferenceNumber());
		} else {
			consNote.setExternalOrder(externalOrder);
		}
		// The EDI status is 1 only at consignment note level 4 with a non-empty reference on the
		// first note. Every other case, including level 4 with a null or empty reference, gets 0.
		if (customer.getConsignmentNoteLevel()==4 && notes.get(0).getReferenceNumber() != null && !notes.get(0).getReferenceNumber().isEmpty()) {
			consNote.setEdiStatus(1);
		} else {
			consNote.setEdiStatus(0);
		}
		// The note must be created before the packing notes are linked, because the linking uses
		// the generated ID.
		long id = pdConsignmentNote.create(consNote);
		consNote.setID(id);
		
		//for each note
		pdPackingNote.setNotesForConsignment(notes, consNote.getID());
		
		if (proxyPL!=null){
			proxyPL.setMessage("\t"+this.getResourceBundle().getString("ConsignmentNote")+" "+consNote.getNoteNumber());
		}
		return consNote;
		
	}

	/**
	 * Builds a session bound to the processing business unit and its plant. The workstation and
	 * user profile are copied from the current session, so that session must already exist.
	 */
	public Session createDummySessionForDeliveryNoteProcessing(final long processBusinessUnitId) throws ServerArchipelException {
		BusinessUnit processingBusinessUnit = new BusinessUnit(processBusinessUnitId);
		// The business unit must be loaded first, because its plant reference is only available
		// after that load.
		pdBusinessUnit.load(processingBusinessUnit);
		pdPlant.load(processingBusinessUnit.getPlant());
		Session dummySession = serverSessionMgr.createDummySession(processingBusinessUnit.getPlant());
		dummySession.setBusinessUnit(processingBusinessUnit);
		dummySession.setWorkstation(getSession().getWorkstation());
		dummySession.setSysUserProfile(getSession().getSysUserProfile());
		return dummySession;
	}
	/**
	 * Generation of Delivery notes.
	 * When processBU > 0 (=only via ComplenenessCheckScansAndCounts process - counting account) than a nested session is started for the business unit
	 * for which the debtor delivery note is generated
	 *
	 * @param processBU , the business unit for which items processed in the Complenenesscheckofscans process need to be generated
	 * when processBU equals default 0, then the session BU/plant is used for generating the delivery notes
	 * @return ArrayList of errors
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, long employeeID, ArrayList<RouteControl> routeControls, List<CustomerLink> customers, List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints, Date deliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, Date deliveryScansReferenceDate, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli) throws ServerArchipelException {
		return generateDeliveryNotesFromDeliveryScans(proxyPL, employeeID, routeControls, customers, departments, distributionPoints, deliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli, null);
	}

	/**
	 * Generation of Delivery notes.
	 * When processBU > 0 (=only via ComplenenessCheckScansAndCounts process - counting account) than a nested session is started for the business unit
	 * for which the debtor delivery note is generated
	 *
	 * @param processBU , the business unit for which items processed in the Complenenesscheckofscans process need to be generated
	 * when processBU equals default 0, then the session BU/plant is used for generating the delivery notes
	 * @return ArrayList of errors
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, long employeeID, ArrayList<RouteControl> routeControls, List<CustomerLink> customers, List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints, Date deliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, Date deliveryScansReferenceDate, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, PlantProcess plantProcess) throws ServerArchipelException {
		ArrayList errors = null;
		Session dummySession = null;
		boolean nestedSessionStarted = false;
		try {
			dummySession = getSession();
			// A separate session for processBU is used only by this dialog and only when processBU
			// is positive. In every other case the current session is reused as the nested
			// session.
			if ("ComplenenessCheckScansAndCounts".equals(dialogCode) && processBU > 0){
				dummySession = createDummySessionForDeliveryNoteProcessing(processBU);
			}

			ServerSessionMgr.startNestedSession(dummySession);
			// This flag is set only after startNestedSession returns. That way the finally block
			// ends a nested session only if one was really started, for example not when creating
			// the dummy session throws.
			nestedSessionStarted = true;

			DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
			PropertiesChecked dnpProp = new PropertiesChecked(null);
			dnpProp.setBooleanProperty("fromBatchDeliveryNote", fromBatchDeliveryNote);
			dnpProp.setProperty("dialogCode", dialogCode);
			dnp.initialize(dnpProp);
			if ("GarmentDeliveryNote".equals(dialogCode)) {
				DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
				buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitId);
				PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
				pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId)
					.setBuDto(buDto);
				DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
				po.setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setNoOfColli(noOfColli).setBuDto(buDto);
				// Invoice generation processing is switched on only without a plant process and
				// with exactly one route control. routeControls must therefore not be null.
				if (plantProcess==null && routeControls.size() == 1) {
					po.setInvoiceGenerationProcessing(true);
				}

				errors = dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, departments, distributionPoints, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, po, pnlpo, plantProcess);
			} else {
				DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
				buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitId);
				PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
				pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId)
					.setBjc(bjc).setShowallOutscanSort(showAllInOutscanSort).setBuDto(buDto);
				DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
				po.setNoOfColli(noOfColli).setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setBuDto(buDto);

				// The department and distribution point lists are cast to ArrayList, so callers of
				// this branch must pass ArrayList instances or a ClassCastException is raised.
				errors = dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, (ArrayList) departments, (ArrayList) distributionPoints, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection,	deliveryScansReferenceDate, deliveryPointsPerCustomerId, -1, null, deliveryScans, po, pnlpo);
			}

			boolean hasDispatchCards = systemSettingsAndModulesMgr.hasModule(ABSModules.DISPATCHCARDS);
			// Dispatch cards are printed only when the module is present and the server is not
			// Linux. They are also skipped for delivery lot outscans and when there are no
			// delivery scans.
			if (hasDispatchCards && !ABSSystemUtils.isLinuxOS()) {
				if (deliveryScans != null && !deliveryScans.isEmpty() && !"OutscanDeliveryLot".equals(dialogCode)) {
					for (RouteControl rc : routeControls) {
						long routeControlID = rc.getID();
						// A fresh printer bean is fetched and initialized for every route control,
						// so no state carries over between routes.
						PrintDispatchCardsToTextFile printDispatchCardsToTextFile = Main.getBean(PrintDispatchCardsToTextFile.class);
						printDispatchCardsToTextFile.initialize(deliveryDate);
						printDispatchCardsToTextFile.printDispatchCards(proxyPL, deliveryScans, routeControlID);
					}
				}
			}
		} catch (Exception e) {
			if (errors == null) {
				errors = new ArrayList();
			}
			errors.add("Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
			return errors;
		} finally {
			if (dummySession != null && nestedSessionStarted){
				ServerSessionMgr.endNestedSession();
			}
		}
		return errors;
	}

	public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger proxyPL, PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory)throws ServerArchipelException{
		return processDeliveryNote(proxyPL, pn, plant, correctionTicket, onSiteInventory, false);
	}

	public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger proxyPL, PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory, boolean updateEmailStatus)throws ServerArchipelException{
		try{
			// NOWAIT makes a locked packing note fail immediately instead of blocking.
			pdPackingNote.checkTimestamp((PackingNote)pn,"NOWAIT");
		} catch (RecordChangedException ex) {
			// The lock error is rethrown with the user ID and timestamp of the lock holder so the
			// caller can report them.
			throw new RecordChangedException(ex.getPOUpdateInfo(),this.getResourceBundle().getString("Packingnote_is_locked") + " User name : "+ex.getPOUpdateInfo().getSystemUserID() + " at timestamp : " + ex.getPOUpdateInfo().getTimestamp());
		} catch (ServerArchipelException sae){
			// Any other failure of the lock check rolls back the current transaction before it is
			// reported as a lock.
			Transaction.rollback();
			throw new ServerArchipelException(this.getResourceBundle().getString("Packingnote_is_locked"),sae.getOriginalMessage());
		}
		//TODO define the class where all setting keys are stored. Use this key in PackingNoteProcessor
		PropertiesChecked processingParameters = new PropertiesChecked(null);
		processingParameters.setBooleanProperty("correctionTicket", correctionTicket);
		processingParameters.setBooleanProperty("onSiteInventory", onSiteInventory);
		processingParameters.setBooleanProperty("updateEmailStatus", updateEmailStatus);
		PackingNoteProcessor pnp = Main.getBean(PackingNoteProcessor.class);
		return pnp.process( proxyPL,pn.getID(),plant,null,processingParameters);
	}


	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, Date deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID,	boolean checkInvoiceBU, boolean addRQA) throws ServerArchipelException{
		return addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID, fromContract, ts, deliveryDate, origin, processBusinessUnitID, internalProcBusinessUnitID,	checkInvoiceBU, addRQA, -1, false);
	}
	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, Date deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID,	boolean checkInvoiceBU, boolean addRQA, long correctionReasonCodeID, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException{
		List<PackingNoteLine> lines = null;
		try {
			// The timestamp check applies only to an existing packing note, that is, a positive
			// ID.
			if (packingNoteID > 0) {
				try{
					PackingNote pn = new PackingNote(packingNoteID);
					pn.setTimestamp(ts);
					pdPackingNote.checkTimestamp(pn);
				} catch (RecordChangedException ex) {
					throw new RecordChangedException(ex.getPOUpdateInfo(),this.getResourceBundle().getString("Packingnote_is_locked"));
				}
			}
			lines = pdPackingNoteLine.addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID, fromContract, deliveryDate, origin, processBusinessUnitID, internalProcBusinessUnitID,	checkInvoiceBU, addRQA, correctionReasonCodeID, hasInternalCalcAndOverallUniqueID);
		}catch (ServerArchipelException ex){
			// Errors are swallowed when no existing packing note is given, and the method then
			// returns null. For an existing note they propagate.
			if (packingNoteID > 0) {
				throw ex;
			}
		}
		return lines;
	}

	/**
	 * Reads the system setting and continues only when it is true. If reading the setting fails,
	 * the error is only logged and the setting is treated as false.
	 */
	public void createPackingNoteLinePerDeliverySchemeNoSER(PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
		boolean createPnlLinePerDelScheme=false;
		try {
			createPnlLinePerDelScheme = systemSettingsAndModulesMgr.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"can not create CREATEPNLLINEPERDELSCHEME");
		}
		if (!createPnlLinePerDelScheme) {
			return;
		}
		createPackingNoteLinePerDeliverySchemeNoSER(createPnlLinePerDelScheme, pnl, pn);
	}

	public void createPackingNoteLinePerDeliverySchemeNoSER(boolean createPnlLinePerDelSchemeSysSetting, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
		if (!createPnlLinePerDelSchemeSysSetting){
			return;
		}
		// The product list lookup uses today's date, not the delivery date. The packing note must
		// have a customer, and the line must have a product, size definition and finishing method.
		ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
		createPackingNoteLinePerDeliverySchemeNoSER(createPnlLinePerDelSchemeSysSetting, plpc, pnl, pn);
	}

	public void createPackingNoteLinePerDeliverySchemeNoSER(boolean createPnlLinePerDelSchemeSysSetting, ProductListPerCustomer plpc, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
		if (!createPnlLinePerDelSchemeSysSetting){
			return;
		}
		if (plpc == null){
			return;
		}
		ArrayList deliveryschemes = null;
		DeliverySchemeProcedures dsProcedures = null;
		// Delivery schemes are looked up only for lines that are not straight even exchange.
		// DeliverySchemeProcedures is obtained only when schemes are found, and the final overload
		// does nothing without it.
		if (!plpc.isStraightEvenExchange()){
			deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
			if (deliveryschemes != null){
				dsProcedures = Main.getBean(DeliverySchemeProcedures.class);
			}
		}
		createPackingNoteLinePerDeliverySchemeNoSER(dsProcedures, createPnlLinePerDelSchemeSysSetting, deliveryschemes, plpc, pnl, pn);
	}

	public void createPackingNoteLinePerDeliverySchemeNoSER(DeliverySchemeProcedures dsProcedures, boolean createPnlLinePerDelSchemeSysSetting, ArrayList deliveryschemes, ProductListPerCustomer plpc, PackingNoteLine pnl, PackingNote pn) {
		if (!createPnlLinePerDelSchemeSysSetting){
			return;
		}
		if (plpc == null){
			return;
		}
		if (dsProcedures == null){
			return;
		}
		// The first standard delivery line whose scheme is active on the packing note's delivery
		// date is chosen, in list order.
		if (!plpc.isStraightEvenExchange() && deliveryschemes!= null) {
			Iterator it = deliveryschemes.iterator();
			DeliveryScheme foundDS = null;
			StandardDeliveryLine foundSDL = null;

			while (it.hasNext() && foundDS == null) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
				DeliveryScheme ds = sdl.getDeliveryScheme();
				if (DeliverySchemeProcedures.isDeliverySchemeActive(ds, pn.getDeliveryDate())){
					foundDS = ds;
					foundSDL = sdl;
				}
			}
			// If no scheme is active, the first line is used. An empty scheme list makes get(0)
			// throw here.
			if (foundDS == null){ //use first with daten inactive/not available
				foundSDL = (StandardDeliveryLine) deliveryschemes.get(0);
				foundDS = foundSDL.getDeliveryScheme();
			}
			if (foundDS != null) {
				PnLinePerDelSchemeNonSee pnlds = new PnLinePerDelSchemeNonSee();
				pnlds.setPackingNoteLine(pnl);
				pnlds.setDeliveryScheme(foundDS);
				// 'I' marks the record for insertion. The full delivered amount is booked against
				// the chosen scheme, with nothing left to be delivered.
				pnlds.setDbFlag('I');
				pnlds.setStartDate(foundSDL.getDateActive());
				pnlds.setDeliveredQty(pnl.getDeliveredAmount());
				pnlds.setToBeDeliveredQty(0);
				pnl.addPnLinePerDelSchemeNonSee(pnlds);
			}
		}
	}
}
