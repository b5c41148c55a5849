package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/** Credits for loss charges: on the credit invoice a line per returned quantity of a wearer inventory charged for loss that is not credited yet. */
@Service
@Scope("prototype")
public class InvoiceLineCreditLoss extends AbstractInvoiceLineGenerator_CollectionBased<WearerInventory> {

	public InvoiceLineCreditLoss() {
		super(9, 38);
	}

	@Override
	protected CustomerCollection getCollection() {
		return CustomerCollection.WERERINVENTORY_CREDITS;
	}

	/** The credit invoice starts without the lines of the invoice it was copied from. */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Replaces the header's line list before lines are made, so only credit lines end up on
		// it.
		invoiceHeader.setInvoiceLines(new ArrayList<>());
		super.doGenerateDirectLines(invoiceHeader);
	}

	@Override
	protected InvoiceLine createLine(WearerInventory wInv, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (wInv.getAllWearerInventoryCredits() == null) {
			return null;
		}
		InvoiceLineProduct last = null;
		for (WearerInventoryCredit credit : wInv.getAllWearerInventoryCredits()) {
			// Credits already on an invoice are skipped. Skipping quantity 0 also keeps the
			// division below from running with a zero divisor.
			if (credit.getInvoiceHeader() != null || credit.getQuantity() == 0) {
				continue;
			}
			InvoiceLineProduct line = createLine(invoiceHeader, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod(),
					credit.getAmount() / credit.getQuantity(), -credit.getQuantity(), true, null);
			line.setWearerEmployment(wInv.getWearerEmployment());
			// Marking the credit with this invoice makes later runs skip it.
			credit.setInvoiceHeader(invoiceHeader);
			// Every line but the last is added here; the last is returned for the caller to add.
			// One wearer inventory can therefore give several lines.
			if (last != null) {
				addLine(invoiceHeader, last);
			}
			last = line;
		}
		return last;
	}
}
