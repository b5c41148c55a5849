package obvatia.bl.contract;

import obvatia.bl.customer.GenericPrice;

/** A price (type 7 emblem price or type 4 sales price) of a contract emblem template line. */
public class ContractEmbTempLinePrice extends GenericPrice
{
	/**
	 * Fixed so serialized instances stay compatible across recompiles. Change it only to reject
	 * older serialized forms.
	 */
	private static final long serialVersionUID = 1L;

	private ContractEmbTempLine contractEmbTempLine;

	public ContractEmbTempLinePrice()
	{
		// Unlike the PersistentObject classes here, the no-argument constructor passes -1 to
		// GenericPrice.
		super(-1);
	}

	public ContractEmbTempLinePrice(long id)
	{
		super(id);
	}

	public ContractEmbTempLine getContractEmbTempLine()
	{
		return contractEmbTempLine;
	}

	public void setContractEmbTempLine(ContractEmbTempLine contractEmbTempLine)
	{
		this.contractEmbTempLine = contractEmbTempLine;
	}
}
