package obvatia.dto.ra;

/**
 * An insurance price or percentage of a customer product, as the route assistant gets it.
 */
public class CustomerProdInsPDTO
{
	private long id;
	private String insuranceTypeCode;
	private double price;
	private double percentage;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getInsuranceTypeCode()
	{
		return insuranceTypeCode;
	}

	public void setInsuranceTypeCode(String insuranceTypeCode)
	{
		this.insuranceTypeCode = insuranceTypeCode;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}
}
