/*
 * Represents one customer's place in a contract, keeping object references (customer, contract,
 * employees) next to plain id fields, plus codes, dates, purchase order data and quantity control
 * flags. Almost every member is a getter and setter that stores the value as given. Two members do
 * more: the constructor taking a Customer copies that customer's id, and isCustomerEnded compares
 * the customer's end date on the contract with today. References and ids are separate fields, so
 * code that changes one must also set the other.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.util.List;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;

/** A customer linked to a contract (CONTRACTCUSTOMER), with its own period and purchase order. */
public class ContractCustomer extends PersistentObject implements IPOChild
{
	/**
	 * Starts as 'X' on every instance and changes only through setDbFlag.
	 */
	private char dbFlag = 'X';
	/**
	 * setCustomer replaces only this reference; customerID is not touched, so after
	 * setCustomer(other) the two can name different customers unless setCustomerID is also called.
	 */
	private Customer customer;
	private long customerID;
	/**
	 * Same pairing rule as customer: setContract does not change contractID, and a fresh instance
	 * holds null and 0.
	 */
	private Contract contract;
	private long contractID;
	private ContractType contractType;
	private String code;
	private String description;
	/**
	 * Integer code stored as given; 0 on a new instance.
	 */
	private int category;
	private String owner;
	private String contactPersonName;
	/**
	 * Employee references with no matching id fields here; both are null until set.
	 */
	private Employee accountManager;
	private Employee salesEmployee;
	private String brandCode;
	private String brandDescription;
	private String qmCode;
	private String qmDescription;
	/**
	 * The three period values are shorts, so they hold at most 32767 and an int must be cast
	 * before it can be passed to their setters.
	 */
	private short autExtensionPeriod;
	private short duration;
	private short termOfNotice;
	/**
	 * All dates are java.sql.Date and start as null; none is derived from another, so endDate, for
	 * example, is not computed from startDate and duration.
	 */
	private Date signDate;
	private Date installDate;
	private Date startDate;
	private Date endDate;
	private Date terminationDate;
	private Date expirationDate;
	/**
	 * Only endDateCustomerContract is read by isCustomerEnded; this start date and the other dates
	 * play no part in it.
	 */
	private Date startDateCustomerContract;
	private Date endDateCustomerContract;
	private Date pOStartDate;
	/**
	 * Whole-number value; a new instance holds 0.
	 */
	private int pOValue;
	/**
	 * purchaseOrder and purchaseOrderNumber are two independent strings; setting one leaves the
	 * other unchanged.
	 */
	private String purchaseOrder;
	private String purchaseOrderNumber;
	private int purchaseOrderType;
	/**
	 * Plain ints with no link to any list held in this class; both start at 0.
	 */
	private int pricelistsAssignedToCustomert;
	private int pricelistsInContract;
	/**
	 * The same two flags as in ContractComponentQtyCtrl, kept here per contract customer and both
	 * false until set.
	 */
	private boolean cplQtyControl;
	private boolean wearerQtyControl;
	/**
	 * Null until set; holds the gain/loss record for this contract customer.
	 */
	private ContractCustomerGainLoss contractCustomerGainLoss;
	/**
	 * The getter returns the list held in the field, not a copy, so callers that add or remove
	 * groups change this object's list; it is null until setContractUserGroup is called.
	 */
	private List<ContractUserGroup> contractUserGroup;

	public ContractCustomer()
	{
	}

	public ContractCustomer(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}

	public long getContractID()
	{
		return contractID;
	}

	public void setContractID(long contractID)
	{
		this.contractID = contractID;
	}

	public ContractType getContractType()
	{
		return contractType;
	}

	public void setContractType(ContractType contractType)
	{
		this.contractType = contractType;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getCategory()
	{
		return category;
	}

	public void setCategory(int category)
	{
		this.category = category;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getContactPersonName()
	{
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName)
	{
		this.contactPersonName = contactPersonName;
	}

	public Employee getAccountManager()
	{
		return accountManager;
	}

	public void setAccountManager(Employee accountManager)
	{
		this.accountManager = accountManager;
	}

	public Employee getSalesEmployee()
	{
		return salesEmployee;
	}

	public void setSalesEmployee(Employee salesEmployee)
	{
		this.salesEmployee = salesEmployee;
	}

	public String getBrandCode()
	{
		return brandCode;
	}

	public void setBrandCode(String brandCode)
	{
		this.brandCode = brandCode;
	}

	public String getBrandDescription()
	{
		return brandDescription;
	}

	public void setBrandDescription(String brandDescription)
	{
		this.brandDescription = brandDescription;
	}

	public String getQmCode()
	{
		return qmCode;
	}

	public void setQmCode(String qmCode)
	{
		this.qmCode = qmCode;
	}

	public String getQmDescription()
	{
		return qmDescription;
	}

	public void setQmDescription(String qmDescription)
	{
		this.qmDescription = qmDescription;
	}

	public short getAutExtensionPeriod()
	{
		return autExtensionPeriod;
	}

	public void setAutExtensionPeriod(short autExtensionPeriod)
	{
		this.autExtensionPeriod = autExtensionPeriod;
	}

	public short getDuration()
	{
		return duration;
	}

	public void setDuration(short duration)
	{
		this.duration = duration;
	}

	public short getTermOfNotice()
	{
		return termOfNotice;
	}

	public void setTermOfNotice(short termOfNotice)
	{
		this.termOfNotice = termOfNotice;
	}

	public Date getSignDate()
	{
		return signDate;
	}

	public void setSignDate(Date signDate)
	{
		this.signDate = signDate;
	}

	public Date getInstallDate()
	{
		return installDate;
	}

	public void setInstallDate(Date installDate)
	{
		this.installDate = installDate;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public Date getTerminationDate()
	{
		return terminationDate;
	}

	public void setTerminationDate(Date terminationDate)
	{
		this.terminationDate = terminationDate;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public Date getStartDateCustomerContract()
	{
		return startDateCustomerContract;
	}

	public void setStartDateCustomerContract(Date startDateCustomerContract)
	{
		this.startDateCustomerContract = startDateCustomerContract;
	}

	public Date getEndDateCustomerContract()
	{
		return endDateCustomerContract;
	}

	public void setEndDateCustomerContract(Date endDateCustomerContract)
	{
		this.endDateCustomerContract = endDateCustomerContract;
	}

	public Date getPOStartDate()
	{
		return pOStartDate;
	}

	public void setPOStartDate(Date pOStartDate)
	{
		this.pOStartDate = pOStartDate;
	}

	public int getPOValue()
	{
		return pOValue;
	}

	public void setPOValue(int pOValue)
	{
		this.pOValue = pOValue;
	}

	public String getPurchaseOrder()
	{
		return purchaseOrder;
	}

	public void setPurchaseOrder(String purchaseOrder)
	{
		this.purchaseOrder = purchaseOrder;
	}

	public String getPurchaseOrderNumber()
	{
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber)
	{
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public int getPurchaseOrderType()
	{
		return purchaseOrderType;
	}

	public void setPurchaseOrderType(int purchaseOrderType)
	{
		this.purchaseOrderType = purchaseOrderType;
	}

	public int getPricelistsAssignedToCustomert()
	{
		return pricelistsAssignedToCustomert;
	}

	public void setPricelistsAssignedToCustomert(int pricelistsAssignedToCustomert)
	{
		this.pricelistsAssignedToCustomert = pricelistsAssignedToCustomert;
	}

	public int getPricelistsInContract()
	{
		return pricelistsInContract;
	}

	public void setPricelistsInContract(int pricelistsInContract)
	{
		this.pricelistsInContract = pricelistsInContract;
	}

	public boolean isCplQtyControl()
	{
		return cplQtyControl;
	}

	public void setCplQtyControl(boolean cplQtyControl)
	{
		this.cplQtyControl = cplQtyControl;
	}

	public boolean isWearerQtyControl()
	{
		return wearerQtyControl;
	}

	public void setWearerQtyControl(boolean wearerQtyControl)
	{
		this.wearerQtyControl = wearerQtyControl;
	}

	public ContractCustomerGainLoss getContractCustomerGainLoss()
	{
		return contractCustomerGainLoss;
	}

	public void setContractCustomerGainLoss(ContractCustomerGainLoss contractCustomerGainLoss)
	{
		this.contractCustomerGainLoss = contractCustomerGainLoss;
	}

	public List<ContractUserGroup> getContractUserGroup()
	{
		return contractUserGroup;
	}

	public void setContractUserGroup(List<ContractUserGroup> contractUserGroup)
	{
		this.contractUserGroup = contractUserGroup;
	}

	/** A new contract customer for the given customer. */
	public ContractCustomer(Customer customer)
	{
		// The reference is stored even when null; only the id copy below is guarded. This
		// constructor calls the superclass's no-argument constructor, not the one taking an id.
		this.customer = customer;
		// Guarded so a null customer does not throw; in that case customerID keeps its default of
		// 0.
		if (customer != null)
			this.customerID = customer.getID();
	}

	/** True when the customer's end date on the contract lies before today. */
	public boolean isCustomerEnded()
	{
		// A null end date gives false. Otherwise the date is compared with today in the JVM's
		// default time zone using a strict isBefore: with today being the 10th, an end date on the
		// 9th gives true and an end date on the 10th gives false, so the customer counts as ended
		// only from the day after the end date.
		return endDateCustomerContract != null && endDateCustomerContract.toLocalDate().isBefore(java.time.LocalDate.now());
	}
}
