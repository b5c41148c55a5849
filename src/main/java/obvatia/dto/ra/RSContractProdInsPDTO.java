package obvatia.dto.ra;

/**
 * An insurance price or percentage of a contract product, as the route assistant gets it (no price: null).
 */
public class RSContractProdInsPDTO
{
	private long id;
	private String insuranceTypeCode;
	/**
	 * Price is boxed and stays null when there is none.
	 */
	private Double price;
	/**
	 * Percentage is a primitive, so a value never set reads 0.0 and looks the same as a real 0.
	 */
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

	public Double getPrice()
	{
		return price;
	}

	public void setPrice(Double price)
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
