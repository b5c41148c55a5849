/*
 * Books route payments as credit AR transactions (type C5, origin 3) and ties each one to a debit
 * AR transaction through a cash application. createPaymentTransForArTransShadow serves settlement:
 * it turns an invoice's collected cash into a credit and applies it only when a debit id is given.
 * processApplyPaymentTrans serves route transactions: it checks the debit id, amount and open
 * balance, books the credit, and writes the new payment's id back into the transaction. Both paths
 * create the payment first and then call applyPayment, which needs the created payment. The
 * business unit and the applying user are taken from the session.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCurrency;
import obvatia.exceptions.ServerArchipelException;

/**
 * Payments collected on the route that stand as their own credit AR transaction (C5) next to the
 * invoice's debit (D1), applied to it by a cash application: the cash collected for an invoice at
 * settlement, and the apply-payment route transactions (752: numberValue1 the debit AR transaction,
 * doubleValue1 the amount).
 */
@Service
public class ProcessPaymentTransForArTransShadow extends GenericService
{
	/**
	 * Data access for creating AR transactions and cash applications and for looking up types,
	 * invoices and currencies.
	 */
	private IPDARTransaction pdARTransaction;
	private IPDARTransactionType pdARTransactionType;
	private IPDCashApplication pdCashApplication;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDCurrency pdCurrency;

	/**
	 * Creates the credit AR transaction (type C5) for the cash collected on the invoice and applies
	 * it to the invoice's debit AR transaction when there is one.
	 */
	public void createPaymentTransForArTransShadow(boolean hasBlueMartiniModule, long arTransIDForInvoiceD1, CustomerLink billToCustomer,
			CustomerLink delToCustomer, ARTransactionType arType, long arTypeC5ID, RouteControl routeControl, ARTransactionShadow arTransShadow,
			InvoiceHeader invoice) throws ServerArchipelException
	{
		// Only exactly zero is skipped; a negative cash amount still produces a credit of that
		// amount.
		if (invoice.getCashCollected() == 0)
			return;
		ARTransaction payment = new ARTransaction();
		payment.setBusinessUnit(invoice.getInvoiceBusinessUnit());
		payment.setProcessBusinessUnit(invoice.getInvoiceBusinessUnit());
		payment.setBillToCustomerLinK(billToCustomer);
		payment.setDelToCustomerLink(delToCustomer);
		// The payment is dated on the route control's driving date, or on the invoice date when
		// there is no route control.
		payment.setArtransactionDate(routeControl != null ? routeControl.getDrivingDate() : invoice.getInvoiceDate());
		payment.setCurrency(invoice.getCurrency());
		payment.setRoute(routeControl != null ? routeControl.getRoute() : null);
		payment.setInvoiceHeader(invoice);
		payment.setInvoiceNumber(invoice.getInvoiceNumber());
		payment.setDebitCredit("C");
		// The passed ARTransactionType is changed in place: its id becomes arTypeC5ID, so the
		// caller's object carries the C5 id afterwards.
		arType.setID(arTypeC5ID);
		payment.setARTransactionType(arType);
		payment.setAmount(invoice.getCashCollected());
		payment.setIsOpen_YN(true);
		// The remit identification is the check number, or "Settlement" when there is none.
		payment.setRemitIdentification(invoice.getCheckNumber() == null ? "Settlement" : invoice.getCheckNumber());
		// This branch needs the module flag, a route control whose route number is 1000, and an
		// invoice form layout code "BM". It calls routeControl.getRoute(), so that route must not
		// be null here.
		if (hasBlueMartiniModule && routeControl != null && routeControl.getRoute().getRouteNumber() == 1000L && "BM".equals(invoice.getFormLayoutCode()))
		{
			payment.setPaymenttype(2);
			payment.setRemark(invoice.getAcceptGiroReference());
		}
		else
		{
			// The payment type is 0 without a check number and 1 with one.
			payment.setPaymenttype(invoice.getCheckNumber() == null ? 0 : 1);
			payment.setRemark("Payment by route");
		}
		// Origin 3 is used on every credit and cash application this class creates.
		payment.setOrigin(3);
		// The id is set back before applyPayment, because the cash application refers to this
		// payment object.
		payment.setID(pdARTransaction.create(payment));
		// Without a positive debit id, the credit is created but stays open and is not applied.
		if (arTransIDForInvoiceD1 > 0)
			applyPayment(payment, arTransIDForInvoiceD1, invoice.getCashCollected());
	}

	/**
	 * Processes an apply-payment route transaction: a credit AR transaction (C5) of its amount for the
	 * customer of its stop, applied to its debit AR transaction. Answers "" when done, else the reason.
	 */
	public String processApplyPaymentTrans(RouteTransaction routeTrans) throws ServerArchipelException
	{
		// numberValue1 holds the debit AR transaction and doubleValue1 the amount; numberValue16
		// holds the credit created on an earlier run.
		long debitARTransactionID = routeTrans.getNumberValue1();
		double amount = routeTrans.getDoubleValue1();
		// The checks run in order: debit id, already processed, amount, balance. A non-empty
		// answer books nothing.
		if (debitARTransactionID <= 0)
			return "No invoice AR transaction given for apply payment route transaction " + routeTrans.getID();
		// A transaction that already holds a payment id answers success again without booking, so
		// repeated runs do not duplicate the payment.
		if (routeTrans.getNumberValue16() > 0)
			return "";
		if (amount <= 0)
			return "No amount given for apply payment route transaction " + routeTrans.getID();
		// An amount may equal the open balance but not exceed it. For example, a balance of 30
		// passes an amount of 30 and rejects 45.
		if (pdARTransaction.getRemainingBalance(debitARTransactionID) < amount)
			return "The amount " + amount + " exceeds the open balance of AR transaction " + debitARTransactionID;
		// The delivery customer is looked up from the debit AR transaction.
		long delToCustomerID = pdInvoiceHeader.getDelToCustomerID(debitARTransactionID);
		// The bill-to customer is the customer of the stop when the stop and its customer are
		// present, else the delivery customer.
		long customerID = routeTrans.getStop() != null && routeTrans.getStop().getCustomer() != null ? routeTrans.getStop().getCustomer().getID() : delToCustomerID;

		ARTransaction payment = new ARTransaction();
		payment.setBusinessUnit(getSession().getCurrentBusinessUnit());
		payment.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		payment.setBillToCustomerLinK(new CustomerLink(customerID));
		payment.setDelToCustomerLink(new CustomerLink(delToCustomerID));
		// The date is the route control's driving date, or today when the route control or its
		// date is missing.
		payment.setArtransactionDate(routeTrans.getRouteControl() != null && routeTrans.getRouteControl().getDrivingDate() != null
				? routeTrans.getRouteControl().getDrivingDate() : new Date(System.currentTimeMillis()));
		// The currency follows the bill-to customer chosen above.
		payment.setCurrency(pdCurrency.getCurrencyInfoBasedOnCustomerID(customerID));
		payment.setDebitCredit("C");
		// The C5 type is looked up here, unlike the settlement path, which receives its id.
		payment.setARTransactionType(pdARTransactionType.getARTransactionType("C", 5));
		payment.setAmount(amount);
		payment.setIsOpen_YN(true);
		payment.setRemitIdentification("Route payment");
		payment.setRemark("Payment by route");
		payment.setPaymenttype(0);
		payment.setOrigin(3);
		payment.setID(pdARTransaction.create(payment));
		applyPayment(payment, debitARTransactionID, amount);

		// The delivery customer and the new payment id are written only on the passed object; this
		// method does not save the route transaction.
		routeTrans.setNumberValue15(delToCustomerID);
		routeTrans.setNumberValue16(payment.getID());
		return "";
	}

	/**
	 * Applies the full given amount of the credit to the debit, dated today and marked as applied.
	 */
	private void applyPayment(ARTransaction payment, long debitARTransactionID, double amount) throws ServerArchipelException
	{
		CashApplication cashApplication = new CashApplication();
		cashApplication.setCreditARTransaction(payment);
		cashApplication.setDebitARTransaction(new ARTransaction(debitARTransactionID));
		cashApplication.setAmount(amount);
		cashApplication.setUnapplied_YN(false);
		cashApplication.setApplyDate(new Date(System.currentTimeMillis()));
		// The applying user is the session's profile, or -1 when there is no session or no
		// profile.
		cashApplication.setApplySystemUserID(getSession() != null && getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1);
		cashApplication.setApplyTimestamp(new Timestamp(System.currentTimeMillis()));
		cashApplication.setOrigin((byte) 3);
		pdCashApplication.create(cashApplication);
	}
}
