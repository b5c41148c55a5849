/*
 * Makes at most one line, the statement fee. Each failed check returns null before any line is
 * built. The fee is charged only when the debtor's billing info asks for printed statements, a
 * statement was already made, and no invoice was generated between that statement and this
 * invoice's date.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

/** Statement fee: for a customer sent printed statements, the fee (the fixed special charge of this line type) on the first invoice after the last statement. */
@Service
@Scope("prototype")
public class InvoiceLineStatementFee extends AbstractInvoiceLineGenerator_CollectionBased<InvoiceHeader> {

	public InvoiceLineStatementFee() {
		super(33, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return null;
	}

	@Override
	protected InvoiceLine createLine(InvoiceHeader record, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		CustomerBillingInfo billingInfo = invoiceHeader.getDebtor() != null ? invoiceHeader.getDebtor().getCustomerBillingInfo() : null;
		// Send statement must be exactly 1, and e-mailed statements carry no fee. Without a
		// special charge of this type there is no fee to take.
		if (billingInfo == null || billingInfo.getSendStatement() != 1 || billingInfo.isSendStatementByEMail() || specialCharges.isEmpty()) {
			return null;
		}
		Date lastStatementDate = pdInvoiceHeader.getLastCustomerStatementDate(customer.getID());
		// A customer who has never had a statement pays no fee.
		if (lastStatementDate == null) {
			return null;
		}
		// With statements per customer, the period check is limited to this customer; otherwise -1
		// is passed in its place.
		long delToCustomerID = billingInfo.isStatementPerCustomer() ? customer.getID() : -1;
		// An invoice already generated in the period means this one is not the first after the
		// statement.
		if (pdInvoiceHeader.existsGeneratedInvoiceInPeriod(billingInfo.getID(), lastStatementDate, invoiceHeader.getInvoiceDate(), delToCustomerID)) {
			return null;
		}
		// Only the first special charge of this line type is used.
		SpecialCharge charge = specialCharges.get(0);
		double fee = custSpecChargeAmounts.get(charge);
		if (fee == 0) {
			return null;
		}
		// The description comes from getInvLineDescription rather than the charge, and minimum and
		// maximum are passed as 0.
		return createVariousInvoiceLine(invoiceHeader, charge.getCode(), getInvLineDescription(customer.getLanguage(), invoiceEntities.getPlantLanguage()),
				fee, 0, true, null, invoiceHeader.getInvoiceDate(), null, fee, new ArrayList<>(), new java.util.HashMap<>(),
				processBusinessUnitID(invoiceHeader), 0, 0);
	}
}
