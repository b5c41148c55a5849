package obvatia.bl.delivery;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDUniqueCurtain;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDProduct pdProduct;
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDPackingNoteContainer pdPackingNoteContainer;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDDeliveryVariations pdDeliveryVariations;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDUniqueCurtain pdUniqueCurtain;

	/**
	 * Returns a list whose first element tells whether a delivery scan exists for the line's
	 * product, size and finishing method on this note, followed by the unique item scan check
	 * results.
	 */
	public List<Object> validatePNL(long noteID, PackingNoteLine pnl) {

		boolean existsDS = false;
		List<Object> result = new ArrayList<>();

		// Any missing or negative ID skips the lookup and reports false instead of querying with
		// incomplete keys.
		if (pnl.getProduct() != null && pnl.getProduct().getID() > -1 && pnl.getSizeDefinition() != null
				&& pnl.getSizeDefinition().getID() > -1 && pnl.getFinishingMethod() != null
				&& pnl.getFinishingMethod().getID() > -1 && noteID > -1) {

			try {
				existsDS = pdDeliveryScan.existsDeliveryScanforProduct(pnl.getProduct().getID(),
						pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), noteID);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

		result.add(existsDS);

		List<Object> res = new ArrayList<>();
		try {
			res = pdPackingNoteLine.checkScansPackingNoteLineUniqueItemsForDeliveryNote(pnl.getID());
		} catch (ServerArchipelException e) {
			// On a failed check the fallback false and 0 keeps the result shape the caller reads,
			// at the cost of hiding the error except in the log.
			res = List.of(false, 0);
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		result.addAll(res);
		return result;
	}

	/**
	 * Generates garment delivery notes from the not yet processed delivery scans,
	 * grouped per driving date.
	 */
	public ArrayList processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL,
			RouteControl routeControl, PlantProcess plantProcess) throws ServerArchipelException {

		// With BATCHADDTOEXISTINGNOTE on, new notes are left open so later batches can add to
		// them; with it off, each generated note is finalized.
		boolean finalizePackingNote = !systemSettingsAndModulesMgr.getBooleanSettingValue("BATCHADDTOEXISTINGNOTE");
		long businessUnitID = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
		ArrayList result = new ArrayList<>();

		// Each driving date is processed on its own, so notes are never produced across two dates
		// in one call; map order is not fixed, so dates are handled in no set sequence.
		Map<Date, List<DTODeliveryScan>> deliveryScansPerDrivingDate = getNotProcessedDeliveryScansPerDrivingDateDate(routeControl, plantProcess);

		for (Map.Entry<Date, List<DTODeliveryScan>> entry : deliveryScansPerDrivingDate.entrySet()) {

			Date deliveryDate = entry.getKey();
			List<DTODeliveryScan> deliverScansPerDate = entry.getValue();

			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId = new HashMap<>();

			ArrayList<DeliveryScan> deliveryScans = new ArrayList<>();
			ArrayList<RouteControl> routeControls = new ArrayList<>();

			List<CustomerLink> customers = getCustomers(deliverScansPerDate);
			List<DepartmentLink> departments = getDepartments(deliverScansPerDate);
			List<DistributionPointLink> distributionPoints = getDistributionPoints(deliverScansPerDate);

			for (DTODeliveryScan ds : deliverScansPerDate) {

				RouteControl rcKey = ds.getRouteControl();
				if (rcKey == null)
					continue;

				// A route control without its own ID is keyed by its route's ID negated, e.g.
				// route 42 becomes -42, so scans on the same route share one entry while staying
				// apart from real positive route control IDs. This mutates the scan's RouteControl
				// object in place.
				if (rcKey.getID() < 0 && rcKey.getRoute() != null && rcKey.getRoute().getID() > 0) {
					rcKey.setID(rcKey.getRoute().getID() * -1);
				}

				if (!routeControls.contains(rcKey))
					routeControls.add(rcKey);

				HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId
						.get(rcKey.getID());

				if (deliveryPointsPerCustomerId == null)
					deliveryPointsPerCustomerId = new HashMap<>();

				ArrayList<Long> delPointsOfCustomer = deliveryPointsPerCustomerId.get(ds.getCustomer().getID());

				if (delPointsOfCustomer == null)
					delPointsOfCustomer = new ArrayList<>();

				// Delivery points are appended without checking for duplicates, so a point scanned
				// twice appears twice in the customer's list.
				delPointsOfCustomer.add(ds.getDeliveryPoint().getID());

				deliveryPointsPerCustomerId.put(ds.getCustomer().getID(), delPointsOfCustomer);
				deliveryPointsPerCustomerAndRouteControlId.put(rcKey.getID(), deliveryPointsPerCustomerId);

				// Only scans with dispatch cards become DeliveryScan entries; the -1 ID marks them
				// as new, unsaved objects.
				if (ds.getNumberDispatchCards() > 0) {
					DeliveryScan delS = new DeliveryScan(-1);
					delS.setCustomerLink(ds.getCustomer());
					delS.setNumberOfDispatchCards(ds.getNumberDispatchCards());
					deliveryScans.add(delS);
				}

			}

			// The figures 2 and 3 are the date selection mode and plant department selection
			// passed through unchanged to note generation.
			result.addAll(
					processGenerateGarmentDeliveryNotes(proxyPL, routeControls, customers, departments, distributionPoints, deliveryDate, deliveryScans,
							businessUnitID, "GarmentDeliveryNote", 2, finalizePackingNote,
							3, deliveryPointsPerCustomerAndRouteControlId, plantProcess));
		}

		return result;
	}

	private List<DistributionPointLink> getDistributionPoints(List<DTODeliveryScan> deliverScansPerDate) {
		// distinct() relies on the link class's equals; without value equality, one entry is kept
		// per scan.
		List<DistributionPointLink> distributionPoints = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getDistributionPoint)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));

		// An empty result is replaced by one -1 placeholder so the list handed to note generation
		// is never empty; the same rule holds for departments and customers.
		if (distributionPoints.isEmpty()) {
			distributionPoints.add(new DistributionPointLink(-1));
		}
		return distributionPoints;
	}

	private List<DepartmentLink> getDepartments(List<DTODeliveryScan> deliverScansPerDate) {
		List<DepartmentLink> departments = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getDepartment)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));

		if (departments.isEmpty()) {
			departments.add(new DepartmentLink(-1));
		}
		return departments;
	}

	private List<CustomerLink> getCustomers(List<DTODeliveryScan> deliverScansPerDate) {
		List<CustomerLink> customers = deliverScansPerDate.stream()
				.map(DTODeliveryScan::getCustomer)
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));

		if (customers.isEmpty()) {
			customers.add(new CustomerLink(-1));
		}
		return customers;
	}

	private Map<Date, List<DTODeliveryScan>> getNotProcessedDeliveryScansPerDrivingDateDate(RouteControl routeControl, PlantProcess plantProcess) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();

		long businessUnitID = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
		sc.addCondition("BDN_PROCESSING_BUSINESSUNIT_ID", 1, Long.valueOf(businessUnitID), 9);

		List<DTODeliveryScan> deliveryScansDTO;
		// A given route control limits the run to that route and driving date, with future dates
		// included, and to scans not flagged for scheduled generation; with no route control only
		// flagged scans for the process plant are taken.
		if (routeControl != null) {
			sc.addCondition("BDN_INCLUDE_FUTURE", 1, Boolean.valueOf(true), 9);

			sc.addCondition("BDN_ROUTE_CONTROL_ID", 1, Long.valueOf(routeControl.getID()), 9);

			sc.addCondition("BDN_DATE", 1, routeControl.getDrivingDate(), 9);

			sc.addEqualCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN", Boolean.FALSE);

			deliveryScansDTO = pdDeliveryScan.getAllNotProcessedDeliveryScans(0, sc);

		} else {
			sc.addEqualCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN", Boolean.TRUE);
			// A missing plant process or plant yields -1 as the plant filter value.
			long plantId = plantProcess != null && plantProcess.getPlant() != null ? plantProcess.getPlant().getID() : -1;
			sc.addCondition("SCHEDULED_PROCESS_GENERATE_GARMENT_DN_PLANT_ID", 1, Long.valueOf(plantId), 9);
			deliveryScansDTO = pdDeliveryScan.getAllNotProcessedDeliveryScans(0, sc);
		}

		// Every scan must carry a route control, because grouping reads its driving date and a
		// null route control here throws before any note is generated.
		return deliveryScansDTO.stream()
				.collect(Collectors.groupingBy(d -> d.getRouteControl().getDrivingDate(), HashMap::new,
						Collectors.toCollection(ArrayList::new)));
	}

	/**
	 * Runs generation of Garment Delivery Notes as Scheduled proccess,
	 * from modified DeliveryScans
	 */
	public ArrayList processGenerateGarmentDeliveryNotes(
			ProxyCallbackProgressListener dump,
			ArrayList<RouteControl> routeControls,
			List<CustomerLink> customers,
			List<DepartmentLink> departments,
			List<DistributionPointLink> distributionPoints,
			Date deliveryDate,
			ArrayList deliveryScans,
			long processBU,
			String dialogCode,
			int deliveryDateSelectionMode,
			boolean finalizePackingNotes,
			int plantDepartmentSelection,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId,
			PlantProcess plantProcess) throws ServerArchipelException {

		// The -1, null and false values leave the remaining filters of the general generator unset
		// for scheduled runs.
		return generateDeliveryNotesFromDeliveryScans(dump, -1, routeControls, customers, departments, distributionPoints,
				deliveryDate, -1, deliveryScans, null, false, false, processBU, dialogCode, -1, -1, null, deliveryDateSelectionMode,
				finalizePackingNotes, plantDepartmentSelection, null, deliveryPointsPerCustomerAndRouteControlId, 1, plantProcess);
	}

	/**
	 * This method cleans up the DeliveryVariations.
	 * It runs cleanUpDeliveryVariationsProcess() without a progress listener.
	 */
	public int cleanUpDeliveryVariationsSchedulledProcess(
			long lfromDeliveryDate,
			long ltoDeliveryDate,
			long lfromCreationDate,
			long ltoCreationDate,
			long minCustomerNo,
			long maxCustomerNo,
			long minDepartmentCode,
			long maxDepartmentCode,
			long minDistributionPointNo,
			long maxDistributionPointNo,
			int status,
			int quantity,
			int type,
			boolean origin1,
			boolean origin2,
			boolean origin3,
			boolean origin4,
			boolean origin5,
			boolean origin6,
			boolean origin7,
			boolean origin8,
			boolean origin9,
			boolean origin10,
			boolean origin14,
			int action,
			boolean onlyCurrentBUForDataHistory,
			boolean onlyCurrentBUForCustomer,
			boolean excludeRental) throws ServerArchipelException {

		return cleanUpDeliveryVariationsProcess(
				null,
				lfromDeliveryDate,
				ltoDeliveryDate,
				lfromCreationDate,
				ltoCreationDate,
				minCustomerNo,
				maxCustomerNo,
				minDepartmentCode,
				maxDepartmentCode,
				minDistributionPointNo,
				maxDistributionPointNo,
				status,
				quantity,
				type,
				origin1,
				origin2,
				origin3,
				origin4,
				origin5,
				origin6,
				origin7,
				origin8,
				origin9,
				origin10,
				origin14,
				action,
				onlyCurrentBUForDataHistory,
				onlyCurrentBUForCustomer,
				excludeRental);
	}

	/**
	 * Removes or processes each delivery variation matched by the filters and returns how many
	 * were handled; rental updates skipped by excludeRental are not counted.
	 */
	public int cleanUpDeliveryVariationsProcess(
			ProxyCallbackProgressListenerWithLogger dump,
			long lfromDeliveryDate,
			long ltoDeliveryDate,
			long lfromCreationDate,
			long ltoCreationDate,
			long minCustomerNo,
			long maxCustomerNo,
			long minDepartmentCode,
			long maxDepartmentCode,
			long minDistributionPointNo,
			long maxDistributionPointNo,
			int status,
			int quantity,
			int type,
			boolean origin1,
			boolean origin2,
			boolean origin3,
			boolean origin4,
			boolean origin5,
			boolean origin6,
			boolean origin7,
			boolean origin8,
			boolean origin9,
			boolean origin10,
			boolean origin14,
			int action,
			boolean onlyCurrentBUForDataHistory,
			boolean onlyCurrentBUForCustomer,
			boolean excludeRental) throws ServerArchipelException {

		Date fromDeliveryDate = ABSDateUtils.fromLongToDate(lfromDeliveryDate);
		Date toDeliveryDate = ABSDateUtils.fromLongToDate(ltoDeliveryDate);
		Date fromCreationDate = ABSDateUtils.fromLongToDate(lfromCreationDate);
		Date toCreationDate = ABSDateUtils.fromLongToDate(ltoCreationDate);

		DeliveryVariations dv;

		int nrRecords = 0;

		String line = "";

		Iterator<Long> it;

		ArrayList<Long> listDV = pdDeliveryVariations.getCleanUpCollection(
				fromDeliveryDate,
				toDeliveryDate,
				fromCreationDate,
				toCreationDate,
				minCustomerNo,
				maxCustomerNo,
				minDepartmentCode,
				maxDepartmentCode,
				minDistributionPointNo,
				maxDistributionPointNo,
				status,
				quantity,
				type,
				origin1,
				origin2,
				origin3,
				origin4,
				origin5,
				origin6,
				origin7,
				origin8,
				origin9,
				origin10,
				origin14,
				onlyCurrentBUForDataHistory,
				onlyCurrentBUForCustomer);

		if (listDV != null) {
			it = listDV.iterator();

			while (it.hasNext()) {

				dv = new DeliveryVariations(it.next().longValue());

				pdDeliveryVariations.load(dv);

				// Rental-quantity variations are skipped only after loading, since the flag is
				// read from the loaded record.
				if (excludeRental && dv.isUpdateRentQty()) {
					continue;
				}

				pdDistributionPoint.loadInfo(dv.getDistributionPoint());
				pdDepartment.loadInfo(dv.getDistributionPoint().getDepartment());
				pdCustomer.loadInfo(dv.getDistributionPoint().getDepartment().getCustomer());
				pdProduct.loadInfo(dv.getProduct());

				var customerNr = String.valueOf(dv.getDistributionPoint().getDepartment().getCustomer().getNumber());

				// Numbers are left-padded with spaces to fixed widths (customer 9, distribution
				// point 6, amount 6), e.g. amount 25 becomes four spaces then 25, so the progress
				// lines align in columns.
				while (customerNr.length() < 9) {
					customerNr = " " + customerNr;
				}

				var dpNr = String.valueOf(dv.getDistributionPoint().getDistributionPointNumber());

				while (dpNr.length() < 6) {
					dpNr = " " + dpNr;
				}

				var amount = String.valueOf(dv.getAmount());

				while (amount.length() < 6) {
					amount = " " + amount;
				}

				// Action 1 marks the variation processed and lets the store adjust related
				// amounts; any other action deletes it outright.
				if (action == 1) { //Process and delete immediatly
					dv.setProcessed(true);
					pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dv, true);
				} else {
					pdDeliveryVariations.remove(dv.getID());
				}

				nrRecords++;

				if (dump != null) {
					dump.setMessage(dv.getDeliveryDate() + "   " + dv.getTimestamp() + " "
							+ ABSStringUtils.LeftPad(String.valueOf(customerNr), 12)
							+ "   "
							+ ABSStringUtils.LeftPad(String.valueOf(dv.getDistributionPoint().getDepartment().getNumber()), 6)
							+ "     "
							+ ABSStringUtils.LeftPad(String.valueOf(dpNr), 6)
							+ "  "
							+ ABSStringUtils.LeftPad(dv.getProduct().getCode(), 12)
							+ "   "
							+ ABSStringUtils.LeftPad(String.valueOf(amount), 8));
				}
			}

			if (dump != null) {
				dump.setMessage(line);
				// The reported total is the size of the matched list, which can exceed the
				// returned count when rental records were skipped.
				dump.setMessage(listDV.size() + " " +  getResourceBundle().getString(" proxyPL_Message37"));
			}
		}
		return nrRecords;
	}

	/**
	 * This method gather multiple works order under the same collection and and for each work order create a packing note with specific packing notes lines.
	 * @param callbackObject, selectedSalesOrdersDtoList
	 */
	public void generatePackingNotesFromSalesOrder(CallbackObject callbackObject, List<DTOWorkOrderSalesNotesTable> selectedSalesOrdersDtoList) {

		// Null or empty input does nothing.
		if(selectedSalesOrdersDtoList == null || selectedSalesOrdersDtoList.isEmpty()){
			return;
		}

		selectedSalesOrdersDtoList.forEach(dto -> {
			// A failure on one work order is logged and the loop moves on to the next, so one bad
			// order does not stop the rest.
			try {
			WorkOrder wo = genericLoadInfo(dto.getID(), WorkOrder.class);
			// The DTO values overwrite the loaded work order before it is used to build the
			// packing note.
			DTOWorkOrderSalesNotesTable.fillWoFromDto(dto,wo);
			WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
			long emplID =  wo.getRespLaundryEmployee() != null ? wo.getRespLaundryEmployee().getID() : -1;
			wopo.setEmployeeID(emplID)
					.setDeliveryDate(wo.getExpectedCompleteDate())
					.setWorkOrder(wo)
					.setParcelTracking(wo.getAxaptaVKONr())
					.setShouldCreatePNWithNewStatus(true);

			this.generateDeliveryNotesFromWorkOrder(callbackObject, wopo, false);

			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
		});

	}

	/**
	 * Returns null when no curtain matches the code; otherwise a result holding the curtain, its
	 * packing note and whether it was already scanned.
	 */
	public UniqueCurtainDTOForOutscan outscanUniqueCurtain(String idCode) throws ServerArchipelException {
		UniqueCurtain curtain = pdUniqueCurtain.getCurtain(idCode);
		if (curtain == null) {
			return null;
		}
		boolean isAlreadyScanned = false;
		PackingNote packingNoteForUniqueCurtain = pdPackingNote.getPackingNoteForUniqueCurtain(curtain);
		// With no packing note yet, one is created for the curtain; an existing note only gets a
		// new container when the curtain is not already on it.
		if (packingNoteForUniqueCurtain == null) {
			packingNoteForUniqueCurtain = createPackingNoteForUniqueCurtain(curtain);
		} else {
			if (pdPackingNoteContainer.isCurtainAlreadyScannedOnPackingNote(packingNoteForUniqueCurtain.getID(), curtain.getID())) {
				isAlreadyScanned = true;
			} else {
				createPackingNoteContainerForUniqueCurtain(curtain, packingNoteForUniqueCurtain);
			}
		}
		// The outscan runs only once per curtain; a repeat scan returns the current state without
		// processing again, and the reload picks up the state the outscan changed.
		if (!isAlreadyScanned) {
			pdUniqueCurtain.processOutscan(curtain.getID(), -1);
			pdUniqueCurtain.load(curtain);
		}
		UniqueCurtainDTOForOutscan uniqueCurtainDTOForOutscan = new UniqueCurtainDTOForOutscan();
		uniqueCurtainDTOForOutscan.setAlreadyScanned(isAlreadyScanned);
		uniqueCurtainDTOForOutscan.setUniqueCurtain(curtain);
		uniqueCurtainDTOForOutscan.setPackingNote(packingNoteForUniqueCurtain);
		return uniqueCurtainDTOForOutscan;
	}

}
