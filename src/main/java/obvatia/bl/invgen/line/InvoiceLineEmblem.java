/*
 * Produces emblem product lines from the customer's EMBLEMHISTORY records, one per record with a
 * non-zero quantity. Each line is priced with the price stored on the record rather than one
 * looked up in a price list.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.EmblemHistory;
import obvatia.exceptions.ServerArchipelException;

/** Emblem charges: a line per emblem history record at its emblem price, left for later under the handling charge settings. */
@Service
@Scope("prototype")
public class InvoiceLineEmblem extends AbstractInvoiceLineGenerator_CollectionBased<EmblemHistory> {

	public InvoiceLineEmblem() {
		super(3, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.EMBLEMHISTORY;
	}

	@Override
	protected boolean isSkipped() {
		// Emblem lines follow the same direct-invoice handling charge setting that the exchange
		// lines use.
		return invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES();
	}

	@Override
	protected InvoiceLine createLine(EmblemHistory emblemHistory, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (emblemHistory.getQuantity() == 0) {
			return null;
		}
		// Emblems carry no finishing method, so null is passed. A template, when present, then
		// replaces the line's code and description; otherwise whatever createLine set stays.
		InvoiceLineProduct line = createLine(invoiceHeader, emblemHistory.getProduct(), emblemHistory.getSizeDefinition(), null,
				emblemHistory.getPrice(), emblemHistory.getQuantity(), isExtend(invoiceHeader, 2), null);
		if (emblemHistory.getEmblemTemplate() != null) {
			line.setCode(emblemHistory.getEmblemTemplate().getCode());
			line.setDescription(emblemHistory.getEmblemTemplate().getDescription());
		}
		// Copies the record's wearer employment onto the line, as the exchange and credit loss
		// lines also do.
		line.setWearerEmployment(emblemHistory.getWearerEmployment());
		return line;
	}
}
