/*
 * Keeps a customer's billing settings as a child persistent object: the paying customer and its
 * type code, invoice and statement options and layouts, finance-charge settings, credit figures,
 * payment terms, bank institutions, an invoice address and a profile number. Each setting is a
 * private field reached through one getter and one setter that store and return it unchanged. No
 * method reads another field, so setters can be called in any order and no setting is derived from
 * another. Numeric codes are plain ints with no range check here, so any int value is kept exactly
 * as given.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.FormLayout;

/**
 * How a customer is billed: who pays, statements, finance charges and the card profile; its id is the customer id.
 */
public class CustomerBillingInfo extends PersistentObject implements IPOChild
{
	private ContactPerson contactPerson;
	private char dbFlag;
	/**
	 * Stored apart from the customer field below; nothing here ties the two, so the paying
	 * customer may be the same object as customer, a different one, or null.
	 */
	private Customer payByCustomer;
	/**
	 * Stored independently of payByCustomer, so changing either one leaves the other as it was.
	 */
	private int payByCustomerType;
	/**
	 * These int codes start at 0 until set; none of the setters checks the value against a list,
	 * so callers decide what each number means.
	 */
	private int printInvoice;
	private int sendStatement;
	private FormLayout statementLayout;
	private boolean sendStatementByEMail;
	private boolean statementPerCustomer;
	private boolean consolidatedInvoice;
	private Customer customer;
	private int financeChargeDays;
	private int financeChargePutOn;
	private int generatePayment;
	private boolean specStatementHandlingPrice;
	/**
	 * A mutable java.sql.Date returned by reference, so changing the returned object alters this
	 * record's cut-off date as well.
	 */
	private Date statementCutOffDate;
	/**
	 * Null until set, and stored exactly as passed, without trimming or a format check.
	 */
	private String profileNumber;
	private InvoiceFrequency statementFrequency;
	private BankInstitution bankInstitution;
	/**
	 * Kept as a separate reference from bankInstitution; setting one leaves the other untouched,
	 * and either may be null.
	 */
	private BankInstitution laundryBankInstitution;
	private FormLayout consolidatedInvoiceLayout;
	/**
	 * Raw double, 0.0 until set, with no rounding or bounds; the same holds for creditSqueezePerc,
	 * and this class never combines the two.
	 */
	private double creditLimit;
	private PaymentTerms paymentTerms;
	private int sendInvoiceBy;
	/**
	 * Any int, including 0 or a negative number, is stored as given, since the setter does no
	 * check.
	 */
	private int statementCopies;
	private boolean attachInvoiceCopies;
	private boolean fullPaymentOnDelivery;
	private boolean mergePDF;
	private boolean sendDirectInvoiceByEmail;
	private double creditSqueezePerc;
	private int district;
	private int emailConsolidatedInvoice;
	/**
	 * Null until set; this class does not fall back to any address held on the customer object
	 * when it is missing.
	 */
	private Address invoiceAddress;
	private int statementFlagCode;

	public CustomerBillingInfo()
	{
		super();
	}

	/**
	 * Hands id straight to PersistentObject; nothing here compares it with the customer field, so
	 * keeping the two in step is up to the caller.
	 */
	public CustomerBillingInfo(long id)
	{
		super(id);
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public Customer getPayByCustomer()
	{
		return payByCustomer;
	}

	public void setPayByCustomer(Customer payByCustomer)
	{
		this.payByCustomer = payByCustomer;
	}

	public int getPayByCustomerType()
	{
		return payByCustomerType;
	}

	public void setPayByCustomerType(int payByCustomerType)
	{
		this.payByCustomerType = payByCustomerType;
	}

	public int getPrintInvoice()
	{
		return printInvoice;
	}

	public void setPrintInvoice(int printInvoice)
	{
		this.printInvoice = printInvoice;
	}

	public int getSendStatement()
	{
		return sendStatement;
	}

	public void setSendStatement(int sendStatement)
	{
		this.sendStatement = sendStatement;
	}

	public FormLayout getStatementLayout()
	{
		return statementLayout;
	}

	public void setStatementLayout(FormLayout statementLayout)
	{
		this.statementLayout = statementLayout;
	}

	public boolean isSendStatementByEMail()
	{
		return sendStatementByEMail;
	}

	public void setSendStatementByEMail(boolean sendStatementByEMail)
	{
		this.sendStatementByEMail = sendStatementByEMail;
	}

	public boolean isStatementPerCustomer()
	{
		return statementPerCustomer;
	}

	public void setStatementPerCustomer(boolean statementPerCustomer)
	{
		this.statementPerCustomer = statementPerCustomer;
	}

	public boolean isConsolidatedInvoice()
	{
		return consolidatedInvoice;
	}

	public void setConsolidatedInvoice(boolean consolidatedInvoice)
	{
		this.consolidatedInvoice = consolidatedInvoice;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getFinanceChargeDays()
	{
		return financeChargeDays;
	}

	public void setFinanceChargeDays(int financeChargeDays)
	{
		this.financeChargeDays = financeChargeDays;
	}

	public int getFinanceChargePutOn()
	{
		return financeChargePutOn;
	}

	public void setFinanceChargePutOn(int financeChargePutOn)
	{
		this.financeChargePutOn = financeChargePutOn;
	}

	public int getGeneratePayment()
	{
		return generatePayment;
	}

	public void setGeneratePayment(int generatePayment)
	{
		this.generatePayment = generatePayment;
	}

	public boolean isSpecStatementHandlingPrice()
	{
		return specStatementHandlingPrice;
	}

	public void setSpecStatementHandlingPrice(boolean specStatementHandlingPrice)
	{
		this.specStatementHandlingPrice = specStatementHandlingPrice;
	}

	public Date getStatementCutOffDate()
	{
		return statementCutOffDate;
	}

	public void setStatementCutOffDate(Date statementCutOffDate)
	{
		this.statementCutOffDate = statementCutOffDate;
	}

	public String getProfileNumber()
	{
		return profileNumber;
	}

	public void setProfileNumber(String profileNumber)
	{
		this.profileNumber = profileNumber;
	}

	public InvoiceFrequency getStatementFrequency()
	{
		return statementFrequency;
	}

	public void setStatementFrequency(InvoiceFrequency statementFrequency)
	{
		this.statementFrequency = statementFrequency;
	}

	public BankInstitution getBankInstitution()
	{
		return bankInstitution;
	}

	public void setBankInstitution(BankInstitution bankInstitution)
	{
		this.bankInstitution = bankInstitution;
	}

	public BankInstitution getLaundryBankInstitution()
	{
		return laundryBankInstitution;
	}

	public void setLaundryBankInstitution(BankInstitution laundryBankInstitution)
	{
		this.laundryBankInstitution = laundryBankInstitution;
	}

	public FormLayout getConsolidatedInvoiceLayout()
	{
		return consolidatedInvoiceLayout;
	}

	public void setConsolidatedInvoiceLayout(FormLayout consolidatedInvoiceLayout)
	{
		this.consolidatedInvoiceLayout = consolidatedInvoiceLayout;
	}

	/**
	 * Returns the stored value unmodified; for example, after setCreditLimit(2500.0) it returns
	 * 2500.0 whatever paymentTerms or creditSqueezePerc hold.
	 */
	public double getCreditLimit()
	{
		return creditLimit;
	}

	public void setCreditLimit(double creditLimit)
	{
		this.creditLimit = creditLimit;
	}

	public PaymentTerms getPaymentTerms()
	{
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms)
	{
		this.paymentTerms = paymentTerms;
	}

	public int getSendInvoiceBy()
	{
		return sendInvoiceBy;
	}

	public void setSendInvoiceBy(int sendInvoiceBy)
	{
		this.sendInvoiceBy = sendInvoiceBy;
	}

	public int getStatementCopies()
	{
		return statementCopies;
	}

	public void setStatementCopies(int statementCopies)
	{
		this.statementCopies = statementCopies;
	}

	public boolean isAttachInvoiceCopies()
	{
		return attachInvoiceCopies;
	}

	public void setAttachInvoiceCopies(boolean attachInvoiceCopies)
	{
		this.attachInvoiceCopies = attachInvoiceCopies;
	}

	public boolean isFullPaymentOnDelivery()
	{
		return fullPaymentOnDelivery;
	}

	public void setFullPaymentOnDelivery(boolean fullPaymentOnDelivery)
	{
		this.fullPaymentOnDelivery = fullPaymentOnDelivery;
	}

	public boolean isMergePDF()
	{
		return mergePDF;
	}

	public void setMergePDF(boolean mergePDF)
	{
		this.mergePDF = mergePDF;
	}

	public boolean isSendDirectInvoiceByEmail()
	{
		return sendDirectInvoiceByEmail;
	}

	public void setSendDirectInvoiceByEmail(boolean sendDirectInvoiceByEmail)
	{
		this.sendDirectInvoiceByEmail = sendDirectInvoiceByEmail;
	}

	public double getCreditSqueezePerc()
	{
		return creditSqueezePerc;
	}

	public void setCreditSqueezePerc(double creditSqueezePerc)
	{
		this.creditSqueezePerc = creditSqueezePerc;
	}

	public int getDistrict()
	{
		return district;
	}

	public void setDistrict(int district)
	{
		this.district = district;
	}

	public int getEmailConsolidatedInvoice()
	{
		return emailConsolidatedInvoice;
	}

	public void setEmailConsolidatedInvoice(int emailConsolidatedInvoice)
	{
		this.emailConsolidatedInvoice = emailConsolidatedInvoice;
	}

	public Address getInvoiceAddress()
	{
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress)
	{
		this.invoiceAddress = invoiceAddress;
	}

	public int getStatementFlagCode()
	{
		return statementFlagCode;
	}

	public void setStatementFlagCode(int statementFlagCode)
	{
		this.statementFlagCode = statementFlagCode;
	}
}
