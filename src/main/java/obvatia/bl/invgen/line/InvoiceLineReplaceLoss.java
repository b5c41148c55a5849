package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.IssueHistory;
import obvatia.exceptions.ServerArchipelException;

/** Replacements of lost garments: a line per garment issued for a replacement with a loss reason, at the replacement price, for customers charged for loss. */
@Service
@Scope("prototype")
public class InvoiceLineReplaceLoss extends AbstractInvoiceLineGenerator_CollectionBased<IssueHistory> {

	public InvoiceLineReplaceLoss() {
		super(7, 36);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.ISSUEHISTORY;
	}

	/** invoice category of reason codes of losses */
	public static final int INVOICECATEGORY_LOSS = 2;

	/** Whether the issue replaces a lost garment: its reason code is of the loss invoice category. */
	public static boolean isLossReplacement(IssueHistory issue) {
		// A missing reason code never counts as a loss.
		return issue.getReasonCode() != null && issue.getReasonCode().getInvoiceCategory() == INVOICECATEGORY_LOSS;
	}

	@Override
	protected boolean isSkipped() {
		// Skipped for customers not charged for loss, and according to the
		// DIRECTINVHANDLINGCHARGES setting.
		return !customer.isChargeLossCharge() || invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES();
	}

	@Override
	protected InvoiceLine createLine(IssueHistory issue, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// The issue history is shared with InvoiceLineReplace, and the loss test sends each
		// replacement issue to at most one of the two.
		if (issue.getWorkOrder() == null || !issue.getWorkOrder().isReplacement() || !isLossReplacement(issue) || issue.getQuantity() == 0) {
			return null;
		}
		// The price comes from the replacement price of the product and size, not from the issue.
		double price = findPrice(PRICETYPE_REPLACEMENT, invoiceHeader, issue.getProduct(), issue.getSizeDefinition(), null);
		InvoiceLineProduct line = createLine(invoiceHeader, issue.getProduct(), issue.getSizeDefinition(), null, price, issue.getQuantity(),
				isExtend(invoiceHeader, 2), null);
		line.setWearerEmployment(issue.getWearerEmployment());
		return line;
	}
}
