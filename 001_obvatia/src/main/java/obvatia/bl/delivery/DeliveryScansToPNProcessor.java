package obvatia.bl.delivery;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Turns delivery scans into delivery notes: one note per distribution point (made or reused by
 * PackingNoteCreator), one line per product, size and finishing method of the scanned items with
 * the number of items as delivered and scanned quantity. Each scan is linked to its note.
 */
@Service
@Scope("prototype")
public class DeliveryScansToPNProcessor implements MethodObject
{
	private IPDPackingNote pdPackingNote;
	private IPDUniqueItem pdUniqueItem;
	private IPDDistributionPoint pdDistributionPoint;
	private AppServerCache appServerCache;

	/**
	 * errors receives a text per distribution point that got no note. finalize: the notes are
	 * processed (PackingNoteProcessor) after they are stored.
	 */
	public List<PackingNote> doProcess(ArrayList<DeliveryScan> deliveryScans, ProxyCallbackProgressListener proxyPL, RouteControl routeControl,
			ArrayList errors, boolean finalize, ScanProcedures scanProcedures, DeliveryNoteForDeliveryNoteGeneration po,
			PackingNoteLineForDeliveryNoteGeneration pnlpo) throws ServerArchipelException
	{
		List<PackingNote> notes = new ArrayList<>();
		if (deliveryScans == null || deliveryScans.isEmpty())
			return notes;
		Map<Long, List<DeliveryScan>> scansPerDip = new LinkedHashMap<>();
		for (DeliveryScan ds : deliveryScans)
		{
			if (ds.getDistributionPointLink() == null)
				continue;
			scansPerDip.computeIfAbsent(ds.getDistributionPointLink().getID(), k -> new ArrayList<>()).add(ds);
		}
		if (po.getPlantDepartment() == null && pnlpo != null && pnlpo.getProcessingPlantDepartmentID() > 0)
			po.setPlantDepartment(new PlantDepartment(pnlpo.getProcessingPlantDepartmentID()));
		if (po.getStatus() == null)
			po.setStatus(new Status(appServerCache.getStatusID("PN", "10", getCurrentLocale())));
		if (routeControl != null && routeControl.getRoute() != null)
			po.setRouteId(routeControl.getRoute().getID());

		for (Map.Entry<Long, List<DeliveryScan>> entry : scansPerDip.entrySet())
		{
			try
			{
				PackingNote pn = createNoteForDistributionPoint(proxyPL, entry.getKey(), entry.getValue(), po);
				if (pn == null)
				{
					if (errors != null)
						errors.add("No delivery note made for distribution point " + entry.getKey());
					continue;
				}
				if (proxyPL != null)
					proxyPL.setMessage("Delivery note " + pn.getNoteNumber() + ": " + entry.getValue().size() + " scans");
				if (finalize)
					Main.getBean(PackingNoteProcessor.class).process(null, Long.valueOf(pn.getID()), getCurrentPlant(), false, false);
				notes.add(pn);
			} catch (ServerArchipelException e)
			{
				if (errors != null)
					errors.add("Distribution point " + entry.getKey() + ": " + e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		return notes;
	}

	private PackingNote createNoteForDistributionPoint(ProxyCallbackProgressListener proxyPL, long dipID, List<DeliveryScan> scans,
			DeliveryNoteForDeliveryNoteGeneration po) throws ServerArchipelException
	{
		DistributionPoint dip = new DistributionPoint(dipID);
		pdDistributionPoint.loadInfo(dip);
		DeliveryScan first = scans.get(0);
		po.setDipID(dipID);
		po.setDipDescr(dip.getDescription());
		po.setDelPointID(dip.getDeliveryPoint() != null ? dip.getDeliveryPoint().getID() : -1L);
		if (first.getCustomerLink() != null)
		{
			po.setCustomerID(first.getCustomerLink().getID());
			po.setCustNo(first.getCustomerLink().getCustomerNumber());
		}

		List<UniqueItem> items = new ArrayList<>();
		for (DeliveryScan ds : scans)
		{
			if (ds.getUniqueItemLink() == null)
				continue;
			UniqueItem ui = new UniqueItem(ds.getUniqueItemLink().getID());
			pdUniqueItem.loadInfo(ui);
			items.add(ui);
		}
		if (!items.isEmpty() && items.get(0).getProduct() != null)
			po.setFirstProductID(items.get(0).getProduct().getID());

		PackingNote pn = Main.getBean(PackingNoteCreator.class).create(proxyPL, po);
		if (pn == null)
			return null;
		PackingNoteLineCreator lineCreator = Main.getBean(PackingNoteLineCreator.class);
		for (UniqueItem ui : items)
			lineCreator.addItem(pn, ui.getProduct(), ui.getSizeDefinition(), ui.getFinishingMethod(), 1, true);
		if (pn.getID() > 0)
			pdPackingNote.store(pn);
		else
			pn.setID(pdPackingNote.create(pn));
		for (DeliveryScan ds : scans)
			ds.setPackingNote(pn);
		return pn;
	}
}
