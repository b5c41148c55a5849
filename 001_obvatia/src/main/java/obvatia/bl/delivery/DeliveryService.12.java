package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.product.IPDRegistrationUnit;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

	private IPDPackingNote pdPackingNote;
	private IPDStop pdStop;
	private IPDRouteControl pdRouteControl;
	private IPDPackingNoteContainer pdPackingNoteContainer; //packing note lines or containers
	private IPDTransportArticle pdTransportArticle;
	private IPDCustomerActivities pdCustomerActivities;
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDRegistrationUnit pdRegistrationUnit;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDClientDeliveryNote pdClientDeliveryNote;
	private IPDWorkOrder pdWorkOrder;

	/**
	 * Create packing note for unique curtain scanned
	 * 
	 * @param uniqueCurtain
	 * @return created packing note
	 * @throws ServerArchipelException
	 */
	private PackingNote createPackingNoteForUniqueCurtain(UniqueCurtain uniqueCurtain) throws ServerArchipelException {
		PackingNote pn = new PackingNote();
		pn.setEmployee(getSession().getSysUserProfile().getEmployee());
		pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(new java.sql.Date(System.currentTimeMillis()));
		pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));
		pn.setRemark(uniqueCurtain.getDistributionPoint().getRemarkOnDeliveryNote());
		pn.setDistributionPoint(uniqueCurtain.getDistributionPoint());
		pn.setDeliveryPoint(uniqueCurtain.getDistributionPoint().getDeliveryPoint());
		pn.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession());

		StandardDelivery stdDelivery = null;
		// Only an ID above zero counts as a standard delivery; otherwise the default transport
		// article is used.
		long standardDeliveryID = pdStandardDelivery
				.getDeliveryStandardForDistributionPoint(uniqueCurtain.getDistributionPoint().getID());
		if (standardDeliveryID > 0) {
			stdDelivery = new StandardDelivery(standardDeliveryID);
			pdStandardDelivery.loadInfo(stdDelivery);
		}

		pn.setTransportArticle(
				stdDelivery != null ? stdDelivery.getTransportArticle() : (TransportArticle) pdTransportArticle.getDefaultTransportArticle());
		pn.setProcessBU(uniqueCurtain.getBusinessUnit());
		List<CustomerActivities> customerActivities = pdCustomerActivities
				.getCustomerActivitiesForUniqueCurtain(uniqueCurtain.getPrimaryID());
		// The first customer activity decides the internal processing unit; if there is none, or
		// it has no unit, the session's current business unit is used. The invoice unit below
		// follows the same rule.
		pn.setInternalProcessingBU(customerActivities.isEmpty() || customerActivities.get(0).getInternalProcessingBU() == null
				? getSession().getCurrentBusinessUnit() : customerActivities.get(0).getInternalProcessingBU());
		Date deliveryDate = customerService.getNextDeliveryDateForCustomer(
				uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().getID(), new Date(System.currentTimeMillis()));

		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);

		RouteStop routeStop = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate,
				uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().getID(), pn.getDeliveryPoint().getID());
		// The stop is looked up through the packing note's customer, which comes from the delivery
		// point set above, while the route stop uses the distribution point's customer.
		Stop stop = pdStop.getStopForCustomerForDate(pn.getCustomer().getID(), deliveryDate);
		// The route, and with it the route control below, is only set when the delivery scheme
		// yields a route stop for that date; otherwise the packing note has no route and no route
		// control.
		if (routeStop != null)
			pn.setRoute(routeStop.getRoute());
		pn.setStop(stop);
		pn.setCleanReturn(false);
		pn.setSequenceNumber((byte) 1);
		pn.setOccupancy((short) 0);
		pn.setInvoiceBU(customerActivities.isEmpty() || customerActivities.get(0).getInvoiceBusinessUnit() == null
				? getSession().getCurrentBusinessUnit() : customerActivities.get(0).getInvoiceBusinessUnit());
		pn.setOrigin(17);

		if (pn.getRoute() != null) {
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), deliveryDate);
			pn.setRouteControl(rc);
		}
		pn.setOriginalDate(deliveryDate);
		pn.setDeliveryDate(deliveryDate);
		pn.setEndDateForUse(deliveryDate);
		// Shown on the invoice appendix only when the customer suppresses batch printing of
		// delivery notes and the company short name matches the BDE customer code, ignoring case.
		pn.setShowOnInvoiceAppendix(
				uniqueCurtain.getDistributionPoint().getDepartment().getCustomer().isSuppressPrintDelNoteBatch()
						&& CustomerCode.BDE.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()));
		pn.setSystemUserID(getSession().getSysUserProfile().getID());
		pn.setCreationTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		pdPackingNote.create(pn);

		// The container is created after the packing note so that the note's ID exists for the
		// container's packing note ID and sequence number.
		createPackingNoteContainerForUniqueCurtain(uniqueCurtain, pn);
		return pn;
	}

	/**
	 * Transform unique curtain into packing note container
	 * 
	 * @param uniqueCurtain
	 * @param pn
	 * @return created packing note container
	 * @throws ServerArchipelException
	 */
	private PackingNoteContainer createPackingNoteContainerForUniqueCurtain(UniqueCurtain uniqueCurtain, PackingNote pn)
			throws ServerArchipelException {
		// Reloads the note so its ID and stored values are current before the container refers to
		// it.
		pdPackingNote.loadInfo(pn);
		pdRegistrationUnit.load(uniqueCurtain.getWeighingCategory().getRegistrationUnit());
		int decimals = uniqueCurtain.getWeighingCategory().getRegistrationUnit().getDecimals();
		PackingNoteContainer pnc = new PackingNoteContainer();
		pnc.setPackingNoteID(pn.getID());
		pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pn.getID()));
		pnc.setWeighingCategory(uniqueCurtain.getWeighingCategory());
		pnc.setTareWeight(0.0);

		// Extra input with charge unit 1 charges by area: length times width times 0.0001, e.g.
		// 200 by 150 gives 3.0. Setting ROUNDINGMETHODSPECIALWCPC 1 uses the special rounding,
		// otherwise the value is rounded to the registration unit's decimals.
		if (uniqueCurtain.getWeighingCategory().isExtraInput()
				&& uniqueCurtain.getWeighingCategory().getChargeUnit() == 1) {
			pnc.setSpecialQuantity(1);

			int roundingMethodSetting = systemSettingsAndModulesMgr.getIntSettingValue("ROUNDINGMETHODSPECIALWCPC");
			if (roundingMethodSetting == 1) {
				pnc.setGrossWeight(ABSNumberUtils.roundingMethodSpecialWCPC(
						uniqueCurtain.getLength() * uniqueCurtain.getWidth() * 0.0001));
			} else {
				pnc.setGrossWeight(ABSNumberUtils.round(uniqueCurtain.getLength() * uniqueCurtain.getWidth() * 0.0001, decimals));
			}
			pnc.setSpecialLength(uniqueCurtain.getLength());
			pnc.setSpecialWidth(uniqueCurtain.getWidth());
		} else if (uniqueCurtain.getWeighingCategory().getChargeUnit() == 2) {
			pnc.setSpecialQuantity(1);
			pnc.setSpecialLength(-999);
			pnc.setSpecialWidth(-999);
			pnc.setGrossWeight(1.0);
		} else {
			pnc.setSpecialQuantity(-999);
			pnc.setSpecialLength(-999);
			pnc.setSpecialWidth(-999);
			pnc.setGrossWeight(uniqueCurtain.getWeight());
		}

		pnc.setWeightDecimals(decimals);
		pnc.setSoilPortion(0.0);
		pnc.setWeighingSequencenr(null);
		pnc.setWeighingTimestamp(null);
		pnc.setUniqueCurtain(uniqueCurtain);
		pnc.setCutainScanTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		pdPackingNoteContainer.create(pnc);
		return pnc;
	}

	/**
	 * Links packing notes to given route control.
	 * 
	 * @param routeControl
	 * @param packingNotes
	 * @param invoiceLogger
	 * @throws ServerArchipelException
	 */
	public void assignPackingNotesToRC(RouteControl routeControl, List<PackingNote> packingNotes,
			InvoiceLogger invoiceLogger) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res", getSession().getLocale());
		writeMessageInInvoiceLog(res.getString("msgStart_Assign_not_linked"), invoiceLogger);

		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
		// Each note gets the route control on its stop; a stop with services 1 is reset to 0 and
		// stored before the note is updated with the stop.
		for (Iterator iter = packingNotes.iterator(); iter.hasNext();) {
			try {
				PackingNote packingNote = (PackingNote) iter.next();
				pdStop.loadInfo(packingNote.getStop());
				packingNote.getStop().setRouteControl(routeControl);
				if (packingNote.getStop().getServices() == 1) {
					packingNote.getStop().setServices(0);
					pdStop.store(packingNote.getStop());
				}
				pdPackingNote.updatePackingNoteWithStopForDelivery(packingNote.getID(), packingNote.getStop());

				if (hasRESIDENTDELNOTE) {
					// Client delivery notes are only updated when the module is present and the
					// note's origin, read back from the database, is 13.
					long origin = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "ORIGIN", packingNote.getID());

					if (origin == 13L) {
						pdClientDeliveryNote.updateAllCDNsBelongingToPN(packingNote.getStop(), packingNote.getID());
					}
				}

				writeMessageInInvoiceLog(createAssignNotLinkedMessageLine(res, packingNote), invoiceLogger);
			} catch (ServerArchipelException ex) {
				String originalMessage = "";
				if (ex.getOriginalMessage() != null)
					originalMessage = ABSStringUtils.substr(ex.getOriginalMessage().replaceAll("[().\n]", " "), 10);

				writeErrorMessageInInvoiceLog("\tError " + ex.getMessage() + " " + originalMessage.toUpperCase(),
						invoiceLogger);
				throw ex;
			}
		}
		// The route control's packing status is updated once, after all notes are assigned.
		pdRouteControl.loadInfo(routeControl);
		pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(routeControl, true);

		writeMessageInInvoiceLog(res.getString("msgFinish_Assign_not_linked"), invoiceLogger);
	}

	private static String createAssignNotLinkedMessageLine(ABSResourceBundle res, PackingNote packingNote) {
		return res.getString("msgCreated_packing_or_delivery_note") + " " + packingNote.getNoteNumber() + " "
				+ res.getString("Customer") + " " + packingNote.getDeliveryPoint().getCustomer().getNumber() + " "
				+ res.getString("Delivery_date") + " " + new SimpleDateFormat("dd-MM-yyyy").format(packingNote.getDeliveryDate())
				+ ".";
	}

	/**
	 * A null logger means no logging; both helpers skip writing then.
	 */
	private static void writeMessageInInvoiceLog(String msg, InvoiceLogger invoiceLogger) {
		if (invoiceLogger != null)
			invoiceLogger.writeMessage(msg, true);
	}

	private static void writeErrorMessageInInvoiceLog(String msg, InvoiceLogger invoiceLogger) {
		if (invoiceLogger != null)
			invoiceLogger.setErrorMessage(true, msg);

	}

	/**
	 * @param dtoGeneratePackingNote
	 * @param pl
	 * @throws ServerArchipelException
	 */
	public void generatePackingNotes(CallbackObject pl, DTOGeneratePackingNote dtoGeneratePackingNote)
			throws ServerArchipelException {
		// The long values from the client are turned into dates before generation; the deadline
		// keeps its time of day.
		dtoGeneratePackingNote.setDeliveryDate(ABSDateUtils.fromLongToDate(dtoGeneratePackingNote.getLdeliveryDate()));
		dtoGeneratePackingNote
				.setProductionDate(ABSDateUtils.fromLongToDate(dtoGeneratePackingNote.getLproductionDate()));
		dtoGeneratePackingNote.setPackDeadlineDate(ABSDateUtils.fromLongToTime(dtoGeneratePackingNote.getLpackDeadlineDate()));

		PackingNoteGenerationRSC packingNoteGenerator = Main.getBean(PackingNoteGenerationRSC.class);
		packingNoteGenerator.setGeneratePrePackingNotes(dtoGeneratePackingNote.isGeneratePrePackingNotes());

		// generation of packing notes can be done per logged in bu
		// or for possible internal processing business units
		List<BusinessUnit> processingBusinessUnitList = new ArrayList<BusinessUnit>();
		// With the internal BU filter, generation runs once per processing business unit found for
		// the current unit and serviced plant; an empty list generates nothing. Without it, only
		// the current unit is used.
		if (dtoGeneratePackingNote.isFilterForInternalBU()) {
			processingBusinessUnitList = pdCustomerActivities.getProcessingBUForInternalCalcAndPlant(
					getSession().getCurrentBusinessUnit().getID(), dtoGeneratePackingNote.getServicedPlantID());
		} else {
			// - current logged in BU
			processingBusinessUnitList.add(getSession().getCurrentBusinessUnit());
		}
		for (BusinessUnit processingBusinessUnit : processingBusinessUnitList) {
			try {
				// The same DTO is reused for each unit, so only the processing business unit
				// differs between runs.
				dtoGeneratePackingNote.setProcessingBusinessUnit(processingBusinessUnit);
				packingNoteGenerator.generatePackingNotes(pl, dtoGeneratePackingNote);
			} catch (ProcessCancelledException pce) {
				ExceptionHandlerServer.addToLogOnly("Generate packing notes was cancelled by the user!");
				throw pce;
			}
		}
	}

	public ArrayList getPackingNotesForRouteControl(RouteControl routeControl, String minPlantDep, String maxPlantDep,
			boolean showOnlyFromInternalBU) throws ServerArchipelException {
		return pdPackingNote.getPackingNotesForRouteControl(routeControl, minPlantDep, maxPlantDep, showOnlyFromInternalBU);
	}

	/**
	 * Delete stops which were not visited.
	 * 
	 * @param pl
	 * @param notVisitedStops
	 * @throws ServerArchipelException
	 */
	public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			int deleteNotVisitedStopsValue = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
			proxyPL.setNoOfUnitsBar(notVisitedStops.size());
			for (Iterator iter = notVisitedStops.iterator(); iter.hasNext();) {
				StopVO stopVO = null;
				Stop stop = null;
				Object obj = iter.next();

				if (obj instanceof StopVO) {
					stopVO = (StopVO) obj;
				} else { // obj instanceof Stop
					stop = (Stop) obj;
				}

				proxyPL.setMessage(
						(stopVO != null ? stopVO.getStopNo() : stop.getStopNumber()) + "\t\t" + 
						(stopVO != null ? stopVO.getCustomerNo() : stop.getCustomer().getNumber()) + " "
								+ (stopVO != null ? stopVO.getCustomerName() : stop.getCustomer().getName()));

				// A list element is either a StopVO or a Stop; every ID, number and name below is
				// taken from whichever one is present, so any other element type fails the cast
				// above.
				pdPackingNote.unlinkPNFromStop((stopVO != null ? stopVO.getID() : stop.getID()));
				pdWorkOrder.unlinkCancelledWOFromStop((stopVO != null ? stopVO.getID() : stop.getID()));
				pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "SOILTICKET");
				pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "PROOFOFVISITHISTORY");
				pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "CONTACT");
				// With setting DELETENOTVISITEDSTOPS equal to 4 the stop row is kept and only its
				// status column is set to 1; any other value removes the stop. The unlink calls
				// above run in both cases, so the stop ends up without packing notes, cancelled
				// work orders, soil tickets, visit history or contacts either way.
				if (deleteNotVisitedStopsValue == 4) {// set the stop status instead of removing the stop
					pdStop.updateColumn("STOP", "STATUS", (stopVO != null ? stopVO.getID() : stop.getID()),
							Integer.valueOf(1));
				} else {
					pdStop.remove((stopVO != null ? stopVO.getID() : stop.getID()));
				}
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException pce) {
			// Canceled by user
		} catch (Exception ex) {
			// Any failure stops the loop; stops already processed stay processed and the error is
			// reported to the progress listener rather than thrown to the caller. A user cancel is
			// swallowed silently, and the finally block closes the progress in every case.
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, "");
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

}
