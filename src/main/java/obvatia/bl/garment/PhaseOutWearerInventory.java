/*
 * Persistent object that links one record to the wearer inventory phased in for it and to a
 * product conversion size. It holds only these two references, and both are null until set.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.PersistentObject;

public class PhaseOutWearerInventory extends PersistentObject
{
	private WearerInventory phaseInWearerInventory;
	private ProductConversionSize productConversionSize;

	public PhaseOutWearerInventory()
	{
		// Passes -1 as the ID to the base class.
		super(-1);
	}

	public PhaseOutWearerInventory(long id)
	{
		super(id);
	}

	public WearerInventory getPhaseInWearerInventory()
	{
		return phaseInWearerInventory;
	}

	public void setPhaseInWearerInventory(WearerInventory phaseInWearerInventory)
	{
		this.phaseInWearerInventory = phaseInWearerInventory;
	}

	public void setProductConversionSize(ProductConversionSize productConversionSize)
	{
		this.productConversionSize = productConversionSize;
	}

	public ProductConversionSize getProductConversionSize()
	{
		return productConversionSize;
	}
}
