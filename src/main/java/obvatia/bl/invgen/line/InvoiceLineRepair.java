/*
 * Turns each RepairHistory of REPAIRLINES into a product line for the repaired product, with no
 * size or finishing method. The repair's minutes and price per minute are copied onto the line.
 * The whole generator is skipped when
 * invoiceEntities.isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES() is true.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.RepairHistory;
import obvatia.exceptions.ServerArchipelException;

/** Repair charges: a line per repair at its unit price (its amount spread over the quantity when it has none), with its minutes. */
@Service
@Scope("prototype")
public class InvoiceLineRepair extends AbstractInvoiceLineGenerator_CollectionBased<RepairHistory> {

	public InvoiceLineRepair() {
		super(4, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.REPAIRLINES;
	}

	@Override
	protected boolean isSkipped() {
		return invoiceEntities.isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES();
	}

	@Override
	protected InvoiceLine createLine(RepairHistory repair, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A quantity of 0 or less is billed as 1, which also keeps the division below from
		// dividing by zero.
		int quantity = Math.max(repair.getQuantity(), 1);
		// For example, no unit price, an amount of 30.00 and a quantity of 4 give a price of 7.50.
		double price = repair.getUnitPrice() > 0 ? repair.getUnitPrice() : repair.getAmount() / quantity;
		InvoiceLineProduct line = createLine(invoiceHeader, repair.getProduct(), null, null, price, quantity, isExtend(invoiceHeader, 2), null);
		line.setWearerEmployment(repair.getWearerEmployment());
		line.setRepairNumberOfMinutes(repair.getMinutes());
		line.setRepairPricePerMinute(repair.getPricePerMinute());
		return line;
	}
}
