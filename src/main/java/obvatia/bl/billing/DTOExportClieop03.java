/*
 * A plain carrier for one invoice's values in a Clieop03 export: bank accounts, customer,
 * currency, invoice ids and the amount to pay. Unlike the other billing DTOs, it does not
 * implement Serializable. Every field is set and read through plain setters and getters with no
 * checks, so all values arrive exactly as the caller computed them.
 */
package obvatia.bl.billing;

public class DTOExportClieop03
{
	/**
	 * The count of decimals for the invoice amount, 0 until set.
	 */
	private int invoiceAmountDecimals;
	/**
	 * False until set, and no other field depends on it here.
	 */
	private boolean clientInvoice;
	/**
	 * Three account strings are kept: this one, customerBillingInfoBankAccount and
	 * laundryBankAccount. The class ties none of them to another, so a caller must set each one it
	 * reads.
	 */
	private String bankAccount;
	private String billToCustomerName;
	private long billToCustomerNumber;
	private String currencyCode;
	private String customerBillingInfoBankAccount;
	/**
	 * The id of a bank institution, 0 until set.
	 */
	private long customerBillingInfoBankInstitutionID;
	private String customerCity;
	/**
	 * A sequence number within a day, 0 until set; nothing here increments it.
	 */
	private int daySequenceNo;
	/**
	 * Both eleven-proof flags are stored results. Nothing in this class runs a check on an
	 * account, and both flags stay false until set.
	 */
	private boolean elevenProofBankInstitution;
	private boolean elevenProofCustomerBillInfo;
	private String invoiceBUCode;
	/**
	 * The header id and the invoice number are separate longs, and each needs setting.
	 */
	private long invoiceHeaderID;
	private long invoiceNumber;
	private String laundryBankAccount;
	/**
	 * Null until set, like every String field here.
	 */
	private String originator;
	/**
	 * The amount is held as a double, and no rounding to invoiceAmountDecimals happens here.
	 */
	private double payThisAmount;

	public DTOExportClieop03()
	{
	}

	public int getInvoiceAmountDecimals()
	{
		return invoiceAmountDecimals;
	}

	public void setInvoiceAmountDecimals(int invoiceAmountDecimals)
	{
		this.invoiceAmountDecimals = invoiceAmountDecimals;
	}

	public boolean isClientInvoice()
	{
		return clientInvoice;
	}

	public void setClientInvoice(boolean clientInvoice)
	{
		this.clientInvoice = clientInvoice;
	}

	public void setBankAccount(String bankAccount)
	{
		this.bankAccount = bankAccount;
	}

	public void setBillToCustomerName(String billToCustomerName)
	{
		this.billToCustomerName = billToCustomerName;
	}

	public void setBillToCustomerNumber(long billToCustomerNumber)
	{
		this.billToCustomerNumber = billToCustomerNumber;
	}

	public void setCurrencyCode(String currencyCode)
	{
		this.currencyCode = currencyCode;
	}

	public void setCustomerBillingInfoBankAccount(String customerBillingInfoBankAccount)
	{
		this.customerBillingInfoBankAccount = customerBillingInfoBankAccount;
	}

	public void setCustomerBillingInfoBankInstitutionID(long customerBillingInfoBankInstitutionID)
	{
		this.customerBillingInfoBankInstitutionID = customerBillingInfoBankInstitutionID;
	}

	public void setCustomerCity(String customerCity)
	{
		this.customerCity = customerCity;
	}

	public void setDaySequenceNo(int daySequenceNo)
	{
		this.daySequenceNo = daySequenceNo;
	}

	public void setElevenProofBankInstitution(boolean elevenProofBankInstitution)
	{
		this.elevenProofBankInstitution = elevenProofBankInstitution;
	}

	public void setElevenProofCustomerBillInfo(boolean elevenProofCustomerBillInfo)
	{
		this.elevenProofCustomerBillInfo = elevenProofCustomerBillInfo;
	}

	public void setInvoiceBUCode(String invoiceBUCode)
	{
		this.invoiceBUCode = invoiceBUCode;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public void setLaundryBankAccount(String laundryBankAccount)
	{
		this.laundryBankAccount = laundryBankAccount;
	}

	public void setOriginator(String originator)
	{
		this.originator = originator;
	}

	public void setPayThisAmount(double payThisAmount)
	{
		this.payThisAmount = payThisAmount;
	}

	public String getBankAccount()
	{
		return bankAccount;
	}

	public String getBillToCustomerName()
	{
		return billToCustomerName;
	}

	public long getBillToCustomerNumber()
	{
		return billToCustomerNumber;
	}

	public String getCurrencyCode()
	{
		return currencyCode;
	}

	public String getCustomerBillingInfoBankAccount()
	{
		return customerBillingInfoBankAccount;
	}

	public long getCustomerBillingInfoBankInstitutionID()
	{
		return customerBillingInfoBankInstitutionID;
	}

	public String getCustomerCity()
	{
		return customerCity;
	}

	public int getDaySequenceNo()
	{
		return daySequenceNo;
	}

	public boolean isElevenProofBankInstitution()
	{
		return elevenProofBankInstitution;
	}

	public boolean isElevenProofCustomerBillInfo()
	{
		return elevenProofCustomerBillInfo;
	}

	public String getInvoiceBUCode()
	{
		return invoiceBUCode;
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public String getLaundryBankAccount()
	{
		return laundryBankAccount;
	}

	public String getOriginator()
	{
		return originator;
	}

	public double getPayThisAmount()
	{
		return payThisAmount;
	}
}
