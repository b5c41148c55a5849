package obvatia.bl.invgen;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect.DirectDocuments;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * Direct invoices of client batches: the delivery notes that the client delivery notes of the
 * batches (batch objects or their ids) belong to, not yet invoiced, go directly on one invoice per
 * customer (the wash of what they delivered and their sales orders).
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorDirectClientInvoicesForBatches extends AbstractInvoiceGeneratorForDocuments<PackingNote> {

	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;

	/** The batches given become their delivery notes to invoice. */
	@Override
	protected void initializeFixedData(List<PackingNote> batches, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		List<Long> batchIDs = new ArrayList<>();
		// Null batches give an empty id list, which is still passed to the query.
		if (batches != null) {
			// Elements are taken as Object because the list may hold batch ids as numbers as well
			// as batch objects; anything else fails the Number cast.
			for (Object batch : batches) {
				batchIDs.add(batch instanceof PersistentObject ? ((PersistentObject) batch).getID() : ((Number) batch).longValue());
			}
		}
		// From here on the inputs are the delivery notes, not the batches.
		inputPersistentObjects = pdPackingNote.getNotInvoicedNotesOfClientBatches(batchIDs);
		writeMessageLOG("Batches " + batchIDs + ": " + inputPersistentObjects.size() + " delivery notes to invoice");
		// The parent is set up with the delivery notes, so it invoices notes.
		super.initializeFixedData(inputPersistentObjects, param);
	}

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
		return DirectDocuments.DELIVERY_NOTES;
	}

	@Override
	protected boolean isGroupedPerCustomer() {
		// Always grouped: the notes of one customer share one invoice whatever the
		// one-invoice-for-all setting.
		return true;
	}

	@Override
	protected void fillParameters(InvoiceParametersForCustomerDTO parameters, List<PackingNote> packingNotes) {
		ArrayList<Long> ids = new ArrayList<>();
		for (PackingNote packingNote : packingNotes) {
			ids.add(packingNote.getID());
		}
		parameters.setDeliveryNotesIDs(ids);
		parameters.setDeliveryNotes(new ArrayList<>(packingNotes));
	}
}
