package obvatia.bl.invgen;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect.DirectDocuments;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDCustomerDownPayment;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * Down payment invoices: each customer gets one invoice with a line of each of its down payments
 * running on the down payments date (started on or before it, not ended before it) that was not
 * charged for that date yet, at the down payment's amount.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorDownPayment extends AbstractInvoiceGeneratorPerCustomer<Customer> {

	private IPDCustomerDownPayment pdCustomerDownPayment;

	/**
	 * The customers to invoice: those of the cluster when given, else those of the invoice frequency
	 * (any with null) in the customer number range (all customers with allCustomers), of the invoice
	 * business unit; only the web portal customers with onlyPWBCustomers or a portal selection.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Customer> getCustomersToInvoice(BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo,
			long maxCustomerNo, boolean allCustomers, boolean excludeCustomersInCluster, int pwbSelection, boolean onlyPWBCustomers,
			boolean onlyGenerateCorectionInv, ArrayList allowedCustomerRentPeriods) throws ServerArchipelException {
		// The portal restriction applies when either the flag is set or a portal selection above 0
		// is given.
		boolean pwb = onlyPWBCustomers || pwbSelection > 0;
		if (cluster != null) {
			// With a cluster, the invoice frequency, the number range, allCustomers and
			// excludeCustomersInCluster play no part.
			return pdCustomer.getCustomersToInvoice(cluster.getID(), false, allowedCustomerRentPeriods, invoiceBU, onlyGenerateCorectionInv, false, pwb,
					false, false, false);
		}
		// -1 stands for any invoice frequency and a 0 to 0 range for all customers. With
		// allCustomers the given range is ignored.
		return pdCustomer.getCustomersToInvoice(invoiceFrequency != null ? invoiceFrequency.getID() : -1, allCustomers ? 0 : minCustomerNo,
				allCustomers ? 0 : maxCustomerNo, false, excludeCustomersInCluster, allowedCustomerRentPeriods, invoiceBU, onlyGenerateCorectionInv,
				false, pwb, false, false, false);
	}

	/** A down payments date is needed; without an invoice date the invoices are dated on it. */
	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		InvoiceParametersForPeriodicalInvoiceDTO dto = (InvoiceParametersForPeriodicalInvoiceDTO) param;
		// Without a down payments date nothing can be selected, so the run stops here.
		if (dto.getDownPaymentsDate() == null) {
			writeErrorLOG("No down payments date given");
			return false;
		}
		if (dto.getInvoiceDate() == null) {
			// Later steps read the invoice date from these parameters, so it is filled before any
			// customer is processed.
			dto.setInvoiceDate(dto.getDownPaymentsDate());
		}
		return true;
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(Customer customer) throws ServerArchipelException {
		// The customer is loaded first; its number is logged and its id used below.
		pdCustomer.loadInfo(customer);
		writeMessageLOG("Process Customer " + customer.getNumber());
		// Set by initializeGeneralData, so never null here. The same date selects the down
		// payments and dates their lines.
		java.sql.Date downPaymentsDate = ((InvoiceParametersForPeriodicalInvoiceDTO) invoiceParametersForGlobalUseDTO).getDownPaymentsDate();
		return invoiceRecords(customer, DirectDocuments.DOWN_PAYMENTS, pdCustomerDownPayment.getDownPaymentsToInvoice(customer.getID(), downPaymentsDate),
				downPaymentsDate);
	}
}
