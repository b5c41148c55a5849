package obvatia.bl.billing;

/** The container type of a various invoice line and how many of them the customer may keep on site free of charge. */
public class InvoiceLineContainer
{
	/**
	 * Refers to the container type by id only; an unset id reads as 0.
	 */
	private long containerTypeID;
	/**
	 * No lower bound is enforced; a negative count is stored as given.
	 */
	private int totalQtyAllowedFreeOnSite;

	public InvoiceLineContainer()
	{
	}

	public long getContainerTypeID()
	{
		return containerTypeID;
	}

	public void setContainerTypeID(long containerTypeID)
	{
		this.containerTypeID = containerTypeID;
	}

	public int getTotalQtyAllowedFreeOnSite()
	{
		return totalQtyAllowedFreeOnSite;
	}

	public void setTotalQtyAllowedFreeOnSite(int totalQtyAllowedFreeOnSite)
	{
		this.totalQtyAllowedFreeOnSite = totalQtyAllowedFreeOnSite;
	}
}
