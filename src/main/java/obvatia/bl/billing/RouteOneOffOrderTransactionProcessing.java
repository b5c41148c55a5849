/*
 * Groups the route control's approved one-off transactions by customer and distribution point. For
 * each group it asks PackingNoteCreator for a packing note, stores the note if it has no id yet
 * and writes one line per transaction. Route details come from a minimal route control lookup,
 * falling back to the route control passed in. Processed transaction ids are gathered across all
 * groups and marked in one update at the end.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.DeliveryNoteForDeliveryNoteGeneration;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteCreator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * Settles the one-off orders taken by the route assistant on a route (route transaction type 360,
 * approved and not processed: numberValue12 the distribution point, numberValue3/4/5 the product,
 * size and finishing method, numberValue1 the quantity): per customer and distribution point one
 * packing note for the route's driving date, with a line per ordered product, delivered as
 * ordered. The transactions are marked processed; those of a note that cannot be made stay open.
 */
@Service
public class RouteOneOffOrderTransactionProcessing implements MethodObject, IABSInjectable
{
	/**
	 * Data access for route transactions, route control details, packing notes and packing note
	 * lines.
	 */
	private IPDRouteTransaction pdRouteTransaction;
	private IPDRouteControl pdRouteControl;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;

	/**
	 * Expects a non-null route control with its id set; transaction status changes only in the
	 * final batch update.
	 */
	public void processOneOffOrderTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl) throws ServerArchipelException
	{
		List<RouteTransaction> transactions = pdRouteTransaction.getApprovedOneOffTransactions(routeControl.getID());
		// With no approved one-off orders nothing is created, and the progress bar is never sized.
		if (transactions.isEmpty())
			return;
		RouteControl routeInfo = pdRouteControl.getRouteControlMinInfoForOneOffOrdering(routeControl.getID());
		// When the lookup returns null, the passed route control supplies the driving date, route
		// and driver.
		if (routeInfo == null)
			routeInfo = routeControl;
		Map<String, List<RouteTransaction>> perDistributionPoint = new LinkedHashMap<>();
		for (RouteTransaction transaction : transactions)
		{
			// The key joins customer id and distribution point, so customer 42 at point 7 gives
			// "42/7". The linked map keeps first-seen order, so notes are made in transaction
			// order.
			String key = transaction.getCustomerLink().getID() + "/" + transaction.getNumberValue12();
			perDistributionPoint.computeIfAbsent(key, k -> new ArrayList<>()).add(transaction);
		}
		proxyPL.setNoOfSubunitsBar(perDistributionPoint.size());
		List<Long> processed = new ArrayList<>();
		for (List<RouteTransaction> orders : perDistributionPoint.values())
		{
			// The group's first transaction supplies the customer, the distribution point and the
			// first product for the note.
			RouteTransaction first = orders.get(0);
			try
			{
				DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
				// Both delivery date and production date take the route's driving date.
				po.setCustomerID(first.getCustomerLink().getID()).setCustNo(first.getCustomerLink().getCustomerNumber()).setDipID(first.getNumberValue12())
						.setDeliveryDate(routeInfo.getDrivingDate()).setProductionDate(routeInfo.getDrivingDate()).setFirstProductID(first.getNumberValue3());
				if (routeInfo.getRoute() != null)
					po.setRouteId(routeInfo.getRoute().getID());
				if (routeInfo.getDriver() != null)
					po.setEmployeeID(routeInfo.getDriver().getID());
				PackingNote packingNote = Main.getBean(PackingNoteCreator.class).create(proxyPL, po);
				if (packingNote == null)
				{
					proxyPL.setErrorMessage("\t\tNo packing note for the one-off order of customer " + first.getCustomerLink().getCustomerNumber());
					continue;
				}
				// An id of zero or below means the creator returned an unsaved note, so the note
				// is stored and takes the id returned by create.
				if (packingNote.getID() <= 0)
					packingNote.setID(pdPackingNote.create(packingNote));
				for (RouteTransaction order : orders)
				{
					PackingNoteLine line = new PackingNoteLine();
					line.setPackingNote(packingNote);
					line.setProduct(new Product(order.getNumberValue3()));
					line.setSizeDefinition(new SizeDefinition(order.getNumberValue4()));
					line.setFinishingMethod(new FinishingMethod(order.getNumberValue5()));
					// All three amounts take the same quantity cast to int, so the order is
					// recorded as delivered in full.
					line.setToBeDeliveredAmount((int) order.getNumberValue1());
					line.setDeliveredAmount((int) order.getNumberValue1());
					line.setActualDelivery((int) order.getNumberValue1());
					pdPackingNoteLine.create(line, true);
					// Ids are collected line by line, so if a later line in the group throws, the
					// orders already written stay in the list and are marked processed.
					processed.add(order.getID());
				}
			}
			catch (ServerArchipelException e)
			{
				// The failure is logged and the loop moves on to the next group; that group's
				// unwritten transactions stay open.
				proxyPL.setErrorMessage("\t\tOne-off order of customer " + first.getCustomerLink().getCustomerNumber() + ": " + e.getMessage());
				ExceptionHandlerServer.writeExceptionToLog(e, "One-off order");
			}
			proxyPL.incrementSubUnitsBar();
		}
		// The update is called only when at least one order received a line.
		if (!processed.isEmpty())
			pdRouteTransaction.updateRouteTransactionsStatusAsProcessed(processed);
	}
}
