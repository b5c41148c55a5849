/*
 * Records soil quantities per customer link and product link: the abused, clean return, heavy
 * soil, loss and soil counts, tied to the receiving date, day number, week and year, the invoice
 * they went on, and the business units that processed and invoiced them. Every member is a field
 * with a getter and setter, and the class computes and checks nothing. The bag tag and size
 * definition fields sit among the accessors but are stored the same way.
 */
package obvatia.bl.billing;

import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.delivery.BagTag;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;

public class SoilHistory extends PersistentObject
{
	private CustomerLink customerLink;
	/**
	 * Two business units are kept apart: this one for processing and invoiceBusinessUnit for
	 * invoicing; setting one leaves the other unchanged.
	 */
	private BusinessUnit processBusinessUnit;
	private ProductLink productLink;
	/**
	 * The five quantities are independent ints starting at 0; none is derived from another, so any
	 * total must be summed by the caller.
	 */
	private int quantityAbused;
	private int quantityCleanReturn;
	private int quantityHeavySoil;
	private int quantityLoss;
	private int quantitySoil;
	/**
	 * Day number, week and year are set on their own and are not computed from receivingDate, so
	 * callers keep them consistent.
	 */
	private int dayNumber;
	/**
	 * Null until set; the history does not register itself on the invoice.
	 */
	private InvoiceHeader invoiceHeader;
	private Date receivingDate;
	private int week;
	private int year;
	private DistributionPoint distributionPoint;
	private BusinessUnit invoiceBusinessUnit;

	public SoilHistory()
	{
	}

	public SoilHistory(long id)
	{
		super(id);
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public BusinessUnit getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit)
	{
		this.processBusinessUnit = processBusinessUnit;
	}

	public ProductLink getProductLink()
	{
		return productLink;
	}

	public int getQuantityAbused()
	{
		return quantityAbused;
	}

	public void setQuantityAbused(int quantityAbused)
	{
		this.quantityAbused = quantityAbused;
	}

	public int getQuantityCleanReturn()
	{
		return quantityCleanReturn;
	}

	public void setQuantityCleanReturn(int quantityCleanReturn)
	{
		this.quantityCleanReturn = quantityCleanReturn;
	}

	public int getQuantityHeavySoil()
	{
		return quantityHeavySoil;
	}

	public void setQuantityHeavySoil(int quantityHeavySoil)
	{
		this.quantityHeavySoil = quantityHeavySoil;
	}

	public int getQuantityLoss()
	{
		return quantityLoss;
	}

	public void setQuantityLoss(int quantityLoss)
	{
		this.quantityLoss = quantityLoss;
	}

	public int getQuantitySoil()
	{
		return quantitySoil;
	}

	public void setQuantitySoil(int quantitySoil)
	{
		this.quantitySoil = quantitySoil;
	}

	public void setDayNumber(int dayNumber)
	{
		this.dayNumber = dayNumber;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		this.invoiceHeader = invoiceHeader;
	}

	public void setReceivingDate(Date receivingDate)
	{
		this.receivingDate = receivingDate;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit)
	{
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	/**
	 * Declared here among the accessors, like sizeDefinitionLink below, yet a plain field like the
	 * others and null until set.
	 */
	private BagTag bagTag;

	public void setBagTag(BagTag bagTag)
	{
		this.bagTag = bagTag;
	}

	public void setProductLink(ProductLink productLink)
	{
		this.productLink = productLink;
	}

	private SizeDefinitionLink sizeDefinitionLink;

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink)
	{
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public int getDayNumber()
	{
		return dayNumber;
	}

	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}

	public Date getReceivingDate()
	{
		return receivingDate;
	}

	public int getWeek()
	{
		return week;
	}

	public int getYear()
	{
		return year;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public BusinessUnit getInvoiceBusinessUnit()
	{
		return invoiceBusinessUnit;
	}

	public BagTag getBagTag()
	{
		return bagTag;
	}

	public SizeDefinitionLink getSizeDefinitionLink()
	{
		return sizeDefinitionLink;
	}
}
