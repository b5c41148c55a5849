package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

/** The link of a customer's product list line to the contract product it comes from (CONTRACTPRODUCTPLPC); the ID is the contract product's. */
public class ContractProductPLPC extends PersistentObject
{
	private ProductListPerCustomer plpc;

	/**
	 * Passes -1 as id, whereas the other classes' no-argument constructors leave the id to
	 * PersistentObject's default.
	 */
	public ContractProductPLPC()
	{
		super(-1);
	}

	public ContractProductPLPC(long contractProductID)
	{
		super(contractProductID);
	}

	public ProductListPerCustomer getPlpc()
	{
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc)
	{
		this.plpc = plpc;
	}
}
