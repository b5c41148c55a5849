/*
 * Builds exchange charge lines from the issue history records collected for exchange charges. Each
 * issue tied to a non-replacement work order with a non-zero quantity becomes one product line.
 * That line is priced at the customer amount of the first fixed-amount special charge. No line is
 * made when the module is absent, when handling charges are held back, or when no fixed-amount
 * charge exists.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.IssueHistory;
import obvatia.exceptions.ServerArchipelException;

/** Exchange charges (GARMENTEXCHANGECHARGE): a line per garment issued in exchange for another (not as a replacement), at the customer's fixed special charge of this line type. */
@Service
@Scope("prototype")
public class InvoiceLineExchange extends AbstractInvoiceLineGenerator_CollectionBased<IssueHistory> {

	public InvoiceLineExchange() {
		super(23, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.ISSUEHISTORY_FOR_EXCHANGECHARGE;
	}

	@Override
	protected boolean isSkipped() {
		return !hasModule(ABSModules.GARMENTEXCHANGECHARGE) || invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES();
	}

	@Override
	protected InvoiceLine createLine(IssueHistory issue, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (issue.getWorkOrder() == null || issue.getWorkOrder().isReplacement() || issue.getQuantity() == 0) {
			return null;
		}
		// -999.0 marks that no fixed-amount charge has been found yet. The loop takes the first
		// fixed-amount charge in list order and ignores any later ones.
		double price = -999.0;
		for (SpecialCharge charge : specialCharges) {
			if (charge.isFixedAmount()) {
				price = custSpecChargeAmounts.get(charge);
				break;
			}
		}
		// Without a fixed charge the issue is not charged at all, whereas the insurance lines
		// still pass -999.0 on as the price.
		if (price == -999.0) {
			return null;
		}
		InvoiceLineProduct line = createLine(invoiceHeader, issue.getProduct(), issue.getSizeDefinition(), null, price, issue.getQuantity(),
				isExtend(invoiceHeader, 2), null);
		line.setWearerEmployment(issue.getWearerEmployment());
		return line;
	}
}
