/*
 * Makes one various line per MiscellaneousCharge of the MISCLINES collection, using the charge's
 * code, description, charge date and price. The billed quantity is set on the line afterwards. A
 * zero quantity counts as 1, and a zero amount is computed from quantity and price.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/** Miscellaneous charges: a line per charge entered for the customer, with its code, description, quantity and price. */
@Service
@Scope("prototype")
public class InvoiceLineMiscellaneous extends AbstractInvoiceLineGenerator_CollectionBased<MiscellaneousCharge> {

	public InvoiceLineMiscellaneous() {
		super(13, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.MISCLINES;
	}

	@Override
	protected InvoiceLine createLine(MiscellaneousCharge charge, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		double quantity = charge.getQuantity() != 0 ? charge.getQuantity() : 1;
		// For example, quantity 0 and price 12.50 with no amount give quantity 1 and amount 12.50;
		// a nonzero amount is used as is, whatever the price.
		double amount = charge.getAmount() != 0 ? charge.getAmount() : quantity * charge.getPrice();
		// The line is extended when isExtend holds for 1 or for 2, whereas the product generators
		// here test only 2.
		obvatia.bl.billing.InvoiceLineVarious line = createVariousInvoiceLine(invoiceHeader, charge.getCode(), charge.getDescription(), amount, 0,
				isExtend(invoiceHeader, 1) || isExtend(invoiceHeader, 2), null, charge.getChargeDate(), null, charge.getPrice(),
				new ArrayList<>(specialCharges), custSpecChargeAmounts, processBusinessUnitID(invoiceHeader), 0, 0);
		line.setBilledQty(quantity);
		return line;
	}
}
