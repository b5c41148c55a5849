/*
 * Builds one various-charge line per accounts receivable transaction from the ARTRANSACTION
 * collection. Each line takes the transaction's open amount both as its amount and as its base,
 * and its date is the transaction date.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/** Cash delay: a line per outstanding cash on delivery transaction of the customer, for its open amount. */
@Service
@Scope("prototype")
public class InvoiceLineCashDelay extends AbstractInvoiceLineGenerator_CollectionBased<ARTransaction> {

	public InvoiceLineCashDelay() {
		super(21, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.ARTRANSACTION;
	}

	@Override
	protected InvoiceLine createLine(ARTransaction transaction, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A settled transaction, whose open amount is exactly zero, yields no line; negative open
		// amounts are not filtered out and still give a line.
		if (transaction.getAmountOpen() == 0) {
			return null;
		}
		String description = getInvLineDescription(customer.getLanguage(), invoiceEntities.getPlantLanguage()) + " "
				+ transaction.getInvoiceNumber();
		// The special charges list is copied, so the line receives its own list rather than the
		// generator's shared one.
		return createVariousInvoiceLine(invoiceHeader, String.valueOf(transaction.getInvoiceNumber()), description, transaction.getAmountOpen(), 0,
				true, null, transaction.getArtransactionDate(), null, transaction.getAmountOpen(), new ArrayList<>(specialCharges),
				custSpecChargeAmounts, processBusinessUnitID(invoiceHeader), 0, 0);
	}
}
