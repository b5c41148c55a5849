/*
 * Holds one accounts-receivable transaction: its type and write-off type, its total, open, applied
 * and discount amounts, and its date. It also holds the bill-to and deliver-to customer links,
 * business units, currency, invoice, remittance, route and payment data. Almost every member is a
 * plain getter or setter. The two pieces of behaviour are updateInvoiceHeader, which copies the
 * linked header's invoice number into invoiceNumber, and getDTOBillToCustomerLinK, which turns the
 * bill-to link into a customer list entry. The parent transaction is held as an object, while the
 * original transaction is held only by its id.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;

public class ARTransaction extends PersistentObject
{
	/**
	 * The transaction's type; writeOff holds a second type of the same class.
	 */
	private ARTransactionType arTransactionType;
	private int age;
	private double amount;
	/**
	 * amountOpen is set independently of amount and appliedAmount, and no method here keeps them
	 * consistent with each other.
	 */
	private double amountOpen;
	private double amountOpenDifference;
	private double appliedAmount;
	private Date artransactionDate;
	/**
	 * The customer link the transaction is billed to; getDTOBillToCustomerLinK derives a list
	 * entry from it.
	 */
	private CustomerLink billToCustomerLinK;
	private BusinessUnit businessUnit;
	private CreditCardTransaction creditCardTransaction;
	private Currency currency;
	/**
	 * A free string stored as given. ARTransactionType carries its own debitCredit, and nothing
	 * here keeps the two equal.
	 */
	private String debitCredit;
	private double discount;
	private InvoiceHeader invoiceHeader;
	/**
	 * Kept separately from invoiceHeader: setting the header does not change this number until
	 * updateInvoiceHeader is called.
	 */
	private long invoiceNumber;
	/**
	 * Refers to the original transaction by id only, while parentARTransaction holds a loaded
	 * object.
	 */
	private long originalArtransaction;
	private ARTransaction parentARTransaction;
	private List<CashApplication> payments;
	private RemitBatch remitBatch;
	private String remitIdentification;
	private double totalAppliedAmount;
	private ARTransactionType writeOff;
	private ARBalance arBalance;
	private List<ARTransactionDetail> allARTransactionDetails;
	private CustomerLink delToCustomerLink;
	private int exportStatus;
	/**
	 * Despite the _YN suffix this is a boolean, read through isIsOpen_YN.
	 */
	private boolean isOpen_YN;
	private int origin;
	private int paymenttype;
	private BusinessUnit processBusinessUnit;
	private String remark;
	private Route route;
	private String paymentReference;

	/**
	 * The empty constructor leaves all references null and all amounts at 0.
	 */
	public ARTransaction()
	{
	}

	/**
	 * For a transaction with a known id; the id goes to PersistentObject and nothing is loaded
	 * here.
	 */
	public ARTransaction(long id)
	{
		super(id);
	}

	public ARTransactionType getARTransactionType()
	{
		return arTransactionType;
	}

	public void setARTransactionType(ARTransactionType arTransactionType)
	{
		this.arTransactionType = arTransactionType;
	}

	public int getAge()
	{
		return age;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getAmountOpen()
	{
		return amountOpen;
	}

	public void setAmountOpen(double amountOpen)
	{
		this.amountOpen = amountOpen;
	}

	public double getAmountOpenDifference()
	{
		return amountOpenDifference;
	}

	public double getAppliedAmount()
	{
		return appliedAmount;
	}

	public void setAppliedAmount(double appliedAmount)
	{
		this.appliedAmount = appliedAmount;
	}

	public Date getArtransactionDate()
	{
		return artransactionDate;
	}

	public void setArtransactionDate(Date artransactionDate)
	{
		this.artransactionDate = artransactionDate;
	}

	public CustomerLink getBillToCustomerLinK()
	{
		return billToCustomerLinK;
	}

	public void setBillToCustomerLinK(CustomerLink billToCustomerLinK)
	{
		this.billToCustomerLinK = billToCustomerLinK;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public CreditCardTransaction getCreditCardTransaction()
	{
		return creditCardTransaction;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public String getDebitCredit()
	{
		return debitCredit;
	}

	public void setDebitCredit(String debitCredit)
	{
		this.debitCredit = debitCredit;
	}

	public double getDiscount()
	{
		return discount;
	}

	public void setDiscount(double discount)
	{
		this.discount = discount;
	}

	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}

	/** Takes the invoice number of the transaction's invoice header, when it has one. */
	public void updateInvoiceHeader()
	{
		// Example: a header with invoice number 5012 sets invoiceNumber to 5012. A missing header,
		// or a header numbered 0, leaves the current invoiceNumber untouched, so an unnumbered
		// header never wipes a number that is already set.
		if (invoiceHeader != null && invoiceHeader.getInvoiceNumber() != 0)
			invoiceNumber = invoiceHeader.getInvoiceNumber();
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		// Only stores the header; call updateInvoiceHeader afterwards if invoiceNumber should
		// follow it.
		this.invoiceHeader = invoiceHeader;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public long getOriginalArtransaction()
	{
		return originalArtransaction;
	}

	public void setOriginalArtransaction(long originalArtransaction)
	{
		this.originalArtransaction = originalArtransaction;
	}

	public ARTransaction getParentARTransaction()
	{
		return parentARTransaction;
	}

	public void setParentARTransaction(ARTransaction parentARTransaction)
	{
		this.parentARTransaction = parentARTransaction;
	}

	public List<CashApplication> getPayments()
	{
		return payments;
	}

	/**
	 * The list is stored as passed, so the caller and the transaction share it, and later changes
	 * through either one show in the other.
	 */
	public void setPayments(List<CashApplication> payments)
	{
		this.payments = payments;
	}

	public RemitBatch getRemitBatch()
	{
		return remitBatch;
	}

	public void setRemitBatch(RemitBatch remitBatch)
	{
		this.remitBatch = remitBatch;
	}

	public String getRemitIdentification()
	{
		return remitIdentification;
	}

	public void setRemitIdentification(String remitIdentification)
	{
		this.remitIdentification = remitIdentification;
	}

	public double getTotalAppliedAmount()
	{
		return totalAppliedAmount;
	}

	public void setTotalAppliedAmount(double totalAppliedAmount)
	{
		this.totalAppliedAmount = totalAppliedAmount;
	}

	public ARTransactionType getWriteOff()
	{
		return writeOff;
	}

	public void setARBalance(ARBalance arBalance)
	{
		this.arBalance = arBalance;
	}

	public void setAllARTransactionDetails(List<ARTransactionDetail> allARTransactionDetails)
	{
		this.allARTransactionDetails = allARTransactionDetails;
	}

	public void setDelToCustomerLink(CustomerLink delToCustomerLink)
	{
		this.delToCustomerLink = delToCustomerLink;
	}

	public void setExportStatus(int exportStatus)
	{
		this.exportStatus = exportStatus;
	}

	public void setIsOpen_YN(boolean isOpen_YN)
	{
		this.isOpen_YN = isOpen_YN;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public void setPaymenttype(int paymenttype)
	{
		this.paymenttype = paymenttype;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit)
	{
		this.processBusinessUnit = processBusinessUnit;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public void setPaymentReference(String paymentReference)
	{
		this.paymentReference = paymentReference;
	}

	/** Whether an amount of the transaction is still open. */
	public boolean isIsOpen_YN()
	{
		return isOpen_YN;
	}

	public String getRemark()
	{
		return remark;
	}

	public CustomerLink getDelToCustomerLink()
	{
		return delToCustomerLink;
	}

	public BusinessUnit getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public int getPaymenttype()
	{
		return paymenttype;
	}

	public int getOrigin()
	{
		return origin;
	}

	public Route getRoute()
	{
		return route;
	}

	public int getExportStatus()
	{
		return exportStatus;
	}

	public String getPaymentReference()
	{
		return paymentReference;
	}

	/** the payment transactions of a statement's remittance */
	private java.util.List<ARTransaction> arTansactionsForPayments;

	public java.util.List<ARTransaction> getArTansactionsForPayments()
	{
		return arTansactionsForPayments;
	}

	/**
	 * Stored as passed, like payments, so the list is shared with the caller.
	 */
	public void setArTansactionsForPayments(java.util.List<ARTransaction> arTansactionsForPayments)
	{
		this.arTansactionsForPayments = arTansactionsForPayments;
	}

	/** The bill-to customer link as a customer list entry (its id, number and name); null without a link. */
	public obvatia.dto.customer.DTOCustomer getDTOBillToCustomerLinK()
	{
		// If the link already is a DTOCustomer, the same object is returned, so changing the
		// result changes the link. Otherwise a new entry is built on each call with only the id,
		// number and name copied, and changes to it do not reach the link.
		if (billToCustomerLinK == null || billToCustomerLinK instanceof obvatia.dto.customer.DTOCustomer)
			return (obvatia.dto.customer.DTOCustomer) billToCustomerLinK;
		obvatia.dto.customer.DTOCustomer dto = new obvatia.dto.customer.DTOCustomer();
		dto.setID(billToCustomerLinK.getID());
		dto.setNumber(billToCustomerLinK.getCustomerNumber());
		dto.setName(billToCustomerLinK.getName());
		return dto;
	}
}
