/*
 * Records, for one customer, which customer its garments are sorted by and whether sorting
 * alternates, as plain ids and a flag.
 */
package obvatia.dto.customer;

/**
 * How a customer's garments are sorted: alternately, and by which customer.
 */
public class DTOCustomerSortingDefinitionInfo
{
	private long customerID;
	/**
	 * Defaults to 0, and nothing here stops it from equalling customerID.
	 */
	private long sortCustomerID;
	private boolean alternateSorting;

	public DTOCustomerSortingDefinitionInfo()
	{
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getSortCustomerID()
	{
		return sortCustomerID;
	}

	public void setSortCustomerID(long sortCustomerID)
	{
		this.sortCustomerID = sortCustomerID;
	}

	public boolean isAlternateSorting()
	{
		return alternateSorting;
	}

	public void setAlternateSorting(boolean alternateSorting)
	{
		this.alternateSorting = alternateSorting;
	}
}
