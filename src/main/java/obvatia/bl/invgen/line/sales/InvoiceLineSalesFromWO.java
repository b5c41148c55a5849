package obvatia.bl.invgen.line.sales;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;

/**
 * Sales and credit notes of the route (without the TRADE module, which invoices sales orders): a
 * line per sales or credit note line of the customer on the route, as InvoiceLineSales makes them.
 */
@Service
@Scope("prototype")
public class InvoiceLineSalesFromWO extends AbstractInvoiceLineGenerator {

	public InvoiceLineSalesFromWO() {
		super(5, 0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// With the TRADE module, no lines are made here.
		if (hasModule(ABSModules.TRADE) || !isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		InvoiceLineSales sales = Main.getBean(InvoiceLineSales.class);
		for (WorkOrderLine wol : (List<WorkOrderLine>) custInvGen.getInitialCollection(CustomerCollection.SALES_CREDIT_NOTELINES)) {
			// A line is marked invoiced only when createSalesLine made a line for it. Filled
			// quantities of 0 are left unmarked.
			if (sales.createSalesLine(invoiceHeader, wol) != null) {
				invoiceEntities.getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced().add(wol);
			}
		}
	}
}
