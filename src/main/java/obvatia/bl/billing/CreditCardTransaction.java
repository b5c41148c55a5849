/*
 * Holds one credit card transaction as plain state. This covers amounts, approval and processing
 * statuses and messages, response data and reference strings. It also links to the customer,
 * bill-to customer link, business unit, invoice, ARTransaction and an original transaction, and
 * has a flag for how it is stored with its parent. Accessors only read and write fields, and no
 * method computes, validates or persists anything, so any rule between statuses, amounts and links
 * is kept by the code that fills them.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;

public class CreditCardTransaction extends PersistentObject
{
	/**
	 * A Double, unlike refundAmount, so it can be null, which is distinct from 0. getAmount
	 * returns that null, and unboxing it into a double throws NullPointerException.
	 */
	private Double amount;
	private int approvalStatus;
	private ARTransaction artransaction;
	private String authorizationCode;
	private CustomerLink billToCustomerLink;
	private BusinessUnit businessUnit;
	private Customer customer;
	private InvoiceHeader invoiceHeader;
	/**
	 * A plain long that starts at 0, not a link to an object.
	 */
	private long merchantID;
	private String procStatusMessage;
	private String profileNumber;
	private String profileProcStatus;
	/**
	 * A primitive double that starts at 0, so an unset refund reads the same as a refund of zero.
	 */
	private double refundAmount;
	private String respCodeMessage;
	/**
	 * A Timestamp with time of day, unlike creationDate, which is a java.sql.Date.
	 */
	private Timestamp respDateTime;
	/**
	 * Stored as given, and no code here increments it.
	 */
	private int retryTrace;
	/**
	 * Kept apart from approvalStatus: the two ints have separate setters, and nothing here ties
	 * their values together.
	 */
	private int status;
	private String txRefNum;
	private String txRefldx;
	private String cardBrand;
	private Date creationDate;
	private Timestamp lastExportTimestamp;
	private int origin;
	/**
	 * Points to another object of this class, or null when unset, and getOriginalTransaction
	 * returns that reference itself.
	 */
	private CreditCardTransaction originalTransaction;
	private String profileProcStatusMsg;

	/**
	 * Leaves references and amount null, ints and refundAmount at 0, and dbFlag at 'X'.
	 */
	public CreditCardTransaction()
	{
	}

	public CreditCardTransaction(long id)
	{
		super(id);
	}

	public Double getAmount()
	{
		return amount;
	}

	public void setAmount(Double amount)
	{
		this.amount = amount;
	}

	public int getApprovalStatus()
	{
		return approvalStatus;
	}

	public void setApprovalStatus(int approvalStatus)
	{
		this.approvalStatus = approvalStatus;
	}

	public ARTransaction getArtransaction()
	{
		return artransaction;
	}

	public void setArtransaction(ARTransaction artransaction)
	{
		this.artransaction = artransaction;
	}

	public String getAuthorizationCode()
	{
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode)
	{
		this.authorizationCode = authorizationCode;
	}

	public CustomerLink getBillToCustomerLink()
	{
		return billToCustomerLink;
	}

	public void setBillToCustomerLink(CustomerLink billToCustomerLink)
	{
		this.billToCustomerLink = billToCustomerLink;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		this.invoiceHeader = invoiceHeader;
	}

	public long getMerchantID()
	{
		return merchantID;
	}

	public void setMerchantID(long merchantID)
	{
		this.merchantID = merchantID;
	}

	public String getProcStatusMessage()
	{
		return procStatusMessage;
	}

	public void setProcStatusMessage(String procStatusMessage)
	{
		this.procStatusMessage = procStatusMessage;
	}

	public String getProfileNumber()
	{
		return profileNumber;
	}

	public void setProfileNumber(String profileNumber)
	{
		this.profileNumber = profileNumber;
	}

	public String getProfileProcStatus()
	{
		return profileProcStatus;
	}

	public void setProfileProcStatus(String profileProcStatus)
	{
		this.profileProcStatus = profileProcStatus;
	}

	public double getRefundAmount()
	{
		return refundAmount;
	}

	public void setRefundAmount(double refundAmount)
	{
		this.refundAmount = refundAmount;
	}

	public String getRespCodeMessage()
	{
		return respCodeMessage;
	}

	public void setRespCodeMessage(String respCodeMessage)
	{
		this.respCodeMessage = respCodeMessage;
	}

	public Timestamp getRespDateTime()
	{
		return respDateTime;
	}

	public void setRespDateTime(Timestamp respDateTime)
	{
		this.respDateTime = respDateTime;
	}

	public int getRetryTrace()
	{
		return retryTrace;
	}

	public void setRetryTrace(int retryTrace)
	{
		this.retryTrace = retryTrace;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getTxRefNum()
	{
		return txRefNum;
	}

	public void setTxRefNum(String txRefNum)
	{
		this.txRefNum = txRefNum;
	}

	public String getTxRefldx()
	{
		return txRefldx;
	}

	public void setTxRefldx(String txRefldx)
	{
		this.txRefldx = txRefldx;
	}

	public void setCardBrand(String cardBrand)
	{
		this.cardBrand = cardBrand;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public void setLastExportTimestamp(Timestamp lastExportTimestamp)
	{
		this.lastExportTimestamp = lastExportTimestamp;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public void setOriginalTransaction(CreditCardTransaction originalTransaction)
	{
		this.originalTransaction = originalTransaction;
	}

	public void setProfileProcStatusMsg(String profileProcStatusMsg)
	{
		this.profileProcStatusMsg = profileProcStatusMsg;
	}

	/**
	 * Initialised at its declaration, so objects built by either constructor start at 'X' until
	 * setDBFlag changes it.
	 */
	private char dbFlag = 'X';

	/** What storing the transaction with its parent does with it ('I' insert, 'U' update, 'D' delete, 'X' nothing). */
	public char getDBFlag()
	{
		return dbFlag;
	}

	/**
	 * Takes any char, so letters other than those listed on getDBFlag are stored as given.
	 */
	public void setDBFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public String getCardBrand()
	{
		return cardBrand;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public Timestamp getLastExportTimestamp()
	{
		return lastExportTimestamp;
	}

	public int getOrigin()
	{
		return origin;
	}

	public CreditCardTransaction getOriginalTransaction()
	{
		return originalTransaction;
	}

	public String getProfileProcStatusMsg()
	{
		return profileProcStatusMsg;
	}
}
