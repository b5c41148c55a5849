package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect;
import obvatia.exceptions.ServerArchipelException;

/**
 * Capped excess amounts: a line of each client invoice whose amount above the client's cap is
 * charged to the customer, at that amount, naming the client and the client invoice.
 */
@Service
@Scope("prototype")
public class InvoiceLineClientExcessAmount extends AbstractInvoiceLineGenerator_CollectionBased<InvoiceHeader> {

	public InvoiceLineClientExcessAmount() {
		super(29, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		// No customer collection is used: the records come from the customer invoice generator.
		return null;
	}

	/** One line per client invoice handed to the customer invoice generator. */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		initializeCustomerData(invoiceHeader);
		// If the line type is undefined, an error is logged and no record gets a line.
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			custInvGen.writeErrorLOG("\t\tInvoice line type " + invoiceLineType + " (capped excess amounts) is not defined");
			return;
		}
		// Only the direct customer invoice generator fits this cast; any other type throws
		// ClassCastException.
		CustomerInvoiceGeneratorDirect cig = (CustomerInvoiceGeneratorDirect) custInvGen;
		for (PersistentObject record : cig.getRecords()) {
			// Every record is taken as a client invoice, so a record of another type throws
			// ClassCastException.
			InvoiceLine line = createLine((InvoiceHeader) record, invoiceHeader);
			if (line != null) {
				addLine(invoiceHeader, line);
				// Only records that gave a line are passed on with it.
				cig.addLineOfRecord(line, record);
			}
		}
	}

	/** The client invoice's open excess amount (its sum of excess lines, turned positive). */
	@Override
	protected InvoiceLine createLine(InvoiceHeader clientInvoice, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		double amount = clientInvoice.getSumInvoiceLineAmounts();
		if (amount == 0 || clientInvoice.getInvoicelineExcess() == null) {
			return null;
		}
		InvoiceHeaderClient ihc = clientInvoice.getInvoiceHeaderClient();
		String description = getInvLineDescription(customer.getLanguage(), invoiceEntities.getPlantLanguage()) + " "
				+ (ihc != null && ihc.getClient() != null ? ihc.getClient().getClientNumber() + " " + ihc.getClient().getName() + ", " : "")
				+ clientInvoice.getInvoiceNumber();
		InvoiceLine line = createVariousInvoiceLine(invoiceHeader, clientInvoice.getInvoicelineExcess().getInsurancePolicyNumber(), description,
				amount, 0, true, null, clientInvoice.getInvoiceDate(), null, amount, new ArrayList<>(), new HashMap<>(),
				processBusinessUnitID(invoiceHeader), 0, 0);
		return line;
	}
}
