/*
 * A serializable record of one repair on an item. It holds the customer, the item and its primary
 * id, the product, the wearer employment, the repair type and the supplier, along with the
 * quantity, the time and money the repair cost, and the day, week and year it falls in. Every
 * field is set and read through plain accessors, and no method checks or derives a value, so
 * whoever fills the object must keep related fields in agreement.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import java.io.Serializable;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

public class RepairHistory extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int quantity;
	private RepairType repairType;
	/**
	 * Stored as a short, so it holds -32768 to 32767; an int must be cast to fit the setter, and
	 * the cast wraps any value outside that range.
	 */
	private short sequenceNumber;
	/**
	 * The item is held both as an object here and as an identifier string in primaryID, and
	 * nothing in this class keeps the two matching.
	 */
	private UniqueItem uniqueItem;
	/**
	 * amount, unitPrice and pricePerMinute are stored as given, as are quantity and minutes; no
	 * method computes amount from the others, so changing one leaves the rest unchanged.
	 */
	private double amount;
	private Currency currency;
	private boolean customerOwned;
	private boolean pool;
	private double pricePerMinute;
	/**
	 * The repair moment as a Timestamp, while day, week and year live in their own fields; setting
	 * one side does not update the other.
	 */
	private Timestamp repairDate;
	private Supplier supplier;
	private double unitPrice;
	/**
	 * Two business units are kept, businessUnit and invoicedBusinessUnit, each with its own
	 * accessors, so the two may differ.
	 */
	private BusinessUnit businessUnit;
	private int day;
	private DistributionPoint distributionPoint;
	private BusinessUnit invoicedBusinessUnit;
	private String primaryID;
	private Product product;
	private WearerEmployment wearerEmployment;
	private int week;
	private int year;

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public RepairType getRepairType()
	{
		return repairType;
	}

	public void setRepairType(RepairType repairType)
	{
		this.repairType = repairType;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public void setPool(boolean pool)
	{
		this.pool = pool;
	}

	public void setPricePerMinute(double pricePerMinute)
	{
		this.pricePerMinute = pricePerMinute;
	}

	public void setRepairDate(Timestamp repairDate)
	{
		this.repairDate = repairDate;
	}

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public void setUnitPrice(double unitPrice)
	{
		this.unitPrice = unitPrice;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public void setDay(int day)
	{
		this.day = day;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit)
	{
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public double getAmount()
	{
		return amount;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public boolean isPool()
	{
		return pool;
	}

	public double getPricePerMinute()
	{
		return pricePerMinute;
	}

	/**
	 * Returns the stored Timestamp itself, not a copy, so changing the returned object also
	 * changes this record's repair date.
	 */
	public Timestamp getRepairDate()
	{
		return repairDate;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}

	public double getUnitPrice()
	{
		return unitPrice;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public int getDay()
	{
		return day;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public BusinessUnit getInvoicedBusinessUnit()
	{
		return invoicedBusinessUnit;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public Product getProduct()
	{
		return product;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public int getWeek()
	{
		return week;
	}

	public int getYear()
	{
		return year;
	}

	/**
	 * Declared after the accessors but part of the same state; an int with no check on its value,
	 * and 0 until set.
	 */
	private int status;

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Kept apart from pricePerMinute; the class never multiplies the two or stores their product.
	 */
	private int minutes;

	public int getMinutes()
	{
		return minutes;
	}

	public void setMinutes(int minutes)
	{
		this.minutes = minutes;
	}
}
