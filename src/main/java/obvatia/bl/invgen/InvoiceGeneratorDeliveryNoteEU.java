package obvatia.bl.invgen;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.BillingExportFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect.DirectDocuments;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;

/** Direct invoices of delivery notes: the wash of what they delivered and their sales orders. */
@Service
@Scope("prototype")
public class InvoiceGeneratorDeliveryNoteEU extends AbstractInvoiceGeneratorForDocuments<PackingNote> {

	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;

	@Override
	protected void loadDocument(PackingNote packingNote) throws ServerArchipelException {
		loadNote(pdPackingNote, pdPackingNoteLine, packingNote);
	}

	/** Loads the delivery note with its lines and the department and customer of its distribution point. */
	static void loadNote(IPDPackingNote pdPackingNote, IPDPackingNoteLine pdPackingNoteLine, PackingNote packingNote) throws ServerArchipelException {
		pdPackingNote.loadInfo(packingNote);
		packingNote.setAllPackingNoteLines(pdPackingNoteLine.loadAll(packingNote.getID()));
		// the note is loaded with its distribution point only: its department and customer are looked up
		if (packingNote.getCustomer() == null && packingNote.getDistributionPoint() != null) {
			// The %s is filled with the column wanted, so the department and the customer come
			// from the same join of the distribution point.
			String sql = "select DEP.%s from DISTRIBUTIONPOINT DIP join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID where DIP.DISTRIBUTIONPOINT_ID = ?";
			List<Long> departments = BillingExportFile.selectIDs(String.format(sql, "DEPARTMENT_ID"), packingNote.getDistributionPoint().getID());
			// Without a department row the distribution point stays without department and the
			// note keeps no customer.
			if (!departments.isEmpty()) {
				Department department = new Department(departments.get(0));
				// The same join gave a department row just before, so this query has a row and
				// get(0) finds one.
				department.setCustomer(new Customer(BillingExportFile.selectIDs(String.format(sql, "CUSTOMER_ID"), packingNote.getDistributionPoint().getID()).get(0)));
				packingNote.getDistributionPoint().setDepartment(department);
			}
		}
	}

	@Override
	protected Customer getCustomerOf(PackingNote packingNote) {
		return packingNote.getCustomer();
	}

	@Override
	protected DirectDocuments getDocuments() {
		return DirectDocuments.DELIVERY_NOTES;
	}

	/** With one invoice for all, the notes of a customer go on one invoice. */
	@Override
	protected boolean isGroupedPerCustomer() {
		// The global parameters must be the EU direct invoice parameters; any other type fails the
		// cast.
		return ((InvoiceParametersForDirectInvoiceEUDTO) invoiceParametersForGlobalUseDTO).isOneInvoiceForAll();
	}

	@Override
	protected void fillParameters(InvoiceParametersForCustomerDTO parameters, List<PackingNote> packingNotes) {
		ArrayList<Long> ids = new ArrayList<>();
		for (PackingNote packingNote : packingNotes) {
			ids.add(packingNote.getID());
		}
		parameters.setDeliveryNotesIDs(ids);
		// A copy, so the parameters do not share the list of notes the caller grouped.
		parameters.setDeliveryNotes(new ArrayList<>(packingNotes));
	}
}
