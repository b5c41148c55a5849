/*
 * Adds the invoice's own special charges after the other lines. It first sums the amounts of the
 * extended lines already on the invoice, then turns each special charge of the customer into a
 * various line, either fixed or a percentage of that sum. Each earlier line goes to addLine as
 * soon as a later one exists. The final line is returned instead, or null when every charge came
 * to zero.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/** Special charges of the invoice itself: per special charge of the customer on this line type a line of its fixed amount, or of its percentage of the extended lines' total, kept between its minimum and maximum. */
@Service
@Scope("prototype")
public class InvoiceLineSpecialCharge extends AbstractInvoiceLineGenerator_CollectionBased<InvoiceHeader> {

	public InvoiceLineSpecialCharge() {
		super(16, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return null;
	}

	@Override
	protected InvoiceLine createLine(InvoiceHeader record, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		double total = 0;
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			// Lines of this generator's own type and lines without a type add nothing to the
			// percentage base.
			if (line.isExtend() && line.getInvoiceLineType() != null && line.getInvoiceLineType().getType() != invoiceLineType) {
				total += line.getAmount();
			}
		}
		InvoiceLine last = null;
		for (SpecialCharge charge : new ArrayList<>(specialCharges)) {
			// Each charge needs an entry in custSpecChargeAmounts, since a missing one unboxes
			// null and throws.
			double value = custSpecChargeAmounts.get(charge);
			// For a percentage charge of 5 on a base of 240, the amount is 240 * 5 / 100 = 12.
			double amount = charge.isFixedAmount() ? value : total * value / 100;
			// The minimum is applied before the maximum, so a maximum below the minimum wins.
			if (charge.isHasMinim() && amount < charge.getMinimumAmount()) {
				amount = charge.getMinimumAmount();
			}
			if (charge.isHasMaxim() && amount > charge.getMaximumAmount()) {
				amount = charge.getMaximumAmount();
			}
			// A zero result, such as a percentage on an empty base without a minimum, makes no
			// line.
			if (amount == 0) {
				continue;
			}
			// The percentage is passed only for percentage charges and is 0 for fixed ones.
			InvoiceLine line = createVariousInvoiceLine(invoiceHeader, charge.getCode(), charge.getDescription(), amount,
					charge.isFixedAmount() ? 0 : value, true, null, invoiceHeader.getInvoiceDate(), null, amount, new ArrayList<>(), new java.util.HashMap<>(),
					processBusinessUnitID(invoiceHeader), charge.getMinimumAmount(), charge.getMaximumAmount());
			if (last != null) {
				addLine(invoiceHeader, last);
			}
			last = line;
		}
		return last;
	}
}
