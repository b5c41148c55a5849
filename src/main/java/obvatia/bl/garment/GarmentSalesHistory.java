/*
 * Persistent record of one garment sale. It records the buyer side (customer, department,
 * distribution point, wearer employment, sales wearer) and the item side (product, size, quality
 * grade, unique item, primary ID). It also keeps the money side (amount, price, discount and
 * residual-value percentages, currency) and links into invoicing, packing notes and work orders.
 * Every method is a plain getter or setter, so no figure is computed from another and each field
 * holds exactly what was last set.
 */
package obvatia.bl.garment;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemNonPool;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class GarmentSalesHistory extends PersistentObject
{
	/**
	 * amount, salesPrice, discountPercentage and resValPercentage are independent doubles:
	 * quantity 3 at salesPrice 10.0 with no discount does not make amount 30.0 unless a caller
	 * sets it.
	 */
	private double amount;
	private Currency currency;
	private Customer customer;
	/**
	 * day, week and year are separate ints, not derived from salesdate, so a record can carry a
	 * salesdate in one week and a different week number.
	 */
	private int day;
	private Department department;
	/**
	 * Percentages are stored as doubles with no range check, and this class does not fix whether
	 * 10 or 0.10 stands for ten percent.
	 */
	private double discountPercentage;
	private DistributionPoint distributionPoint;
	/**
	 * invoiceBusinessUnit and processBusinessUnit are kept apart and may differ or be the same
	 * object.
	 */
	private BusinessUnit invoiceBusinessUnit;
	/**
	 * invoiceHeader and invoiceLine are set separately; nothing checks that the line belongs to
	 * that header.
	 */
	private InvoiceHeader invoiceHeader;
	private InvoiceLine invoiceLine;
	private PackingNoteLine packingNoteLine;
	/**
	 * primaryID is a string kept beside uniqueItem and is not read from the item.
	 */
	private String primaryID;
	private BusinessUnit processBusinessUnit;
	private Product product;
	private QualityGrade qualityGrade;
	/**
	 * quantity is an int and may be zero or negative; nothing stops either.
	 */
	private int quantity;
	private ReasonCode reasonCode;
	private double resValPercentage;
	private double salesPrice;
	private SalesWearer salesWearer;
	/**
	 * The sale moment as a java.sql.Timestamp; the setter keeps the caller's object, so later
	 * changes to it show here.
	 */
	private Timestamp salesdate;
	private SizeDefinition sizeDefinition;
	/**
	 * status is a bare int here, not a Status object, and no values are defined in this class.
	 */
	private int status;
	private StockRoom stockRoom;
	/**
	 * Typed as UniqueItemNonPool, so only that kind of unique item can be linked.
	 */
	private UniqueItemNonPool uniqueItem;
	/**
	 * wearerEmployment and salesWearer are separate links, and either may be null while the other
	 * is set.
	 */
	private WearerEmployment wearerEmployment;
	private int week;
	/**
	 * workOrderLine and workOrderLineEmblem are independent, so an emblem line need not belong to
	 * the stored work order line.
	 */
	private WorkOrderLine workOrderLine;
	private WorkOrderLineEmblem workOrderLineEmblem;
	private int year;
	/**
	 * false until setCustomerRelated is called.
	 */
	private boolean customerRelated;
	/**
	 * The cost center is kept as copied code and description strings rather than a reference, so
	 * they keep the values they were set to.
	 */
	private String costCenterCode;
	private String costCenterDesc;

	public GarmentSalesHistory()
	{
		// The no-argument constructor passes -1 as the id; the other keeps the id given.
		super(-1);
	}

	public GarmentSalesHistory(long id)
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

	public int getDay()
	{
		return day;
	}

	public void setDay(int day)
	{
		this.day = day;
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public double getDiscountPercentage()
	{
		return discountPercentage;
	}

	public void setDiscountPercentage(double discountPercentage)
	{
		this.discountPercentage = discountPercentage;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public BusinessUnit getInvoiceBusinessUnit()
	{
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit)
	{
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		this.invoiceHeader = invoiceHeader;
	}

	public InvoiceLine getInvoiceLine()
	{
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine)
	{
		this.invoiceLine = invoiceLine;
	}

	public PackingNoteLine getPackingNoteLine()
	{
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine)
	{
		this.packingNoteLine = packingNoteLine;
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

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public double getResValPercentage()
	{
		return resValPercentage;
	}

	public void setResValPercentage(double resValPercentage)
	{
		this.resValPercentage = resValPercentage;
	}

	public double getSalesPrice()
	{
		return salesPrice;
	}

	public void setSalesPrice(double salesPrice)
	{
		this.salesPrice = salesPrice;
	}

	public SalesWearer getSalesWearer()
	{
		return salesWearer;
	}

	public void setSalesWearer(SalesWearer salesWearer)
	{
		this.salesWearer = salesWearer;
	}

	public Timestamp getSalesdate()
	{
		return salesdate;
	}

	public void setSalesdate(Timestamp salesdate)
	{
		this.salesdate = salesdate;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
	}

	public UniqueItemNonPool getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItemNonPool uniqueItem)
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

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public WorkOrderLine getWorkOrderLine()
	{
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine)
	{
		this.workOrderLine = workOrderLine;
	}

	public WorkOrderLineEmblem getWorkOrderLineEmblem()
	{
		return workOrderLineEmblem;
	}

	public void setWorkOrderLineEmblem(WorkOrderLineEmblem workOrderLineEmblem)
	{
		this.workOrderLineEmblem = workOrderLineEmblem;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public boolean isCustomerRelated()
	{
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public void setCostCenterCode(String costCenterCode)
	{
		this.costCenterCode = costCenterCode;
	}

	public void setCostCenterDesc(String costCenterDesc)
	{
		this.costCenterDesc = costCenterDesc;
	}

	public String getCostCenterCode()
	{
		return costCenterCode;
	}

	public String getCostCenterDesc()
	{
		return costCenterDesc;
	}
}
