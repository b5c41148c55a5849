/*
 * Stores one price of a contract emblem template. GenericPrice supplies the price data, and this
 * class adds only the reference back to the owning template.
 */
package obvatia.bl.contract;

import obvatia.bl.customer.GenericPrice;

/** A price (type 8) of a contract emblem template. */
public class ContractEmbTempPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private ContractEmbTemp contractEmbTemp;

	public ContractEmbTempPrice()
	{
		// The no-argument constructor passes -1 as the id. It does not leave the id to
		// GenericPrice's own default.
		super(-1);
	}

	public ContractEmbTempPrice(long id)
	{
		super(id);
	}

	public ContractEmbTemp getContractEmbTemp()
	{
		return contractEmbTemp;
	}

	public void setContractEmbTemp(ContractEmbTemp contractEmbTemp)
	{
		this.contractEmbTemp = contractEmbTemp;
	}
}
