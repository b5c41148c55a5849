/*
 * Adapts the document-driven direct invoice run to work orders: each order is loaded with its
 * lines, billed to its own customer under the sales note document kind, and passed on to the
 * customer invoice parameters as a list.
 */
package obvatia.bl.invgen;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect.DirectDocuments;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.exceptions.ServerArchipelException;

/** Direct invoices of sales notes (work orders): their lines at the customer's sales prices. */
public abstract class AbstractInvoiceGeneratorSalesNote extends AbstractInvoiceGeneratorForDocuments<WorkOrder> {

	protected IPDWorkOrder pdWorkOrder;
	protected IPDWorkOrderLine pdWorkOrderLine;

	@Override
	protected void loadDocument(WorkOrder workOrder) throws ServerArchipelException {
		pdWorkOrder.loadInfo(workOrder);
		// The lines are read by the order's ID once its header has been loaded.
		workOrder.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workOrder.getID()));
	}

	@Override
	protected Customer getCustomerOf(WorkOrder workOrder) {
		return workOrder.getCustomer();
	}

	@Override
	protected DirectDocuments getDocuments() {
		return DirectDocuments.SALES_NOTES;
	}

	@Override
	protected void fillParameters(InvoiceParametersForCustomerDTO parameters, List<WorkOrder> workOrders) {
		// Wraps the orders in a new list, so the parameters do not hold the caller's list object.
		parameters.setWorkOrders(new ArrayList<>(workOrders));
	}
}
