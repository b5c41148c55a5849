/*
 * Tops up an invoice to the customer's minimum amount. With no collection, createLine reads the
 * lines already on the header and sums the amounts of extended lines subject to the minimum. When
 * that sum is short, it returns one various line with code MIN for the difference. A minimum of 0
 * or less, or a header without any extended line, gives no line.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/** Minimum invoice amount: when the extended lines subject to the minimum stay below the customer's minimum invoice amount, a line of the difference. */
@Service
@Scope("prototype")
public class InvoiceLineMinimum extends AbstractInvoiceLineGenerator_CollectionBased<InvoiceHeader> {

	public InvoiceLineMinimum() {
		super(17, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		// Returns no collection; createLine works from the header's lines and not from its record
		// argument.
		return null;
	}

	@Override
	protected InvoiceLine createLine(InvoiceHeader record, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		double minimum = customer.getMinimumInvoiceAmount();
		if (minimum <= 0) {
			return null;
		}
		double total = 0;
		boolean anyExtended = false;
		// An extended line outside the minimum still counts as extended, so a header whose
		// extended lines are all exempt gets the full minimum as a top-up.
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			if (line.isExtend()) {
				anyExtended = true;
				if (line.isSubjectToMinimum()) {
					total += line.getAmount();
				}
			}
		}
		if (!anyExtended || total >= minimum) {
			return null;
		}
		// For example, a minimum of 100.00 with subject lines totalling 72.50 gives a line of
		// 27.50.
		double difference = minimum - total;
		custInvGen.writeDebugMessage(3, "Minimum invoice amount " + minimum + ", lines " + total + ", difference " + difference);
		// The difference is passed as both amount and price, with the minimum itself carried
		// along; the special charges go in as a new copy of the list.
		return createVariousInvoiceLine(invoiceHeader, "MIN", getInvLineDescription(customer.getLanguage(), invoiceEntities.getPlantLanguage()),
				difference, 0, true, null, invoiceHeader.getInvoiceDate(), null, difference, new ArrayList<>(specialCharges), custSpecChargeAmounts,
				processBusinessUnitID(invoiceHeader), minimum, 0);
	}
}
