package obvatia.bl.invgen;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Direct invoices of sales notes without settlement: one invoice per customer for all its sales notes. */
@Service
@Scope("prototype")
public class InvoiceGeneratorSalesNoteEU extends AbstractInvoiceGeneratorSalesNote {

	@Override
	protected boolean isGroupedPerCustomer() {
		// Always grouped, so a customer's sales notes never get separate invoices.
		return true;
	}
}
