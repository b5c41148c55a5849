/*
 * Holds one customer's data in flat form: number, name and address, payment and insurance codes,
 * locker and delivery settings, grade ids, return schedules and a set of yes/no flags. Every field
 * is private, with a plain getter and setter that store or return the value unchanged and check
 * nothing between fields. Numbers start at 0, booleans at false and strings at null until set. A
 * reader therefore cannot tell an unset value from a real 0 or false.
 */
package obvatia.dto.ra;

/**
 * A customer as the route assistant gets it.
 */
public class CustomerDTO
{
	/**
	 * The record id, separate from customerNumber; both are longs, and neither is checked against
	 * the other.
	 */
	private long id;
	private long customerNumber;
	private String customerName;
	/**
	 * Address parts are kept as separate strings, each null until set, so callers that show an
	 * address must handle missing parts.
	 */
	private String customerAddress1;
	private String customerAddress2;
	private String customerCity;
	private String customerState;
	private String customerZipCode;
	/**
	 * An int code; this type does not define which values are valid.
	 */
	private int paymentMethod;
	private boolean lockerManagement;
	/**
	 * Kept as text rather than a number, and null until set.
	 */
	private String customerRanking;
	/**
	 * This day count and the three grade ids below it are stored independently; this type links
	 * none of them.
	 */
	private int daysSpecialGrade;
	private long firstDayGradeId;
	private long firstIssueGradeId;
	private long nextIssueGradeId;
	/**
	 * A plain long rather than a date type, whose unit is set by whoever fills it; it starts at 0.
	 */
	private long dateActive;
	/**
	 * Stored as given, with no format check.
	 */
	private String email;
	private boolean useLockerObligated;
	/**
	 * An int count that is 0 until set and is not checked for being positive.
	 */
	private int minDeliveryFrequency;
	private boolean sizeBillingGroup;
	/**
	 * The route days are held as a single string, so its format is up to the code that writes and
	 * reads it.
	 */
	private String garmentRouteDays;
	/**
	 * Linen and garment each keep their own default return schedule as an int code.
	 */
	private int linenDfltReturnSchedule;
	private int garmentDfltReturnSchedule;
	private boolean allowNonContractProducts;
	/**
	 * An int code that is 0 until set, with no check of its range.
	 */
	private int insuranceType;
	private boolean allowBillDamageNow;
	/**
	 * A long id, 0 until set.
	 */
	private long contractQMGroupId;
	private boolean onsiteDeliveryScanAllowed;
	/**
	 * This flag and the salesNotPO text are independent fields; setting one does not check or
	 * change the other.
	 */
	private boolean salesNotePOMandatory;
	private String salesNotPO;
	/**
	 * An int, unlike the long ids elsewhere in this type, so values beyond the int range cannot be
	 * stored here.
	 */
	private int mobileAccessTemplateID;
	/**
	 * A plain flag; this type does not count wearers and only holds the value it is given.
	 */
	private boolean tooManyWearers;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getCustomerAddress1()
	{
		return customerAddress1;
	}

	public void setCustomerAddress1(String customerAddress1)
	{
		this.customerAddress1 = customerAddress1;
	}

	public String getCustomerAddress2()
	{
		return customerAddress2;
	}

	public void setCustomerAddress2(String customerAddress2)
	{
		this.customerAddress2 = customerAddress2;
	}

	public String getCustomerCity()
	{
		return customerCity;
	}

	public void setCustomerCity(String customerCity)
	{
		this.customerCity = customerCity;
	}

	public String getCustomerState()
	{
		return customerState;
	}

	public void setCustomerState(String customerState)
	{
		this.customerState = customerState;
	}

	public String getCustomerZipCode()
	{
		return customerZipCode;
	}

	public void setCustomerZipCode(String customerZipCode)
	{
		this.customerZipCode = customerZipCode;
	}

	public int getPaymentMethod()
	{
		return paymentMethod;
	}

	public void setPaymentMethod(int paymentMethod)
	{
		this.paymentMethod = paymentMethod;
	}

	public boolean isLockerManagement()
	{
		return lockerManagement;
	}

	public void setLockerManagement(boolean lockerManagement)
	{
		this.lockerManagement = lockerManagement;
	}

	public String getCustomerRanking()
	{
		return customerRanking;
	}

	public void setCustomerRanking(String customerRanking)
	{
		this.customerRanking = customerRanking;
	}

	public int getDaysSpecialGrade()
	{
		return daysSpecialGrade;
	}

	public void setDaysSpecialGrade(int daysSpecialGrade)
	{
		this.daysSpecialGrade = daysSpecialGrade;
	}

	public long getFirstDayGradeId()
	{
		return firstDayGradeId;
	}

	public void setFirstDayGradeId(long firstDayGradeId)
	{
		this.firstDayGradeId = firstDayGradeId;
	}

	public long getFirstIssueGradeId()
	{
		return firstIssueGradeId;
	}

	public void setFirstIssueGradeId(long firstIssueGradeId)
	{
		this.firstIssueGradeId = firstIssueGradeId;
	}

	public long getNextIssueGradeId()
	{
		return nextIssueGradeId;
	}

	public void setNextIssueGradeId(long nextIssueGradeId)
	{
		this.nextIssueGradeId = nextIssueGradeId;
	}

	public long getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(long dateActive)
	{
		this.dateActive = dateActive;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public boolean isUseLockerObligated()
	{
		return useLockerObligated;
	}

	public void setUseLockerObligated(boolean useLockerObligated)
	{
		this.useLockerObligated = useLockerObligated;
	}

	public int getMinDeliveryFrequency()
	{
		return minDeliveryFrequency;
	}

	public void setMinDeliveryFrequency(int minDeliveryFrequency)
	{
		this.minDeliveryFrequency = minDeliveryFrequency;
	}

	public boolean isSizeBillingGroup()
	{
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(boolean sizeBillingGroup)
	{
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public String getGarmentRouteDays()
	{
		return garmentRouteDays;
	}

	public void setGarmentRouteDays(String garmentRouteDays)
	{
		this.garmentRouteDays = garmentRouteDays;
	}

	public int getLinenDfltReturnSchedule()
	{
		return linenDfltReturnSchedule;
	}

	public void setLinenDfltReturnSchedule(int linenDfltReturnSchedule)
	{
		this.linenDfltReturnSchedule = linenDfltReturnSchedule;
	}

	public int getGarmentDfltReturnSchedule()
	{
		return garmentDfltReturnSchedule;
	}

	public void setGarmentDfltReturnSchedule(int garmentDfltReturnSchedule)
	{
		this.garmentDfltReturnSchedule = garmentDfltReturnSchedule;
	}

	public boolean isAllowNonContractProducts()
	{
		return allowNonContractProducts;
	}

	public void setAllowNonContractProducts(boolean allowNonContractProducts)
	{
		this.allowNonContractProducts = allowNonContractProducts;
	}

	public int getInsuranceType()
	{
		return insuranceType;
	}

	public void setInsuranceType(int insuranceType)
	{
		this.insuranceType = insuranceType;
	}

	public boolean isAllowBillDamageNow()
	{
		return allowBillDamageNow;
	}

	public void setAllowBillDamageNow(boolean allowBillDamageNow)
	{
		this.allowBillDamageNow = allowBillDamageNow;
	}

	public long getContractQMGroupId()
	{
		return contractQMGroupId;
	}

	public void setContractQMGroupId(long contractQMGroupId)
	{
		this.contractQMGroupId = contractQMGroupId;
	}

	public boolean isOnsiteDeliveryScanAllowed()
	{
		return onsiteDeliveryScanAllowed;
	}

	public void setOnsiteDeliveryScanAllowed(boolean onsiteDeliveryScanAllowed)
	{
		this.onsiteDeliveryScanAllowed = onsiteDeliveryScanAllowed;
	}

	public boolean isSalesNotePOMandatory()
	{
		return salesNotePOMandatory;
	}

	public void setSalesNotePOMandatory(boolean salesNotePOMandatory)
	{
		this.salesNotePOMandatory = salesNotePOMandatory;
	}

	public String getSalesNotPO()
	{
		return salesNotPO;
	}

	public void setSalesNotPO(String salesNotPO)
	{
		this.salesNotPO = salesNotPO;
	}

	public int getMobileAccessTemplateID()
	{
		return mobileAccessTemplateID;
	}

	public void setMobileAccessTemplateID(int mobileAccessTemplateID)
	{
		this.mobileAccessTemplateID = mobileAccessTemplateID;
	}

	public boolean isTooManyWearers()
	{
		return tooManyWearers;
	}

	public void setTooManyWearers(boolean tooManyWearers)
	{
		this.tooManyWearers = tooManyWearers;
	}
}
