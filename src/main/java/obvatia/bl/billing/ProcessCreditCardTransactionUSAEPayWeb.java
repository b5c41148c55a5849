/*
 * Takes card payments of web users in two steps linked by the STATUS column of EBIZPAYMENTREQUEST.
 * getEbizWebFormURL draws a lookup key from a sequence and stores a row with status 0 and the
 * amount to charge: the request's own amount, or else the open total that getPaymentInfo adds up.
 * It answers the form's address with that key and amount appended. processEBIZPayment later reads
 * the row back through requestedAmount and charges the gateway. Result code "A" creates a credit
 * AR transaction and marks the row approved; any other code goes through
 * processingPaymentDeclined. A key must therefore be recorded before it can be charged.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dto.DTONumber;
import obvatia.exceptions.CreditCardTransactionUSAEPayWebProcessException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.stubs.ws.USAePayGatewayStandIn;

/**
 * Card payments of web users through the USAePay eBizCharge web form. A request is recorded under a
 * lookup key (EBIZPAYMENTREQUEST) with the open amount of its invoices, and the form's address
 * (setting EBIZWEBFORMURL) carries the key and the amount. The payment of a key is charged through
 * the gateway (its stand-in declines unless a test has it approve); an approved one becomes the
 * customer's payment (AR credit of type 5), a declined one is recorded as such.
 */
@Service
public class ProcessCreditCardTransactionUSAEPayWeb implements MethodObject
{
	/**
	 * Values written to EBIZPAYMENTREQUEST.STATUS: 0 on insert, 1 on approval, 3 on decline.
	 * requestedAmount refuses only 1, so a requested or declined key can be charged again.
	 */
	public static final int STATUS_REQUESTED = 0;
	public static final int STATUS_APPROVED = 1;
	public static final int STATUS_DECLINED = 3;

	/**
	 * Data access used by getPaymentInfo (invoice lookup, open amounts) and processEBIZPayment
	 * (creating the payment).
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDARTransaction pdARTransaction;

	/** The open amount of each invoice of the request and their total. */
	public DTOCardPaymentInfo getPaymentInfo(DTOCardPaymentRequest request) throws ServerArchipelException
	{
		DTOCardPaymentInfo info = new DTOCardPaymentInfo();
		info.setCustomerID(request.getCustomerID());
		double total = 0;
		// Invoice numbers that match no invoice are skipped, so they are left out of both the map
		// and the total.
		for (Long invoiceNumber : request.getInvoiceNumbers())
		{
			InvoiceHeader invoice = pdInvoiceHeader.getInvoiceHeaderByNumber(invoiceNumber);
			if (invoice == null)
				continue;
			// A missing map or a missing CHARGE entry counts as 0 and is still put in the map. For
			// example, invoice 101 open 40.0 and invoice 102 without a CHARGE entry give
			// {101=40.0, 102=0.0} and a total of 40.0.
			Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> open = pdARTransaction.getOpenDebitAmountPerInvoice(invoice.getID());
			Double amount = open != null ? open.get(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE) : null;
			double value = amount != null ? amount : 0;
			info.getOpenAmountPerInvoice().put(invoiceNumber, value);
			total += value;
		}
		info.setTotalAmount(total);
		return info;
	}

	/** Records the request and answers its lookup key (id) with the web form's address (name). */
	public DTONumber getEbizWebFormURL(DTOCardPaymentRequest request) throws CreditCardTransactionUSAEPayWebProcessException
	{
		try
		{
			// The form's address comes from the server setting; a null or blank value stops the
			// request before anything is written.
			String formURL = getStringSettingValue("EBIZWEBFORMURL");
			if (formURL == null || formURL.trim().isEmpty())
				throw new CreditCardTransactionUSAEPayWebProcessException("Setting EBIZWEBFORMURL is not defined");
			// A positive amount in the request wins; otherwise the open total is used. For
			// example, amount 0 with invoices open 40 and 15 charges 55.
			double amount = request.getAmount() > 0 ? request.getAmount() : getPaymentInfo(request).getTotalAmount();
			// A zero or negative amount from either path stops here, before a key is drawn, so no
			// row is stored.
			if (amount <= 0)
				throw new CreditCardTransactionUSAEPayWebProcessException("Nothing to pay for the invoices " + request.getInvoiceNumbers());
			// The key comes from the sequence through a one-row query on DUAL; only the first
			// value is used.
			List<Long> keys = BillingExportFile.selectIDs("select SEQ_EBIZPAYMENTREQUEST.nextval from DUAL");
			long lookupKey = keys.get(0);
			// The invoice list is stored as its String.valueOf text, for example "[101, 102]", and
			// the row starts in STATUS_REQUESTED with the current time.
			BillingExportFile.update("insert into EBIZPAYMENTREQUEST (LOOKUPKEY, CUSTOMER_ID, WEBUSER_ID, AMOUNT, INVOICENUMBERS, STATUS, TIMESTAMP) "
					+ "values (?, ?, ?, ?, ?, ?, ?)", lookupKey, request.getCustomerID(), request.getWebUserID(), amount, String.valueOf(request.getInvoiceNumbers()),
					STATUS_REQUESTED, new Timestamp(System.currentTimeMillis()));
			// "&" is used when the setting already holds a query, else "?". For example,
			// "form?site=1" with key 57 and amount 55 gives
			// "form?site=1&LookupKey=57&Amount=55.0", since the double prints with its decimal.
			// ReturnURL is added only when the request has one.
			String url = formURL + (formURL.contains("?") ? "&" : "?") + "LookupKey=" + lookupKey + "&Amount=" + amount
					+ (request.getReturnURL() != null ? "&ReturnURL=" + request.getReturnURL() : "");
			// The key travels as the id, the customer id as the second value, and the address as
			// the name.
			return new DTONumber(lookupKey, request.getCustomerID(), url);
		}
		catch (CreditCardTransactionUSAEPayWebProcessException e)
		{
			throw e;
		}
		catch (ServerArchipelException e)
		{
			throw new CreditCardTransactionUSAEPayWebProcessException("The web form cannot be requested", e.getMessage());
		}
	}

	/** Charges the requested amount of the lookup key; an approved charge is booked as the customer's payment. */
	public DTOPaymentInfo processEBIZPayment(Customer customer, long transactionLookupKey, long webUserId) throws ServerArchipelException
	{
		// An unknown or already approved key throws here, before the gateway is called.
		double amount = requestedAmount(transactionLookupKey);
		// The gateway gets the source key setting, the text "EBIZ" followed by the lookup key, and
		// the stored amount.
		USAePayGatewayStandIn.Result result = USAePayGatewayStandIn.runCustomerTransaction(getStringSettingValue("EBIZSOURCEKEY"), "EBIZ" + transactionLookupKey,
				amount);
		// A result without a reference number is recorded with 0.
		long refNum = result.getRefNum() != null ? result.getRefNum().longValue() : 0;
		// Only the exact code "A" approves; any other code, null included, is booked as a decline.
		if (!"A".equals(result.getResultCode()))
			return processingPaymentDeclined(customer, transactionLookupKey, refNum, amount);
		ARTransaction payment = new ARTransaction();
		ARTransactionType type = new ARTransactionType();
		// The AR transaction type id comes from SettlementUtilityBean's type-5 setting.
		type.setID(Main.getBean(SettlementUtilityBean.class).getArType5());
		payment.setARTransactionType(type);
		payment.setDebitCredit("C");
		payment.setBillToCustomerLinK(new CustomerLink(customer.getID()));
		payment.setDelToCustomerLink(new CustomerLink(customer.getID()));
		payment.setBusinessUnit(getCurrentBusinessUnit());
		payment.setProcessBusinessUnit(getCurrentBusinessUnit());
		payment.setArtransactionDate(new java.sql.Date(System.currentTimeMillis()));
		// The payment books the amount the gateway answered, not the amount stored with the
		// request.
		payment.setAmount(result.getAmount());
		payment.setIsOpen_YN(true);
		payment.setPaymentReference(String.valueOf(refNum));
		payment.setRemark("eBizCharge web payment " + transactionLookupKey + " by web user " + webUserId);
		// create answers the new id, which is set back on the payment so the status update and the
		// answer can carry it.
		payment.setID(pdARTransaction.create(payment));
		// The row is marked approved only after the payment exists, so it can hold the AR
		// transaction id.
		BillingExportFile.update("update EBIZPAYMENTREQUEST set STATUS = ?, TRANSREFNUM = ?, ARTRANSACTION_ID = ?, TIMESTAMP = ? where LOOKUPKEY = ?", STATUS_APPROVED, refNum,
				payment.getID(), new Timestamp(System.currentTimeMillis()), transactionLookupKey);
		DTOPaymentInfo info = info(transactionLookupKey, refNum, result.getAmount(), true, "Payment approved (" + result.getAuthCode() + ")");
		info.setArTransactionID(payment.getID());
		return info;
	}

	/** Records the payment of the lookup key as declined. */
	public DTOPaymentInfo processingPaymentDeclined(Customer customer, long transactionLookupKey, long transRefNum, double authAmount) throws ServerArchipelException
	{
		// The row keeps no AR transaction id; the gateway's reference number and the time are
		// recorded with STATUS_DECLINED.
		BillingExportFile.update("update EBIZPAYMENTREQUEST set STATUS = ?, TRANSREFNUM = ?, TIMESTAMP = ? where LOOKUPKEY = ?", STATUS_DECLINED, transRefNum,
				new Timestamp(System.currentTimeMillis()), transactionLookupKey);
		// With a null customer the message ends with an empty customer number.
		return info(transactionLookupKey, transRefNum, authAmount, false, "Payment declined for customer " + (customer != null ? customer.getNumber() : ""));
	}

	/**
	 * Reads AMOUNT and STATUS of the key on the connection of obvatia.dal.Transaction. It throws
	 * for a missing row or an approved one, so the same key is not booked twice.
	 */
	private double requestedAmount(long lookupKey) throws ServerArchipelException
	{
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			stmt = obvatia.dal.Transaction.getConnection().prepareStatement("select AMOUNT, STATUS from EBIZPAYMENTREQUEST where LOOKUPKEY = ?");
			stmt.setLong(1, lookupKey);
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new ServerArchipelException("No web payment request " + lookupKey);
			if (rs.getInt(2) == STATUS_APPROVED)
				throw new ServerArchipelException("Web payment request " + lookupKey + " is already approved");
			return rs.getDouble(1);
		}
		catch (java.sql.SQLException e)
		{
			// SQL failures are wrapped with the key and the driver's message.
			throw new ServerArchipelException("Web payment request " + lookupKey + " cannot be read", e.getMessage());
		}
		finally
		{
			// The result set and the statement are closed on every path, including the throws
			// above.
			obvatia.dal.DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Builds the answer shared by the approved and declined paths.
	 */
	private static DTOPaymentInfo info(long lookupKey, long transRefNum, double amount, boolean approved, String message)
	{
		DTOPaymentInfo info = new DTOPaymentInfo();
		info.setTransactionLookupKey(lookupKey);
		info.setTransRefNum(transRefNum);
		info.setAmount(amount);
		info.setApproved(approved);
		info.setMessage(message);
		return info;
	}
}
