/*
 * Turns each OutOfCirculationHistory of RESTOCKINGLINES into one product line for its product and
 * size, tied to its wearer employment. The line's price is the history's amount spread over its
 * quantity. The whole generator is skipped when
 * invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES() is true.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.exceptions.ServerArchipelException;

/** Restocking charges: a line per garment taken out of circulation for restocking, at its charged amount. */
@Service
@Scope("prototype")
public class InvoiceLineRestocking extends AbstractInvoiceLineGenerator_CollectionBased<OutOfCirculationHistory> {

	public InvoiceLineRestocking() {
		super(6, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.RESTOCKINGLINES;
	}

	@Override
	protected boolean isSkipped() {
		return invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES();
	}

	@Override
	protected InvoiceLine createLine(OutOfCirculationHistory history, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A quantity of 0 or less counts as 1, so the amount is never divided by zero; for
		// example, an amount of 18.00 over a quantity of 3 gives a unit price of 6.00.
		int quantity = Math.max(history.getQuantity(), 1);
		InvoiceLineProduct line = createLine(invoiceHeader, history.getProduct(), history.getSizeDefinition(), null,
				history.getAmount() / quantity, quantity, isExtend(invoiceHeader, 2), null);
		line.setWearerEmployment(history.getWearerEmployment());
		return line;
	}
}
