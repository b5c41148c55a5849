package obvatia.bl.invgen;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.customer.Customer;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * Correction invoices: the periodical invoice run for the customers whose products are billed by a
 * correction billing method (the period's delivery notes not yet invoiced), made as correction
 * invoices (invoice type 6).
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorForCorrections extends AbstractInvoiceGeneratorPeriodical {

	/** invoice type of a correction invoice */
	public static final int INVOICETYPE_CORRECTION = 6;

	@Override
	protected int getInvoiceType() {
		return INVOICETYPE_CORRECTION;
	}

	/** The period end is needed; the invoice frequency only narrows the customers. */
	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		InvoiceParametersForPeriodicalInvoiceDTO dto = (InvoiceParametersForPeriodicalInvoiceDTO) param;
		// Only the period end is required; a missing from date gives a period with no start ("up
		// to" in the log).
		if (dto.getToDate() == null) {
			writeErrorLOG("No period end given for the correction invoices");
			return false;
		}
		if (dto.getInvoiceDate() == null) {
			// An invoice date left empty becomes the period end.
			dto.setInvoiceDate(dto.getToDate());
		}
		return true;
	}

	/**
	 * The customers (of the frequency and number range when given) with products billed by the
	 * correction billing method: for corrections only those of billing method 3, else those of 1.
	 */
	@Override
	protected List<Customer> selectCustomers(InvoiceParametersForPeriodicalInvoiceDTO dto) throws ServerArchipelException {
		// With allCustomers the range is passed as 0 to 0 and the given numbers are ignored.
		long min = dto.isAllCustomers() ? 0 : dto.getMinCustomerNo();
		long max = dto.isAllCustomers() ? 0 : dto.getMaxCustomerNo();
		long frequencyID = dto.getInvoiceFrequency() != null ? dto.getInvoiceFrequency().getID() : -1;
		// isCorectionsOnly is passed negated in one place and as is in another, so exactly one of
		// those two flags is set. No rent periods are passed.
		return pdCustomer.getCustomersToInvoice(frequencyID, min, max, false, dto.isExcludeCustomersInCluster(), null, dto.getInvoiceBU(),
				!dto.isCorectionsOnly(), false, false, dto.isCorectionsOnly(), false, false);
	}

	@Override
	protected void startOperations(List<Customer> customers) throws ServerArchipelException {
		InvoiceParametersForPeriodicalInvoiceDTO dto = periodParam();
		writeMessage("Correction invoices " + (dto.getFromDate() != null ? dto.getFromDate() + " - " : "up to ") + dto.getToDate() + " for "
				+ customers.size() + " customers");
	}
}
