/*
 * Invoices the sales orders behind delivery notes. Each note is loaded through
 * InvoiceGeneratorDeliveryNoteEU.loadNote, tied to its own customer and handed to the base class's
 * document invoicing as SALES_ORDERS documents. Whether a customer's notes share one invoice
 * follows the run's one-invoice-for-all flag. The customer parameters get only the note ids, not
 * the notes themselves.
 */
package obvatia.bl.invgen;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect.DirectDocuments;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;

/** Direct invoices of the sales orders of delivery notes. */
@Service
@Scope("prototype")
public class InvoiceGeneratorSalesOrderFromDelNote extends AbstractInvoiceGeneratorForDocuments<PackingNote> {

	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;

	@Override
	protected void loadDocument(PackingNote packingNote) throws ServerArchipelException {
		InvoiceGeneratorDeliveryNoteEU.loadNote(pdPackingNote, pdPackingNoteLine, packingNote);
	}

	@Override
	protected Customer getCustomerOf(PackingNote packingNote) {
		return packingNote.getCustomer();
	}

	@Override
	protected DirectDocuments getDocuments() {
		return DirectDocuments.SALES_ORDERS;
	}

	/** With one invoice for all, the notes of a customer go on one invoice. */
	@Override
	protected boolean isGroupedPerCustomer() {
		// The cast needs the run's global parameters to be an
		// InvoiceParametersForDirectInvoiceEUDTO; any other parameter type fails here with a
		// ClassCastException.
		return ((InvoiceParametersForDirectInvoiceEUDTO) invoiceParametersForGlobalUseDTO).isOneInvoiceForAll();
	}

	@Override
	protected void fillParameters(InvoiceParametersForCustomerDTO parameters, List<PackingNote> packingNotes) {
		ArrayList<Long> ids = new ArrayList<>();
		for (PackingNote packingNote : packingNotes) {
			ids.add(packingNote.getID());
		}
		parameters.setDeliveryNotesIDs(ids);
	}
}
