package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ServerArchipelException;

/** Manual invoices: the stop of a route control an invoice made by hand belongs to. */
@Service
public class ManualInvoiceService extends GenericService
{
	/** stop type of a stop on the customer's regular route stop */
	public static final int STOP_TYPE_REGULAR = 1;

	private IPDStop pdStop;
	private DeliverySchemeProcedures deliverySchemeProcedures;
	private IPDInvoiceHeader pdInvoiceHeader;
	private AppServerCache appServerCache;
	private PricesPDHelper pricesPDHelper;

	/**
	 * Makes an invoice by hand: the header (generated, status IN 1, of the business unit given) and its
	 * lines as manual lines, then, as asked, the special charge lines and the minimum invoice amount
	 * line; the tax lines follow when the plant has them; the header is totalled from its lines.
	 * Returns the invoice made.
	 */
	public List<InvoiceHeader> addManualInvoiceHeader(InvoiceHeader invoiceHeader, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges,
			BusinessUnit invoiceBU) throws ServerArchipelException
	{
		// The refresh comes before the plant line-type checks below, which read what it loads.
		InvoiceManualMaintenance maintenance = obvatia.bl.Main.getBean(InvoiceManualMaintenance.class);
		maintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
		boolean updateTaxLines = maintenance.isTaxInvoiceLineTypeDefinedForPlant();
		// The lines given are set aside and the header starts empty, so each line is added once,
		// through the maintenance calls below.
		ArrayList<InvoiceLine> lines = invoiceHeader.getInvoiceLines() != null ? new ArrayList<>(invoiceHeader.getInvoiceLines()) : new ArrayList<>();
		invoiceHeader.setInvoiceLines(new ArrayList<InvoiceLine>());
		if (invoiceBU != null)
			invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
		// Without a session the status is looked up in the default locale.
		invoiceHeader.setStatus(new Status(appServerCache.getStatusID("IN", "1", getSession() != null ? getSession().getLocale() : java.util.Locale.getDefault())));
		// The header is stored first so its id exists before any line is tied to it.
		invoiceHeader.setID(pdInvoiceHeader.create(invoiceHeader));
		for (InvoiceLine line : lines)
		{
			line.setInvoiceHeader(invoiceHeader);
			// Any line that is not an InvoiceLineProduct is cast to InvoiceLineVarious, so another
			// line class fails with a ClassCastException.
			if (line instanceof InvoiceLineProduct)
				maintenance.addManualInvoiceLineProduct((InvoiceLineProduct) line, updateTaxLines, false);
			else
				maintenance.addManualInvoiceLineVarious((InvoiceLineVarious) line, updateTaxLines, false);
		}
		if (updateSpecialCharges && maintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant())
		{
			// Price lists are those active on the invoice's end date.
			List<PriceListPerCustomer> priceLists = pricesPDHelper.getAllActivePriceLists(invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(),
					PriceListPerCustomer.class);
			// Percentage special charges are worked out from the lines given only, not from lines
			// added by the maintenance.
			for (InvoiceLine line : lines)
				maintenance.updatePercentageSpecialChargeLines(line, true, updateTaxLines, priceLists, null, false);
			maintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceHeader, true, updateTaxLines, priceLists);
		}
		// The minimum invoice amount lines come after the special charge lines.
		if (updateForMinimumInvoiceAmount && maintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant())
			maintenance.updateMinimumInvoiceAmountLines(invoiceHeader, true, updateTaxLines, false, false, null);
		// the header totals of the lines added, as when the lines are added one by one
		pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader, true, true, true, updateTaxLines);
		List<InvoiceHeader> result = new ArrayList<>();
		result.add(invoiceHeader);
		return result;
	}

	/** The customer's stop on the route control, looked up on today's date; none is made when missing. */
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl routeControl, boolean isSpecialOrder) throws ServerArchipelException
	{
		// With byDate and createIfMissing both false, only the route control's first stop for the
		// customer is returned; the date and isSpecialOrder change nothing here.
		return getStopForRouteControlAndCustomer(customer, routeControl, null, new Date(System.currentTimeMillis()), isSpecialOrder, false, false);
	}

	/** The customer's stop on the route control for the route stop, made when missing. */
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl routeControl, RouteStop routeStop) throws ServerArchipelException
	{
		// The driving date is used to find the route stop when a stop has to be made.
		return getStopForRouteControlAndCustomer(customer, routeControl, routeStop, routeControl.getDrivingDate(), false, true, false);
	}

	/**
	 * The customer's stop on the route control (its first one), loaded. Without one: with byDate the
	 * customer's stop on the date is taken when it is on this route control; with createIfMissing a
	 * stop is made on the route stop (given, or the customer's route stop of the route on the date),
	 * except for a special order, whose stop comes with its packing note; otherwise null.
	 */
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl routeControl, RouteStop routeStop, Date date, boolean isSpecialOrder,
			boolean createIfMissing, boolean byDate) throws ServerArchipelException
	{
		// Without a customer or route control there is nothing to look up, and null is returned.
		if (customer == null || routeControl == null)
			return null;
		Stop stop = pdStop.getFirstStopForRouteControlAndCustomer(customer.getID(), routeControl.getID());
		if (stop == null && byDate && date != null)
		{
			Stop stopOnDate = pdStop.getStopForCustomerForDate(customer.getID(), date);
			// The stop on the date counts only when it belongs to this same route control.
			if (stopOnDate != null && stopOnDate.getRouteControl() != null && stopOnDate.getRouteControl().getID() == routeControl.getID())
				stop = stopOnDate;
		}
		// A special order never gets a stop made here.
		if (stop == null && createIfMissing && !isSpecialOrder)
		{
			RouteStop stopRouteStop = routeStop;
			if (stopRouteStop == null && routeControl.getRoute() != null)
				stopRouteStop = deliverySchemeProcedures.getRouteStopForCustomer(date != null ? date : routeControl.getDrivingDate(), customer.getID(), -1,
						routeControl.getRoute().getID());
			// Without a route stop nothing is made, and null is returned.
			if (stopRouteStop == null)
				return null;
			stop = new Stop();
			stop.setRouteControl(routeControl);
			stop.setCustomer(customer);
			stop.setRouteStop(stopRouteStop);
			stop.setStopNumber(stopRouteStop.getStopNumber());
			stop.setDeliveryPoint(stopRouteStop.getDeliveryPoint());
			// A route stop type of 0 or below becomes STOP_TYPE_REGULAR.
			stop.setStopType(stopRouteStop.getStopType() > 0 ? stopRouteStop.getStopType() : STOP_TYPE_REGULAR);
			stop.setStatus(0);
			stop.setID(pdStop.create(stop));
			// A stop just made is returned without loadInfo.
			return stop;
		}
		if (stop != null)
			pdStop.loadInfo(stop);
		return stop;
	}
}
