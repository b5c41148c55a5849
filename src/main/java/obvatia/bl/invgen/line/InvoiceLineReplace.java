/*
 * Bills replacement garments from the ISSUEHISTORY collection. An issue gets a line only when it
 * has a replacement work order and a nonzero quantity, is not customer owned, and is not a loss
 * replacement. Loss replacements go to InvoiceLineReplaceLoss, which reads the same collection and
 * requires the same isLossReplacement test. An issue is therefore billed by at most one of the
 * two.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.IssueHistory;
import obvatia.exceptions.ServerArchipelException;

/** Replacement charges: a line per garment issued for a replacement work order (not for a loss) at the replacement price. */
@Service
@Scope("prototype")
public class InvoiceLineReplace extends AbstractInvoiceLineGenerator_CollectionBased<IssueHistory> {

	public InvoiceLineReplace() {
		super(7, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.ISSUEHISTORY;
	}

	@Override
	protected boolean isSkipped() {
		return invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES();
	}

	@Override
	protected InvoiceLine createLine(IssueHistory issue, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Any one of these conditions returns null, so the issue gets no line from this generator.
		if (issue.getWorkOrder() == null || !issue.getWorkOrder().isReplacement() || InvoiceLineReplaceLoss.isLossReplacement(issue)
				|| issue.getQuantity() == 0 || issue.isCustomerOwned()) {
			return null;
		}
		// The price is looked up at the replacement price type for the product and size, with no
		// finishing method.
		double price = findPrice(PRICETYPE_REPLACEMENT, invoiceHeader, issue.getProduct(), issue.getSizeDefinition(), null);
		InvoiceLineProduct line = createLine(invoiceHeader, issue.getProduct(), issue.getSizeDefinition(), null, price, issue.getQuantity(),
				isExtend(invoiceHeader, 2), null);
		line.setWearerEmployment(issue.getWearerEmployment());
		return line;
	}
}
