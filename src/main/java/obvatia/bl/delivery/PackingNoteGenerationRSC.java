/*
 * Walks the route controls of a request, their stops and each stop customer's distribution points.
 * Each pair that passes the delivery point and department filters gets one packing note, made
 * through PackingNoteCreator, filled with lines from DeliveryService and saved through the packing
 * note data access. generatePackingNotes drives the loop and the progress bar, and generate does
 * the work for one distribution point, returning whether a note was saved. The status is fixed
 * once per run from generatePrePackingNotes. A failure on one distribution point is reported and
 * the loop goes on, while a cancellation ends the whole run.
 */
package obvatia.bl.delivery;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ProcessCancelledException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Generates the packing notes of route controls from the customers' standard deliveries: per
 * stop (moved-in stops included) and distribution point of the stop's customer, a note with the
 * standard delivery lines of the delivery date, unless the distribution point has a new note for
 * that date already. Pre-packing notes get status new (PN 10), the others in progress (PN 20).
 */
@Service
@Scope("prototype")
public class PackingNoteGenerationRSC implements MethodObject
{
	private DeliveryService deliveryService;
	private IPDStop pdStop;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDPackingNote pdPackingNote;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDTransportArticle pdTransportArticle;
	private AppServerCache appServerCache;

	/**
	 * Read once at the start of generatePackingNotes to pick PN status 10 instead of 20 for every
	 * note of that run; false until set.
	 */
	private boolean generatePrePackingNotes;

	/**
	 * Call before generatePackingNotes; a change during a run does not reach notes of that run,
	 * because the status object is built at its start.
	 */
	public void setGeneratePrePackingNotes(boolean generatePrePackingNotes)
	{
		this.generatePrePackingNotes = generatePrePackingNotes;
	}

	public void generatePackingNotes(CallbackObject pl, DTOGeneratePackingNote dto) throws ServerArchipelException
	{
		// The finally block ends this process on every path, including the early return for a null
		// list and a cancellation.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		try
		{
			// A null list ends the run with no count message; an empty list reaches the message
			// with a count of 0.
			if (dto.getRouteControls() == null)
				return;
			BusinessUnit processingBU = dto.getProcessingBusinessUnit() != null ? dto.getProcessingBusinessUnit() : getCurrentBusinessUnit();
			Status status = new Status(appServerCache.getStatusID("PN", generatePrePackingNotes ? "10" : "20", getCurrentLocale()));
			int count = 0;
			// One bar unit per route control, advanced before its stops are read, so route
			// controls without stops still move the bar.
			proxyPL.setNoOfUnitsBar(dto.getRouteControls().size());
			for (RouteControl rc : dto.getRouteControls())
			{
				// Checked once per route control, not per stop; the exception skips the count
				// message and reaches the caller after the finally block ends the process.
				if (pl != null && pl.isCancelled())
					throw new ProcessCancelledException("Generate packing notes was cancelled by the user!");
				proxyPL.incrementBar();
				List<Stop> stops = pdStop.loadStopInfoForHHT(rc, true, false);
				if (stops == null)
					continue;
				for (Stop stop : stops)
				{
					if (stop.getCustomer() == null)
						continue;
					for (DistributionPoint dip : pdDistributionPoint.getAllDistributionPointsForCustomer(Collections.singletonList(stop.getCustomer().getID())))
					{
						// Only two set delivery points with different IDs exclude a distribution
						// point: with stop point 7, a distribution point at 7 or at none is kept,
						// and one at 8 is skipped.
						if (stop.getDeliveryPoint() != null && dip.getDeliveryPoint() != null && stop.getDeliveryPoint().getID() != dip.getDeliveryPoint().getID())
							continue;
						if (!isPackingDepartmentSelected(dto, dip))
							continue;
						try
						{
							// Only a saved note is counted; generate returns false when a new note
							// already exists, the creator gives none, or no lines come back.
							if (generate(proxyPL, dto, rc, stop, dip, processingBU, status))
								count++;
						} catch (ServerArchipelException e)
						{
							// The error is reported and logged for this distribution point, and
							// generation goes on with the next one.
							proxyPL.setErrorMessage("Distribution point " + dip.getID() + ": " + e.getMessage());
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						}
					}
				}
			}
			proxyPL.setMessage(count + " packing notes generated");
		} finally
		{
			proxyPL.endProcess(null);
		}
	}

	/**
	 * True when department filtering does not apply: the request skips departments, or there is no
	 * workstation, department or code. Otherwise the workstation department's code must lie within
	 * the optional min and max, compared as strings: "B" passes with min "A" and max "C", while
	 * "10" falls below min "9".
	 */
	private boolean isPackingDepartmentSelected(DTOGeneratePackingNote dto, DistributionPoint dip)
	{
		if (dto.isSkipDepartments() || getCurrentWorkstation() == null || getCurrentWorkstation().getPlantDepartment() == null)
			return true;
		String code = getCurrentWorkstation().getPlantDepartment().getCode();
		if (code == null)
			return true;
		return (dto.getMinPackingDepartmentCode() == null || code.compareTo(dto.getMinPackingDepartmentCode()) >= 0)
				&& (dto.getMaxPackingDepartmentCode() == null || code.compareTo(dto.getMaxPackingDepartmentCode()) <= 0);
	}

	private boolean generate(ProxyCallbackProgressListener proxyPL, DTOGeneratePackingNote dto, RouteControl rc, Stop stop, DistributionPoint dip,
			BusinessUnit processingBU, Status status) throws ServerArchipelException
	{
		// without a delivery date asked for (the gateway's run) the notes are for the route's driving day
		Date deliveryDate = dto.getDeliveryDate() != null ? dto.getDeliveryDate() : rc.getDrivingDate();
		// Skips a distribution point that already has a new note for the date, so running the
		// generation again makes no second note.
		if (pdPackingNote.existsNewPackingNoteforDistribPoint(dip.getID(), deliveryDate))
			return false;
		PlantDepartment plantDepartment = getCurrentWorkstation() != null ? getCurrentWorkstation().getPlantDepartment() : null;
		// without a workstation's department (the gateway's run) the plant's default one packs
		if (plantDepartment == null)
			plantDepartment = pdPlantDepartment.getDefaultPlantDepartment(getCurrentPlant().getID());
		DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
		// A distribution point without a delivery point gets delivery point ID -1. Route control
		// creation is skipped, and the given route control is linked below if the creator sets
		// none.
		po.setCustomerID(stop.getCustomer().getID()).setCustNo(stop.getCustomer().getNumber()).setDipID(dip.getID())
				.setDipDescr(dip.getDescription()).setDelPointID(dip.getDeliveryPoint() != null ? dip.getDeliveryPoint().getID() : -1L)
				.setDeliveryDate(deliveryDate).setProductionDate(dto.getProductionDate()).setStatus(status)
				.setPlantDepartment(plantDepartment).setTa(pdTransportArticle.getDefaultTransportArticle()).setPackingNoteOrigin(1).setSkipRouteControlCreation(true);
		if (rc.getRoute() != null)
			po.setRouteId(rc.getRoute().getID());
		po.getBuDto().setProcessingBusinessUnitID(processingBU.getID());
		PackingNote pn = Main.getBean(PackingNoteCreator.class).create(proxyPL, po);
		if (pn == null)
			return false;
		// Only a note that has no route control is linked to this route control, route and stop;
		// one the creator linked keeps its own.
		if (pn.getRouteControl() == null)
		{
			pn.setRouteControl(rc);
			pn.setRoute(rc.getRoute());
			pn.setStop(stop);
			pn.setStopNumber(stop.getStopNumber());
		}
		if (dto.getPackDeadlineDate() != null)
			pn.setDeadline(dto.getPackDeadlineDate());
		// The invoice business unit of the note takes precedence over the processing one, and the
		// current time is passed as a timestamp.
		List<PackingNoteLine> lines = deliveryService.addDeliveryNoteLinesForCounting(pn.getID(), stop.getCustomer().getID(), dip.getID(), 1,
				pn.getInvoiceBU() != null ? pn.getInvoiceBU().getID() : processingBU.getID(), false, new Timestamp(System.currentTimeMillis()),
				deliveryDate, 1, processingBU.getID(), -1L, true, true);
		// Without lines, the note is neither stored nor counted by this method.
		if (lines == null || lines.isEmpty())
			return false;
		for (PackingNoteLine pnl : lines)
		{
			// Lines still marked 'X' become 'U' when the note has a database id and 'I' otherwise;
			// lines with another flag keep it.
			if (pnl.getDbFlag() == 'X')
				pnl.setDbFlag(pn.getID() > 0 ? 'U' : 'I');
			pn.addPackingNoteLine(pnl);
		}
		// An id above zero means the note exists and is stored; otherwise create returns the new
		// id, which is set on the note.
		if (pn.getID() > 0)
			pdPackingNote.store(pn);
		else
			pn.setID(pdPackingNote.create(pn));
		// Route number 0 is shown for a route control without a route.
		proxyPL.setMessage("Packing note " + pn.getNoteNumber() + " route " + (rc.getRoute() != null ? rc.getRoute().getRouteNumber() : 0)
				+ " stop " + stop.getStopNumber());
		return true;
	}
}
