/*
 * Records a counted quantity of one product, size and finishing for a batch customer, in place of
 * per-item records, as plain fields with getters and setters. It links only to the batch customer,
 * so its batch is reached through that customer's getCleanroomBatch.
 */
package obvatia.bl.ors;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

/**
 * A counted (non-unique) product quantity of a batch customer in a cleanroom batch (CLEANROOMBATCHCOUNTCONTENT).
 */
public class CleanroomBatchCountContent extends PersistentObject
{
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	/**
	 * Product and size are held through link objects, not through the product and size definition
	 * themselves.
	 */
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;
	private FinishingMethod finishingMethod;
	/**
	 * The customer container is free text and is stored without any check.
	 */
	private String customerContainer;
	/**
	 * The quantity is an int count and the product weight a double. Nothing here derives one from
	 * the other or rejects negative values.
	 */
	private int quantity;
	private double productWeight;
	private DeliveryVariations deliveryVariations;
	private Workstation entryWorkstation;
	private SoilCount soilCount;
	/**
	 * CleanroomBatchCustomer also keeps a required sterilization date; this copy is separate and
	 * is not kept in step with it. As a java.sql.Date it holds a day, not a time.
	 */
	private Date requiredSterilizationDate;

	public CleanroomBatchCountContent()
	{
	}

	public CleanroomBatchCountContent(long id)
	{
		super(id);
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer()
	{
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer)
	{
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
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

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public String getCustomerContainer()
	{
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer)
	{
		this.customerContainer = customerContainer;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public double getProductWeight()
	{
		return productWeight;
	}

	public void setProductWeight(double productWeight)
	{
		this.productWeight = productWeight;
	}

	public DeliveryVariations getDeliveryVariations()
	{
		return deliveryVariations;
	}

	public void setDeliveryVariations(DeliveryVariations deliveryVariations)
	{
		this.deliveryVariations = deliveryVariations;
	}

	public Workstation getEntryWorkstation()
	{
		return entryWorkstation;
	}

	public void setEntryWorkstation(Workstation entryWorkstation)
	{
		this.entryWorkstation = entryWorkstation;
	}

	public SoilCount getSoilCount()
	{
		return soilCount;
	}

	public void setSoilCount(SoilCount soilCount)
	{
		this.soilCount = soilCount;
	}

	public Date getRequiredSterilizationDate()
	{
		return requiredSterilizationDate;
	}

	public void setRequiredSterilizationDate(Date requiredSterilizationDate)
	{
		this.requiredSterilizationDate = requiredSterilizationDate;
	}
}
