/*
 * Groups delivery scans by distribution point and fills one shared
 * DeliveryNoteForDeliveryNoteGeneration with note-wide defaults. Then, for each group, it sets the
 * point's customer and delivery point, gets a note from PackingNoteCreator, adds one item per scan
 * through PackingNoteLineCreator, stores the note and links each scan to it. The po object is
 * reused for every group, so afterwards its per-point fields hold the last group's values. A
 * failure in one group is logged and listed in errors, and the remaining groups still run.
 */
package obvatia.bl.delivery;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.scan.IPDDeliveryScan;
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
 * the number of items as delivered and scanned quantity. Each scan is linked to its note (and so
 * processed). A note takes the default transport article and, when none is asked, the plant's
 * default plant department.
 */
@Service
@Scope("prototype")
public class DeliveryScansToPNProcessor implements MethodObject
{
	/**
	 * In the calls below, loadInfo fills the given business object in place, store saves a row
	 * that has a positive ID, and create inserts a row and returns its new ID.
	 */
	private IPDPackingNote pdPackingNote;
	private IPDUniqueItem pdUniqueItem;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDCustomer pdCustomer;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDTransportArticle pdTransportArticle;
	/**
	 * Supplies the status ID for type PN and code 10 in the current locale, used as the default
	 * note status.
	 */
	private AppServerCache appServerCache;

	/**
	 * errors receives a text per distribution point that got no note. finalize: the notes are
	 * processed (PackingNoteProcessor) after they are stored.
	 */
	public List<PackingNote> doProcess(ArrayList<DeliveryScan> deliveryScans, ProxyCallbackProgressListener proxyPL, RouteControl routeControl,
			ArrayList errors, boolean finalize, ScanProcedures scanProcedures, DeliveryNoteForDeliveryNoteGeneration po,
			PackingNoteLineForDeliveryNoteGeneration pnlpo) throws ServerArchipelException
	{
		// A null or empty scan list returns this empty list rather than null.
		List<PackingNote> notes = new ArrayList<>();
		if (deliveryScans == null || deliveryScans.isEmpty())
			return notes;
		// LinkedHashMap keeps distribution points in the order of their first scan, so scans at
		// points 7, 3, 7 give group 7 with two scans and then group 3.
		Map<Long, List<DeliveryScan>> scansPerDip = new LinkedHashMap<>();
		for (DeliveryScan ds : deliveryScans)
		{
			// A scan without a distribution point is skipped silently: it gets no note and no
			// entry in errors.
			if (ds.getDistributionPointLink() == null)
				continue;
			scansPerDip.computeIfAbsent(ds.getDistributionPointLink().getID(), k -> new ArrayList<>()).add(ds);
		}
		// Plant department order: the caller's value, else the line template's processing
		// department when its ID is positive, else the current plant's default; with no current
		// plant it can stay null.
		if (po.getPlantDepartment() == null && pnlpo != null && pnlpo.getProcessingPlantDepartmentID() > 0)
			po.setPlantDepartment(new PlantDepartment(pnlpo.getProcessingPlantDepartmentID()));
		if (po.getPlantDepartment() == null && getCurrentPlant() != null)
			po.setPlantDepartment(pdPlantDepartment.getDefaultPlantDepartment(getCurrentPlant().getID()));
		// These defaults are set once before the loop because po is shared by all groups, so a
		// value set here also holds for every later note.
		if (po.getTa() == null)
			po.setTa(pdTransportArticle.getDefaultTransportArticle());
		if (po.getStatus() == null)
			po.setStatus(new Status(appServerCache.getStatusID("PN", "10", getCurrentLocale())));
		if (routeControl != null && routeControl.getRoute() != null)
			po.setRouteId(routeControl.getRoute().getID());

		for (Map.Entry<Long, List<DeliveryScan>> entry : scansPerDip.entrySet())
		{
			try
			{
				// A null note is not an exception: it is reported in errors and skipped, and the
				// scans of that point stay without a note.
				PackingNote pn = createNoteForDistributionPoint(proxyPL, entry.getKey(), entry.getValue(), po);
				if (pn == null)
				{
					if (errors != null)
						errors.add("No delivery note made for distribution point " + entry.getKey());
					continue;
				}
				if (proxyPL != null)
					proxyPL.setMessage("Delivery note " + pn.getNoteNumber() + ": " + entry.getValue().size() + " scans");
				// A ServerArchipelException from processing is caught below like one from
				// creation, so this note is then left out of the returned list although it is
				// already stored and its scans already hold it.
				if (finalize)
					Main.getBean(PackingNoteProcessor.class).process(null, Long.valueOf(pn.getID()), getCurrentPlant(), false, false);
				notes.add(pn);
			} catch (ServerArchipelException e)
			{
				// Only ServerArchipelException is caught here; any other exception ends the whole
				// run and loses the list built so far.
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
		// The distribution point is loaded to read its description, delivery point and department.
		DistributionPoint dip = new DistributionPoint(dipID);
		pdDistributionPoint.loadInfo(dip);
		// The first scan of the group decides the delivery point and customer of the whole note;
		// the list is never empty because a group only exists once a scan was added to it.
		DeliveryScan first = scans.get(0);
		po.setDipID(dipID);
		po.setDipDescr(dip.getDescription());
		// Delivery point order: the first scan's, else the distribution point's, else -1.
		po.setDelPointID(first.getDeliveryPoint() != null ? first.getDeliveryPoint().getID()
				: dip.getDeliveryPoint() != null ? dip.getDeliveryPoint().getID() : -1L);
		// Customer order: the first scan's customer, else the loaded customer of the point's
		// department, else ID -1 with number 0.
		if (first.getCustomerLink() != null)
		{
			po.setCustomerID(first.getCustomerLink().getID());
			po.setCustNo(first.getCustomerLink().getCustomerNumber());
		}
		else if (dip.getDepartment() != null && dip.getDepartment().getCustomer() != null)
		{
			// a scan without customer: the customer of its distribution point
			Customer customer = dip.getDepartment().getCustomer();
			pdCustomer.loadInfo(customer);
			po.setCustomerID(customer.getID());
			po.setCustNo(customer.getNumber());
		}
		else
		{
			po.setCustomerID(-1L);
			po.setCustNo(0);
		}

		// the article of each scan: the one the scan holds, else its garment's
		List<Object[]> articles = new ArrayList<>();
		// Each scan gives at most one product, size and finishing method triple; a scan with
		// neither a product nor a unique item adds no article but is still linked to the note
		// below.
		for (DeliveryScan ds : scans)
		{
			if (ds.getProductLink() != null)
				articles.add(new Object[] { new Product(ds.getProductLink().getID()),
						ds.getSizeDefinitionLink() != null ? new SizeDefinition(ds.getSizeDefinitionLink().getID()) : null, ds.getFinishingMethod() });
			else if (ds.getUniqueItemLink() != null)
			{
				UniqueItem ui = new UniqueItem(ds.getUniqueItemLink().getID());
				pdUniqueItem.loadInfo(ui);
				articles.add(new Object[] { ui.getProduct(), ui.getSizeDefinition(), ui.getFinishingMethod() });
			}
		}
		// Holds the ID of the first article's product, or 0 when there is no article or that
		// product is null.
		po.setFirstProductID(!articles.isEmpty() && articles.get(0)[0] != null ? ((Product) articles.get(0)[0]).getID() : 0);

		// The creator may hand back a note that already has a positive ID or a new one; null ends
		// this point without touching its scans.
		PackingNote pn = Main.getBean(PackingNoteCreator.class).create(proxyPL, po);
		if (pn == null)
			return null;
		// Each article is passed with quantity 1 and flag true, so there is one addItem call per
		// scan that yielded an article.
		PackingNoteLineCreator lineCreator = Main.getBean(PackingNoteLineCreator.class);
		for (Object[] article : articles)
			lineCreator.addItem(pn, (Product) article[0], (SizeDefinition) article[1], (FinishingMethod) article[2], 1, true);
		// A note with a positive ID is updated; otherwise it is inserted and gets its new ID
		// before the scans are linked to it.
		if (pn.getID() > 0)
			pdPackingNote.store(pn);
		else
			pn.setID(pdPackingNote.create(pn));
		// the scans are processed: they hold their note
		for (DeliveryScan ds : scans)
		{
			// Every scan is linked to the note, but only scans with a positive ID are saved; a
			// scan with no ID holds the note in memory only.
			ds.setPackingNote(pn);
			if (ds.getID() > 0)
				pdDeliveryScan.store(ds);
		}
		return pn;
	}
}
