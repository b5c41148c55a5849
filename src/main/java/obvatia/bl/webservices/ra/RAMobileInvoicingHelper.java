package obvatia.bl.webservices.ra;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Currency;
import obvatia.dto.ra.TransactionDTO;

/** The payments that the route assistant collects: the settle transaction they come from, the credit AR transaction and its cash application. */
public final class RAMobileInvoicingHelper
{
	/** type of a settle transaction */
	private static final int SETTLE = 700;
	/** cash application made on the route */
	private static final byte ORIGIN_ROUTE = 1;

	private RAMobileInvoicingHelper()
	{
	}

	/** The settle transaction (type 700) uploaded for the same stop and route as the payment; null when there is none. */
	public static TransactionDTO getSettleTransaction(TransactionDTO payment, Map<Long, List<TransactionDTO>> allInvoiceTransactions)
	{
		// A null map means there is no settle transaction, not an error.
		if (allInvoiceTransactions == null)
			return null;
		// The first match in the map's iteration order is returned. Objects.equals treats two null
		// stop or route IDs as equal.
		for (List<TransactionDTO> transactions : allInvoiceTransactions.values())
			for (TransactionDTO t : transactions)
				if (t.getType() != null && t.getType() == SETTLE && java.util.Objects.equals(t.getStopID(), payment.getStopID())
						&& java.util.Objects.equals(t.getRouteID(), payment.getRouteID()))
					return t;
		return null;
	}

	/**
	 * The credit AR transaction of the cash collected at the stop (the payment's amount when none
	 * is given), dated today; identified by the check number of the payment, else as a settlement
	 * on the route ("Settlement, MOI").
	 */
	public static ARTransaction createCreditARTransactionRecord(RouteTransaction payment, long customerID, long delToCustomerID, ARTransactionType type,
			Currency currency, long systemUserID, Double cashCollected)
	{
		ARTransaction ar = new ARTransaction();
		// A given cashCollected, even 0.0, replaces the payment's amount.
		double amount = cashCollected != null ? cashCollected : payment.getDoubleValue1();
		ar.setARTransactionType(type);
		ar.setDebitCredit("C");
		ar.setAmount(amount);
		ar.setAmountOpen(amount);
		ar.setTotalAppliedAmount(0);
		// A zero credit is closed at once. Any other amount, negative too, stays fully open.
		ar.setIsOpen_YN(amount != 0);
		ar.setBillToCustomerLinK(new CustomerLink(customerID));
		// A delivery customer ID of 0 or below falls back to the bill-to customer.
		ar.setDelToCustomerLink(new CustomerLink(delToCustomerID > 0 ? delToCustomerID : customerID));
		ar.setCurrency(currency);
		ar.setArtransactionDate(new Date(System.currentTimeMillis()));
		String checkNumber = payment.getStringValue2();
		// An empty check number counts as none.
		ar.setRemitIdentification(checkNumber != null && !checkNumber.isEmpty() ? checkNumber : "Settlement, MOI");
		ar.setPaymenttype(0);
		ar.setExportStatus(0);
		ar.setRemark("Payment by route");
		ar.setSystemUserID(systemUserID);
		return ar;
	}

	/** The application of the credit to the AR transaction paid (the payment's first number) for the payment's amount, today. */
	public static CashApplication createCashApplicationRecord(ARTransaction credit, RouteTransaction payment, long systemUserID)
	{
		CashApplication application = new CashApplication();
		application.setCreditARTransaction(credit);
		// The paid transaction is referred to by its ID only.
		application.setDebitARTransaction(new ARTransaction(payment.getNumberValue1()));
		// This is the payment's amount, not the credit's, so it can differ when cashCollected was
		// given.
		application.setAmount(payment.getDoubleValue1());
		application.setApplyDate(new Date(System.currentTimeMillis()));
		application.setApplySystemUserID(systemUserID);
		application.setApplyTimestamp(new Timestamp(System.currentTimeMillis()));
		application.setOrigin(ORIGIN_ROUTE);
		return application;
	}
}
