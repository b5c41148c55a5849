/*
 * Computes one finance charge line from the debtor's overdue open receivables. The record handed
 * to createLine is never read; all data comes from the invoice header, its debtor's billing info
 * and the first special charge of this line type.
 */
package obvatia.bl.invgen.line;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/** Finance charge: when the customer's billing info puts finance charges on the invoice, a line of the percentage (the special charge of this line type) of the amounts open longer than the finance charge days. */
@Service
@Scope("prototype")
public class InvoiceLineFinanceCharge extends AbstractInvoiceLineGenerator_CollectionBased<InvoiceHeader> {

	public InvoiceLineFinanceCharge() {
		super(18, 0);
	}

	@Override
	protected CustomerCollection getCollection() {
		return null;
	}

	/** finance charges put on the next invoice */
	public static final int FINANCECHARGE_ON_INVOICE = 1;

	private IPDARTransaction pdARTransaction;

	@Override
	protected InvoiceLine createLine(InvoiceHeader record, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		CustomerBillingInfo billingInfo = invoiceHeader.getDebtor() != null ? invoiceHeader.getDebtor().getCustomerBillingInfo() : null;
		// No line is made when the debtor has no billing info, when finance charges are not put on
		// the invoice, or when no special charge is configured. A null debtor also ends here,
		// because billingInfo is then null.
		if (billingInfo == null || billingInfo.getFinanceChargePutOn() != FINANCECHARGE_ON_INVOICE || specialCharges.isEmpty()) {
			return null;
		}
		SpecialCharge charge = specialCharges.get(0);
		// The special charge's customer amount is read as a percentage, so 1.5 means 1.5 percent.
		double percentage = custSpecChargeAmounts.get(charge);
		// The cutoff is the invoice date moved back by the finance charge days; only transactions
		// the data layer finds open before that cutoff count.
		java.sql.Date dueBefore = ABSDateUtils.getDatePlusDays(invoiceHeader.getInvoiceDate(), -billingInfo.getFinanceChargeDays());
		List<ARTransaction> overdue = pdARTransaction.getOpenTransactionsBefore(invoiceHeader.getDebtor().getID(), dueBefore);
		double open = 0;
		for (ARTransaction transaction : overdue) {
			open += transaction.getAmountOpen();
		}
		// Worked example: 2,000.00 overdue at 1.5 percent gives 2000 * 1.5 / 100 = 30.00. A zero
		// or negative result, for instance when credits outweigh debts, produces no line.
		double amount = open * percentage / 100;
		if (amount <= 0) {
			return null;
		}
		// The overdue total goes in as the line's base, and the charge's minimum and maximum
		// amounts are handed to createVariousInvoiceLine with it.
		return createVariousInvoiceLine(invoiceHeader, charge.getCode(), getInvLineDescription(customer.getLanguage(), invoiceEntities.getPlantLanguage()),
				amount, percentage, true, null, invoiceHeader.getInvoiceDate(), null, open, new ArrayList<>(), new java.util.HashMap<>(),
				processBusinessUnitID(invoiceHeader), charge.getMinimumAmount(), charge.getMaximumAmount());
	}
}
