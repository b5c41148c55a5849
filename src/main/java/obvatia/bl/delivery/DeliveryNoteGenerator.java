/*
 * Turns pending delivery scans or a work order into delivery notes. For scans, generate walks each
 * route control, or makes one pass with null when none is given, reads the not processed scans
 * when the caller gave none, keeps those without a note that pass the customer, department,
 * distribution point and delivery point filters, and hands them with the shared po to
 * DeliveryScansToPNProcessor. For a work order, missing header values are filled from the order,
 * its wearer or its customer, PackingNoteCreator makes the note, and each open work order line
 * adds to a note line. Both paths check route control locks on the notes they get.
 */
package obvatia.bl.delivery;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Generates delivery notes from delivery scans (per route control through
 * DeliveryScansToPNProcessor) and from work orders. Settings (initialize): dialogCode,
 * fromBatchDeliveryNote, throwRCLockedException.
 */
@Service
@Scope("prototype")
public class DeliveryNoteGenerator implements MethodObject
{
	private IPDDeliveryScan pdDeliveryScan;
	private IPDPackingNote pdPackingNote;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDTransportArticle pdTransportArticle;
	private AppServerCache appServerCache;

	private String dialogCode;
	private boolean fromBatchDeliveryNote;
	private boolean throwRCLockedException;

	public void initialize(PropertiesChecked properties)
	{
		dialogCode = properties.getProperty("dialogCode");
		// parseBoolean gives true only for the text true, in any case; a missing setting reads as
		// false.
		fromBatchDeliveryNote = Boolean.parseBoolean(properties.getProperty("fromBatchDeliveryNote", "false"));
		throwRCLockedException = Boolean.parseBoolean(properties.getProperty("throwRCLockedException", "false"));
	}

	/** The delivery note of the work order with a line per work order line (its quantity still to do). */
	public List<PackingNote> generate(ProxyCallbackProgressListener proxyPL, WorkOrderForDeliveryNoteGeneration wopo) throws ServerArchipelException
	{
		// Holds at most one note; it stays empty when PackingNoteCreator returns null.
		List<PackingNote> notes = new ArrayList<>();
		WorkOrder wo = wopo.getWorkOrder();
		pdWorkOrder.load(wo);
		// Lines are loaded only when none are attached, so lines set by the caller are used as
		// they stand.
		if (wo.getAllWorkOrderLines() == null)
			wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID()));
		wopo.setCreateForWO(true);
		// A customer id already set by the caller wins; only 0 or below is replaced.
		if (wopo.getCustomerID() <= 0 && wo.getCustomer() != null)
			wopo.setCustomerID(wo.getCustomer().getID());
		// the work order's distribution point, else (a wearer's work order) the one of the wearer's employment, else (a sales
		// order) the customer's first active one, with its delivery point
		DistributionPoint dip = wo.getDistributionPoint();
		if (dip == null && wo.getWearerEmployment() != null)
		{
			pdWearerEmployment.loadInfo(wo.getWearerEmployment());
			dip = wo.getWearerEmployment().getDistributionPoint();
		}
		if (dip == null && wo.getCustomer() != null)
			dip = pdDistributionPoint.getFirstActiveDistrbutionPoints(wo.getCustomer().getID());
		// Distribution point values are copied only when the caller set no dipID; loadInfo fills
		// the description and delivery point first. When no distribution point is found at all,
		// these fields stay unset.
		if (wopo.getDipID() <= 0 && dip != null)
		{
			pdDistributionPoint.loadInfo(dip);
			wopo.setDipID(dip.getID());
			wopo.setDipDescr(dip.getDescription());
			if (wopo.getDelPointID() <= 0 && dip.getDeliveryPoint() != null)
				wopo.setDelPointID(dip.getDeliveryPoint().getID());
		}
		// Falls back to the work order's department, else to the default department of the current
		// plant.
		if (wopo.getPlantDepartment() == null)
			wopo.setPlantDepartment(wo.getPlantDepartment() != null ? wo.getPlantDepartment()
					: pdPlantDepartment.getDefaultPlantDepartment(getCurrentPlant().getID()));
		if (wopo.getTa() == null)
			wopo.setTa(pdTransportArticle.getDefaultTransportArticle());
		if (wopo.getPackingNoteOrigin() <= 0)
			wopo.setPackingNoteOrigin(wo.getOrigin());
		// The status is always replaced here, even if the caller set one; the flag picks one of
		// two status codes looked up in the cache.
		wopo.setStatus(new Status(appServerCache.getStatusID("PN", wopo.isShouldCreatePNWithNewStatus() ? "10" : "20", getCurrentLocale())));
		if (wo.getAllWorkOrderLines() != null && !wo.getAllWorkOrderLines().isEmpty() && wo.getAllWorkOrderLines().get(0).getProduct() != null)
			wopo.setFirstProductID(wo.getAllWorkOrderLines().get(0).getProduct().getID());

		// Creates the note header from the filled request; a null result ends the call with an
		// empty list, before any lock check or line is made.
		PackingNote pn = Main.getBean(PackingNoteCreator.class).create(proxyPL, wopo);
		if (pn == null)
			return notes;
		// Checked before lines are added, so a route control locked elsewhere stops the call
		// before anything is stored here.
		checkRouteControlLock(pn);
		pn.setSalesNote(wo);
		pn.setParcelTraceCode(wopo.getParcelTracking());
		PackingNoteLineCreator lineCreator = Main.getBean(PackingNoteLineCreator.class);
		if (wo.getAllWorkOrderLines() != null)
		{
			for (WorkOrderLine wol : wo.getAllWorkOrderLines())
			{
				// Skips lines without a product and lines with nothing left to do, so a work order
				// whose lines are all done gives a note with no lines.
				if (wol.getProduct() == null || wol.getQuantityTODO() <= 0)
					continue;
				// addItem is called with quantity 0 and the open quantity is added afterwards, so
				// work order lines that map to the same note line add up: two lines of 3 and 4 for
				// one product, size and finishing give 7 when addItem returns the same line.
				PackingNoteLine pnl = lineCreator.addItem(pn, wol.getProduct(), wol.getSizeDefinition(), wol.getFinishingMethod(), 0, false);
				pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() + wol.getQuantityTODO());
				pnl.getWorkOrderLineIds().add(wol.getID());
			}
		}
		// A positive id means the note already exists, so it is updated; otherwise it is inserted
		// and takes the new id.
		if (pn.getID() > 0)
			pdPackingNote.store(pn);
		else
			pn.setID(pdPackingNote.create(pn));
		if (proxyPL != null)
			proxyPL.setMessage("Delivery note " + pn.getNoteNumber() + " for work order " + wo.getWorkOrderNumber());
		notes.add(pn);
		return notes;
	}

	/** As the full variant, with the scans read from the not processed delivery scans of the plant process. */
	public ArrayList generateFromDeliveryScans(ProxyCallbackProgressListener proxyPL, ArrayList<RouteControl> routeControls, List<CustomerLink> customers,
			List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints, int deliveryDateSelectionMode, boolean finalize,
			int plantDepartmentSelection, Date deliveryScansReferenceDate, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId,
			DeliveryNoteForDeliveryNoteGeneration po, PackingNoteLineForDeliveryNoteGeneration pnlpo, PlantProcess plantProcess)
			throws ServerArchipelException
	{
		// The scan procedures are initialized with the plant process only when one is given; with
		// null the bean is used as fetched.
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		if (plantProcess != null)
			scanProcedures.initialize(plantProcess);
		// Passes route id -1, so po keeps its own route id, and null for the log file and the
		// scans, so scans are always read from the database.
		return generate(proxyPL, routeControls, customers, departments, distributionPoints, deliveryDateSelectionMode, finalize,
				deliveryScansReferenceDate, deliveryPointsPerCustomerId, -1L, null, null, po, pnlpo, scanProcedures);
	}

	/**
	 * Generates the notes of the delivery scans (read from the not processed scans when null) of
	 * each route control, restricted to the customers, departments and distribution points given
	 * (a list holding only id -1 or null means all). deliveryDateSelectionMode 2: the notes get the
	 * route control's driving date. Returns the error texts.
	 */
	public ArrayList generateFromDeliveryScans(ProxyCallbackProgressListener proxyPL, ArrayList<RouteControl> routeControls, List<CustomerLink> customers,
			ArrayList departments, ArrayList distributionPoints, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliveryPointsToBeProcessed,
			int deliveryDateSelectionMode, boolean finalize, int plantDepartmentSelection, Date deliveryScansReferenceDate,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, long routeID, ScheduledProcessLogFile logFile,
			ArrayList deliveryScans, DeliveryNoteForDeliveryNoteGeneration po, PackingNoteLineForDeliveryNoteGeneration pnlpo)
			throws ServerArchipelException
	{
		return generate(proxyPL, routeControls, customers, departments, distributionPoints, deliveryDateSelectionMode, finalize,
				deliveryScansReferenceDate, deliveryPointsPerCustomerId, routeID, logFile, deliveryScans, po, pnlpo, Main.getBean(ScanProcedures.class));
	}

	private ArrayList generate(ProxyCallbackProgressListener proxyPL, List<RouteControl> routeControls, List customers, List departments,
			List distributionPoints, int deliveryDateSelectionMode, boolean finalize, Date referenceDate,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, long routeID, ScheduledProcessLogFile logFile,
			List deliveryScans, DeliveryNoteForDeliveryNoteGeneration po, PackingNoteLineForDeliveryNoteGeneration pnlpo,
			ScanProcedures scanProcedures) throws ServerArchipelException
	{
		ArrayList errors = new ArrayList();
		if (po.getPackingNoteOrigin() <= 0 && fromBatchDeliveryNote)
			po.setPackingNoteOrigin(2);
		if (routeID > 0)
			po.setRouteId(routeID);
		// With no route controls the loop runs once with null, which reads the scans by date
		// instead of by route control.
		List<RouteControl> rcs = routeControls != null && !routeControls.isEmpty() ? routeControls : java.util.Collections.singletonList((RouteControl) null);
		// Saved so every route control starts from the caller's date and the caller gets its own
		// date back at the end.
		Date requestedDate = po.getDeliveryDate();
		for (RouteControl rc : rcs)
		{
			ArrayList<DeliveryScan> scans = new ArrayList<>();
			List source = deliveryScans;
			// A given scan list is reused for every route control; per route control it is
			// narrowed only through the delivery point map in isSelected.
			if (source == null || source.isEmpty())
				source = readNotProcessedScans(rc, requestedDate != null ? requestedDate : referenceDate);
			for (Object o : source)
			{
				DeliveryScan ds = (DeliveryScan) o;
				// Scans already on a packing note are dropped, so a second run skips them.
				if (ds.getPackingNote() == null && isSelected(ds, customers, departments, distributionPoints, rc, deliveryPointsPerCustomerId))
					scans.add(ds);
			}
			if (scans.isEmpty())
				continue;
			// Mode 2 takes the route control's driving date when it has one; otherwise, and in
			// every other mode, the caller's date is put back, undoing the previous route
			// control's value.
			if (deliveryDateSelectionMode == 2 && rc != null && rc.getDrivingDate() != null)
				po.setDeliveryDate(rc.getDrivingDate());
			else
				po.setDeliveryDate(requestedDate);
			List<PackingNote> notes = Main.getBean(DeliveryScansToPNProcessor.class).doProcess(scans, proxyPL, rc, errors, finalize, scanProcedures, po, pnlpo);
			for (PackingNote pn : notes)
				checkRouteControlLock(pn);
			if (logFile != null)
				logFile.addMessageLinePlusNewLine((dialogCode != null ? dialogCode + ": " : "") + notes.size() + " delivery notes generated");
		}
		// Restored also when no route control produced notes; it is not restored when an exception
		// leaves the loop.
		po.setDeliveryDate(requestedDate);
		return errors;
	}

	/** The not processed scans of the current business unit for the route control (any without one) and date. */
	private List<DeliveryScan> readNotProcessedScans(RouteControl rc, Date date) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		// Always limited to the current session's business unit, so it needs a current session
		// with a business unit.
		sc.addCondition("BDN_PROCESSING_BUSINESSUNIT_ID", 1, Long.valueOf(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID()), 9);
		// a route control stands for its own date; without one the scans planned for the date
		if (rc != null && rc.getID() > 0)
			sc.addCondition("BDN_ROUTE_CONTROL_ID", 1, Long.valueOf(rc.getID()), 9);
		else if (date != null)
			sc.addCondition("BDN_DATE", 1, date, 9);
		return pdDeliveryScan.getNotProcessedDeliveryScans(sc);
	}

	private static boolean isSelected(DeliveryScan ds, List customers, List departments, List distributionPoints, RouteControl rc,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId)
	{
		DistributionPointLink dpl = ds.getDistributionPointLink();
		// The customer comes from the scan's own customer link, else through its distribution
		// point link's department; -1 when neither gives one.
		long customerID = ds.getCustomerLink() != null ? ds.getCustomerLink().getID()
				: dpl != null && dpl.getDepartmentLink() != null && dpl.getDepartmentLink().getCustomerLink() != null
						? dpl.getDepartmentLink().getCustomerLink().getID() : -1L;
		long departmentID = dpl != null && dpl.getDepartmentLink() != null ? dpl.getDepartmentLink().getID() : -1L;
		long dipID = dpl != null ? dpl.getID() : -1L;
		// Each filter passes on a null or empty list or one holding -1; e.g. customers [5] with
		// scan customer 5 and empty departments and distribution points passes.
		if (!inSelection(customers, customerID) || !inSelection(departments, departmentID) || !inSelection(distributionPoints, dipID))
			return false;
		// With a delivery point map for this route control, the scan's delivery point must be
		// listed under its customer; a customer missing from the map excludes the scan, and a scan
		// without a delivery point is matched as -1.
		if (rc != null && deliveryPointsPerCustomerId != null && deliveryPointsPerCustomerId.get(rc.getID()) != null)
		{
			ArrayList<Long> deliveryPoints = deliveryPointsPerCustomerId.get(rc.getID()).get(customerID);
			return deliveryPoints != null && deliveryPoints.contains(ds.getDeliveryPoint() != null ? ds.getDeliveryPoint().getID() : -1L);
		}
		return true;
	}

	/** True when the list is empty, holds id -1, or holds the id. */
	private static boolean inSelection(List links, long id)
	{
		if (links == null || links.isEmpty())
			return true;
		for (Object o : links)
		{
			long linkID = ((obvatia.bl.PersistentObject) o).getID();
			if (linkID == -1 || linkID == id)
				return true;
		}
		return false;
	}

	/** With throwRCLockedException, a note linked to a route control locked by a workstation is refused. */
	private void checkRouteControlLock(PackingNote pn) throws RecordChangedException
	{
		RouteControl rc = pn.getRouteControl();
		// Only a lock held by another workstation throws; a lock by the current workstation, or a
		// lock id of 0 or below, passes.
		if (throwRCLockedException && rc != null && rc.getLockWorkstationID() > 0
				&& rc.getLockWorkstationID() != ServerSessionMgr.getCurrentSession().getWorkstationID())
			throw new RecordChangedException(null, "Route control " + rc.getID() + " is locked by workstation " + rc.getLockWorkstationID());
	}
}
