package obvatia.bl.invgen;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect.DirectDocuments;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Client excess amounts: each customer (or the invoice customer of an excess amount row) gets one
 * invoice with a line of each final client invoice whose excess amount is charged to it and not yet
 * invoiced (no customer invoice line yet); the excess amounts are then marked invoiced.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorClientExcessAmounts extends AbstractInvoiceGeneratorPerCustomer<PersistentObject> {

	private IPDInvoiceLine pdInvoiceLine;

	/**
	 * Each customer runs in a new transaction that is committed when it returns, so the invoices
	 * of earlier customers stay when a later one fails.
	 */
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(PersistentObject input) throws ServerArchipelException {
		// An excess amount row stands for its invoice customer, so every row of one customer leads
		// to the same customer. Any other input must be a Customer, or the cast fails.
		Customer customer = input instanceof InvoiceLineExcessAmount ? ((InvoiceLineExcessAmount) input).getInvoiceCustomer() : (Customer) input;
		pdCustomer.loadInfo(customer);
		writeMessageLOG("Process Customer " + customer.getNumber());
		SelectionCriteria sc = new SelectionCriteria();
		// the property the line delegate knows the invoice customer of an excess amount by
		sc.addCondition("invoicecustomer_link_id", SelectionCriteria.EQUAL, Long.valueOf(customer.getID()), SelectionCriteria.AND);
		// Only excess amounts whose invoice customer is this customer are offered to the invoice;
		// no date is passed.
		return invoiceRecords(customer, DirectDocuments.CLIENT_EXCESS_AMOUNTS, pdInvoiceLine.getCollectionForClientRestExcessAmounts(sc), null);
	}
}
