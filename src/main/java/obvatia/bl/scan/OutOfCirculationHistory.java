/*
 * A persistent record of an item taken out of circulation. It holds the customer, wearer,
 * distribution point, business units, product, size and unique item involved, the reason code or
 * rag reason, and when it happened. The money side covers the amount, currency, residual value and
 * several percentages. Every member is a plain accessor, so no field is checked, derived or kept
 * in step with another here, and callers fill the record field by field. The no-argument
 * constructor passes -1 as id.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class OutOfCirculationHistory extends PersistentObject
{
	/**
	 * amount, residualValue and the theoretical, entered and to-be-charged percentages are
	 * independent doubles; the class computes none of them from the others, so a caller that
	 * changes one must update the rest itself.
	 */
	private double amount;
	private Currency currency;
	private Customer customer;
	private DistributionPoint distributionPoint;
	private BusinessUnit forBusinessUnit;
	/**
	 * The out of circulation week and year, and the day declared further down, are stored apart
	 * from outOfCircDate and are not derived from it; set them together, for instance with
	 * ABSDateUtils as NonUniqueItem.makeIssueHistory does for its dates.
	 */
	private int outOfCircWeek;
	private int outOfCircYear;
	/**
	 * The primary ID is kept as text next to the uniqueItem reference; nothing here ensures the
	 * two match.
	 */
	private String primaryID;
	private BusinessUnit processBusinessUnit;
	private Product product;
	/**
	 * Both a rag reason and a reason code can be held; neither excludes the other here.
	 */
	private RagReason ragReason;
	private ReasonCode reasonCode;
	private double residualValue;
	private SizeDefinition sizeDefinition;
	private double theoreticalPercentage;
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	/**
	 * Weeks in use for the previous issue and for this issue are separate counts; they are not
	 * summed or checked against normLifeTime.
	 */
	private int weeksInUsePrevIssue;
	private int weeksInUseThisIssue;
	/**
	 * chargeType and status are bare ints whose values the class does not restrict.
	 */
	private int chargeType;
	private boolean customerOwned;
	/**
	 * customerRelated is a flag independent of the customer reference, so a record can hold a
	 * customer while the flag is false.
	 */
	private boolean customerRelated;
	private double enteredPercentage;
	/**
	 * The invoice number is a plain long with no invoice object attached.
	 */
	private long invoiceNumber;
	private int normLifeTime;
	/**
	 * The out of circulation date is a Timestamp, while inCircDate and endDateFullRent are
	 * java.sql.Date values, so only this date keeps a time of day.
	 */
	private Timestamp outOfCircDate;
	/**
	 * quantity is an int set by the caller; nothing here ties it to whether uniqueItem is set.
	 */
	private int quantity;
	private int status;
	private double toBeChargePercentage;
	private QualityGrade qualityGrade;
	private StockRoom stockRoom;

	public OutOfCirculationHistory()
	{
		super(-1);
	}

	public OutOfCirculationHistory(long id)
	{
		super(id);
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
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

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public BusinessUnit getForBusinessUnit()
	{
		return forBusinessUnit;
	}

	public void setForBusinessUnit(BusinessUnit forBusinessUnit)
	{
		this.forBusinessUnit = forBusinessUnit;
	}

	public int getOutOfCircWeek()
	{
		return outOfCircWeek;
	}

	public void setOutOfCircWeek(int outOfCircWeek)
	{
		this.outOfCircWeek = outOfCircWeek;
	}

	public int getOutOfCircYear()
	{
		return outOfCircYear;
	}

	public void setOutOfCircYear(int outOfCircYear)
	{
		this.outOfCircYear = outOfCircYear;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public BusinessUnit getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit)
	{
		this.processBusinessUnit = processBusinessUnit;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public RagReason getRagReason()
	{
		return ragReason;
	}

	public void setRagReason(RagReason ragReason)
	{
		this.ragReason = ragReason;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public double getResidualValue()
	{
		return residualValue;
	}

	public void setResidualValue(double residualValue)
	{
		this.residualValue = residualValue;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public double getTheoreticalPercentage()
	{
		return theoreticalPercentage;
	}

	public void setTheoreticalPercentage(double theoreticalPercentage)
	{
		this.theoreticalPercentage = theoreticalPercentage;
	}

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public int getWeeksInUsePrevIssue()
	{
		return weeksInUsePrevIssue;
	}

	public void setWeeksInUsePrevIssue(int weeksInUsePrevIssue)
	{
		this.weeksInUsePrevIssue = weeksInUsePrevIssue;
	}

	public int getWeeksInUseThisIssue()
	{
		return weeksInUseThisIssue;
	}

	public void setWeeksInUseThisIssue(int weeksInUseThisIssue)
	{
		this.weeksInUseThisIssue = weeksInUseThisIssue;
	}

	public void setChargeType(int chargeType)
	{
		this.chargeType = chargeType;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public void setCustomerRelated(boolean customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public void setEnteredPercentage(double enteredPercentage)
	{
		this.enteredPercentage = enteredPercentage;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public void setNormLifeTime(int normLifeTime)
	{
		this.normLifeTime = normLifeTime;
	}

	public void setOutOfCircDate(Timestamp outOfCircDate)
	{
		this.outOfCircDate = outOfCircDate;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setToBeChargePercentage(double toBeChargePercentage)
	{
		this.toBeChargePercentage = toBeChargePercentage;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
	}

	/**
	 * An id stored as a plain long; the class attaches no object to it.
	 */
	private long dummyFinishingMethodID;

	public long getDummyFinishingMethodID()
	{
		return dummyFinishingMethodID;
	}

	public void setDummyFinishingMethodID(long dummyFinishingMethodID)
	{
		this.dummyFinishingMethodID = dummyFinishingMethodID;
	}

	private int outOfCircDay;

	public int getOutOfCircDay()
	{
		return outOfCircDay;
	}

	public void setOutOfCircDay(int outOfCircDay)
	{
		this.outOfCircDay = outOfCircDay;
	}

	/**
	 * endDateFullRent and inCircDate are independent of outOfCircDate, and nothing here checks the
	 * order of the three dates.
	 */
	private Date endDateFullRent;

	public Date getEndDateFullRent()
	{
		return endDateFullRent;
	}

	public void setEndDateFullRent(Date endDateFullRent)
	{
		this.endDateFullRent = endDateFullRent;
	}

	private Date inCircDate;

	public Date getInCircDate()
	{
		return inCircDate;
	}

	public void setInCircDate(Date inCircDate)
	{
		this.inCircDate = inCircDate;
	}

	/**
	 * The workstation code is plain text with no link to a session object.
	 */
	private String workstationCode;

	public String getWorkstationCode()
	{
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode)
	{
		this.workstationCode = workstationCode;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public double getToBeChargePercentage()
	{
		return toBeChargePercentage;
	}

	public int getChargeType()
	{
		return chargeType;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public boolean isCustomerRelated()
	{
		return customerRelated;
	}

	public double getEnteredPercentage()
	{
		return enteredPercentage;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public int getNormLifeTime()
	{
		return normLifeTime;
	}

	public Timestamp getOutOfCircDate()
	{
		return outOfCircDate;
	}

	public int getStatus()
	{
		return status;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}
}
