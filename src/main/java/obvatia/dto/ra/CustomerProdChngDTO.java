package obvatia.dto.ra;

/**
 * A rent price per number of changes a week of a customer product, as the route assistant gets it.
 */
public class CustomerProdChngDTO
{
	private long id;
	private int changes;
	private double rentPrice;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getChanges()
	{
		return changes;
	}

	public void setChanges(int changes)
	{
		this.changes = changes;
	}

	public double getRentPrice()
	{
		return rentPrice;
	}

	public void setRentPrice(double rentPrice)
	{
		this.rentPrice = rentPrice;
	}
}
