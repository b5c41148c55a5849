/*
 * Bills merchandise buyout of non garment items. Each DTOMerchandiseBuyout of MBYO_NONGARMENTS
 * with a nonzero quantity becomes one product line at its own price and quantity, tied to its
 * wearer employment. Nothing is billed unless the merchandise buyout charge module is on and the
 * customer's extra info asks for it. Each billed item is kept in the processed non garment buyout
 * list of invoiceEntities.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dto.invgen.DTOMerchandiseBuyout;
import obvatia.exceptions.ServerArchipelException;

/** Merchandise buyout of non garments: a line per non garment item the customer buys out, at its buyout price. */
@Service
@Scope("prototype")
public class InvoiceLineMerchandiseBuyoutCharge_NonGarments extends AbstractInvoiceLineGenerator_CollectionBased<DTOMerchandiseBuyout> {

	public InvoiceLineMerchandiseBuyoutCharge_NonGarments() {
		super(27, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.MBYO_NONGARMENTS;
	}

	@Override
	protected boolean isSkipped() {
		// A customer without extra info is treated as not charged.
		return !settingsAndModules.isModuleMERCHANDISEBUYOUTCHARGE()
				|| customer.getCustomerExtraInfo() == null || !customer.getCustomerExtraInfo().isMerchandiseBuyoutCharge();
	}

	/** One line per item bought out; the items are kept to be marked as charged. */
	protected InvoiceLine createBuyoutLine(DTOMerchandiseBuyout item, InvoiceHeader invoiceHeader, java.util.List<Object> processed) throws ServerArchipelException {
		// A zero quantity returns null, so the item gets no line and no processed entry; any other
		// quantity, negative included, is billed.
		if (item.getQuantity() == 0) {
			return null;
		}
		InvoiceLineProduct line = createLine(invoiceHeader, item.getProduct(), item.getSizeDefinition(), item.getFinishingMethod(), item.getPrice(),
				item.getQuantity(), true, null);
		line.setWearerEmployment(item.getWearerEmployment());
		processed.add(item);
		return line;
	}

	@Override
	protected InvoiceLine createLine(DTOMerchandiseBuyout item, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Items go to the non garment processed list, apart from the unique and non unique lists
		// of the garment generator.
		return createBuyoutLine(item, invoiceHeader, invoiceEntities.getProcessedInvoiceEntities().getProcessedNonGarmentItemMBYO());
	}
}
