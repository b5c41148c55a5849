/*
 * Turns each lease record of the SQLEASEITEMSLINES collection into one product line at the lease's
 * own price and quantity, tied to the lease's wearer employment. createLine is the per-record
 * override of the collection-based base class.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.SQLease;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/** Lease charges (uniform projects): a line per lease record of the status quo run, its quantity at its price. */
@Service
@Scope("prototype")
public class InvoiceLineLease extends AbstractInvoiceLineGenerator_CollectionBased<SQLease> {

	public InvoiceLineLease() {
		super(22, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.SQLEASEITEMSLINES;
	}

	@Override
	protected InvoiceLine createLine(SQLease lease, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A zero quantity returns null, meaning no line for that record; a negative quantity still
		// gets a line.
		if (lease.getQuantity() == 0) {
			return null;
		}
		// The extend flag comes from isExtend(invoiceHeader, 2), as in the repair, replacement and
		// restocking generators.
		InvoiceLineProduct line = createLine(invoiceHeader, lease.getProduct(), lease.getSizeDefinition(), lease.getFinishingMethod(),
				lease.getPrice(), lease.getQuantity(), isExtend(invoiceHeader, 2), null);
		line.setWearerEmployment(lease.getWearerEmployment());
		return line;
	}
}
