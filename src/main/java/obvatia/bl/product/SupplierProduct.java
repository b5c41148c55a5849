package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** A product as a supplier sells it (SUPPLIERPRODUCT), with the supplier's product code. */
public class SupplierProduct extends PersistentObject
{
	private String supplierProductCode;

	public SupplierProduct()
	{
	}

	/**
	 * Only the id is set; the supplier product code stays null.
	 */
	public SupplierProduct(long id)
	{
		super(id);
	}

	public String getSupplierProductCode()
	{
		return supplierProductCode;
	}

	public void setSupplierProductCode(String supplierProductCode)
	{
		this.supplierProductCode = supplierProductCode;
	}
}
