/*
 * Bills merchandise buyout of unique and non unique garments when the module is on and the
 * customer's extra info asks for it. Each element of MBYO_UNIQUE_GARMENTS and
 * MBYO_NONUNIQUE_GARMENTS is a list of DTOMerchandiseBuyout items. createLine runs over its unique
 * list and then over every non unique list, making a line for each item with a nonzero quantity
 * and keeping that item in the matching processed list. It adds every line but the last itself,
 * returns the last, and hands the non unique collection an empty list at the end.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dto.invgen.DTOMerchandiseBuyout;
import obvatia.exceptions.ServerArchipelException;

/** Merchandise buyout of garments: a line per unique and non unique garment the customer buys out, at its buyout price. */
@Service
@Scope("prototype")
public class InvoiceLineMerchandiseBuyoutCharge_Garments extends AbstractInvoiceLineGenerator_CollectionBased<Object> {

	public InvoiceLineMerchandiseBuyoutCharge_Garments() {
		super(25, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.MBYO_UNIQUE_GARMENTS;
	}

	@Override
	protected boolean isSkipped() {
		// A missing extra info record counts as no buyout charge.
		return !settingsAndModules.isModuleMERCHANDISEBUYOUTCHARGE()
				|| customer.getCustomerExtraInfo() == null || !customer.getCustomerExtraInfo().isMerchandiseBuyoutCharge();
	}

	/** One line per item bought out; the items are kept to be marked as charged. */
	protected InvoiceLine createBuyoutLine(DTOMerchandiseBuyout item, InvoiceHeader invoiceHeader, java.util.List<Object> processed) throws ServerArchipelException {
		// A zero quantity gives no line and leaves the item out of the processed list.
		if (item.getQuantity() == 0) {
			return null;
		}
		InvoiceLineProduct line = createLine(invoiceHeader, item.getProduct(), item.getSizeDefinition(), item.getFinishingMethod(), item.getPrice(),
				item.getQuantity(), true, null);
		line.setWearerEmployment(item.getWearerEmployment());
		processed.add(item);
		return line;
	}

	/** The collections hold the query result as their one element. */
	@Override
	protected InvoiceLine createLine(Object result, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// last holds the newest line not yet added; each new line pushes the previous one onto the
		// header, so with lines A, B, C, A and B are added here and C is returned.
		InvoiceLine last = null;
		for (Object o : (List<?>) result) {
			InvoiceLine line = createBuyoutLine((DTOMerchandiseBuyout) o, invoiceHeader,
					invoiceEntities.getProcessedInvoiceEntities().getProcessedUniqueItemMBYO());
			if (line != null) {
				if (last != null) {
					addLine(invoiceHeader, last);
				}
				last = line;
			}
		}
		// The non unique garments are charged in the same call, each element of their collection
		// being a list of items.
		for (Object r : custInvGen.getInitialCollection(CustomerCollection.MBYO_NONUNIQUE_GARMENTS)) {
			for (Object o : (List<?>) r) {
				InvoiceLine line = createBuyoutLine((DTOMerchandiseBuyout) o, invoiceHeader,
						invoiceEntities.getProcessedInvoiceEntities().getProcessedNonUniqueItemMBYO());
				if (line != null) {
					if (last != null) {
						addLine(invoiceHeader, last);
					}
					last = line;
				}
			}
		}
		// Runs after every non unique item has been handled; when no item had a nonzero quantity,
		// last stays null and null is returned.
		custInvGen.reduceDataToProcess(CustomerCollection.MBYO_NONUNIQUE_GARMENTS, new java.util.ArrayList<>());
		return last;
	}
}
