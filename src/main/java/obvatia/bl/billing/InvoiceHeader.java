/*
 * Carries one invoice header between the data layer and the billing logic: parties, dates,
 * amounts, status, invoice lines and currency rows, mostly as get/set pairs with no checks.
 * InvoiceFinalization reads its number, status, business unit and amount to pay. It assigns a
 * number when there is none, sets the finalized status and raises a debit for payThisAmount.
 * makeCreditCopy builds a sign-reversed copy that credits this invoice. filterAllowableFor and
 * isAllowableFor keep only the invoices fit for a purpose, which is today only numbered invoices
 * for revenue finalization.
 */
package obvatia.bl.billing;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;

public class InvoiceHeader extends PersistentObject
{
	private String acceptGiroReference;
	private ReasonCode adjustmentReason;
	/**
	 * Null until set; makeCreditCopy rebuilds the list only when it is non-null.
	 */
	private List<InvoiceHeaderCurrency> allInvoiceHeaderCurrencies;
	private Customer billToCustomer;
	private double cashCollected;
	private String checkNumber;
	private CostCenter costCenter;
	private int credited;
	private InvoiceHeader creditedInvoiceHeader;
	private Currency currency;
	private Customer customer;
	private Debtor debtor;
	private Address deliveryAddress;
	private int documentType;
	private int emailStatus;
	private Date endDate;
	private String formLayoutCode;
	private String internalRemark;
	private BusinessUnit invoiceBusinessUnit;
	private String invoiceComments;
	private Date invoiceDate;
	private InvoiceFrequency invoiceFrequency;
	private InvoiceHeaderClient invoiceHeaderClient;
	private InvoiceHeaderReason invoiceHeaderReason;
	/**
	 * Null until lines are set; the List overload of setInvoiceLines keeps null as null, and
	 * makeCreditCopy skips the lines when it is null.
	 */
	private ArrayList<InvoiceLine> invoiceLines;
	/**
	 * 0 or below means the invoice has no number yet. InvoiceFinalization then assigns one, and
	 * isAllowableFor refuses the invoice for revenue finalization.
	 */
	private long invoiceNumber;
	private int invoiceType;
	private Date nextPeriodEndDate;
	private Date nextPeriodStartDate;
	private double openPaymentValueUsed;
	/** -999: no parent */
	private long parentInvoiceHeaderID = -999;
	/**
	 * The amount the debit is raised for at finalization. The consolidation generator fills it on
	 * a parent as the sum of its children's amounts.
	 */
	private double payThisAmount;
	private double paymentDiscount;
	private Date paymentTermsDueDate;
	private double preBilledAmount;
	private int realCollectionType;
	private RouteControl routeControl;
	private RouteStop routeStop;
	private int showOnWeb;
	private long showOnWebSystemUserId;
	private Timestamp showOnWebTimestamp;
	private String splitUpCode;
	private String splitUpDesc;
	private Date startDate;
	/**
	 * InvoiceFinalization treats a null status as generated.
	 */
	private Status status;
	private Stop stop;
	private double sumInvoiceLineAmounts;
	private int taxStatus;
	/**
	 * On a consolidated parent, this is the children's extended line amounts without tax lines.
	 */
	private double totalAmountExclVAT;
	private double totalMinusAdjustment;
	private double totalPlusAdjustment;
	private boolean addtoConsolidatedInv;
	private boolean alreadyPaid;
	private boolean convertedFromLegacy;
	private String accountingString;
	private Address address;
	private ArrayList allAppendixes;
	private String city;
	private String deltoCustVATNumber;
	private int ediMethod;
	private String emailAddress;
	private Date externalPrintDate;
	private InvoiceLineExcessAmount invoicelineExcess;
	private boolean lockAndAutoSettleOnRA;
	private double paidAmount;
	private String paymentTermsDescription;
	private String purchaseOrder;
	private BigDecimal reference;
	private String requisitionNumber;
	private int settlementRejectReason;
	private boolean special;
	private String street1;
	private String street2;
	private boolean toReBill;
	private String zipCode;

	public InvoiceHeader()
	{
	}

	public InvoiceHeader(long id)
	{
		super(id);
	}

	public String getAcceptGiroReference()
	{
		return acceptGiroReference;
	}

	public ReasonCode getAdjustmentReason()
	{
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason)
	{
		this.adjustmentReason = adjustmentReason;
	}

	public List<InvoiceHeaderCurrency> getAllInvoiceHeaderCurrencies()
	{
		return allInvoiceHeaderCurrencies;
	}

	public Customer getBillToCustomer()
	{
		return billToCustomer;
	}

	public void setBillToCustomer(Customer billToCustomer)
	{
		this.billToCustomer = billToCustomer;
	}

	public double getCashCollected()
	{
		return cashCollected;
	}

	public void setCashCollected(double cashCollected)
	{
		this.cashCollected = cashCollected;
	}

	public String getCheckNumber()
	{
		return checkNumber;
	}

	public void setCheckNumber(String checkNumber)
	{
		this.checkNumber = checkNumber;
	}

	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public int getCredited()
	{
		return credited;
	}

	public void setCredited(int credited)
	{
		this.credited = credited;
	}

	public InvoiceHeader getCreditedInvoiceHeader()
	{
		return creditedInvoiceHeader;
	}

	public void setCreditedInvoiceHeader(InvoiceHeader creditedInvoiceHeader)
	{
		this.creditedInvoiceHeader = creditedInvoiceHeader;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Debtor getDebtor()
	{
		return debtor;
	}

	public void setDebtor(Debtor debtor)
	{
		this.debtor = debtor;
	}

	public Address getDeliveryAddress()
	{
		return deliveryAddress;
	}

	public void setDeliveryAddress(Address deliveryAddress)
	{
		this.deliveryAddress = deliveryAddress;
	}

	public int getDocumentType()
	{
		return documentType;
	}

	public int getEmailStatus()
	{
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus)
	{
		this.emailStatus = emailStatus;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public String getFormLayoutCode()
	{
		return formLayoutCode;
	}

	public String getInternalRemark()
	{
		return internalRemark;
	}

	public void setInternalRemark(String internalRemark)
	{
		this.internalRemark = internalRemark;
	}

	public BusinessUnit getInvoiceBusinessUnit()
	{
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit)
	{
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public String getInvoiceComments()
	{
		return invoiceComments;
	}

	public void setInvoiceComments(String invoiceComments)
	{
		this.invoiceComments = invoiceComments;
	}

	public Date getInvoiceDate()
	{
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate)
	{
		this.invoiceDate = invoiceDate;
	}

	public InvoiceFrequency getInvoiceFrequency()
	{
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency)
	{
		this.invoiceFrequency = invoiceFrequency;
	}

	public InvoiceHeaderClient getInvoiceHeaderClient()
	{
		return invoiceHeaderClient;
	}

	public void setInvoiceHeaderClient(InvoiceHeaderClient invoiceHeaderClient)
	{
		this.invoiceHeaderClient = invoiceHeaderClient;
	}

	public InvoiceHeaderReason getInvoiceHeaderReason()
	{
		return invoiceHeaderReason;
	}

	public void setInvoiceHeaderReason(InvoiceHeaderReason invoiceHeaderReason)
	{
		this.invoiceHeaderReason = invoiceHeaderReason;
	}

	public ArrayList<InvoiceLine> getInvoiceLines()
	{
		return invoiceLines;
	}

	public void setInvoiceLines(ArrayList<InvoiceLine> invoiceLines)
	{
		// An ArrayList argument resolves to this overload and is stored as is, so later changes to
		// that list show in the invoice. Any other List goes to the overload below, which copies
		// it.
		this.invoiceLines = invoiceLines;
	}

	/** Takes the lines over into an ArrayList (null stays null). */
	public void setInvoiceLines(List<? extends InvoiceLine> invoiceLines)
	{
		// The copy decouples the field from the caller's list. For example, an immutable
		// List.of(line) becomes a modifiable ArrayList of one line.
		this.invoiceLines = invoiceLines != null ? new ArrayList<>(invoiceLines) : null;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public int getInvoiceType()
	{
		return invoiceType;
	}

	public void setInvoiceType(int invoiceType)
	{
		this.invoiceType = invoiceType;
	}

	public Date getNextPeriodEndDate()
	{
		return nextPeriodEndDate;
	}

	public Date getNextPeriodStartDate()
	{
		return nextPeriodStartDate;
	}

	public double getOpenPaymentValueUsed()
	{
		return openPaymentValueUsed;
	}

	public long getParentInvoiceHeaderID()
	{
		return parentInvoiceHeaderID;
	}

	public void setParentInvoiceHeaderID(long parentInvoiceHeaderID)
	{
		this.parentInvoiceHeaderID = parentInvoiceHeaderID;
	}

	public double getPayThisAmount()
	{
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount)
	{
		this.payThisAmount = payThisAmount;
	}

	public double getPaymentDiscount()
	{
		return paymentDiscount;
	}

	public Date getPaymentTermsDueDate()
	{
		return paymentTermsDueDate;
	}

	public double getPreBilledAmount()
	{
		return preBilledAmount;
	}

	public void setPreBilledAmount(double preBilledAmount)
	{
		this.preBilledAmount = preBilledAmount;
	}

	public int getRealCollectionType()
	{
		return realCollectionType;
	}

	public void setRealCollectionType(int realCollectionType)
	{
		this.realCollectionType = realCollectionType;
	}

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public RouteStop getRouteStop()
	{
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop)
	{
		this.routeStop = routeStop;
	}

	public int getShowOnWeb()
	{
		return showOnWeb;
	}

	public void setShowOnWeb(int showOnWeb)
	{
		this.showOnWeb = showOnWeb;
	}

	public long getShowOnWebSystemUserId()
	{
		return showOnWebSystemUserId;
	}

	public void setShowOnWebSystemUserId(long showOnWebSystemUserId)
	{
		this.showOnWebSystemUserId = showOnWebSystemUserId;
	}

	public Timestamp getShowOnWebTimestamp()
	{
		return showOnWebTimestamp;
	}

	public void setShowOnWebTimestamp(Timestamp showOnWebTimestamp)
	{
		this.showOnWebTimestamp = showOnWebTimestamp;
	}

	public String getSplitUpCode()
	{
		return splitUpCode;
	}

	public void setSplitUpCode(String splitUpCode)
	{
		this.splitUpCode = splitUpCode;
	}

	public String getSplitUpDesc()
	{
		return splitUpDesc;
	}

	public void setSplitUpDesc(String splitUpDesc)
	{
		this.splitUpDesc = splitUpDesc;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public double getSumInvoiceLineAmounts()
	{
		return sumInvoiceLineAmounts;
	}

	public void setSumInvoiceLineAmounts(double sumInvoiceLineAmounts)
	{
		this.sumInvoiceLineAmounts = sumInvoiceLineAmounts;
	}

	public int getTaxStatus()
	{
		return taxStatus;
	}

	public double getTotalAmountExclVAT()
	{
		return totalAmountExclVAT;
	}

	public void setTotalAmountExclVAT(double totalAmountExclVAT)
	{
		this.totalAmountExclVAT = totalAmountExclVAT;
	}

	public double getTotalMinusAdjustment()
	{
		return totalMinusAdjustment;
	}

	public void setTotalMinusAdjustment(double totalMinusAdjustment)
	{
		this.totalMinusAdjustment = totalMinusAdjustment;
	}

	public double getTotalPlusAdjustment()
	{
		return totalPlusAdjustment;
	}

	public void setTotalPlusAdjustment(double totalPlusAdjustment)
	{
		this.totalPlusAdjustment = totalPlusAdjustment;
	}

	public boolean isAddtoConsolidatedInv()
	{
		return addtoConsolidatedInv;
	}

	public void setAddtoConsolidatedInv(boolean addtoConsolidatedInv)
	{
		this.addtoConsolidatedInv = addtoConsolidatedInv;
	}

	public boolean isAlreadyPaid()
	{
		return alreadyPaid;
	}

	public void setAlreadyPaid(boolean alreadyPaid)
	{
		this.alreadyPaid = alreadyPaid;
	}

	public boolean isConvertedFromLegacy()
	{
		return convertedFromLegacy;
	}

	public void setAccountingString(String accountingString)
	{
		this.accountingString = accountingString;
	}

	public void setAddress(Address address)
	{
		this.address = address;
	}

	public void setAllAppendixes(ArrayList allAppendixes)
	{
		this.allAppendixes = allAppendixes;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setDeltoCustVATNumber(String deltoCustVATNumber)
	{
		this.deltoCustVATNumber = deltoCustVATNumber;
	}

	public void setEDIMethod(int ediMethod)
	{
		this.ediMethod = ediMethod;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public void setExternalPrintDate(Date externalPrintDate)
	{
		this.externalPrintDate = externalPrintDate;
	}

	public InvoiceLineExcessAmount getInvoicelineExcess()
	{
		return invoicelineExcess;
	}

	public void setInvoicelineExcess(InvoiceLineExcessAmount invoicelineExcess)
	{
		this.invoicelineExcess = invoicelineExcess;
	}

	public void setLockAndAutoSettleOnRA(boolean lockAndAutoSettleOnRA)
	{
		this.lockAndAutoSettleOnRA = lockAndAutoSettleOnRA;
	}

	public void setPaidAmount(double paidAmount)
	{
		this.paidAmount = paidAmount;
	}

	public void setPaymentTermsDescription(String paymentTermsDescription)
	{
		this.paymentTermsDescription = paymentTermsDescription;
	}

	public void setPurchaseOrder(String purchaseOrder)
	{
		this.purchaseOrder = purchaseOrder;
	}

	public void setReference(BigDecimal reference)
	{
		this.reference = reference;
	}

	public void setRequisitionNumber(String requisitionNumber)
	{
		this.requisitionNumber = requisitionNumber;
	}

	public void setSettlementRejectReason(int settlementRejectReason)
	{
		this.settlementRejectReason = settlementRejectReason;
	}

	public void setSpecial(boolean special)
	{
		this.special = special;
	}

	public void setStreet1(String street1)
	{
		this.street1 = street1;
	}

	public void setStreet2(String street2)
	{
		this.street2 = street2;
	}

	public void setToReBill(boolean toReBill)
	{
		this.toReBill = toReBill;
	}

	/** Whether the invoice was flagged to be billed again (see IPDInvoiceHeader.flagInvoicesForReBill). */
	public boolean hasToReBill()
	{
		return toReBill;
	}

	private Exception exception;

	/** A problem found while loading the invoice that does not stop it from being shown. */
	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}

	/** Sets the route control the invoice was made for. */
	public void setDTORouteControl(RouteControl routeControl)
	{
		// Writes the same field as setRouteControl, so the later of the two calls wins.
		this.routeControl = routeControl;
	}

	/** Sets the route stop the invoice was made for. */
	public void setDTORouteStop(RouteStop routeStop)
	{
		// Writes the same field as setRouteStop, so the later of the two calls wins.
		this.routeStop = routeStop;
	}

	/**
	 * A copy of this invoice that credits it: the copy refers to this invoice as the credited one and
	 * its amounts and quantities, of the header and of copies of its lines (with their currency rows),
	 * have the opposite sign. The lines keep their ids (the ids of the lines they credit).
	 */
	public InvoiceHeader makeCreditCopy()
	{
		// Starts from the inherited makeCopy, then overrides the amount, payment and credit fields
		// below.
		InvoiceHeader copy = (InvoiceHeader) makeCopy();
		// The credit refers back to this invoice as the one it credits.
		copy.creditedInvoiceHeader = this;
		// Each amount is negated: for example, a sum of line amounts of 118.50 becomes -118.50 on
		// the credit.
		copy.sumInvoiceLineAmounts = -sumInvoiceLineAmounts;
		copy.totalAmountExclVAT = -totalAmountExclVAT;
		// The adjustment totals swap sides as well as sign. A plus adjustment of 10 and a minus
		// adjustment of 4 become a minus adjustment of -10 and a plus adjustment of -4.
		copy.totalMinusAdjustment = -totalPlusAdjustment;
		copy.totalPlusAdjustment = -totalMinusAdjustment;
		copy.preBilledAmount = -preBilledAmount;
		// A payThisAmount of 50.00 becomes -50.00. If the copy is finalized, createDebit stores
		// -50.00 as an open debit, because only 0 closes one.
		copy.payThisAmount = -payThisAmount;
		copy.paymentDiscount = -paymentDiscount;
		// The credit starts unpaid and uncredited, whatever the original's payment state: no paid
		// amount, no open payment used, not already paid, credited 0.
		copy.paidAmount = 0;
		copy.openPaymentValueUsed = 0;
		copy.alreadyPaid = false;
		copy.credited = 0;
		// Only a non-null list is rebuilt. Otherwise the copy keeps whatever makeCopy gave it.
		if (allInvoiceHeaderCurrencies != null)
		{
			// A new list of makeCopy results, so the copy does not hold this invoice's list
			// object. Only the line currency rows further down have their amounts negated here.
			List<InvoiceHeaderCurrency> currencies = new ArrayList<>();
			for (InvoiceHeaderCurrency ihc : allInvoiceHeaderCurrencies)
				currencies.add((InvoiceHeaderCurrency) ihc.makeCopy());
			copy.allInvoiceHeaderCurrencies = currencies;
		}
		// Only a non-null line list is replaced on the copy.
		if (invoiceLines != null)
		{
			ArrayList<InvoiceLine> lines = new ArrayList<>();
			for (InvoiceLine line : invoiceLines)
			{
				InvoiceLine creditLine = (InvoiceLine) line.makeCopy();
				// Each credit line belongs to the credit copy, not to this invoice.
				creditLine.setInvoiceHeader(copy);
				// Amount, billed quantity, original amount and the adjustment figures are negated.
				// A line of 3 pieces for 25.00 becomes -3 pieces for -25.00.
				creditLine.setAmount(-line.getAmount());
				creditLine.setBilledQty(-line.getBilledQty());
				creditLine.setOriginalAmount(-line.getOriginalAmount());
				creditLine.setAdjustmentAmount(-line.getAdjustmentAmount());
				creditLine.setAdjustmentBilledQty(-line.getAdjustmentBilledQty());
				creditLine.setAdjustmentPDAAmount(-line.getAdjustmentPDAAmount());
				if (line.getAllInvoiceLineCurrency() != null)
				{
					ArrayList<InvoiceLineCurrency> lineCurrencies = new ArrayList<>();
					for (InvoiceLineCurrency ilc : line.getAllInvoiceLineCurrency())
					{
						InvoiceLineCurrency creditIlc = (InvoiceLineCurrency) ilc.makeCopy();
						// Only the amount of each line currency row is negated; its other fields
						// stay as makeCopy returns them.
						creditIlc.setAmount(-ilc.getAmount());
						lineCurrencies.add(creditIlc);
					}
					creditLine.setAllInvoiceLineCurrency(lineCurrencies);
				}
				lines.add(creditLine);
			}
			copy.invoiceLines = lines;
		}
		return copy;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	/**
	 * A plain id, not a Customer object; it is 0 until set.
	 */
	private long delToCustomerID;

	public void setDelToCustomerID(long delToCustomerID)
	{
		this.delToCustomerID = delToCustomerID;
	}

	private int endWeek;

	public void setEndWeek(int endWeek)
	{
		this.endWeek = endWeek;
	}

	private int nextPeriodEndWeek;

	public void setNextPeriodEndWeek(int nextPeriodEndWeek)
	{
		this.nextPeriodEndWeek = nextPeriodEndWeek;
	}

	private int nextPeriodNoWeeks;

	public void setNextPeriodNoWeeks(int nextPeriodNoWeeks)
	{
		this.nextPeriodNoWeeks = nextPeriodNoWeeks;
	}

	public void setNextPeriodStartDate(Date nextPeriodStartDate)
	{
		this.nextPeriodStartDate = nextPeriodStartDate;
	}

	private int nextPeriodStartWeek;

	public void setNextPeriodStartWeek(int nextPeriodStartWeek)
	{
		this.nextPeriodStartWeek = nextPeriodStartWeek;
	}

	private Customer payByCustomer;

	public void setPayByCustomer(Customer payByCustomer)
	{
		this.payByCustomer = payByCustomer;
	}

	private int sendInvoiceBy;

	public void setSendInvoiceBy(int sendInvoiceBy)
	{
		this.sendInvoiceBy = sendInvoiceBy;
	}

	private int startWeek;

	public void setStartWeek(int startWeek)
	{
		this.startWeek = startWeek;
	}

	private String dummyPurchaseOrder;

	public void setDummyPurchaseOrder(String dummyPurchaseOrder)
	{
		this.dummyPurchaseOrder = dummyPurchaseOrder;
	}

	public long getDelToCustomerID()
	{
		return delToCustomerID;
	}

	/** Whether the invoice is locked and settled automatically by the route assistant. */
	public boolean isLockAndAutoSettleOnRA()
	{
		return lockAndAutoSettleOnRA;
	}

	public void setAllInvoiceHeaderCurrencies(List<InvoiceHeaderCurrency> allInvoiceHeaderCurrencies)
	{
		this.allInvoiceHeaderCurrencies = allInvoiceHeaderCurrencies;
	}

	private ArrayList<obvatia.dto.contract.DTOContractPONumber> contractPOList;

	/** the customer's contract purchase orders with what remains of them */
	public ArrayList<obvatia.dto.contract.DTOContractPONumber> getContractPOList()
	{
		return contractPOList;
	}

	public void setContractPOList(ArrayList<obvatia.dto.contract.DTOContractPONumber> contractPOList)
	{
		this.contractPOList = contractPOList;
	}

	public void setDocumentType(int documentType)
	{
		this.documentType = documentType;
	}

	public void setPaymentDiscount(double paymentDiscount)
	{
		this.paymentDiscount = paymentDiscount;
	}

	public void setPaymentTermsDueDate(Date paymentTermsDueDate)
	{
		this.paymentTermsDueDate = paymentTermsDueDate;
	}

	public void setTaxStatus(int taxStatus)
	{
		this.taxStatus = taxStatus;
	}

	public void setOpenPaymentValueUsed(double openPaymentValueUsed)
	{
		this.openPaymentValueUsed = openPaymentValueUsed;
	}

	public void setNextPeriodEndDate(Date nextPeriodEndDate)
	{
		this.nextPeriodEndDate = nextPeriodEndDate;
	}

	public int getSettlementRejectReason()
	{
		return settlementRejectReason;
	}

	public double getPaidAmount()
	{
		return paidAmount;
	}

	public String getPurchaseOrder()
	{
		return purchaseOrder;
	}

	/** the purposes a list of invoices can be filtered for (filterAllowableFor) */
	public enum ALLOWABLE_FOR
	{
		/** the invoices whose revenue is posted: finalized, so numbered */
		finalizeRevenueInvoices
	}

	/** Keeps in the list only the invoices allowable for the purpose; a null list stays null. */
	public static void filterAllowableFor(java.util.List<?> invoices, ALLOWABLE_FOR allowableFor)
	{
		// Returns without change for a null list, so callers need no null check.
		if (invoices == null)
			return;
		// Elements that are not InvoiceHeader are removed too. For example, [invoice numbered
		// 1001, invoice numbered 0, a String] keeps only the first. The list must allow removal,
		// or removeIf throws UnsupportedOperationException.
		invoices.removeIf(element -> !(element instanceof InvoiceHeader) || !((InvoiceHeader) element).isAllowableFor(allowableFor));
	}

	/** Whether the invoice is allowable for the purpose. */
	public boolean isAllowableFor(ALLOWABLE_FOR allowableFor)
	{
		switch (allowableFor)
		{
			case finalizeRevenueInvoices:
				// An invoice number above 0 counts as finalized here; 0 or a negative number is
				// refused.
				return getInvoiceNumber() > 0;
			default:
				// Any purpose without its own case is refused.
				return false;
		}
	}
}
