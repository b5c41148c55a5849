package obvatia.bl.delivery;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.StraightEvenReturnPDHelper;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Straight even return: what was picked up (counted on the soil count lines of a route
 * control's stops) is delivered again on a delivery note per stop and distribution point.
 */
@Service
@Scope("prototype")
public class StraightEvenReturnProcessing implements MethodObject
{
	/**
	 * Prototype scope: each lookup gets its own instance with these collaborators.
	 */
	private StraightEvenReturnPDHelper straightEvenReturnPDHelper;
	private IPDPackingNote pdPackingNote;
	private IPDRouteControl pdRouteControl;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDTransportArticle pdTransportArticle;
	private AppServerCache appServerCache;

	/** The deliveries and pick-ups of the route control not yet processed; -1: every stop and distribution point. */
	public ArrayList<DeliveryOrPickUp> getAllDeliveriesAndPickUps(RouteControl routeControl, long stopID, long distributionPointID)
			throws ServerArchipelException
	{
		// Defaults: only lines still to deliver, no end-date check, all customers.
		return getAllDeliveriesAndPickUps(routeControl, stopID, distributionPointID, true, false, false, null);
	}

	/**
	 * One entry per soil count line of the route control (stop and distribution point -1 for all).
	 * onlyNotProcessed: lines with counted quantities still to deliver. withProcessed: also the
	 * lines already fully delivered (overrides onlyNotProcessed). customerIDs: only these
	 * customers (null for all).
	 */
	public ArrayList<DeliveryOrPickUp> getAllDeliveriesAndPickUps(RouteControl routeControl, long stopID, long distributionPointID,
			boolean onlyNotProcessed, boolean withProcessed, boolean checkOnPLPCEndDate, List<Long> customerIDs) throws ServerArchipelException
	{
		ArrayList<DeliveryOrPickUp> result = new ArrayList<>();
		// A null route control yields an empty list instead of an error.
		if (routeControl == null)
			return result;
		// withProcessed turns the filter off. For example, onlyNotProcessed true with
		// withProcessed true passes false and also loads fully delivered lines.
		List<SoilCountLine> lines = straightEvenReturnPDHelper.getSoilCountLinesForRouteControl(routeControl.getID(), stopID, distributionPointID,
				onlyNotProcessed && !withProcessed, checkOnPLPCEndDate);
		for (SoilCountLine scl : lines)
		{
			Stop stop = scl.getSoilCount().getStop();
			// Filtering happens in memory after loading. An empty list excludes every line; null
			// keeps them all.
			if (customerIDs != null && !customerIDs.contains(stop.getCustomer().getID()))
				continue;
			DeliveryOrPickUp dp = new DeliveryOrPickUp();
			dp.setRouteControl(routeControl);
			dp.setSoilCountLine(scl);
			result.add(dp);
		}
		return result;
	}

	/**
	 * The lines of the route control out of all lines. Lines without a route control go with
	 * the first route control, unless the route assistant PDS assigns every line its route control.
	 */
	public static ArrayList getLinesForRouteControl(List allDeliveriesAndPickUps, long routeControlID, boolean firstCycle,
			boolean hasModuleROUTEASSISTANTPDS)
	{
		ArrayList lines = new ArrayList();
		if (allDeliveriesAndPickUps == null)
			return lines;
		for (Object o : allDeliveriesAndPickUps)
		{
			DeliveryOrPickUp dp = (DeliveryOrPickUp) o;
			// A line with a route control is kept only for that control. A line without one goes
			// only to the call with firstCycle set, and never when the PDS module is present.
			if (dp.getRouteControl() != null ? dp.getRouteControl().getID() == routeControlID : firstCycle && !hasModuleROUTEASSISTANTPDS)
				lines.add(dp);
		}
		return lines;
	}

	/**
	 * Stores the counted quantities of the soil count lines flagged for update (flag other than
	 * 'X'); with markForProcessing the route control's straight even return status becomes 1
	 * (to be processed at settlement).
	 */
	public void updateAllDeliveriesAndPickUps(RouteControl routeControl, ArrayList<DeliveryOrPickUp> deliveriesAndPickUps, boolean markForProcessing)
			throws ServerArchipelException
	{
		if (deliveriesAndPickUps != null)
		{
			for (DeliveryOrPickUp dp : deliveriesAndPickUps)
			{
				SoilCountLine scl = dp.getSoilCountLine();
				// A flag other than 'X' means there are quantities to write. Resetting it to 'X'
				// keeps a repeated call from writing them twice.
				if (scl != null && scl.getDbFlag() != 'X')
				{
					straightEvenReturnPDHelper.updateSoilCountLineQuantities(scl);
					scl.setDbFlag('X');
				}
			}
		}
		if (markForProcessing && routeControl != null)
		{
			// The column is written before the object. If the update throws, the in-memory status
			// keeps its old value.
			pdRouteControl.updateColumn("ROUTECONTROL", "STRAIGHTEVENRETURNSTATUS", routeControl.getID(), Integer.valueOf(1), Types.INTEGER);
			routeControl.setStraightEvenReturnStatus(1);
		}
	}

	/**
	 * Delivers the counted and not yet delivered quantities: per stop and distribution point a
	 * straight even return note (an open one of the stop is reused) gets a line per article.
	 * finalize: the notes are processed afterwards.
	 */
	public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList deliveriesAndPickUps, boolean finalize) throws ServerArchipelException
	{
		if (deliveriesAndPickUps == null || deliveriesAndPickUps.isEmpty())
			return;
		Map<String, PackingNote> notes = new HashMap<>();
		PackingNoteLineCreator lineCreator = Main.getBean(PackingNoteLineCreator.class);
		for (Object o : deliveriesAndPickUps)
		{
			SoilCountLine scl = ((DeliveryOrPickUp) o).getSoilCountLine();
			// Nothing is left to deliver when counted does not exceed what was already processed.
			// This also keeps zero and negative quantities off the notes.
			if (scl == null || scl.getCounted() <= scl.getProcessedSoilCount())
				continue;
			Stop stop = scl.getSoilCount().getStop();
			long dipID = scl.getSoilCount().getDistributionPoint().getID();
			// For example, "12/7". The separator keeps stop 1 with point 23 apart from stop 12
			// with point 3.
			String key = stop.getID() + "/" + dipID;
			PackingNote pn = notes.get(key);
			if (pn == null)
			{
				pn = findOrCreateNote(routeControl, stop, dipID);
				// The key is not cached, so the next line for the same pair tries again. This
				// line's processed count stays unchanged, so a later run can deliver it.
				if (pn == null)
					continue;
				notes.put(key, pn);
			}
			// For example, counted 10 and processed 4 gives 6 to deliver; processed then becomes
			// 10.
			int qty = scl.getCounted() - scl.getProcessedSoilCount();
			PackingNoteLine pnl = lineCreator.addItem(pn, scl.getProduct(), scl.getSizeDefinition(), scl.getFinishingMethod(), qty, false);
			// Adds to the amount the line already had rather than replacing it.
			pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() + qty);
			scl.setProcessedSoilCount(scl.getCounted());
			// Written per line before the notes are stored below. An exception there leaves these
			// lines counted as processed.
			straightEvenReturnPDHelper.updateSoilCountLineQuantities(scl);
		}
		PackingNoteProcessor processor = finalize ? Main.getBean(PackingNoteProcessor.class) : null;
		for (PackingNote pn : notes.values())
		{
			// A positive id is a reused note and is updated; otherwise the note is inserted and
			// takes the new id. Processing needs that id, so storing must come first.
			if (pn.getID() > 0)
				pdPackingNote.store(pn);
			else
				pn.setID(pdPackingNote.create(pn));
			if (processor != null)
				processor.process(null, Long.valueOf(pn.getID()), getCurrentPlant(), false, false);
		}
	}

	private PackingNote findOrCreateNote(RouteControl routeControl, Stop stop, long dipID) throws ServerArchipelException
	{
		// Only notes in one of these two statuses are reused.
		long statusNew = appServerCache.getStatusID("PN", "10", getCurrentLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getCurrentLocale());
		ArrayList<PackingNote> stopNotes = pdPackingNote.getPackingNotesForStop(stop);
		if (stopNotes != null)
		{
			for (PackingNote pn : stopNotes)
			{
				// the stop's notes come with their distribution point only: a note of the point is loaded to be judged
				if (pn.getDistributionPoint() == null || pn.getDistributionPoint().getID() != dipID)
					continue;
				pdPackingNote.load(pn);
				// The first loaded straight even return note in either status wins.
				if (pn.isStraightEvenReturn() && pn.getStatus() != null && (pn.getStatus().getID() == statusNew || pn.getStatus().getID() == statusInProgress))
					return pn;
			}
		}
		DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
		// Route control creation is skipped because the note is linked to the given route control
		// below.
		po.setCustomerID(stop.getCustomer().getID()).setDipID(dipID).setDeliveryDate(routeControl.getDrivingDate())
				.setStatus(new Status(statusNew)).setSkipRouteControlCreation(true);
		if (routeControl.getRoute() != null)
			po.setRouteId(routeControl.getRoute().getID());
		obvatia.bl.customer.DistributionPoint dip = Main.getBean(DeliveryService.class).genericLoadInfo(dipID, obvatia.bl.customer.DistributionPoint.class);
		// -1 when the distribution point has no delivery point.
		po.setDelPointID(dip.getDeliveryPoint() != null ? dip.getDeliveryPoint().getID() : -1L);
		// Uses the workstation's department, or the plant's default when there is no workstation.
		po.setPlantDepartment(getCurrentWorkstation() != null ? getCurrentWorkstation().getPlantDepartment()
				: pdPlantDepartment.getDefaultPlantDepartment(getCurrentPlant().getID()));
		po.setTa(pdTransportArticle.getDefaultTransportArticle());
		PackingNote pn = Main.getBean(PackingNoteCreator.class).create(null, po);
		if (pn != null)
		{
			pn.setStraightEvenReturn(true);
			// Stop and route control are filled only where the creator left them null.
			if (pn.getStop() == null)
				pn.setStop(stop);
			if (pn.getRouteControl() == null)
				pn.setRouteControl(routeControl);
		}
		// May be null; the caller then skips the line.
		return pn;
	}
}
