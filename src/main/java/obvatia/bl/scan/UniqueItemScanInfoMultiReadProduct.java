/*
 * Holds the product, size, finishing method and flags read for one item in a multi-read, with
 * customer ownership kept as a text value.
 */
package obvatia.bl.scan;

import java.util.List;
import java.io.Serializable;

public class UniqueItemScanInfoMultiReadProduct implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long finishingMethodID;
	private long id;
	private long productID;
	private long sizeID;
	/**
	 * Raw text; isCustomerOwned gives the boolean view of it.
	 */
	private String customerOwned;

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getSizeID()
	{
		return sizeID;
	}

	public void setSizeID(long sizeID)
	{
		this.sizeID = sizeID;
	}

	public String getCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(String customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	private List flags;

	public List getFlags()
	{
		return flags;
	}

	public void setFlags(List flags)
	{
		this.flags = flags;
	}

	/** The customer owned value ("Y" or "N") as a flag. */
	public boolean isCustomerOwned()
	{
		// Only an exact "Y" gives true; null, "N", lower-case "y" or any other text give false,
		// and calling equals on the literal needs no null check.
		return "Y".equals(customerOwned);
	}
}
