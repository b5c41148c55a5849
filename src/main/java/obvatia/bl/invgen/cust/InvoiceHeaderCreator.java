package obvatia.bl.invgen.cust;

import java.util.ArrayList;

import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

/** Makes invoice headers and saves them with their lines. */
@Service
public class InvoiceHeaderCreator {

	/** invoice type of an invoice */
	public static final int INVOICETYPE_INVOICE = 1;
	/** invoice type of a credit invoice */
	public static final int INVOICETYPE_CREDIT = 4;
	/** sequence the invoice numbers of direct invoices are taken from */
	public static final String INVOICE_NUMBER_SEQUENCE = "SEQ_CONSIGNMENT_";

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDCustomer pdCustomer;
	private IPDInvoiceLine pdInvoiceLine;

	/**
	 * A new invoice header of the customer: debtor, currency, addresses, the invoice business unit and
	 * the route of the parameters; the invoice date is the run's invoice date.
	 */
	public InvoiceHeader createInvoiceHeaderObject(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, Customer customer,
			InvoiceParametersForCustomerDTO parameters, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
		InvoiceHeader invoiceHeader = new InvoiceHeader();
		// The ID stays -1 until save stores the header and takes the ID that create returns.
		invoiceHeader.setID(-1);
		invoiceHeader.setCustomer(customer);
		// a customer without a debtor of its own pays its invoices itself
		Debtor debtor = customer.getDebtor();
		if (debtor == null) {
			debtor = new Debtor(customer.getID());
			pdCustomer.loadInfo(debtor);
		}
		invoiceHeader.setBillToCustomer(debtor);
		invoiceHeader.setDebtor(debtor);
		invoiceHeader.setCurrency(customer.getCurrency());
		// An address in the parameters overrides the customer's invoice address. The delivery
		// address is always the invoice address.
		invoiceHeader.setAddress(parameters.getAddress() != null ? parameters.getAddress() : customer.getInvoiceAddress());
		invoiceHeader.setDeliveryAddress(customer.getInvoiceAddress());
		invoiceHeader.setInvoiceFrequency(invoiceFrequency);
		invoiceHeader.setInvoiceDate(customerInvoiceGenerator.getGlobalParam().getInvoiceDate());
		invoiceHeader.setStartDate(parameters.getStartDate());
		invoiceHeader.setEndDate(parameters.getEndDate());
		invoiceHeader.setInvoiceBusinessUnit(getInvoiceBusinessUnit(customerInvoiceGenerator, parameters));
		invoiceHeader.setRouteControl(parameters.getRouteControl());
		invoiceHeader.setRouteStop(parameters.getRouteStop());
		invoiceHeader.setStop(parameters.getStop());
		invoiceHeader.setCostCenter(parameters.getDefaultCostCenter());
		// An invoice type of zero or less falls back to INVOICETYPE_INVOICE.
		invoiceHeader.setInvoiceType(parameters.getInvoiceType() > 0 ? parameters.getInvoiceType() : INVOICETYPE_INVOICE);
		// The list starts empty for the line generators to fill. While it stays empty,
		// createInvoiceUS returns null.
		invoiceHeader.setInvoiceLines(new ArrayList<InvoiceLine>());
		customerInvoiceGenerator.writeDebugMessage(4, "Invoice header for customer " + customer.getNumber() + ", date "
				+ invoiceHeader.getInvoiceDate());
		return invoiceHeader;
	}

	private obvatia.bl.plant.BusinessUnit getInvoiceBusinessUnit(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			InvoiceParametersForCustomerDTO parameters) {
		// The business unit comes from the parameters first, then from the run's global
		// parameters, then from the current session. It is null when none of these has one.
		if (parameters.getInvoiceBU() != null) {
			return parameters.getInvoiceBU();
		}
		if (customerInvoiceGenerator.getGlobalParam().getInvoiceBU() != null) {
			return customerInvoiceGenerator.getGlobalParam().getInvoiceBU();
		}
		Session session = ServerSessionMgr.getCurrentSession();
		return session != null ? session.getCurrentBusinessUnit() : null;
	}

	/** Saves the invoice with its lines; null when it has no lines. */
	public InvoiceHeader createInvoiceUS(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		// A header without lines is never stored, and the caller gets null.
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
			return null;
		}
		return save(invoiceHeader);
	}

	/**
	 * Saves the credit invoice of the route control customer with its lines and gives it its number;
	 * null when it has no lines.
	 */
	public InvoiceHeader createCreditInvoiceRouteControlUS(InvoiceEntities invoiceEntities, InvoiceHeader creditInvoiceHeader,
			InvoiceParametersForCustomerDTO parameters, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
		if (creditInvoiceHeader.getInvoiceLines() == null || creditInvoiceHeader.getInvoiceLines().isEmpty()) {
			return null;
		}
		// The ID and number are reset and the type is forced to credit, whatever the header held
		// before. The route control of the parameters is used only when the header has none.
		creditInvoiceHeader.setID(-1);
		creditInvoiceHeader.setInvoiceNumber(0);
		creditInvoiceHeader.setInvoiceType(INVOICETYPE_CREDIT);
		if (creditInvoiceHeader.getRouteControl() == null) {
			creditInvoiceHeader.setRouteControl(parameters.getRouteControl());
		}
		save(creditInvoiceHeader);
		// The invoice number is drawn from INVOICE_NUMBER_SEQUENCE only after the header and its
		// lines are stored.
		pdInvoiceHeader.updateInvoiceNumber(creditInvoiceHeader, INVOICE_NUMBER_SEQUENCE);
		return creditInvoiceHeader;
	}

	/**
	 * Saves the header of a credit invoice with the totals of its extended lines; its lines are
	 * written by the caller, which keeps their ids to link them to the lines they credit.
	 */
	public InvoiceHeader createCreditInvoiceHeader(InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
		// Unlike save, this neither numbers nor stores the lines, and it does not set route
		// numbers or lock flags.
		setTotals(creditInvoiceHeader);
		creditInvoiceHeader.setID(pdInvoiceHeader.create(creditInvoiceHeader));
		return creditInvoiceHeader;
	}

	/** The totals of the extended lines on the header, also as its amount to pay and its pre-billed amount. */
	private static void setTotals(InvoiceHeader invoiceHeader) {
		// Only extended lines count. Extended lines of 12.50 and 7.25 plus a non-extended 3.00
		// give 19.75 for all four amounts.
		double total = 0;
		if (invoiceHeader.getInvoiceLines() != null) {
			for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
				if (line.isExtend()) {
					total += line.getAmount();
				}
			}
		}
		// Without a currency the amounts are rounded to 2 decimals.
		int decimals = invoiceHeader.getCurrency() != null ? invoiceHeader.getCurrency().getInvoiceAmountDecimals() : 2;
		invoiceHeader.setSumInvoiceLineAmounts(ABSNumberUtils.round(total, decimals));
		invoiceHeader.setTotalAmountExclVAT(ABSNumberUtils.round(total, decimals));
		invoiceHeader.setPayThisAmount(ABSNumberUtils.round(total, decimals));
		invoiceHeader.setPreBilledAmount(ABSNumberUtils.round(total, decimals));
	}

	/** Numbers the lines that have no number yet, totals the extended lines and stores header and lines. */
	private InvoiceHeader save(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// The highest existing line number is found first so that new numbers follow it. Zero and
		// negative numbers count as unnumbered, so lines numbered 3, 0, -1 become 3, 4, 5. Callers
		// pass only headers with at least one line.
		int lastLineNumber = 0;
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			lastLineNumber = Math.max(lastLineNumber, line.getLineNumber());
		}
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			if (line.getLineNumber() <= 0) {
				line.setLineNumber(++lastLineNumber);
			}
		}
		// Totals are set before the header is stored so that the stored row carries them. The
		// header is stored before its lines because each line is linked to the header and its new
		// ID.
		setTotals(invoiceHeader);
		invoiceHeader.setID(pdInvoiceHeader.create(invoiceHeader));
		// the route and stop number of its route day, and its extra info (not locked on the route assistant)
		pdInvoiceHeader.updateInvoiceRouteNumber(invoiceHeader);
		pdInvoiceHeader.setInvoiceHeaderLockAndAutoSettleOnRA(invoiceHeader);
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			line.setInvoiceHeader(invoiceHeader);
			line.setID(pdInvoiceLine.create(line));
		}
		return invoiceHeader;
	}
}
