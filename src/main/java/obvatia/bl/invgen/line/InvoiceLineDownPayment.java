package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect;
import obvatia.exceptions.ServerArchipelException;

/** Down payment: a line of each down payment of the customer charged on this invoice, at its amount. */
@Service
@Scope("prototype")
public class InvoiceLineDownPayment extends AbstractInvoiceLineGenerator_CollectionBased<CustomerDownPayment> {

	public InvoiceLineDownPayment() {
		super(32, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		// No customer collection is used: the records come from the customer invoice generator.
		return null;
	}

	/** One line per down payment handed to the customer invoice generator. */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		initializeCustomerData(invoiceHeader);
		// If the line type is undefined, an error is logged and no down payment gets a line.
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			custInvGen.writeErrorLOG("\t\tInvoice line type " + invoiceLineType + " (down payment) is not defined");
			return;
		}
		CustomerInvoiceGeneratorDirect cig = (CustomerInvoiceGeneratorDirect) custInvGen;
		for (PersistentObject record : cig.getRecords()) {
			// Every record is taken as a down payment, so a record of another type throws
			// ClassCastException.
			InvoiceLine line = createLine((CustomerDownPayment) record, invoiceHeader);
			if (line != null) {
				addLine(invoiceHeader, line);
				cig.addLineOfRecord(line, record);
			}
		}
	}

	@Override
	protected InvoiceLine createLine(CustomerDownPayment downPayment, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Only an amount of exactly 0 is skipped; a negative amount still gives a line.
		if (downPayment.getAmount() == 0) {
			return null;
		}
		// The down payment's own description wins; the line type's text is used only when it has
		// none.
		String description = downPayment.getDescription() != null ? downPayment.getDescription()
				: getInvLineDescription(customer.getLanguage(), invoiceEntities.getPlantLanguage());
		// The line is dated on the invoice date, not the down payment's date, and carries no
		// special charges.
		InvoiceLine line = createVariousInvoiceLine(invoiceHeader, null, description, downPayment.getAmount(), 0, true, null,
				invoiceHeader.getInvoiceDate(), null, downPayment.getAmount(), new ArrayList<>(), new HashMap<>(), processBusinessUnitID(invoiceHeader), 0, 0);
		// createVariousInvoiceLine puts the line on the header already; addLine numbers it and adds its tax group
		return line;
	}
}
