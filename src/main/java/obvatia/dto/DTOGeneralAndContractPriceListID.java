package obvatia.dto;

import java.io.Serializable;

/**
 * The ids of a general price list and of the contract price list made from it (-1 for none).
 */
public class DTOGeneralAndContractPriceListID implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long generalPriceListID;
	private long contractPriceListID;

	/**
	 * The only constructor: both ids must be given, -1 for a price list that does not exist.
	 */
	public DTOGeneralAndContractPriceListID(long generalPriceListID, long contractPriceListID)
	{
		this.generalPriceListID = generalPriceListID;
		this.contractPriceListID = contractPriceListID;
	}

	public long getGeneralPriceListID()
	{
		return generalPriceListID;
	}

	public void setGeneralPriceListID(long generalPriceListID)
	{
		this.generalPriceListID = generalPriceListID;
	}

	public long getContractPriceListID()
	{
		return contractPriceListID;
	}

	public void setContractPriceListID(long contractPriceListID)
	{
		this.contractPriceListID = contractPriceListID;
	}
}
