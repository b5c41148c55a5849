/*
 * Pairs two wearer inventory lines, the one phased out and the one phased in, with the product
 * conversion size that links them. It extends PersistentObject and adds only these three
 * references.
 */
package obvatia.dto.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.WearerInventory;

/** A wearer inventory line phased out for a product conversion, with the line phased in for it. */
public class DTOPhaseOutWearerInventory extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each of the three references is stored and returned as given, without a copy. Changes a
	 * caller makes to those objects therefore show up here.
	 */
	private WearerInventory phaseOutWearerInventory;
	private WearerInventory phaseInWearerInventory;
	/**
	 * Stays null until its setter is called, like the two inventory lines.
	 */
	private ProductConversionSize productConversionSize;

	public WearerInventory getPhaseOutWearerInventory()
	{
		return phaseOutWearerInventory;
	}

	public void setPhaseOutWearerInventory(WearerInventory phaseOutWearerInventory)
	{
		this.phaseOutWearerInventory = phaseOutWearerInventory;
	}

	public WearerInventory getPhaseInWearerInventory()
	{
		return phaseInWearerInventory;
	}

	public void setPhaseInWearerInventory(WearerInventory phaseInWearerInventory)
	{
		this.phaseInWearerInventory = phaseInWearerInventory;
	}

	public ProductConversionSize getProductConversionSize()
	{
		return productConversionSize;
	}

	public void setProductConversionSize(ProductConversionSize productConversionSize)
	{
		this.productConversionSize = productConversionSize;
	}
}
