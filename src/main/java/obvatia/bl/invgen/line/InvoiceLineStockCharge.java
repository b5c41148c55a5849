/*
 * Reads the stock charges still to invoice for the customer and the invoice's process business
 * unit. It makes one product line per charge at the charge's price. Each earlier line goes to
 * addLine once a later one exists, and the last is returned, or null when there are none.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dal.garment.IPDSQStockCharge;
import obvatia.exceptions.ServerArchipelException;

/** Stock charges of the status quo: a line per stock charge of the customer not yet invoiced, its quantity at its price. */
@Service
@Scope("prototype")
public class InvoiceLineStockCharge extends AbstractInvoiceLineGenerator_CollectionBased<InvoiceHeader> {

	public InvoiceLineStockCharge() {
		super(15, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return null;
	}

	private IPDSQStockCharge pdSQStockCharge;

	@Override
	protected InvoiceLine createLine(InvoiceHeader record, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		List<SQStockCharge> charges = pdSQStockCharge.getLinesToInvoice(customer.getID(), processBusinessUnitID(invoiceHeader));
		InvoiceLine last = null;
		for (SQStockCharge charge : charges) {
			// Only a zero quantity is skipped; a negative quantity still makes a line.
			if (charge.getQuantity() == 0) {
				continue;
			}
			// This is the product overload of createLine, and whether the line is extended comes
			// from isExtend with 2.
			InvoiceLineProduct line = createLine(invoiceHeader, charge.getProduct(), charge.getSizeDefinition(), null, charge.getPrice(),
					charge.getQuantity(), isExtend(invoiceHeader, 2), null);
			if (last != null) {
				addLine(invoiceHeader, last);
			}
			last = line;
		}
		return last;
	}
}
