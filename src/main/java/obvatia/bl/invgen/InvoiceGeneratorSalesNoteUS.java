package obvatia.bl.invgen;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Direct invoices of sales notes with settlement: an invoice per sales note. */
@Service
@Scope("prototype")
public class InvoiceGeneratorSalesNoteUS extends AbstractInvoiceGeneratorSalesNote {

	@Override
	protected boolean isGroupedPerCustomer() {
		// Never grouped: each sales note is invoiced on its own, even when several are for one
		// customer.
		return false;
	}
}
