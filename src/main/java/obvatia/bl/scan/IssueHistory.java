/*
 * Records one stock issue as a persistent, serializable object. It holds what was issued (product,
 * size definition, unique item or a quantity, quality grades), to whom (customer, wearer
 * employment, distribution point), from where (stock room, stock room location, stock definition
 * per item), and under which work order and reason code. It also records when, both as a timestamp
 * or date and as separate day, week and year numbers. Every member is a plain field with accessors
 * and none derives or checks another, so keeping dates and their day, week and year parts in step
 * is the caller's job.
 */
package obvatia.bl.scan;

import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.io.Serializable;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import java.sql.Timestamp;

public class IssueHistory extends PersistentObject implements Serializable
{
	/**
	 * Fixed serialization version; changing it stops instances stored under the old value from
	 * deserializing.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Passes -1 as the id to PersistentObject, while IssueHistory(long) passes the given id.
	 */
	public IssueHistory()
	{
		super(-1);
	}

	public IssueHistory(long id)
	{
		super(id);
	}

	private Customer customer;
	/**
	 * Three grades are tracked apart, issueGrade, originalGrade and requestedGrade; setting one
	 * leaves the others unchanged.
	 */
	private QualityGrade issueGrade;
	/**
	 * Integer status, 0 until setIssueStatus is called; the class defines no allowed values.
	 */
	private int issueStatus;
	private Product product;
	private StockRoomLocation stockRoomLocation;
	/**
	 * The assign moment as a Timestamp with time of day, while inCircDate below is a date-only
	 * java.sql.Date.
	 */
	private Timestamp assignDate;
	private boolean customerOwned;
	/**
	 * Three business units are kept: forBusinessUnit here, plus invoicedBusinessUnit and
	 * processBusinessUnit further down, each set by its own setter.
	 */
	private BusinessUnit forBusinessUnit;
	private boolean fromNonUniqueStock;
	private Date inCircDate;
	/**
	 * Invoice header as a bare long id rather than an object, 0 until set.
	 */
	private long invoiceHeaderID;
	private QualityGrade originalGrade;
	/**
	 * Quantity is an int, 0 until set, and nothing ties it to uniqueItem, so a caller may record
	 * both.
	 */
	private int quantity;
	private SizeDefinition sizeDefinition;
	private StockRoom stockRoom;
	/**
	 * The uniqueItem reference and the fromNonUniqueStock boolean are independent fields; the
	 * class does not keep them consistent.
	 */
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	private WorkOrder workOrder;
	/**
	 * The booleans customerOwned, customerRelated and fromNonUniqueStock all start false.
	 */
	private boolean customerRelated;
	private DistributionPoint distributionPoint;
	private ReasonCode reasonCode;
	private QualityGrade requestedGrade;
	/**
	 * The substitute product and size sit beside product and sizeDefinition; both pairs are stored
	 * as given, so a reader must pick which pair applies.
	 */
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public QualityGrade getIssueGrade()
	{
		return issueGrade;
	}

	public void setIssueGrade(QualityGrade issueGrade)
	{
		this.issueGrade = issueGrade;
	}

	public int getIssueStatus()
	{
		return issueStatus;
	}

	public void setIssueStatus(int issueStatus)
	{
		this.issueStatus = issueStatus;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

	public void setAssignDate(Timestamp assignDate)
	{
		this.assignDate = assignDate;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public void setForBusinessUnit(BusinessUnit forBusinessUnit)
	{
		this.forBusinessUnit = forBusinessUnit;
	}

	public void setFromNonUniqueStock(boolean fromNonUniqueStock)
	{
		this.fromNonUniqueStock = fromNonUniqueStock;
	}

	public void setInCircDate(Date inCircDate)
	{
		this.inCircDate = inCircDate;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public void setOriginalGrade(QualityGrade originalGrade)
	{
		this.originalGrade = originalGrade;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public void setWorkOrder(WorkOrder workOrder)
	{
		this.workOrder = workOrder;
	}

	public void setCustomerRelated(boolean customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public void setRequestedGrade(QualityGrade requestedGrade)
	{
		this.requestedGrade = requestedGrade;
	}

	public void setSubstituteProduct(Product substituteProduct)
	{
		this.substituteProduct = substituteProduct;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition)
	{
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	/**
	 * Assign day, week and year are plain ints held apart from assignDate; setAssignDate does not
	 * fill them, so each needs its own setter call.
	 */
	private int assignDay;

	public int getAssignDay()
	{
		return assignDay;
	}

	public void setAssignDay(int assignDay)
	{
		this.assignDay = assignDay;
	}

	private int assignWeek;

	public int getAssignWeek()
	{
		return assignWeek;
	}

	public void setAssignWeek(int assignWeek)
	{
		this.assignWeek = assignWeek;
	}

	private int assignYear;

	public int getAssignYear()
	{
		return assignYear;
	}

	public void setAssignYear(int assignYear)
	{
		this.assignYear = assignYear;
	}

	/**
	 * inCircDay, inCircWeek and inCircYear are split the same way, set apart from inCircDate.
	 */
	private int inCircDay;

	public int getInCircDay()
	{
		return inCircDay;
	}

	public void setInCircDay(int inCircDay)
	{
		this.inCircDay = inCircDay;
	}

	private int inCircWeek;

	public int getInCircWeek()
	{
		return inCircWeek;
	}

	public void setInCircWeek(int inCircWeek)
	{
		this.inCircWeek = inCircWeek;
	}

	private int inCircYear;

	public int getInCircYear()
	{
		return inCircYear;
	}

	public void setInCircYear(int inCircYear)
	{
		this.inCircYear = inCircYear;
	}

	private BusinessUnit invoicedBusinessUnit;

	public BusinessUnit getInvoicedBusinessUnit()
	{
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit)
	{
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	private BusinessUnit processBusinessUnit;

	public BusinessUnit getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit)
	{
		this.processBusinessUnit = processBusinessUnit;
	}

	private StockDefinitionPerItem originalStockDefPerItem;

	public StockDefinitionPerItem getOriginalStockDefPerItem()
	{
		return originalStockDefPerItem;
	}

	public void setOriginalStockDefPerItem(StockDefinitionPerItem originalStockDefPerItem)
	{
		this.originalStockDefPerItem = originalStockDefPerItem;
	}

	/**
	 * Workstation held as a code String rather than an object, null until set.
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

	/**
	 * Getters for fields set earlier are grouped here, after the day, week and year accessors;
	 * they return those fields unchanged.
	 */
	public WorkOrder getWorkOrder()
	{
		return workOrder;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public Timestamp getAssignDate()
	{
		return assignDate;
	}

	public BusinessUnit getForBusinessUnit()
	{
		return forBusinessUnit;
	}

	public boolean isFromNonUniqueStock()
	{
		return fromNonUniqueStock;
	}

	public Date getInCircDate()
	{
		return inCircDate;
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public QualityGrade getOriginalGrade()
	{
		return originalGrade;
	}

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}

	public boolean isCustomerRelated()
	{
		return customerRelated;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public QualityGrade getRequestedGrade()
	{
		return requestedGrade;
	}

	public Product getSubstituteProduct()
	{
		return substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition()
	{
		return substituteSizeDefinition;
	}
}
