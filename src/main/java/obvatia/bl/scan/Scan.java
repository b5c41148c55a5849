/*
 * A persistent record of one scan of an item. It holds when and where the item was scanned, its
 * primary and secondary ids, the transaction type, status, reason and quality grade, and the
 * current and previous stay. The customer, distribution point, wearer employment, product, size
 * and item are held as link objects. Every field is set and read through plain accessors with no
 * checks, so the record holds exactly what its builder put in.
 */
package obvatia.bl.scan;

import obvatia.bl.delivery.Status;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;

public class Scan extends PersistentObject
{
	/**
	 * Two stays are held, prevStay and stay; no method here links or compares them.
	 */
	private Stay prevStay;
	private String primaryID;
	/**
	 * The scan moment as a Timestamp; week, year and dayNo are stored apart from it and never
	 * derived from it, so a caller must set both sides to agree.
	 */
	private Timestamp scanTimestamp;
	private String batchnumber;
	private int daysLate;
	/**
	 * Customer, distribution point, wearer employment, product, size and item are held as link
	 * types, while businessUnit and route are held as the objects themselves.
	 */
	private DistributionPointLink distributionPointLink;
	/**
	 * A java.sql.Date, the date-only SQL type, unlike scanTimestamp.
	 */
	private Date issueDate;
	private ReasonCode reasonCode;
	private Route route;
	private String scanStation;
	private String secondaryID;
	private BusinessUnit businessUnit;
	private CustomerLink customerLink;
	private boolean customerOwned;
	private Status status;
	private Stay stay;
	private TransactionType transactionType;
	private TreatmentType treatmentType;
	private WearerEmploymentLink wearerEmploymentLink;
	private int week;
	private int year;
	private ProductLink productLink;
	private UniqueItemLink uniqueItemLink;
	private QualityGrade qualityGrade;
	private SizeDefinitionLink sizeDefinitionLink;
	/**
	 * dayNo, week and year are ints with no range check; each is 0 until set.
	 */
	private int dayNo;

	/**
	 * Passes -1 to the base class as the id, while the other constructor passes the given id
	 * unchanged.
	 */
	public Scan()
	{
		super(-1);
	}

	public Scan(long id)
	{
		super(id);
	}

	public Stay getPrevStay()
	{
		return prevStay;
	}

	public void setPrevStay(Stay prevStay)
	{
		this.prevStay = prevStay;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	/**
	 * Returns the stored Timestamp itself, so a change to the returned object also changes the
	 * scan.
	 */
	public Timestamp getScanTimestamp()
	{
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp)
	{
		this.scanTimestamp = scanTimestamp;
	}

	public void setBatchnumber(String batchnumber)
	{
		this.batchnumber = batchnumber;
	}

	public void setDaysLate(int daysLate)
	{
		this.daysLate = daysLate;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink)
	{
		this.distributionPointLink = distributionPointLink;
	}

	public void setIssueDate(Date issueDate)
	{
		this.issueDate = issueDate;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public void setScanStation(String scanStation)
	{
		this.scanStation = scanStation;
	}

	public void setSecondaryID(String secondaryID)
	{
		this.secondaryID = secondaryID;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setStay(Stay stay)
	{
		this.stay = stay;
	}

	public void setTransactionType(TransactionType transactionType)
	{
		this.transactionType = transactionType;
	}

	public void setTreatmentType(TreatmentType treatmentType)
	{
		this.treatmentType = treatmentType;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink)
	{
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public String getBatchnumber()
	{
		return batchnumber;
	}

	public int getDaysLate()
	{
		return daysLate;
	}

	public DistributionPointLink getDistributionPointLink()
	{
		return distributionPointLink;
	}

	public Date getIssueDate()
	{
		return issueDate;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public Route getRoute()
	{
		return route;
	}

	public String getScanStation()
	{
		return scanStation;
	}

	public String getSecondaryID()
	{
		return secondaryID;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public Status getStatus()
	{
		return status;
	}

	public Stay getStay()
	{
		return stay;
	}

	public TransactionType getTransactionType()
	{
		return transactionType;
	}

	public TreatmentType getTreatmentType()
	{
		return treatmentType;
	}

	public WearerEmploymentLink getWearerEmploymentLink()
	{
		return wearerEmploymentLink;
	}

	public int getWeek()
	{
		return week;
	}

	public int getYear()
	{
		return year;
	}

	public UniqueItemLink getUniqueItemLink()
	{
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}

	public ProductLink getProductLink()
	{
		return productLink;
	}

	public void setProductLink(ProductLink productLink)
	{
		this.productLink = productLink;
	}

	public SizeDefinitionLink getSizeDefinitionLink()
	{
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink)
	{
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public int getDayNo()
	{
		return dayNo;
	}

	public void setDayNo(int dayNo)
	{
		this.dayNo = dayNo;
	}
}
