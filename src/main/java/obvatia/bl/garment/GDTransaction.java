/*
 * Serializable persistent record of one garment-dispenser transaction, flattening wearer, product,
 * customer, status and dispenser data into plain fields. Each member only stores or returns a
 * field, with no checks, conversions or derived values, so anything never set stays null, zero or
 * false. No constructor is declared, so creating one runs the no-argument constructor of
 * PersistentObject and takes whatever id that gives.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

public class GDTransaction extends PersistentObject
{
	/**
	 * Held at 1, so Java serialization does not reject older streams just because fields changed;
	 * a field whose type changed may still fail to read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The dispenser is kept as its code string, not as a GarmentDispenser reference, so nothing
	 * here ties it to that entity.
	 */
	private String garmentDispenserCode;
	private String adminNr;
	private BusinessUnit businessUnit;
	private String cardNumber;
	private int changesPerWeek;
	private String costCenterCode;
	/**
	 * The only java.sql.Timestamp field; every other date in this record is a java.sql.Date.
	 */
	private Timestamp creationDate;
	/**
	 * credit and changesPerWeek are int, unlike long counters such as numberOfWashings and
	 * wearerNumber, so values beyond the int range cannot be stored in them.
	 */
	private int credit;
	private Customer customer;
	private boolean customerOwned;
	private long departmentNumber;
	private boolean dummyForPool;
	private Date exportDate;
	private String functionCode;
	/**
	 * Kind of transaction as a bare int; no constants or range checks exist in this class.
	 */
	private int gdTransactionType;
	private String gradeCode;
	private Date lastIssueDate;
	/**
	 * myGender and sex are two separate strings, and setting one leaves the other unchanged.
	 */
	private String myGender;
	private long numberOfWashings;
	private boolean personalizedItem;
	/**
	 * primaryID and secondaryID are both plain strings; neither is required or derived from the
	 * other.
	 */
	private String primaryID;
	private String productCode;
	private String productDescription;
	private Date productTransactionDate;
	private String secondaryID;
	private String sex;
	private String sizeCode;
	/**
	 * Status is an object reference, whereas flags such as customerOwned and dummyForPool are
	 * plain booleans.
	 */
	private Status status;
	private String wearerName;
	private long wearerNumber;
	/**
	 * wearerDateActive and wearerDateInactive are independent, so an inactive date earlier than
	 * the active one is stored as given.
	 */
	private Date wearerDateActive;
	private Date wearerDateInactive;
	private String wearerFirstName;
	/**
	 * oldGDCode and oldAdminNumber sit beside garmentDispenserCode and adminNr with no link
	 * between them; setting a current value never fills an old one.
	 */
	private String oldGDCode;
	private String oldAdminNumber;
	private Date acceptDate;

	public String getGarmentDispenserCode()
	{
		return garmentDispenserCode;
	}

	public void setGarmentDispenserCode(String garmentDispenserCode)
	{
		this.garmentDispenserCode = garmentDispenserCode;
	}

	public void setAdminNr(String adminNr)
	{
		this.adminNr = adminNr;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public void setCardNumber(String cardNumber)
	{
		this.cardNumber = cardNumber;
	}

	public void setChangesPerWeek(int changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public void setCostCenterCode(String costCenterCode)
	{
		this.costCenterCode = costCenterCode;
	}

	/**
	 * Keeps the caller's Timestamp object itself, so changing that object later also changes what
	 * getCreationDate returns.
	 */
	public void setCreationDate(Timestamp creationDate)
	{
		this.creationDate = creationDate;
	}

	public void setCredit(int credit)
	{
		this.credit = credit;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public void setDummyForPool(boolean dummyForPool)
	{
		this.dummyForPool = dummyForPool;
	}

	/**
	 * The date setters also keep the caller's object, so mutating a date after setting it alters
	 * this record.
	 */
	public void setExportDate(Date exportDate)
	{
		this.exportDate = exportDate;
	}

	public void setFunctionCode(String functionCode)
	{
		this.functionCode = functionCode;
	}

	/**
	 * Any int is accepted, zero and negatives included.
	 */
	public void setGdTransactionType(int gdTransactionType)
	{
		this.gdTransactionType = gdTransactionType;
	}

	public void setGradeCode(String gradeCode)
	{
		this.gradeCode = gradeCode;
	}

	public void setLastIssueDate(Date lastIssueDate)
	{
		this.lastIssueDate = lastIssueDate;
	}

	public void setMyGender(String myGender)
	{
		this.myGender = myGender;
	}

	public void setNumberOfWashings(long numberOfWashings)
	{
		this.numberOfWashings = numberOfWashings;
	}

	public void setPersonalizedItem(boolean personalizedItem)
	{
		this.personalizedItem = personalizedItem;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public void setProductTransactionDate(Date productTransactionDate)
	{
		this.productTransactionDate = productTransactionDate;
	}

	public void setSecondaryID(String secondaryID)
	{
		this.secondaryID = secondaryID;
	}

	public void setSex(String sex)
	{
		this.sex = sex;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setWearerName(String wearerName)
	{
		this.wearerName = wearerName;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}

	public String getAdminNr()
	{
		return adminNr;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public String getCardNumber()
	{
		return cardNumber;
	}

	public int getChangesPerWeek()
	{
		return changesPerWeek;
	}

	public String getCostCenterCode()
	{
		return costCenterCode;
	}

	/**
	 * Returns the stored object, not a copy, so a caller that changes it alters this record.
	 */
	public Timestamp getCreationDate()
	{
		return creationDate;
	}

	public int getCredit()
	{
		return credit;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public long getDepartmentNumber()
	{
		return departmentNumber;
	}

	public boolean isDummyForPool()
	{
		return dummyForPool;
	}

	public Date getExportDate()
	{
		return exportDate;
	}

	public String getFunctionCode()
	{
		return functionCode;
	}

	public int getGdTransactionType()
	{
		return gdTransactionType;
	}

	public String getGradeCode()
	{
		return gradeCode;
	}

	public Date getLastIssueDate()
	{
		return lastIssueDate;
	}

	public String getMyGender()
	{
		return myGender;
	}

	public long getNumberOfWashings()
	{
		return numberOfWashings;
	}

	public boolean isPersonalizedItem()
	{
		return personalizedItem;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public Date getProductTransactionDate()
	{
		return productTransactionDate;
	}

	public String getSecondaryID()
	{
		return secondaryID;
	}

	public String getSex()
	{
		return sex;
	}

	public String getSizeCode()
	{
		return sizeCode;
	}

	public Status getStatus()
	{
		return status;
	}

	public String getWearerName()
	{
		return wearerName;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}

	public void setWearerFirstName(String wearerFirstName)
	{
		this.wearerFirstName = wearerFirstName;
	}

	public void setOldGDCode(String oldGDCode)
	{
		this.oldGDCode = oldGDCode;
	}

	public void setWearerDateActive(Date wearerDateActive)
	{
		this.wearerDateActive = wearerDateActive;
	}

	public void setWearerDateInactive(Date wearerDateInactive)
	{
		this.wearerDateInactive = wearerDateInactive;
	}

	/**
	 * Null and empty strings are stored alike; no check is made.
	 */
	public void setOldAdminNumber(String oldAdminNumber)
	{
		this.oldAdminNumber = oldAdminNumber;
	}

	public Date getAcceptDate()
	{
		return acceptDate;
	}

	public void setAcceptDate(Date acceptDate)
	{
		this.acceptDate = acceptDate;
	}

	public Date getWearerDateActive()
	{
		return wearerDateActive;
	}

	public Date getWearerDateInactive()
	{
		return wearerDateInactive;
	}

	public String getWearerFirstName()
	{
		return wearerFirstName;
	}

	public String getOldGDCode()
	{
		return oldGDCode;
	}

	public String getOldAdminNumber()
	{
		return oldAdminNumber;
	}
}
